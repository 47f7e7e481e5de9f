/*
 * Describes the reading_progress table for MyBatis-Flex queries, with READING_PROGRESS as the
 * shared instance and one QueryColumn per field of the ReadingProgress entity. DEFAULT_COLUMNS
 * lists all fourteen columns, while ALL_COLUMNS selects with a wildcard, and as() gives aliased
 * copies whose columns are bound to the copy.
 */
package com.norronex.converter.entity.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

@SuppressWarnings("unused")
public class ReadingProgressTableDef extends TableDef {

  /**
   * The static instance is built when the class loads, and its constructor runs the column
   * initializers, so every column field on it is set before any caller can read it.
   */
  public static final ReadingProgressTableDef READING_PROGRESS = new ReadingProgressTableDef();

  public final QueryColumn ID = new QueryColumn(this, "id");

  public final QueryColumn THEME = new QueryColumn(this, "theme");

  public final QueryColumn BOOK_ID = new QueryColumn(this, "book_id");

  public final QueryColumn USER_ID = new QueryColumn(this, "user_id");

  public final QueryColumn FONT_SIZE = new QueryColumn(this, "font_size");

  public final QueryColumn CURRENT_CFI = new QueryColumn(this, "current_cfi");

  public final QueryColumn FONT_FAMILY = new QueryColumn(this, "font_family");

  public final QueryColumn LAST_READ_AT = new QueryColumn(this, "last_read_at");

  public final QueryColumn LINE_HEIGHT = new QueryColumn(this, "line_height");

  public final QueryColumn TOTAL_PAGES = new QueryColumn(this, "total_pages");

  public final QueryColumn CURRENT_PAGE = new QueryColumn(this, "current_page");

  public final QueryColumn CURRENT_POSITION = new QueryColumn(this, "current_position");

  public final QueryColumn DURATION_MINUTES = new QueryColumn(this, "duration_minutes");

  public final QueryColumn PROGRESS_PERCENT = new QueryColumn(this, "progress_percent");

  public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");

  /**
   * Stays below the column fields it names, because instance initializers run in order and an
   * earlier placement would capture nulls.
   */
  public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, THEME, BOOK_ID, USER_ID, FONT_SIZE, CURRENT_CFI, FONT_FAMILY, LAST_READ_AT, LINE_HEIGHT, TOTAL_PAGES, CURRENT_PAGE, CURRENT_POSITION, DURATION_MINUTES, PROGRESS_PERCENT};

  public ReadingProgressTableDef() {
    super("", "reading_progress");
  }

  private ReadingProgressTableDef(String schema, String name, String alisa) {
    super(schema, name, alisa);
  }

  @Override
  public ReadingProgressTableDef as(String alias) {
    String key = getNameWithSchema() + "." + alias;
    return getCache(key, k -> new ReadingProgressTableDef("", "reading_progress", alias));
  }

}
