// Stand-in for the Facebook SDK: an access token is a user id and an expiry time.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String userId;
    private final long expires;

    /** expires is in milliseconds since the epoch. */
    public AccessToken(String userId, long expires) {
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    /** There is nothing newer to fetch, so the current token is kept. */
    public static void refreshCurrentAccessTokenAsync() {}

    public String getUserId() { return userId; }

    public boolean isExpired() { return System.currentTimeMillis() >= expires; }
}
