/*
 * Describes the conversion_task table for MyBatis-Flex query building: the shared CONVERSION_TASK
 * instance exposes one QueryColumn per column of the ConversionTask entity, so queries refer to
 * columns through fields instead of string literals. Calling as() returns a separately cached copy
 * bound to an alias, for self-joins or aliased selects.
 */
package com.norronex.converter.entity.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

public class ConversionTaskTableDef extends TableDef {

    public static final ConversionTaskTableDef CONVERSION_TASK = new ConversionTaskTableDef();

    /**
     * Each column is bound to this instance, so an aliased copy from as() gets its own columns
     * qualified by that alias.
     */
    public final QueryColumn ID = new QueryColumn(this, "id");
    public final QueryColumn FILE_ID = new QueryColumn(this, "file_id");
    public final QueryColumn STATUS = new QueryColumn(this, "status");
    public final QueryColumn USER_ID = new QueryColumn(this, "user_id");
    public final QueryColumn OPTIONS = new QueryColumn(this, "options");
    public final QueryColumn CLOUD_URL = new QueryColumn(this, "cloud_url");
    public final QueryColumn FILE_NAME = new QueryColumn(this, "file_name");
    public final QueryColumn FILE_SIZE = new QueryColumn(this, "file_size");
    public final QueryColumn PROGRESS = new QueryColumn(this, "progress");
    public final QueryColumn SAVE_PATH = new QueryColumn(this, "save_path");
    public final QueryColumn IS_DELETED = new QueryColumn(this, "is_deleted");
    public final QueryColumn OUTPUT_DIR = new QueryColumn(this, "output_dir");
    public final QueryColumn CREATE_TIME = new QueryColumn(this, "create_time");
    public final QueryColumn FAIL_REASON = new QueryColumn(this, "fail_reason");
    public final QueryColumn UPDATE_TIME = new QueryColumn(this, "update_time");
    public final QueryColumn SOURCE_FORMAT = new QueryColumn(this, "source_format");
    public final QueryColumn TARGET_FORMAT = new QueryColumn(this, "target_format");

    public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");
    /**
     * DEFAULT_COLUMNS lists all 17 explicit columns, whereas ALL_COLUMNS renders as a single *
     * wildcard.
     */
    public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, FILE_ID, STATUS, USER_ID, OPTIONS, CLOUD_URL, FILE_NAME, FILE_SIZE, PROGRESS, SAVE_PATH, IS_DELETED, OUTPUT_DIR, CREATE_TIME, FAIL_REASON, UPDATE_TIME, SOURCE_FORMAT, TARGET_FORMAT};

    public ConversionTaskTableDef() {
        super("", "conversion_task");
    }

    private ConversionTaskTableDef(String schema, String name, String alisa) {
        super(schema, name, alisa);
    }

    @Override
    public ConversionTaskTableDef as(String alias) {
        // The cache key joins the schema-qualified name and the alias, so repeated as("t") calls
        // reuse one instance rather than building a new definition each time.
        String key = getNameWithSchema() + "." + alias;
        return getCache(key, k -> new ConversionTaskTableDef("", "conversion_task", alias));
    }

}
