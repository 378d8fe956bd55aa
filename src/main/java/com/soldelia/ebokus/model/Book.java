package com.soldelia.ebokus.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A model class for books.
 */
public class Book {

    /**
     * HIDDEN is the only value setHidden sets. isHidden is false for both NORMAL and ARCHIVED.
     */
    public static enum Visibility {
        NORMAL, HIDDEN, ARCHIVED
    }

    public static enum FileType {
        PDF, EPUB, OTHER
    }

    public static enum ContentType {
        ALL, EBOOK, AUDIOBOOK, EBOOK_DRM
    }

    public static enum Status {
        OK, DOWNLOAD_ERROR, NETWORK_ERROR, SPACE_SDCARD_ERROR, NO_SDCARD_ERROR, INTERRUPTED, UNKNOWN_ERROR, DOWNLOAD_TOKEN_EXPIRED, DOWNLOAD_LIMIT_EXCEEDED, CONNECTION_TIMEOUT, ORDER_NOT_ACTIVE;
    }

    public static enum State {
        INIT, DOWNLOAD_BOOK, EXTRACT, DOWNLOAD_COVER, UN_FULFILLED, FINISH, FULFILLING;
    }

    /**
     * Sentinel for "no rating". setRating maps every negative input to it, so a book never holds
     * any other negative rating.
     */
    private static final int NO_RATING = -1;

    /**
     * Stays -1 until setId is called; getId reports -1 as "not set".
     */
    private long id = -1;

    private String customerBookId;
    private String bookId;
    private String userId;
    private String title;
    private String description;
    private List<String> authors;
    private String publisher;
    private String year;
    private String imageUri;
    private String smallImageUri;
    private String largeImageUri;
    private String xLargeImageUri;
    private long readDate;
    private long downloadDate;
    private String downloadFile;
    private long size;
    private long downloaded;
    private String epubDownloadUri;
    /**
     * setHidden only switches between HIDDEN and NORMAL. Calling setHidden(false) on an ARCHIVED
     * book turns it NORMAL.
     */
    private Visibility visibility = Visibility.NORMAL;
    private State state;
    private Status status;
    private ContentType contentType;
    private FileType fileType;
    private boolean preloaded;
    private boolean deleted = false;
    private boolean bought = false;
    private int rating = NO_RATING;
    private double readProgress;
    /**
     * Atomic so a cancel set on one thread is seen by another thread polling isCanceled. Being
     * final, the same flag lives as long as the book.
     */
    private final AtomicBoolean canceled = new AtomicBoolean();
    /**
     * Kept apart from readProgress, so a caller can compare the current progress with the last
     * value sent.
     */
    private boolean isReadProgressSynchronized;
    private double lastSynchronizedReadProgress;

    {
        // Runs before every constructor body, so each new book starts in INIT with status OK.
        this.state = State.INIT;
        this.status = Status.OK;
    }

    public Book() {

        super();
    }

    /**
     * @return the fileType
     */
    public FileType getFileType() {

        return fileType;
    }

    /**
     * @param filetype the fileType to set
     */
    public void setFileType(final FileType filetype) {

        fileType = filetype;
    }

    /**
     * @return the id, -1 if not set
     */
    public long getId() {

        return id;
    }

    /**
     * @return the customerBookId
     */
    public String getCustomerBookId() {

        return customerBookId;
    }

    /**
     * @param id the id to set
     */
    public void setId(final long id) {

        this.id = id;
    }

    /**
     * @return the bookId
     */
    public String getBookId() {

        return bookId;
    }

    /**
     * Sets the bookId
     * 
     * @param bookId the bookId to set
     */
    public void setBookId(final String bookId) {

        this.bookId = bookId;
    }

    public void setUserId(String userId) {

        this.userId = userId;
    }

    public String getUserId() {

        return userId;
    }

