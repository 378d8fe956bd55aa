package com.soldelia.ebokus.persistence.orm;

import android.content.ContentValues;
import android.database.Cursor;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.Bookmark;
import com.soldelia.ebokus.model.Folder;
import com.soldelia.ebokus.persistence.model.BookTable;
import com.soldelia.ebokus.persistence.model.BookmarkTable;
import com.soldelia.ebokus.persistence.model.FolderBookTable;
import com.soldelia.ebokus.persistence.model.FolderTable;

/**
 * Static mapping between model objects and table rows. Every column name comes from the table
 * enums, so renaming a column there carries into each put and cursor lookup here.
 */
public final class OrmHelper {

    private OrmHelper() {
    }

    /**
     * Creates an instance of {@link ContentValues} with a mapping from the
     * {@code book} so it can be inserted into a database.
     *
     * @param book the book holding all the data
     * @return A ContentValues for the provided book.
     */
    public static ContentValues contentValuesForBook(Book book) {
        String bookId = book.getBookId();
        String customerBookId = book.getCustomerBookId();
        double readProgress = book.getReadProgress();
        String userId = book.getUserId();
        String title = book.getTitle();
        String description = book.getDescription();
        // getContentType, getState, getStatus and getFileType must not return null here. Their
        // toString text is what bookFromCursor passes to valueOf, so it has to match a constant
        // name.
        String contentType = book.getContentType().toString();
        String publisher = book.getPublisher();
        String authors = book.getAuthorsAsOneString();
        String year = book.getYear();
        String epubDownloadUri = book.getEpubDownloadUri();
        String xLargeImageURi = book.getXLargeImageUri();
        String largeImageURi = book.getLargeImageUri();
        String imageUri = book.getImageUri();
        String smallImageUri = book.getSmallImageUri();

        boolean isHidden = book.isHidden();
        boolean isPreloaded = book.isPreloaded();

        String state = book.getState().toString();
        String status = book.getStatus().toString();

        boolean isDeleted = book.isDeleted();
        long readDate = book.getReadDate();

        long downloadDate = book.getDownloadDate();

        boolean isSynchronized = book.isReadProgressSynchronized();
        double lastSynchronizedProgress = book.getLastSynchronizedReadProgress();
        String bookDownloadFile = book.getDownloadFile();
        String fileType = book.getFileType().toString();

        // _id is never put, so an insert takes its id from the autoincrement column.
        ContentValues contentValues = new ContentValues();
        contentValues.put(BookTable.BOOK_DOWNLOAD_FILE.getCOLUMN_NAME(), bookDownloadFile);
        contentValues.put(BookTable.BOOK_ID.getCOLUMN_NAME(), bookId);
        contentValues.put(BookTable.USER_ID.getCOLUMN_NAME(), userId);
        contentValues.put(BookTable.CUSTOMER_BOOK_ID.getCOLUMN_NAME(), customerBookId);

        contentValues.put(BookTable.TITLE.getCOLUMN_NAME(), title);
        contentValues.put(BookTable.DESCRIPTION.getCOLUMN_NAME(), description);
        contentValues.put(BookTable.CONTENT_TYPE.getCOLUMN_NAME(), contentType);
        contentValues.put(BookTable.PUBLISHER.getCOLUMN_NAME(), publisher);
        contentValues.put(BookTable.AUTHORS.getCOLUMN_NAME(), authors);
        contentValues.put(BookTable.YEAR.getCOLUMN_NAME(), year);
        contentValues.put(BookTable.EPUB_DOWNLOAD_URI.getCOLUMN_NAME(), epubDownloadUri);
        contentValues.put(BookTable.XLARGE_IMAGE_URI.getCOLUMN_NAME(), xLargeImageURi);
        contentValues.put(BookTable.LARGE_IMAGE_URI.getCOLUMN_NAME(), largeImageURi);
        contentValues.put(BookTable.IMAGE_URI.getCOLUMN_NAME(), imageUri);
        contentValues.put(BookTable.SMALL_IMAGE_URI.getCOLUMN_NAME(), smallImageUri);

        // Booleans go in as Boolean and SQLite stores them as 1 or 0, which bookFromCursor tests
        // with == 1.
        contentValues.put(BookTable.HIDDEN.getCOLUMN_NAME(), isHidden);
        contentValues.put(BookTable.PRELOADED.getCOLUMN_NAME(), isPreloaded);
        contentValues.put(BookTable.STATE.getCOLUMN_NAME(), state);
        contentValues.put(BookTable.STATUS.getCOLUMN_NAME(), status);
        contentValues.put(BookTable.DELETED.getCOLUMN_NAME(), isDeleted);
        contentValues.put(BookTable.READ_DATE.getCOLUMN_NAME(), readDate);
        contentValues.put(BookTable.DOWNLOAD_DATE.getCOLUMN_NAME(), downloadDate);

        // readProgress goes into a text column as a double, and bookFromCursor reads it back with
        // getDouble.
        contentValues.put(BookTable.READ_PROGRESS.getCOLUMN_NAME(), readProgress);
        contentValues.put(BookTable.READ_PROGRESS_SYNCHRONIZED.getCOLUMN_NAME(), isSynchronized);
        contentValues.put(BookTable.LAST_SYNCHRONIZED_PROGRESS.getCOLUMN_NAME(), lastSynchronizedProgress);
        contentValues.put(BookTable.FILE_TYPE.getCOLUMN_NAME(), fileType);

        return contentValues;
    }

