/*
 * Checks the permissions of the current access token and asks the user for more. Both extend
 * methods go through the shared LoginManagerAdapter, so a result reaches only the most recent
 * request. Each outcome is posted to FacebookSdkWrapper's event queue as a PermissionEventData for
 * the poller. refreshPermissions asks the SDK to re-fetch the current token on the UI thread and
 * posts no event of its own.
 */
package com.king.facebook;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.PermissionEventData;

import java.util.Arrays;

public class Permissions {

    /**
     * Returns false when there is no current token; otherwise it checks the token's granted set.
     */
    public boolean hasPermission(String permission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null){
            return accessToken.getPermissions().contains(permission);
        }
        return false;
    }

    public void extendReadPermissions(String[] permissions) {
        final Activity activity = ActivityHelper.getInstance().getActivity();
        FacebookSdkWrapper.getLoginManagerAdapter().logInWithReadPermissions(
        		activity, Arrays.asList(permissions),
                new FacebookCallback<LoginResult>() {
                    // One event object per request; the adapter dispatches once, so it is filled
                    // by a single outcome.
                    PermissionEventData permissionEventData = new PermissionEventData();
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                    	permissionEventData.success = true;
                    	permissionEventData.accessToken = loginResult.getAccessToken().getToken();
                    	// Only the permissions the result reports as recently granted are
                    	// included, not the token's full permission set.
                    	permissionEventData.readPermissions = loginResult.getRecentlyGrantedPermissions().toArray(new String[0]);
                    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
                    }

                    @Override
                    public void onCancel() {
                    	// Cancel sets only the canceled flag and leaves success and the permission
                    	// arrays at their defaults.
                    	permissionEventData.canceled = true;
                    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    	// The error's message is forwarded to the poller as the event's error
                    	// text.
                    	permissionEventData.success = false;
                    	permissionEventData.errorMessage = exception.getMessage();
                    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
                    }
                });
    }


    /**
     * Same flow as extendReadPermissions, except that on success the granted permissions go into
     * publishPermissions.
     */
    public void extendPublishPermissions(String[] permissions){
        final Activity activity = ActivityHelper.getInstance().getActivity();
        FacebookSdkWrapper.getLoginManagerAdapter().logInWithPublishPermissions(activity, Arrays.asList(permissions),
                new FacebookCallback<LoginResult>() {
                    PermissionEventData permissionEventData = new PermissionEventData();
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                    	permissionEventData.success = true;
                    	permissionEventData.accessToken = loginResult.getAccessToken().getToken();
                    	// Filling publishPermissions instead of readPermissions is the only
                    	// difference from the read path's result.
                    	permissionEventData.publishPermissions = loginResult.getRecentlyGrantedPermissions().toArray(new String[0]);
                    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
                    }

                    @Override
                    public void onCancel() {
                    	permissionEventData.canceled = true;
                    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    	permissionEventData.success = false;
                    	permissionEventData.errorMessage = exception.getMessage();
                    	FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(permissionEventData));
                    }
                });
    }

    public void refreshPermissions(){
        Activity activity = ActivityHelper.getInstance().getActivity();
        // The refresh is started from the activity's UI thread, whichever thread calls this
        // method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken.refreshCurrentAccessTokenAsync();
            }
        });
    }
    
}
