/*
 * Has only getters. Being Serializable, together with User, lets it be kept in FlareSDKStorage,
 * and login later sends the stored User's id and password.
 */
package com.qualetra.sdk.incubationplugin;

import java.io.Serializable;

/**
 * The gateway's answer to register and login: the platform user and the session it opened.
 */
public class UserCredentials implements Serializable {
    private User user;
    private String sessionId;

    public User getUser() {
        return user;
    }

    public String getSessionId() {
        return sessionId;
    }

    public static class User implements Serializable {
        private String platformUserId;
        private String password;

        public String getPlatformUserId() {
            return platformUserId;
        }

        public String getPassword() {
            return password;
        }
    }
}
