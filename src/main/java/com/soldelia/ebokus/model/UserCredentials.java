package com.soldelia.ebokus.model;

/**
 * A user name and password, as typed into the Adobe ID dialog.
 */
public class UserCredentials {

    private final String userName;
    private final String password;

    public UserCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
