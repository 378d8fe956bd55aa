/*
 * Describes the bookmarks table the same way. Each constant pairs a column name with its SQLite
 * type, and the static block turns that ordered list into COLUMNS, COLUMNS_TYPE and the CREATE,
 * DROP and SELECT_ALL strings.
 */
package com.soldelia.ebokus.persistence.model;

public enum BookmarkTable {
    ID("_id", "integer primary key autoincrement"),
    BOOK_ID("book_id", "text"),
    BOOKMARK_TYPE("type", "text"),
    /**
     * Start and end positions are stored as real, so they can hold fractional locations; the
     * string form of the start has its own text column.
     */
    START_LOCATION("start_position", "real"),
    END_LOCATION("end_position", "real"),
    STRING_START_LOCATION("string_location","text"),
    PAGE_NUMBER("page_number", "integer"),
    NOTE("note", "text"),
    USER_ID("user_id", "text");

    public static String TABLE_NAME = "bookmarks";
    public static String[] COLUMNS = new String[values().length];
    public static String[] COLUMNS_TYPE = new String[values().length];
    public static String CREATE;
    public static String DROP;
    public static String SELECT_ALL;

    static {
        for (int c = 0; c < BookmarkTable.values().length; c++) {
            COLUMNS[c] = BookmarkTable.values()[c].COLUMN_NAME;
        }
        for (int c = 0; c < BookmarkTable.values().length; c++) {
            COLUMNS_TYPE[c] = BookmarkTable.values()[c].COLUMN_TYPE;
        }
        StringBuilder b = new StringBuilder();
        // IF NOT EXISTS means that running CREATE on a database that already has the table leaves
        // it and its rows untouched instead of failing.
        b.append("CREATE TABLE IF NOT EXISTS ");
        b.append(TABLE_NAME).append(" (");
        for (int c = 0; c < COLUMNS.length; c++) {
            b.append(COLUMNS[c]).append(" ");
            b.append(COLUMNS_TYPE[c]).append(" ");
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
        // With nine columns this ends as "select _id , book_id , type , ... , user_id from
        // bookmarks". Each name carries its own trailing space, which is what separates the last
        // one from "from".
        b1.append("from ");
        b1.append(TABLE_NAME);
        SELECT_ALL = b1.toString();
    }

    public String COLUMN_NAME;
    public String COLUMN_TYPE;

    private BookmarkTable(String COLUMN_NAME, String COLUMN_TYPE) {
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
