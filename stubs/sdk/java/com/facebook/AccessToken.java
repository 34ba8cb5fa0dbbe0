package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.Server;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK (a sign-in service): a user's access token, and the current one.
 * A missing expiry date means the token does not expire.
 */
public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;
    private final Date dataAccessExpirationTime;

    /**
     * The Facebook SDK rejects a null or empty token, application id or user id, and it keeps the
     * declined and expired permissions, the source and the refresh time; this stub checks nothing
     * and drops those.
     */
    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions,
            Collection<String> declinedPermissions, Collection<String> expiredPermissions, String source,
            Date expirationTime, Date lastRefreshTime, Date dataAccessExpirationTime) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(
                permissions != null ? new HashSet<String>(permissions) : new HashSet<String>());
        this.expires = expirationTime != null ? expirationTime : new Date(Long.MAX_VALUE);
        this.dataAccessExpirationTime = dataAccessExpirationTime != null ? dataAccessExpirationTime : new Date(Long.MAX_VALUE);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Trackers are told of the change on the calling thread. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken;
        synchronized (AccessToken.class) {
            oldAccessToken = currentAccessToken;
            // Unlike the Facebook SDK, which also saves the current token to its cache, this stub
            // keeps it only in memory.
            currentAccessToken = accessToken;
        }
        AccessTokenTracker.currentAccessTokenChanged(oldAccessToken, accessToken);
    }

    /** Asks the service for the current token anew; one it does not accept stays as it is. */
    public static void refreshCurrentAccessTokenAsync() {
        final AccessToken accessToken = getCurrentAccessToken();
        if (accessToken == null) {
            return;
        }
        final Handler mainThread = new Handler(Looper.getMainLooper());
        FacebookSdk.getExecutor().execute(() -> {
            final AccessToken refreshed = Server.refresh(accessToken.getToken());
            if (refreshed != null) {
                mainThread.post(() -> setCurrentAccessToken(refreshed));
            }
        });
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

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getDataAccessExpirationTime() {
        return dataAccessExpirationTime;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public boolean isDataAccessExpired() {
        return new Date().after(dataAccessExpirationTime);
    }
}
