/*
 * Holds a book's data as the server sends it in JSON. Jackson fills the annotated private fields
 * when reading and uses the annotated getters when writing. There are no setters, so the values
 * come only from the JSON. The class is read-only to the rest of the app.
 */
package com.soldelia.ebokus.api.model;

import com.soldelia.ebokus.api.model.base.BaseModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The server's book inside a {@link CustomerBook}. Each member is annotated, since the parser
 * maps annotated members only.
 */
@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class Book extends BaseModel {

    @JsonProperty("id")
    private long id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("description")
    private String description;

    @JsonProperty("authors")
    private List<String> authors;

    @JsonProperty("publisher")
    private String publisher;

    @JsonProperty("year")
    private int year;

    @JsonProperty("imageURL")
    private String imageURL;

    @JsonProperty("smallImageURL")
    private String smallImageURL;

    @JsonProperty("largeImageURL")
    private String largeImageURL;

    @JsonProperty("extraLargeImageURL")
    private String extraLargeImageURL;

    @JsonProperty("supplierId")
    private String supplierId;

    @JsonProperty("format")
    private String format;

    @JsonProperty("defaultDownloadableFormat")
    private DownloadableFormat defaultDownloadableFormat;

    /**
     * Each getter repeats its field's JSON name, so the field and the getter map to the same key
     * when writing.
     */
    @JsonProperty("id")
    public long getId() {
        return id;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("authors")
    public List<String> getAuthors() {
        return authors;
    }

    @JsonProperty("publisher")
    public String getPublisher() {
        return publisher;
    }

    @JsonProperty("year")
    public int getYear() {
        return year;
    }

    @JsonProperty("imageURL")
    public String getImageURL() {
        return imageURL;
    }

    @JsonProperty("smallImageURL")
    public String getSmallImageURL() {
        return smallImageURL;
    }

    @JsonProperty("largeImageURL")
    public String getLargeImageURL() {
        return largeImageURL;
    }

    @JsonProperty("extraLargeImageURL")
    public String getExtraLargeImageURL() {
        return extraLargeImageURL;
    }

    @JsonProperty("supplierId")
    public String getSupplierId() {
        return supplierId;
    }

    @JsonProperty("format")
    public String getFormat() {
        return format;
    }

    @JsonProperty("defaultDownloadableFormat")
    public DownloadableFormat getDefaultDownloadableFormat() {
        return defaultDownloadableFormat;
    }
}
