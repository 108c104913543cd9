// Stand-in for the Facebook SDK: AccessToken, the signed-in user's token as the login page returned it.
package com.facebook;

import android.content.Intent;

import java.util.Date;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;
    private final Date lastRefresh;

    /** Reads the token from the extras FacebookActivity answers with; null when they are missing. */
    public static AccessToken fromIntent(Intent data) {
        if (data == null || data.getStringExtra("access_token") == null) {
            return null;
        }
        return new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("application_id"),
                data.getStringExtra("user_id"), new Date(data.getLongExtra("expires", 0L)),
                new Date(data.getLongExtra("last_refresh", 0L)));
    }

    private AccessToken(String token, String applicationId, String userId, Date expires, Date lastRefresh) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = expires;
        this.lastRefresh = lastRefresh;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Kept only in this static field: unlike the SDK, it is neither saved nor broadcast, so it is
     * lost when the process ends.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }
}
