/*
 * Maps each column of the book table to its SQLite name and type, and derives from that list the
 * SQL text used against the table. The enum constructor stores each pair. The static block runs
 * after every constant exists; it copies names and types into the parallel COLUMNS and
 * COLUMNS_TYPE arrays in declaration order, then builds CREATE, DROP, SELECT_ALL and the
 * download-date ALTER statement from them. Adding or reordering a constant therefore changes all
 * of these strings together.
 */
package com.soldelia.ebokus.persistence.model;

public enum BookTable {
    ID("_id", "integer primary key autoincrement"),
    BOOK_ID("bookId", "text"),
    USER_ID("userId", "text"),
    CONTENT_TYPE("contentType", "text"),
    TITLE("title", "text"),
    DESCRIPTION("description", "text"),
    AUTHORS("authors", "text"),
    PUBLISHER("publisher", "text"),
    YEAR("year", "text"),
    EPUB_DOWNLOAD_URI("epubDownloadUri", "text"),
    BOOK_DOWNLOAD_FILE("bookDownloadFile", "text"),
    LARGE_IMAGE_URI("largeImageUri", "text"),
    XLARGE_IMAGE_URI("xLargeImageUri", "text"),
    IMAGE_URI("imageUri", "text"),
    SMALL_IMAGE_URI("smallimageUri", "text"),
    HIDDEN("hidden", "integer"),
    PRELOADED("preloaded", "integer"),
    STATE("state", "text"),
    STATUS("status", "text"),
    DELETED("deleted", "integer"),
    READ_DATE("readDate", "integer"),
    DOWNLOAD_DATE("downloadDate", "integer"),
    INITIAL_READ_DATE("initialReadDate", "integer"),
    READ_PROGRESS("readProgress", "text"),
    CUSTOMER_BOOK_ID("customerBookId", "text"),
    READ_PROGRESS_SYNCHRONIZED("synchronized", "integer"),
    LAST_SYNCHRONIZED_PROGRESS("lastSyncedProgress", "text"),
    FILE_TYPE("fileType", "text");


    public static String TABLE_NAME = "BOOK_TABLE";
    /**
     * Sizing from values() works here because enum constants are created before the other static
     * fields, so the array has one slot per constant.
     */
    public static String[] COLUMNS = new String[values().length];
    public static String[] COLUMNS_TYPE = new String[values().length];
    public static String CREATE;
    public static String DROP;
    public static String SELECT_ALL;
    public static String ADD_COLUMN_DOWNLOAD_DATE;


    static {
        for (int c = 0; c < BookTable.values().length; c++) {
            COLUMNS[c] = BookTable.values()[c].COLUMN_NAME;
        }
        for (int c = 0; c < BookTable.values().length; c++) {
            COLUMNS_TYPE[c] = BookTable.values()[c].COLUMN_TYPE;
        }
        StringBuilder b = new StringBuilder();
        // This is a plain "create table" without IF NOT EXISTS, so running CREATE on a database
        // that already has BOOK_TABLE fails.
        b.append("create table ");
        b.append(TABLE_NAME).append(" (");
        for (int c = 0; c < COLUMNS.length; c++) {
            b.append(COLUMNS[c]).append(" ");
            b.append(COLUMNS_TYPE[c]).append(" ");
            // The separator goes only between entries, so the string ends "... fileType text ) "
            // with no trailing comma.
            if (c < COLUMNS.length - 1) {
                b.append(", ");
            }
        }
        b.append(") ");
        CREATE = b.toString();
        DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        StringBuilder b1 = new StringBuilder();
        b1.append("select ");
        for (int c = 0; c < COLUMNS.length; c++) {
            b1.append(COLUMNS[c]).append(" ");
            if (c < COLUMNS.length - 1) {
                b1.append(", ");
            }
        }
        b1.append("from ");
        b1.append(TABLE_NAME);
        SELECT_ALL = b1.toString();
        // This yields "ALTER TABLE BOOK_TABLE  ADD downloadDate integer;". It reuses the
        // DOWNLOAD_DATE constant, so the added column has the same name and type as in CREATE.
        ADD_COLUMN_DOWNLOAD_DATE = "ALTER TABLE " + TABLE_NAME + "  ADD " + DOWNLOAD_DATE.getCOLUMN_NAME() + " " + DOWNLOAD_DATE.getCOLUMN_TYPE() + ";";
    }

    public String COLUMN_NAME;
    public String COLUMN_TYPE;

    private BookTable(String COLUMN_NAME, String COLUMN_TYPE) {
        this.COLUMN_NAME = COLUMN_NAME;
        this.COLUMN_TYPE = COLUMN_TYPE;
    }

    public String getCOLUMN_TYPE() {
        return COLUMN_TYPE;
    }

    public String getCOLUMN_NAME() {
        return COLUMN_NAME;
    }


}