    /**
     * Takes the data from the provied cursor and constructs the corresponding {@link Book} object.
     *
     * @param cursor the cursor to take the data from
     * @return the {@code Book} corresponding to the cursor
     */
    public static Book bookFromCursor(Cursor cursor) {
        // The cursor must hold every column read below, as BookTable.SELECT_ALL provides.
        // getColumnIndex returns -1 for a missing column, and the getter then fails.
        int id = cursor.getInt(cursor.getColumnIndex(BookTable.ID.getCOLUMN_NAME()));
        String bookId = cursor.getString(cursor.getColumnIndex(BookTable.BOOK_ID.getCOLUMN_NAME()));
        String userId = cursor.getString(cursor.getColumnIndex(BookTable.USER_ID.getCOLUMN_NAME()));
        String customerBookId = cursor.getString(cursor.getColumnIndex(BookTable.CUSTOMER_BOOK_ID.getCOLUMN_NAME()));

        String title = cursor.getString(cursor.getColumnIndex(BookTable.TITLE.getCOLUMN_NAME()));
        String description = cursor.getString(cursor.getColumnIndex(BookTable.DESCRIPTION.getCOLUMN_NAME()));
        String contentType = cursor.getString(cursor.getColumnIndex(BookTable.CONTENT_TYPE.getCOLUMN_NAME()));
        String publisher = cursor.getString(cursor.getColumnIndex(BookTable.PUBLISHER.getCOLUMN_NAME()));
        String authors = cursor.getString(cursor.getColumnIndex(BookTable.AUTHORS.getCOLUMN_NAME()));
        String year = cursor.getString(cursor.getColumnIndex(BookTable.YEAR.getCOLUMN_NAME()));
        String epubDownloadUri = cursor.getString(cursor.getColumnIndex(BookTable.EPUB_DOWNLOAD_URI.getCOLUMN_NAME()));
        String downloadFile = cursor.getString(cursor.getColumnIndex(BookTable.BOOK_DOWNLOAD_FILE.getCOLUMN_NAME()));
        String xLargeImageUri = cursor.getString(cursor.getColumnIndex(BookTable.XLARGE_IMAGE_URI.getCOLUMN_NAME()));
        String largeImageUri = cursor.getString(cursor.getColumnIndex(BookTable.LARGE_IMAGE_URI.getCOLUMN_NAME()));
        String imageUri = cursor.getString(cursor.getColumnIndex(BookTable.IMAGE_URI.getCOLUMN_NAME()));
        String smallImageUri = cursor.getString(cursor.getColumnIndex(BookTable.SMALL_IMAGE_URI.getCOLUMN_NAME()));

        // Any stored value other than 1 reads as false.
        boolean hidden = cursor.getInt(cursor.getColumnIndex(BookTable.HIDDEN.getCOLUMN_NAME())) == 1 ? true : false;
        boolean preloaded = cursor.getInt(cursor.getColumnIndex(BookTable.PRELOADED.getCOLUMN_NAME())) == 1 ? true : false;
        String state = cursor.getString(cursor.getColumnIndex(BookTable.STATE.getCOLUMN_NAME()));
        String status = cursor.getString(cursor.getColumnIndex(BookTable.STATUS.getCOLUMN_NAME()));

        boolean isDeleted = cursor.getInt(cursor.getColumnIndex(BookTable.DELETED.getCOLUMN_NAME())) == 1 ? true : false;
        long readDate = cursor.getLong(cursor.getColumnIndex(BookTable.READ_DATE.getCOLUMN_NAME()));
        long downloadDate = cursor.getLong(cursor.getColumnIndex(BookTable.DOWNLOAD_DATE.getCOLUMN_NAME()));

        double readProgress = cursor.getDouble(cursor.getColumnIndex(BookTable.READ_PROGRESS.getCOLUMN_NAME()));
        boolean readProgressSynchronized = cursor.getInt(cursor.getColumnIndex(BookTable.READ_PROGRESS_SYNCHRONIZED.getCOLUMN_NAME())) == 1;
        double lastSynchronizedProgress = cursor.getDouble(cursor.getColumnIndex(BookTable.LAST_SYNCHRONIZED_PROGRESS.getCOLUMN_NAME()));
        String fileType = cursor.getString(cursor.getColumnIndex(BookTable.FILE_TYPE.getCOLUMN_NAME()));

        Book book = new Book();
        book.setBookId(bookId);
        book.setUserId(userId);
        book.setCustomerBookId(customerBookId);

        book.setId(id);
        book.setTitle(title);
        book.setDescription(description);
        // valueOf throws IllegalArgumentException for text that is no constant name, and
        // NullPointerException when the column is null.
        book.setContentType(Book.ContentType.valueOf(contentType));
        book.setPublisher(publisher);
        book.setAuthorsFromOneString(authors);
        book.setYear(year);
        book.setEpubDownloadUri(epubDownloadUri);
        book.setXLargeImageUri(xLargeImageUri);
        book.setLargeImageUri(largeImageUri);
        book.setImageUri(imageUri);
        book.setSmallImageUri(smallImageUri);

        book.setHidden(hidden);
        book.setPreloaded(preloaded);
        book.setState(Book.State.valueOf(state));
        book.setStatus(Book.Status.valueOf(status));

        book.setDeleted(isDeleted);
        book.setReadDate(readDate);
        book.setDownloadDate(downloadDate);

        book.setReadProgress(readProgress);
        book.setReadProgressSynchronized(readProgressSynchronized);
        book.setLastSynchronizedReadProgress(lastSynchronizedProgress);
        book.setDownloadFile(downloadFile);
        book.setFileType(Book.FileType.valueOf(fileType));

        return book;
    }

