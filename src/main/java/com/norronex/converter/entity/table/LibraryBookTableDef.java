/*
 * Describes the library_book table for MyBatis-Flex queries. The shared LIBRARY_BOOK instance
 * carries twenty columns covering file details, bibliographic data, category, tags and reading
 * state, plus a wildcard and a default list naming all twenty.
 */
package com.norronex.converter.entity.table;

import com.mybatisflex.core.query.QueryColumn;
import com.mybatisflex.core.table.TableDef;

@SuppressWarnings("unused")
public class LibraryBookTableDef extends TableDef {

  public static final LibraryBookTableDef LIBRARY_BOOK = new LibraryBookTableDef();

  public final QueryColumn ID = new QueryColumn(this, "id");

  public final QueryColumn ISBN = new QueryColumn(this, "isbn");

  public final QueryColumn TAGS = new QueryColumn(this, "tags");

  public final QueryColumn TITLE = new QueryColumn(this, "title");

  public final QueryColumn AUTHOR = new QueryColumn(this, "author");

  public final QueryColumn FORMAT = new QueryColumn(this, "format");

  public final QueryColumn ADDED_AT = new QueryColumn(this, "added_at");

  public final QueryColumn FILE_NAME = new QueryColumn(this, "file_name");

  public final QueryColumn FILE_PATH = new QueryColumn(this, "file_path");

  public final QueryColumn FILE_SIZE = new QueryColumn(this, "file_size");

  public final QueryColumn LANGUAGE = new QueryColumn(this, "language");

  public final QueryColumn COVER_PATH = new QueryColumn(this, "cover_path");

  public final QueryColumn PUBLISHER = new QueryColumn(this, "publisher");

  public final QueryColumn UPDATED_AT = new QueryColumn(this, "updated_at");

  public final QueryColumn CATEGORY_ID = new QueryColumn(this, "category_id");

  public final QueryColumn LAST_READ_AT = new QueryColumn(this, "last_read_at");

  public final QueryColumn DESCRIPTION = new QueryColumn(this, "description");

  public final QueryColumn PUBLISH_DATE = new QueryColumn(this, "publish_date");

  public final QueryColumn READING_STATUS = new QueryColumn(this, "reading_status");

  /**
   * A column of library_book, reached as LIBRARY_BOOK.READING_PROGRESS; it is not the
   * reading_progress table that ReadingProgressTableDef.READING_PROGRESS stands for under the same
   * name.
   */
  public final QueryColumn READING_PROGRESS = new QueryColumn(this, "reading_progress");

  public final QueryColumn ALL_COLUMNS = new QueryColumn(this, "*");

  /**
   * Must stay after all twenty column fields, since instance fields initialize top to bottom and
   * an earlier array would hold nulls.
   */
  public final QueryColumn[] DEFAULT_COLUMNS = new QueryColumn[]{ID, ISBN, TAGS, TITLE, AUTHOR, FORMAT, ADDED_AT, FILE_NAME, FILE_PATH, FILE_SIZE, LANGUAGE, COVER_PATH, PUBLISHER, UPDATED_AT, CATEGORY_ID, LAST_READ_AT, DESCRIPTION, PUBLISH_DATE, READING_STATUS, READING_PROGRESS};

  public LibraryBookTableDef() {
    super("", "library_book");
  }

  private LibraryBookTableDef(String schema, String name, String alisa) {
    super(schema, name, alisa);
  }

  @Override
  public LibraryBookTableDef as(String alias) {
    // The key joins the schema-qualified name and the alias with a dot. The lambda ignores its key
    // argument and builds the copy from the captured alias and the fixed table name.
    String key = getNameWithSchema() + "." + alias;
    return getCache(key, k -> new LibraryBookTableDef("", "library_book", alias));
  }

}
