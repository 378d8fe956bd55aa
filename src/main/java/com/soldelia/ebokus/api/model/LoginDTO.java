/*
 * Carries the user name and password that Jackson writes as the login request's JSON body, each
 * under the name in its annotation.
 */
package com.soldelia.ebokus.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of the login request.
 */
public class LoginDTO {

    @JsonProperty("username")
    private String username;

    @JsonProperty("password")
    private String password;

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
}