    /**
     * Creates instance of {@link ContentValues} with a mapping from the specified
     * {@code bookmark} so it can be inserted into a database.
     *
     * @param b the bookmark to be mapped to the {@code Contentvalues}
     * @return the {@code ContentValues} for the specified bookmark
     */
    public static ContentValues contentValuesForBookmark(Bookmark b) {
        // Capacity is the column count. _id is left out, so the insert gets an autoincrement id.
        ContentValues contentValues = new ContentValues(BookmarkTable.COLUMNS.length);
        contentValues.put(BookmarkTable.BOOK_ID.getCOLUMN_NAME(), b.getBookId());
        contentValues.put(BookmarkTable.BOOKMARK_TYPE.getCOLUMN_NAME(), b.getType());
        contentValues.put(BookmarkTable.START_LOCATION.getCOLUMN_NAME(), b.getStartLocation());
        contentValues.put(BookmarkTable.END_LOCATION.getCOLUMN_NAME(), b.getEndLocation());
        contentValues.put(BookmarkTable.PAGE_NUMBER.getCOLUMN_NAME(), b.getPageNumber());
        contentValues.put(BookmarkTable.STRING_START_LOCATION.getCOLUMN_NAME(), b.getStringStartLocation());
        contentValues.put(BookmarkTable.NOTE.getCOLUMN_NAME(), b.getNote());
        contentValues.put(BookmarkTable.USER_ID.getCOLUMN_NAME(), b.getUserId());
        return contentValues;
    }

