/*
 * Lets several callers share the SDK's single LoginManager callback. Each request method stores
 * its caller's callback before starting the SDK flow, and the one registered callback hands the
 * result to whichever was stored last, then clears it. Starting a second request before the first
 * finishes replaces the first caller's callback, and a result that arrives with nothing stored is
 * dropped. Constructing this requires FacebookSdkWrapper's callback manager to exist already.
 */
package com.king.facebook;

import android.app.Activity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collection;

/*
 * Forwards LoginManager results to the callback of the most recent request.
 */	
public class LoginManagerAdapter {
	private FacebookCallback<LoginResult> callback;
	
	public LoginManagerAdapter() {
		// registeredCallback is a field initializer, so it is already set when this constructor
		// body runs.
		LoginManager.getInstance().registerCallback(FacebookSdkWrapper.GetCallBackManager(),
				registeredCallback);
	}
	
    private FacebookCallback<LoginResult>  registeredCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Clearing after dispatch means each stored callback runs at most once.
            if (callback != null) {
                callback.onSuccess(loginResult);
                callback = null;
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
                callback = null;
            }
        }

        @Override
        public void onError(FacebookException error) {
            if (callback != null) {
                callback.onError(error);
                callback = null;
            }
        }
    };	
	
    public void reauthorizeDataAccess(Activity activity, FacebookCallback<LoginResult> custom) {
    	callback = custom;
    	LoginManager.getInstance().reauthorizeDataAccess(activity);
    }
    
    /**
     * Storing the callback before logIn ensures it is in place when the result comes back.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions, FacebookCallback<LoginResult> custom) {
    	callback = custom;
    	LoginManager.getInstance().logIn(activity, permissions);
    }
    
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions, FacebookCallback<LoginResult> custom) {
    	callback = custom;
    	LoginManager.getInstance().logIn(activity, permissions);
    }
    		
}
