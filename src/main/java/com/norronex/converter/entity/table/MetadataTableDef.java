/*
 * Describes the metadata table for MyBatis-Flex query building: the shared METADATA instance
 * exposes one QueryColumn per column of the Metadata entity, and as() yields cached copies bound
 * to an alias so the table can be joined or aliased in a query.
 */
package com.norronex.converter.entity.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

public class MetadataTableDef extends TableDef {

    public static final MetadataTableDef METADATA = new MetadataTableDef();

    public final QueryColumn ID = new QueryColumn(this, "id");
    public final QueryColumn TAGS = new QueryColumn(this, "tags");
    public final QueryColumn TITLE = new QueryColumn(this, "title");
    public final QueryColumn AUTHOR = new QueryColumn(this, "author");
    /**
     * TASK_ID mirrors the entity's taskId field; filtering on it, as in METADATA.TASK_ID.eq(id),
     * selects the metadata rows stored for one task id.
     */
    public final QueryColumn TASK_ID = new QueryColumn(this, "task_id");
    public final QueryColumn PUB_DATE = new QueryColumn(this, "pub_date");
    public final QueryColumn COVER_PATH = new QueryColumn(this, "cover_path");
    public final QueryColumn PUBLISHER = new QueryColumn(this, "publisher");
    public final QueryColumn CREATE_TIME = new QueryColumn(this, "create_time");
    public final QueryColumn UPDATE_TIME = new QueryColumn(this, "update_time");
    public final QueryColumn DESCRIPTION = new QueryColumn(this, "description");

    public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");
    public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, TAGS, TITLE, AUTHOR, TASK_ID, PUB_DATE, COVER_PATH, PUBLISHER, CREATE_TIME, UPDATE_TIME, DESCRIPTION};

    public MetadataTableDef() {
        super("", "metadata");
    }

    private MetadataTableDef(String schema, String name, String alisa) {
        super(schema, name, alisa);
    }

    @Override
    public MetadataTableDef as(String alias) {
        // The lambda runs only for an alias not yet cached under this key, so the aliased
        // definition is built once per alias.
        String key = getNameWithSchema() + "." + alias;
        return getCache(key, k -> new MetadataTableDef("", "metadata", alias));
    }

}
