/*
 * Plain mutable holder for one bookmark: a note, a type string, the owning book and user ids, a
 * page number, and start and end locations kept both as numbers and as a string. Every setter
 * stores its argument as given, with no checks.
 */
package com.soldelia.ebokus.model;

public class Bookmark {

    /**
     * Type only holds a string constant; setType accepts any string, so mType is not limited to
     * this value.
     */
    public static final class Type {
        public static final String BOOKMARK = "bookmark";
    }

    /**
     * Stays -1 until setId is called.
     */
    private long mId = -1;
    private String mType;
    private String mNote;
    private String mBookId;
    private String mUserId;
    private int mPageNumber;
    /**
     * The string start location and the numeric start location are separate fields; no method here
     * derives one from the other or keeps them in step.
     */
    private String mStringStartLocation;
    private double mStartLocation;
    private double mEndLocation;

    public Bookmark() {

    }

    public String getBookId() {

        return mBookId;
    }

    public void setBookId(final String bookId) {

        mBookId = bookId;
    }

    public String getType() {

        return mType;
    }

    public void setType(final String bookmarkType) {

        mType = bookmarkType;
    }

    public double getEndLocation() {

        return mEndLocation;
    }

    public void setEndLocation(final double endLocation) {

        mEndLocation = endLocation;
    }

    public long getId() {

        return mId;
    }

    public void setId(final long id) {

        mId = id;
    }

    public String getNote() {

        return mNote;
    }

    public void setNote(final String note) {

        mNote = note;
    }

    public double getStartLocation() {

        return mStartLocation;
    }

    public void setStartLocation(final double startLocation) {

        mStartLocation = startLocation;
    }

    public int getPageNumber() {

        return mPageNumber;
    }

    public void setPageNumber(final int pageNumber) {

        mPageNumber = pageNumber;
    }

    public String getStringStartLocation() {

        return mStringStartLocation;
    }

    public void setStringStartLocation(final String stringLocation) {

        mStringStartLocation = stringLocation;
    }

    public String getUserId() {

        return mUserId;
    }

    public void setUserId(final String userId) {

        mUserId = userId;
    }

    /**
     * Returns the note alone, so the result is null when no note was set.
     */
    @Override
    public String toString() {

        return mNote;
    }

}