    /**
     * @return the title
     */
    public String getTitle() {

        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(final String title) {

        this.title = title;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(final String description) {

        this.description = description;
    }

    public List<String> getAuthors() {

        return authors;
    }

    /**
     * Joins the authors with ", ", for example [A, B] becomes "A, B". A null list gives an empty
     * string, and a null element is appended as "null".
     */
    public String getAuthorsAsOneString() {

        final StringBuilder allAuthors = new StringBuilder();
        if (authors != null) {
            boolean first = true;
            for (final String author : authors) {
                if (first) {
                    first = false;
                } else {
                    allAuthors.append(", ");
                }
                allAuthors.append(author);
            }
        }
        return allAuthors.toString();
    }

    public void setAuthors(final List<String> authors) {

        this.authors = authors;
    }

    /**
     * Sets authors from a comma-separated string.
     * 
     * @param allAuthors
     */
    public void setAuthorsFromOneString(final String allAuthors) {

        // Splits on a comma and trims each name, so the output of getAuthorsAsOneString reads back
        // unchanged. An empty string gives one empty author, trailing empty items are dropped, and
        // null input throws.
        final String separator = ",";
        authors = new ArrayList<String>();
        final String[] items = allAuthors.split(separator);
        for (String item : items) {
            authors.add(item.trim());
        }
    }

    /**
     * Get the publisher
     * 
     * @return Publisher
     */
    public String getPublisher() {

        return publisher;
    }

    /**
     * Set the publisher
     * 
     * @param publisher
     */
    public void setPublisher(final String publisher) {

        this.publisher = publisher;
    }

    /**
     * Get the year
     * 
     * @return the year
     */
    public String getYear() {

        return year;
    }

    /**
     * Set the year
     * 
     * @param year
     */
    public void setYear(final String year) {

        this.year = year;
    }

    /**
     * Checks only for null; an empty string counts as a URI.
     */
    public boolean hasEpubDownloadUri() {

        return epubDownloadUri != null;
    }

    public String getEpubDownloadUri() {

        return epubDownloadUri;
    }

    public void setEpubDownloadUri(final String epubDownloadUri) {

        this.epubDownloadUri = epubDownloadUri;
    }

    /**
     * Returns the imageUri.
     * 
     * @return the imageUri
     */
    public String getImageUri() {

        return imageUri;
    }

    /**
     * Sets the imageUri.
     * 
     * @param imageUri
     */
    public void setImageUri(final String imageUri) {

        this.imageUri = imageUri;
    }

    /**
     * @return the smallImageUri
     */
    public String getSmallImageUri() {

        return smallImageUri;
    }

    /**
     * @param smallImageUri the smallImageUri to set
     */
    public void setSmallImageUri(final String smallImageUri) {

        this.smallImageUri = smallImageUri;
    }

    /**
     * @return the image uri for large covers
     */
    public String getLargeImageUri() {

        return largeImageUri;
    }

    /**
     * @param largeImageUri the large cover to set
     */
    public void setLargeImageUri(final String largeImageUri) {

        this.largeImageUri = largeImageUri;

    }

    /**
     * @return the xLargeImageUri
     */
    public String getXLargeImageUri() {

        return xLargeImageUri;
    }

    /**
     * @param xLargeImageUri the xLargeImageUri to set
     */
    public void setXLargeImageUri(final String xLargeImageUri) {

        this.xLargeImageUri = xLargeImageUri;
    }

    /**
     * @return the readDate
     */
    public long getReadDate() {

        return readDate;
    }

    /**
     * @param readDate the readDate to set
     */
    public void setReadDate(final long readDate) {

        this.readDate = readDate;
    }

    /**
     * @return the downloadDate
     */
    public long getDownloadDate() {

        return downloadDate;
    }

    /**
     * @param downloadDate the downloadDate to set
     */
    public void setDownloadDate(final long downloadDate) {

        this.downloadDate = downloadDate;
    }

    public boolean isHidden() {

        return visibility == Visibility.HIDDEN;
    }

    public void setHidden(final boolean hidden) {

        this.visibility = hidden ? Visibility.HIDDEN : Visibility.NORMAL;
    }

    /**
     * @return the downloadFile
     */
    public String getDownloadFile() {

        return downloadFile;
    }

    /**
     * @param downloadFile the downloadFile to set
     */
    public void setDownloadFile(final String downloadFile) {

        this.downloadFile = downloadFile;
    }

    /**
     * @return the size
     */
    public long getSize() {

        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(final long size) {

        this.size = size;
    }

    /**
     * @return the downloaded
     */
    public long getDownloaded() {

        return downloaded;
    }

    /**
     * @param downloaded the downloaded to set
     */
    public void setDownloaded(final long downloaded) {

        this.downloaded = downloaded;
    }

    /**
     * Returns the state.
     * 
     * @return the state
     */
    public State getState() {

        return state;
    }

    /**
     * Sets the state.
     * 
     * @param state the state to set
     */
    public void setState(final State state) {

        this.state = state;
    }

    public Status getStatus() {

        return status;
    }

    public void setStatus(final Status status) {

        this.status = status;
    }

    public ContentType getContentType() {

        return contentType;
    }

    public void setContentType(final ContentType contentType) {

        this.contentType = contentType;
    }

    public boolean isPreloaded() {

        return preloaded;
    }

    public void setPreloaded(final boolean preloaded) {

        this.preloaded = preloaded;
    }

    public boolean isDeleted() {

        return deleted;
    }

    public void setDeleted(final boolean deleted) {

        this.deleted = deleted;
    }

    public boolean isBought() {

        return bought;
    }

    public void setBought(final boolean bought) {

        this.bought = bought;
    }

    public boolean hasRating() {

        return rating != NO_RATING;
    }

    public void setRating(final int rating) {

        // Zero is kept as a real rating; only values below zero become NO_RATING. For example,
        // setRating(-5) makes getRating return -1 and hasRating return false.
        this.rating = rating < 0 ? NO_RATING : rating;
    }

    public int getRating() {

        return rating;
    }

    /**
     * Sets the read progress for this book.
     * 
     * @param progress the latest read progress
     */
    public void setReadProgress(final double progress) {

        this.readProgress = progress;
    }

    /**
     * Returns the read progress for this book.
     * 
     * @return the read progress
     */
    public double getReadProgress() {

        return this.readProgress;
    }

    /**
     * Marks a possible ongoing operation within this book as canceled.
     * This method will take effect on the next check for canceled, see {@link #isCanceled}.
     * 
     * @param canceled
     */
    public void setCanceled(final boolean canceled) {

        // Only sets the flag; the running operation must check isCanceled itself to stop.
        this.canceled.set(canceled);
    }

    /**
     * Returns whether an ongoing operation for this book should be canceled. Only an advice, it's up to collaborators to
     * honor the cancellation of this operation.
     * 
     * @return whether this operation should be canceled as soon as possible.
     */
    public boolean isCanceled() {

        return this.canceled.get();
    }

    /**
     * Indicates if the read progress has been synchronized.
     * 
     * @return true, if the read progress has been synchronized
     */
    public boolean isReadProgressSynchronized() {

        return this.isReadProgressSynchronized;
    }

    /**
     * Indicates if the read progress has been synchronized.
     * 
     * @param isSynchronized true, if the read progress has been synchronized
     */
    public void setReadProgressSynchronized(final boolean isSynchronized) {

        this.isReadProgressSynchronized = isSynchronized;
    }

    /**
     * Get the last synchronized read progress for this book.
     * 
     * @return the last synchronized read progress
     */
    public double getLastSynchronizedReadProgress() {

        return this.lastSynchronizedReadProgress;
    }

    /**
     * Set the last synchronized read progress for this book.
     * 
     * @param readProgress the read progress that has been synchronized
     */
    public void setLastSynchronizedReadProgress(final double readProgress) {

        this.lastSynchronizedReadProgress = readProgress;
    }

    /**
     * Uses bookId alone, matching equals. Changing bookId while the book is in a hash set or map
     * key makes it unfindable there.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((bookId == null) ? 0 : bookId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain Book.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Book other = (Book) obj;
        // Two books with null bookId are equal, whatever their other fields.
        if (bookId == null) {
            if (other.bookId != null) {
                return false;
            }
        } else if (!bookId.equals(other.bookId)) {
            return false;
        }
        return true;
    }

    public void setCustomerBookId(String customerBookId) {

        this.customerBookId = customerBookId;

    }

}