    /**
     * Takes the data from the cursor and constructs the corresponding
     * {@link Bookmark} object.
     *
     * @param cursor the cursor to take the data from
     * @return the {@code Bookmark} corresponding to the cursor
     */
    public static Bookmark bookmarkFromCursor(Cursor cursor) {
        // The cursor must hold every BookmarkTable column; the page number is read with getInt and
        // the locations with getDouble.
        int id = cursor.getInt(cursor.getColumnIndex(BookmarkTable.ID.getCOLUMN_NAME()));
        String bookId = cursor.getString(cursor.getColumnIndex(BookmarkTable.BOOK_ID.getCOLUMN_NAME()));
        String type = cursor.getString(cursor.getColumnIndex(BookmarkTable.BOOKMARK_TYPE.getCOLUMN_NAME()));
        double start = cursor.getDouble(cursor.getColumnIndex(BookmarkTable.START_LOCATION.getCOLUMN_NAME()));
        double end = cursor.getDouble(cursor.getColumnIndex(BookmarkTable.END_LOCATION.getCOLUMN_NAME()));
        int pageNumber = cursor.getInt(cursor.getColumnIndex(BookmarkTable.PAGE_NUMBER.getCOLUMN_NAME()));
        String stringStart = cursor.getString(cursor.getColumnIndex(BookmarkTable.STRING_START_LOCATION.getCOLUMN_NAME()));
        String note = cursor.getString(cursor.getColumnIndex(BookmarkTable.NOTE.getCOLUMN_NAME()));
        String userId = cursor.getString(cursor.getColumnIndex(BookmarkTable.USER_ID.getCOLUMN_NAME()));

        Bookmark b = new Bookmark();
        b.setId(id);
        b.setBookId(bookId);
        b.setType(type);
        b.setStartLocation(start);
        b.setEndLocation(end);
        b.setPageNumber(pageNumber);
        b.setNote(note);
        b.setStringStartLocation(stringStart);
        b.setUserId(userId);
        return b;
    }

    /**
     * Maps the specified folder to a instance of {@link ContentValues}, so it can be inserted
     * into a database.
     *
     * @param f the folder which to map
     * @return the {@code ContentValues} for the specified folder
     */
    public static ContentValues contentValuesForFolder(Folder f) {
        ContentValues contentValues = new ContentValues(FolderTable.COLUMNS.length);
        // A negative id marks a folder that is not stored yet, and leaving _id out lets
        // autoincrement assign one. Zero or above is written as given: id -1 yields only name and
        // user_id, while id 5 also yields _id = 5.
        if (f.getId() >= 0L) {
            contentValues.put(FolderTable.ID.getCOLUMN_NAME(), f.getId());
        }
        contentValues.put(FolderTable.NAME.getCOLUMN_NAME(), f.getName());
        contentValues.put(FolderTable.USER_ID.getCOLUMN_NAME(), f.getUserId());
        return contentValues;
    }

    /**
     * Takes the data from the provided cursor in order to construct the corresponding
     * {@link Folder} object.
     *
     * @param cursor the cursor to take the data from
     * @return the {@code folder} corresponding with the specified cursor.
     */
    public static Folder folderFromCursor(Cursor cursor) {
        Folder folder = new Folder();
        // Only _id and name are read, so the folder's user id stays unset and the cursor needs
        // just these two columns.
        folder.setId(cursor.getInt(cursor.getColumnIndex(FolderTable.ID.getCOLUMN_NAME())));
        folder.setName(cursor.getString(cursor.getColumnIndex(FolderTable.NAME.getCOLUMN_NAME())));
        return folder;
    }

    /**
     * Maps the specified {@code bookId} and {@code folder} to an instance
     * of {@link ContentValues}, so it can be inserted into a database.
     *
     * @param bookId the id of the book
     * @param f      the folder which to map
     * @return the {@code ContentValues} for the specified folder and book id
     */
    public static ContentValues contentValuesForFolderBook(String bookId, Folder f) {
        ContentValues contentValues = new ContentValues(FolderBookTable.COLUMNS.length);
        contentValues.put(FolderBookTable.BOOK_ID.getCOLUMN_NAME(), bookId);
        // f.getId() should be a stored folder's _id, since folder_id references folder(_id); the
        // negative id of an unsaved folder matches no row.
        contentValues.put(FolderBookTable.FOLDER_ID.getCOLUMN_NAME(), f.getId());
        return contentValues;
    }
}
