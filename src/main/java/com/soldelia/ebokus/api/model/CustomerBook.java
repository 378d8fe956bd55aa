/*
 * Holds one book in a customer's collection as a Jackson-mapped model: its status, id, local and
 * remote locations, reading progress, rating, the nested Book and a progress-update stamp. Jackson
 * reads and writes each property through the matching getter and setter under the JSON name set on
 * the field. JsonInclude ALWAYS writes every property, even when it is empty or null. Most fields
 * start as empty strings, zeros or null, so a property missing from the input keeps that starting
 * value.
 */
package com.soldelia.ebokus.api.model;

import com.soldelia.ebokus.api.model.base.BaseModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Fixes the output order of the seven listed properties; readingProgressUpdated is not listed, so
 * Jackson writes it after them.
 */
@JsonInclude(value=JsonInclude.Include.ALWAYS)
@JsonPropertyOrder({
		"bookStatus",
		"customerBookId",
		"localBookURI",
		"readingProgress",
		"book",
		"rating",
		"remoteBookURI"
})
public class CustomerBook extends BaseModel {
    @JsonProperty("bookStatus")
    private String bookStatus = "";
    @JsonProperty("customerBookId")
    private String customerBookId = "";
    @JsonProperty("localBookURI")
    private String localBookURI = "";
    // No range is enforced here; any number found in the JSON is stored as given.
    @JsonProperty("readingProgress")
    private float readingProgress = 0;
    // Stays null when the JSON has no book entry, so callers of getBook must handle null.
    @JsonProperty("book")
    private Book book = null;
    @JsonProperty("rating")
    private int rating = 0;
    @JsonProperty("remoteBookURI")
    private String remoteBookURI = "";
    // Unlike the other strings it has no starting value, so it is null until set or read from
    // JSON. Its accessors carry no annotation and bind under the same name as this field.
    @JsonProperty("readingProgressUpdated")
    private String readingProgressUpdated;

    @JsonProperty("bookStatus")
    public String getBookStatus() {
        return bookStatus;
    }

    @JsonProperty("bookStatus")
    public void setBookStatus(String bookStatus) {
        this.bookStatus = bookStatus;
    }

    @JsonProperty("customerBookId")
    public String getCustomerBookId() {
        return customerBookId;
    }

    @JsonProperty("customerBookId")
    public void setCustomerBookId(String customerBookId) {
        this.customerBookId = customerBookId;
    }

    @JsonProperty("localBookURI")
    public String getLocalBookURI() {
        return localBookURI;
    }

    @JsonProperty("localBookURI")
    public void setLocalBookURI(String localBookURI) {
        this.localBookURI = localBookURI;
    }

    @JsonProperty("readingProgress")
    public float getReadingProgress() {
        return readingProgress;
    }

    @JsonProperty("readingProgress")
    public void setReadingProgress(float readingProgress) {
        this.readingProgress = readingProgress;
    }

    @JsonProperty("book")
    public Book getBook() {
        return book;
    }

    @JsonProperty("book")
    public void setBook(Book book) {
        this.book = book;
    }

    @JsonProperty("rating")
    public int getRating() {
        return rating;
    }

    @JsonProperty("rating")
    public void setRating(int rating) {
        this.rating = rating;
    }

    @JsonProperty("remoteBookURI")
    public String getRemoteBookURI() {
        return remoteBookURI;
    }

    @JsonProperty("remoteBookURI")
    public void setRemoteBookURI(String remoteBookURI) {
        this.remoteBookURI = remoteBookURI;
    }

    public String getReadingProgressUpdated() {
        return readingProgressUpdated;
    }

    public void setReadingProgressUpdated(String readingProgressUpdated) {
        this.readingProgressUpdated = readingProgressUpdated;
    }

}
