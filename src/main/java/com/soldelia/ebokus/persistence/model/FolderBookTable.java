/*
 * Describes the link table that places books in folders, with one row per book and folder pair.
 * COLUMNS, COLUMNS_TYPE and SELECT_ALL come from the two constants. CREATE is written out by hand
 * so that it can carry a foreign key, and its column names match the constants only by spelling,
 * so renaming a constant needs the same change in that string.
 */
package com.soldelia.ebokus.persistence.model;

public enum FolderBookTable {
    BOOK_ID("book_id", "text"),
    FOLDER_ID("folder_id", "integer");

    public static String TABLE_NAME = "folderbook";
    public static String[] COLUMNS = new String[FolderBookTable.values().length];
    public static String[] COLUMNS_TYPE = new String[FolderBookTable.values().length];
    public static String CREATE;
    public static String DROP;
    public static String SELECT_ALL;

    static {
        for (int c = 0; c < FolderBookTable.values().length; c++) {
            COLUMNS[c] = FolderBookTable.values()[c].COLUMN_NAME;
        }
        for (int c = 0; c < FolderBookTable.values().length; c++) {
            COLUMNS_TYPE[c] = FolderBookTable.values()[c].COLUMN_TYPE;
        }
        StringBuilder b = new StringBuilder();
        // Reading FolderTable.TABLE_NAME initializes FolderTable first if needed. ON DELETE
        // CASCADE removes a folder's link rows when that folder's _id row is deleted, provided
        // SQLite foreign key enforcement is on for the connection.
        b.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
                .append("book_id INTEGER, ")
                .append("folder_id INTEGER, ")
                .append("FOREIGN KEY(folder_id) REFERENCES ")
                .append(FolderTable.TABLE_NAME).append("(_id) ON DELETE CASCADE")
                .append("); ");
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
    }

    public String COLUMN_NAME;
    public String COLUMN_TYPE;

    private FolderBookTable(String COLUMN_NAME, String COLUMN_TYPE) {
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
