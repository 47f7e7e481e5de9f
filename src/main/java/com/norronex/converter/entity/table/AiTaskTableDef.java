/*
 * Describes the ai_task table for MyBatis-Flex query building. The shared instance AI_TASK exposes
 * one QueryColumn per column, a wildcard column and a default column list, and as() hands out
 * aliased copies for joins or self-references. The column names here must stay in step with the
 * fields of AiTask.
 */
package com.norronex.converter.entity.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

@SuppressWarnings("unused")
public class AiTaskTableDef extends TableDef {

  public static final AiTaskTableDef AI_TASK = new AiTaskTableDef();

  public final QueryColumn ID = new QueryColumn(this, "id");

  public final QueryColumn STATUS = new QueryColumn(this, "status");

  public final QueryColumn CREATED_AT = new QueryColumn(this, "created_at");

  public final QueryColumn INPUT_DATA = new QueryColumn(this, "input_data");

  public final QueryColumn OUTPUT_DATA = new QueryColumn(this, "output_data");

  public final QueryColumn COMPLETED_AT = new QueryColumn(this, "completed_at");

  public final QueryColumn FEATURE_TYPE = new QueryColumn(this, "feature_type");

  public final QueryColumn ERROR_MESSAGE = new QueryColumn(this, "error_message");

  public final QueryColumn CONVERT_TASK_ID = new QueryColumn(this, "convert_task_id");

  public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");

  /**
   * Instance fields initialize in declaration order, so this array has to stay below the columns
   * it lists; moved above them, it would capture nulls.
   */
  public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, STATUS, CREATED_AT, INPUT_DATA, OUTPUT_DATA, COMPLETED_AT, FEATURE_TYPE, ERROR_MESSAGE, CONVERT_TASK_ID};

  public AiTaskTableDef() {
    super("", "ai_task");
  }

  private AiTaskTableDef(String schema, String name, String alisa) {
    super(schema, name, alisa);
  }

  @Override
  public AiTaskTableDef as(String alias) {
    String key = getNameWithSchema() + "." + alias;
    return getCache(key, k -> new AiTaskTableDef("", "ai_task", alias));
  }

}
