/*
 * Describes the bookmarks table for MyBatis-Flex queries through the shared BOOKMARK instance: one
 * QueryColumn per Bookmark field, plus a wildcard and an eight-column default list.
 */
package com.norronex.converter.entity.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

@SuppressWarnings("unused")
public class BookmarkTableDef extends TableDef {

  public static final BookmarkTableDef BOOKMARK = new BookmarkTableDef();

  /**
   * Each column is created with this, so the columns of an aliased copy from as() belong to that
   * copy rather than to BOOKMARK.
   */
  public final QueryColumn ID = new QueryColumn(this, "id");

  public final QueryColumn CFI = new QueryColumn(this, "cfi");

  public final QueryColumn PAGE = new QueryColumn(this, "page");

  public final QueryColumn TITLE = new QueryColumn(this, "title");

  public final QueryColumn BOOK_ID = new QueryColumn(this, "book_id");

  public final QueryColumn USER_ID = new QueryColumn(this, "user_id");

  public final QueryColumn POSITION = new QueryColumn(this, "position");

  public final QueryColumn CREATED_AT = new QueryColumn(this, "created_at");

  public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");

  public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, CFI, PAGE, TITLE, BOOK_ID, USER_ID, POSITION, CREATED_AT};

  public BookmarkTableDef() {
    super("", "bookmarks");
  }

  /**
   * Used only by as(), which passes the alias through to TableDef.
   */
  private BookmarkTableDef(String schema, String name, String alisa) {
    super(schema, name, alisa);
  }

  @Override
  public BookmarkTableDef as(String alias) {
    String key = getNameWithSchema() + "." + alias;
    return getCache(key, k -> new BookmarkTableDef("", "bookmarks", alias));
  }

}
