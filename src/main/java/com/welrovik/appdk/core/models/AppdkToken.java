package com.welrovik.appdk.core.models;

/**
 * The tracker's answer to a session: the token it keeps for this install. Filled by Gson.
 */
public class AppdkToken {

    private String token;

    public String getToken() {
        return token;
    }
}
