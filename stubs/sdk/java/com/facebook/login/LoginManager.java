package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.Server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK (a sign-in service): logs in and reauthorises through the login screen.
 * The person's answer to the one pending request grants the requested permissions on top of those
 * the current token holds, in a new token that becomes the current one.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private Set<String> pendingPermissions;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(FacebookActivity.LOGIN_REQUEST_CODE, (resultCode, data) -> onResult(resultCode, data, callback));
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        ask(activity, FacebookActivity.ACTION_LOGIN, new HashSet<String>(permissions));
    }

    public void reauthorizeDataAccess(Activity activity) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        ask(activity, FacebookActivity.ACTION_REAUTHORIZE,
                accessToken != null ? accessToken.getPermissions() : Collections.<String>emptySet());
    }

    /**
     * This stub only clears the current token; the real LoginManager also clears the current
     * Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private synchronized void ask(Activity activity, String action, Set<String> permissions) {
        pendingPermissions = permissions;
        FacebookActivity.ask(activity, action, TextUtils.join(",", permissions), FacebookActivity.LOGIN_REQUEST_CODE);
    }

    private void onResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        Set<String> requested;
        synchronized (this) {
            requested = pendingPermissions;
            pendingPermissions = null;
        }
        if (requested == null) {
            return;
        }
        String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else {
            AccessToken current = AccessToken.getCurrentAccessToken();
            Set<String> granted = new HashSet<String>(requested);
            Set<String> recentlyGranted = new HashSet<String>(requested);
            if (current != null) {
                granted.addAll(current.getPermissions());
                recentlyGranted.removeAll(current.getPermissions());
            }
            AccessToken accessToken = Server.issueToken(FacebookSdk.getApplicationId(),
                    current != null ? current.getUserId() : null, granted);
            AccessToken.setCurrentAccessToken(accessToken);
            // This stub never reports recently denied permissions, since the set passed is always
            // empty; the real SDK lists the permissions the person declined.
            callback.onSuccess(new LoginResult(accessToken, recentlyGranted, new HashSet<String>()));
        }
    }
}
