/*
 * Collects the data for a new light account through setters, and Jackson writes it as the
 * request's JSON body under the names in the annotations. The getter names match those JSON names,
 * so each field and its accessor form a single property. Values that are never set stay null,
 * apart from the boolean.
 */
package com.soldelia.ebokus.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of the request that creates a light account.
 */
public class LightAccountRequestDTO {

    @JsonProperty("username")
    private String username;

    @JsonProperty("password")
    private String password;

    @JsonProperty("email")
    private String email;

    @JsonProperty("country")
    private String country;

    @JsonProperty("okToReceiveInfo")
    private boolean okToReceiveInfo;

    @JsonProperty("socialProviderUserId")
    private String socialProviderUserId;

    @JsonProperty("tags")
    private String tags;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isOkToReceiveInfo() {
        return okToReceiveInfo;
    }

    public void setOkToReceiveInfo(boolean okToReceiveInfo) {
        this.okToReceiveInfo = okToReceiveInfo;
    }

    public String getSocialProviderUserId() {
        return socialProviderUserId;
    }

    public void setSocialProviderUserId(String socialProviderUserId) {
        this.socialProviderUserId = socialProviderUserId;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
