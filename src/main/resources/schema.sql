CREATE TABLE IF NOT EXISTS conversion_task (
    id TEXT PRIMARY KEY,
    user_id TEXT,
    file_id TEXT,
    file_name TEXT,
    source_format TEXT,
    target_format TEXT,
    file_size INTEGER,
    progress INTEGER,
    status TEXT,
    save_path TEXT,
    output_dir TEXT,
    cloud_url TEXT,
    options TEXT,
    fail_reason TEXT,
    create_time TEXT,
    update_time TEXT,
    is_deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS file_storage (
    id TEXT PRIMARY KEY,
    file_hash TEXT,
    local_path TEXT,
    cloud_path TEXT,
    size INTEGER,
    created_at TEXT
);

CREATE TABLE IF NOT EXISTS metadata (
    id TEXT PRIMARY KEY,
    task_id TEXT,
    title TEXT,
    author TEXT,
    publisher TEXT,
    pub_date TEXT,
    description TEXT,
    tags TEXT,
    cover_path TEXT,
    create_time TEXT,
    update_time TEXT
);

CREATE TABLE IF NOT EXISTS ai_task (
    id INTEGER PRIMARY KEY,
    convert_task_id TEXT,
    feature_type TEXT,
    status TEXT,
    input_data TEXT,
    output_data TEXT,
    error_message TEXT,
    created_at TEXT,
    completed_at TEXT
);

CREATE TABLE IF NOT EXISTS library_book (
    id INTEGER PRIMARY KEY,
    title TEXT,
    author TEXT,
    publisher TEXT,
    publish_date TEXT,
    isbn TEXT,
    language TEXT,
    description TEXT,
    tags TEXT,
    format TEXT,
    file_name TEXT,
    file_path TEXT,
    file_size INTEGER,
    cover_path TEXT,
    category_id INTEGER,
    reading_status TEXT,
    reading_progress INTEGER,
    last_read_at TEXT,
    added_at TEXT,
    updated_at TEXT
);

CREATE TABLE IF NOT EXISTS library_category (
    id INTEGER PRIMARY KEY,
    name TEXT,
    parent_id INTEGER,
    sort_order INTEGER
);

CREATE TABLE IF NOT EXISTS library_tag (
    id INTEGER PRIMARY KEY,
    name TEXT
);

CREATE TABLE IF NOT EXISTS reading_progress (
    id INTEGER PRIMARY KEY,
    book_id INTEGER,
    user_id TEXT,
    current_position TEXT,
    current_cfi TEXT,
    current_page INTEGER,
    total_pages INTEGER,
    progress_percent INTEGER,
    font_size INTEGER,
    font_family TEXT,
    theme TEXT,
    line_height REAL,
    duration_minutes INTEGER,
    last_read_at TEXT
);

CREATE TABLE IF NOT EXISTS bookmarks (
    id INTEGER PRIMARY KEY,
    book_id INTEGER,
    user_id TEXT,
    title TEXT,
    position TEXT,
    cfi TEXT,
    page INTEGER,
    created_at TEXT
);

CREATE TABLE IF NOT EXISTS annotations (
    id INTEGER PRIMARY KEY,
    book_id INTEGER,
    user_id TEXT,
    type TEXT,
    content TEXT,
    highlight_color TEXT,
    position_start TEXT,
    position_end TEXT,
    cfi_start TEXT,
    cfi_end TEXT,
    page INTEGER,
    note TEXT,
    created_at TEXT
);
