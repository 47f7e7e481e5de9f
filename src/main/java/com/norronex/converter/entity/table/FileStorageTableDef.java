/*
 * Describes the file_storage table for MyBatis-Flex query building through the shared FILE_STORAGE
 * instance, with one QueryColumn for each of its six columns and cached aliased copies from as().
 */
package com.norronex.converter.entity.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

public class FileStorageTableDef extends TableDef {

    public static final FileStorageTableDef FILE_STORAGE = new FileStorageTableDef();

    public final QueryColumn ID = new QueryColumn(this, "id");
    public final QueryColumn SIZE = new QueryColumn(this, "size");
    public final QueryColumn FILE_HASH = new QueryColumn(this, "file_hash");
    public final QueryColumn CLOUD_PATH = new QueryColumn(this, "cloud_path");
    public final QueryColumn CREATED_AT = new QueryColumn(this, "created_at");
    public final QueryColumn LOCAL_PATH = new QueryColumn(this, "local_path");

    public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");
    public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, SIZE, FILE_HASH, CLOUD_PATH, CREATED_AT, LOCAL_PATH};

    public FileStorageTableDef() {
        super("", "file_storage");
    }

    private FileStorageTableDef(String schema, String name, String alisa) {
        super(schema, name, alisa);
    }

    @Override
    public FileStorageTableDef as(String alias) {
        // Aliased copies are cached under the schema-qualified name plus alias, so each alias maps
        // to a single reused instance whose columns carry that alias.
        String key = getNameWithSchema() + "." + alias;
        return getCache(key, k -> new FileStorageTableDef("", "file_storage", alias));
    }

}
