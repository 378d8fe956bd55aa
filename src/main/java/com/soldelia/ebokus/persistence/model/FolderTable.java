/*
 * Describes the folder table as an autoincrement _id, a name and a user id. As in the other table
 * enums, the static block copies names and types into COLUMNS and COLUMNS_TYPE and builds CREATE,
 * DROP and SELECT_ALL from them.
 */
package com.soldelia.ebokus.persistence.model;

public enum FolderTable {

    /**
     * FolderBookTable's foreign key refers to this column by the literal "_id", so renaming it
     * here means changing that reference too.
     */
    ID("_id", "integer primary key autoincrement"),
    NAME("name", "text"),
    USER_ID("user_id", "text");

    public static String TABLE_NAME = "folder";
    public static String[] COLUMNS = new String[values().length];
    public static String[] COLUMNS_TYPE = new String[values().length];
    public static String CREATE;
    public static String DROP;
    public static String SELECT_ALL;

    static {
        for (int c = 0; c < FolderTable.values().length; c++) {
            COLUMNS[c] = FolderTable.values()[c].COLUMN_NAME;
        }
        for (int c = 0; c < FolderTable.values().length; c++) {
            COLUMNS_TYPE[c] = FolderTable.values()[c].COLUMN_TYPE;
        }
        StringBuilder b = new StringBuilder();
        b.append("create table ");
        b.append(TABLE_NAME).append(" (");
        // For the three constants this builds "create table folder (_id integer primary key
        // autoincrement , name text , user_id text ) ".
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
        // The same loop without types produces "select _id , name , user_id from folder".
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

    private FolderTable(String COLUMN_NAME, String COLUMN_TYPE) {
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
