/*
 * Describes the annotations table for MyBatis-Flex queries, with ANNOTATION as the shared instance
 * whose QueryColumn fields name each column of the Annotation entity. ALL_COLUMNS selects with a
 * wildcard, while DEFAULT_COLUMNS names all thirteen columns one by one.
 */
package com.norronex.converter.entity.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

@SuppressWarnings("unused")
public class AnnotationTableDef extends TableDef {

  public static final AnnotationTableDef ANNOTATION = new AnnotationTableDef();

  public final QueryColumn ID = new QueryColumn(this, "id");

  public final QueryColumn NOTE = new QueryColumn(this, "note");

  public final QueryColumn PAGE = new QueryColumn(this, "page");

  public final QueryColumn TYPE = new QueryColumn(this, "type");

  public final QueryColumn BOOK_ID = new QueryColumn(this, "book_id");

  public final QueryColumn CFI_END = new QueryColumn(this, "cfi_end");

  public final QueryColumn USER_ID = new QueryColumn(this, "user_id");

  public final QueryColumn CONTENT = new QueryColumn(this, "content");

  public final QueryColumn CFI_START = new QueryColumn(this, "cfi_start");

  public final QueryColumn CREATED_AT = new QueryColumn(this, "created_at");

  public final QueryColumn POSITION_END = new QueryColumn(this, "position_end");

  public final QueryColumn POSITION_START = new QueryColumn(this, "position_start");

  public final QueryColumn HIGHLIGHT_COLOR = new QueryColumn(this, "highlight_color");

  public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");

  public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, NOTE, PAGE, TYPE, BOOK_ID, CFI_END, USER_ID, CONTENT, CFI_START, CREATED_AT, POSITION_END, POSITION_START, HIGHLIGHT_COLOR};

  public AnnotationTableDef() {
    super("", "annotations");
  }

  private AnnotationTableDef(String schema, String name, String alisa) {
    super(schema, name, alisa);
  }

  @Override
  public AnnotationTableDef as(String alias) {
    String key = getNameWithSchema() + "." + alias;
    return getCache(key, k -> new AnnotationTableDef("", "annotations", alias));
  }

}
