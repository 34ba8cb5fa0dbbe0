package com.facebook.internal;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK (a sign-in service): the service's servers, kept in this process. They
 * issue tokens (valid 60 days, data access 90 days) and remember them, answer /me for a token
 * they issued that has not expired and fail any other with code 190, refresh tokens, and keep the
 * game requests sent.
 */
public final class Server {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, AccessToken> issuedTokens = new HashMap<String, AccessToken>();
    private static final Map<String, List<String>> gameRequests = new HashMap<String, List<String>>();

    private Server() {
    }

    /** A new token for the user (a new user id when userId is null) with the given permissions. */
    public static synchronized AccessToken issueToken(String applicationId, String userId, Collection<String> permissions) {
        long now = System.currentTimeMillis();
        AccessToken accessToken = new AccessToken(newId(32, 16), applicationId, userId != null ? userId : newId(15, 10),
                permissions, null, null, "login", new Date(now + 60 * DAY), new Date(now), new Date(now + 90 * DAY));
        issuedTokens.put(accessToken.getToken(), accessToken);
        return accessToken;
    }

    /** The token as issued, with a new expiry and refresh time; null for a token /me would refuse. */
    public static synchronized AccessToken refresh(String token) {
        AccessToken issued = valid(token);
        if (issued == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        AccessToken refreshed = new AccessToken(token, issued.getApplicationId(), issued.getUserId(), issued.getPermissions(),
                null, null, "refresh", new Date(now + 60 * DAY), new Date(now), issued.getDataAccessExpirationTime());
        issuedTokens.put(token, refreshed);
        return refreshed;
    }

    public static synchronized GraphResponse me(AccessToken accessToken) {
        AccessToken issued = valid(accessToken.getToken());
        if (issued == null) {
            return new GraphResponse(null, new FacebookRequestError(190, 0, "Error validating access token."));
        }
        try {
            return new GraphResponse(new JSONObject().put("id", issued.getUserId()), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the request and returns its new id. */
    public static synchronized String sendGameRequest(List<String> recipients) {
        String requestId = newId(16, 10);
        gameRequests.put(requestId, new ArrayList<String>(recipients));
        return requestId;
    }

    private static AccessToken valid(String token) {
        AccessToken issued = issuedTokens.get(token);
        return issued != null && !issued.isExpired() ? issued : null;
    }

    private static String newId(int length, int radix) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(Character.forDigit(random.nextInt(radix), radix));
        }
        return id.toString();
    }
}
