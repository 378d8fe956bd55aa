/*
 * Integer codes for the bookshelf sort orders: by read date, title or author.
 */
package com.soldelia.ebokus.app;

public interface Consts {

    public static final int SORT_READ_DATE = 0;
    public static final int SORT_TITLE_ALPHABETIC = 1;
    public static final int SORT_AUTHOR_ALPHABETIC = 2;

}
