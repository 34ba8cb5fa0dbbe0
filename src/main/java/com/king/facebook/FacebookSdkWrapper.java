/*
 * Bridges the Facebook SDK to a caller that polls for results. init creates the callback manager,
 * the login adapter, lifecycle and activity-result hooks and a token tracker, so it has to run
 * before open, login, Dialog or Permissions are used. Every SDK callback turns its result into an
 * SdkEvent on one static queue, and pollEvents drains that queue. open and logout clear the queue
 * first, so events left over from an earlier session are dropped.
 */
package com.king.facebook;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ServerProtocol;
import com.facebook.internal.Utility;
import com.facebook.internal.Validate;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.eventdata.DataAccessExpiredData;
import com.king.facebook.eventdata.DataAccessRefreshedData;
import com.king.facebook.eventdata.LoginEventData;
import com.king.facebook.eventdata.OpenSessionEventData;
import com.king.facebook.eventdata.TokenChangeEventData;
import com.king.logging.Logging;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class FacebookSdkWrapper {
	
	private static final String TAG = FacebookSdkWrapper.class.getSimpleName();
	
	/**
	 * Unbounded queue shared by every callback in this package; filled from SDK callbacks and
	 * emptied only by pollEvents, open and logout.
	 */
	private static BlockingQueue<SdkEvent> eventQueue = new LinkedBlockingQueue<SdkEvent>();
	
	private static CallbackManager callbackManager;	
	private static LoginManagerAdapter loginManagerAdapter;
	private static AccessTokenTracker accessTokenTracker;	

	/**
	 * Created lazily by getCustomExecutor and only handed to the SDK on API levels below
	 * Honeycomb.
	 */
	private static Executor customFacebookExecutor;
	
	private static final Object LOCK = new Object();
	/**
	 * Pool sizing follows the CPU count: with 4 processors the core size is 5 and the maximum is
	 * 9, and threads above the core size stop after 1 idle second.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final int KEEP_ALIVE = 1;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
	    private final AtomicInteger mCount = new AtomicInteger(1);

	    public Thread newThread(Runnable r) {
	        // Names run "AsyncTask #1", "AsyncTask #2" and so on, counting every thread this
	        // factory creates.
	        return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
	    }
	};

	/**
	 * ThreadPoolExecutor adds threads beyond the core size only once these 128 slots are full, and
	 * rejects tasks when both the queue and the maximum pool are full.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
	
	public static void kingEnableLogging() {
		AppEventsLogger.kingSetFacebookAutotracking(true);
	}
	
	private static Executor getCustomExecutor() {
	    // The null check and the creation share the lock, so concurrent first calls still build
	    // one executor.
	    synchronized (LOCK) {
	        if (customFacebookExecutor == null) {
	        	customFacebookExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
	            		KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
	        }
	    }
	    return customFacebookExecutor;
	}
	
	/**
	 * Order matters: the callback manager has to exist before LoginManagerAdapter is constructed,
	 * because its constructor registers with it.
	 */
	public static void init() {
	    //  ************* Callback manager *****************
		final ActivityHelper activityHelper = ActivityHelper.getInstance();
		callbackManager = CallbackManager.Factory.create();	
		
        //  ************* Init Sdk *****************
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Only older devices get the custom pool; newer ones keep the SDK's default executor.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
        	FacebookSdk.setExecutor(getCustomExecutor());
        }
		// Fixes the Graph API version that SDK requests use.
		FacebookSdk.setGraphApiVersion("v3.3");				
		activityHelper.getActivity();

		//  ************* Validate Sdk *****************
		Validate.sdkInitialized();		
		loginManagerAdapter = new LoginManagerAdapter();
		
		//  ************* Register log listener *****************
		activityHelper.addActivityLifeCycleListener(new ActivityHelper.ActivityLifeCycleListener() {	
			@Override
			public void onCreate(Bundle savedInstanceState) {
				// App-event activation is tied to the activity's onCreate.
				AppEventsLogger.activateApp(activityHelper.getActivity().getApplication());
			}
			
			@Override
			public void onResume() {		
				// Each resume passes the activity's current intent to the app-link handling.
				AppLinkUtils.processIntentForAppLink(activityHelper.getActivity().getIntent());
			}

			@Override
			public void onPause() {}			

			@Override
			public void onNewIntent(Intent intent) {}

			@Override
			public void onDestroy() {}
		});
		
		//  ************* Register activity result listener *****************
		activityHelper.addActivityResultListener(new ActivityHelper.ActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				try {
					// The callback manager routes the activity result to the login and dialog
					// callbacks registered with it; exceptions are logged and not rethrown, so the
					// activity keeps running.
					callbackManager.onActivityResult(requestCode, resultCode, data);
				}
				catch (FacebookSdkNotInitializedException e) {
					Logging.logException("onActivityResult error :", e);						
				}
				catch (Exception e) {
					Logging.logException("onActivityResult error", e);						
				}
			}
		});
		
		//  ************* AccessTokenTracker *****************
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
	            TokenChangeEventData tokenChangeEventData = new TokenChangeEventData();
				// A missing token on either side is reported as an empty string rather than null.
				tokenChangeEventData.newToken = currentAccessToken != null ? currentAccessToken.getToken() : "";
				tokenChangeEventData.oldToken = oldAccessToken != null ? oldAccessToken.getToken() : "";
				eventQueue.add(SdkEvent.create(tokenChangeEventData));
			}
		};
				
		// Without this call the tracker posts no token-change events.
		accessTokenTracker.startTracking();		
	}
	
	static CallbackManager GetCallBackManager() { return callbackManager; }
	static BlockingQueue<SdkEvent> GetEventQueue() { return eventQueue; }
	static LoginManagerAdapter getLoginManagerAdapter() { return loginManagerAdapter; }
		
	public void setApplicationId(String appId) {
		FacebookSdk.setApplicationId(appId);
	}

    /**
     * Returns null, not an empty array, when nothing is queued; events added after drainTo stay
     * for the next poll.
     */
    public SdkEvent[] pollEvents() {
        SdkEvent[] events = null;
        if (eventQueue.peek() != null) {
            List<SdkEvent> eventList = new ArrayList<SdkEvent>();
            eventQueue.drainTo(eventList);
            events = eventList.toArray(new SdkEvent[eventList.size()]);
        }
        return events;
    }
	
	public String getSdkVersion() {
		// Joins the SDK version and the default Graph API version with a hyphen.
		return FacebookSdk.getSdkVersion() + "-" + ServerProtocol.getDefaultAPIVersion();
	}
	
	/**
	 * Validates a token with an asynchronous /me request and reports the outcome as an
	 * OpenSessionEventData; success carries the token that was checked, and failure carries the
	 * server's message plus whether the session counts as expired.
	 */
	private void checkAccessToken(final AccessToken accessToken) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
	            OpenSessionEventData openSessionEventData = new OpenSessionEventData();
	            FacebookRequestError error = response.getError();
	            if (error == null) {
					openSessionEventData.success = true;
					openSessionEventData.expired = false;
					openSessionEventData.accessToken = accessToken.getToken();
					Logging.logInfo(TAG, "me request succeeded");
	            }
	            else {
					Logging.logInfo(TAG, "me request failed (" + error.getErrorCode() + ";" + error.getSubErrorCode() + ")");	            	
					// Error codes 190 and 102 mean the session is no longer valid
					openSessionEventData.expired = error.getErrorCode() == 190 ||
								 				   error.getErrorCode() == 102;
					openSessionEventData.success = false;
					openSessionEventData.errorMessage = error.getErrorMessage();
	            }
	            FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(openSessionEventData));
			}			
		});
		request.executeAsync();
	}
	
	/**
	 * Returns null when the SDK holds no current token.
	 */
	public String getAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			return accessToken.getToken();
		}
		return null;
	}
	
	private void login(String[] permissions) {
		Logging.logInfo(TAG, "login with permissions " + Arrays.asList(permissions));
		getLoginManagerAdapter().logInWithReadPermissions(ActivityHelper.getInstance().getActivity(), Arrays.asList(permissions), new FacebookCallback<LoginResult>() {
            // Filled by only one callback, because the adapter clears its stored callback after
            // dispatching once.
            LoginEventData loginEventData = new LoginEventData();
            @Override
			public void onSuccess(LoginResult loginResult) {
				Logging.logInfo(TAG, "LoginResult.onSuccess " + loginResult);					
				loginEventData.success = true;
				// The token comes from the login result, not from a separate lookup.
				loginEventData.accessToken = loginResult.getAccessToken().getToken();
	            eventQueue.add(SdkEvent.create(loginEventData));
			}					
			@Override
			public void onCancel() {
				Logging.logInfo(TAG, "LoginResult.onCancel");
				loginEventData.success = false;
				loginEventData.canceled = true;
	            eventQueue.add(SdkEvent.create(loginEventData));
			}				
			@Override
			public void onError(FacebookException error) {
				Logging.logInfo(TAG, "LoginResult.onError " + error);	
				loginEventData.success = false;
				loginEventData.errorMessage = error.getMessage();
	            eventQueue.add(SdkEvent.create(loginEventData));
			}
		});	
	}
	
	/**
	 * Posts a DataAccessExpiredData event before the reauthorization UI starts. On success it
	 * posts a refreshed event and then a login event. On cancel or error it posts a failed refresh
	 * and rechecks the current token, so the caller still receives an open-session result.
	 */
	private void reauthorizeDataAccess(AccessToken accessToken) {
		String message = "Attempting data reauthorization.";
		if (accessToken != null) {
			message += " Detected Expiry: " + accessToken.getDataAccessExpirationTime();
		}
		Logging.logInfo(TAG, message);
		
		DataAccessExpiredData dataAccessExpiredData = new DataAccessExpiredData();
		GetEventQueue().add(SdkEvent.create(dataAccessExpiredData));
		
        getLoginManagerAdapter().reauthorizeDataAccess(ActivityHelper.getInstance().getActivity(), new FacebookCallback<LoginResult>(){
            LoginEventData loginEventData = new LoginEventData();

            @Override
            public void onSuccess(LoginResult loginResult) {
                Logging.logInfo(TAG, "DataReauth.onSuccess " + loginResult);

                DataAccessRefreshedData dataAccessRefreshedData = new DataAccessRefreshedData();
                dataAccessRefreshedData.canceled = false;
                // Denied permissions are joined with commas; an empty set gives an empty string.
                dataAccessRefreshedData.declinedPermissions = TextUtils.join(",", loginResult.getRecentlyDeniedPermissions());
                dataAccessRefreshedData.success = true;
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dataAccessRefreshedData));

                loginEventData.success = true;
                loginEventData.accessToken = loginResult.getAccessToken().getToken();
                eventQueue.add(SdkEvent.create(loginEventData));
            }

            @Override
            public void onCancel() {
                Logging.logInfo(TAG, "DataReauth.onCancel");

                DataAccessRefreshedData dataAccessRefreshedData = new DataAccessRefreshedData();
                dataAccessRefreshedData.canceled = true;
                // Cancel and error both mark the refresh as canceled with no declined list.
                dataAccessRefreshedData.declinedPermissions = null;
                dataAccessRefreshedData.success = false;
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dataAccessRefreshedData));

                checkAccessToken(AccessToken.getCurrentAccessToken());
            }

            @Override
            public void onError(FacebookException error) {
                Logging.logInfo(TAG, "DataReauth.onError " + error);

                DataAccessRefreshedData dataAccessRefreshedData = new DataAccessRefreshedData();
                dataAccessRefreshedData.canceled = true;
                dataAccessRefreshedData.declinedPermissions = null;
                dataAccessRefreshedData.success = false;
                FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(dataAccessRefreshedData));

                checkAccessToken(AccessToken.getCurrentAccessToken());
            }
        });
	}
	
	private static String join(Set<String> strings){
		if (strings == null || strings.isEmpty()) {
			return null;
		}

		StringBuilder joinedString = new StringBuilder();

		for (String string : strings) {
			joinedString.append(string).append(",");
		}
		joinedString.deleteCharAt(joinedString.length() - 1);

		return joinedString.toString();
	}
	
	private boolean loginWithUrl(String url) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		
		try {
			URI uri = new URI(url);
	        Bundle params = Utility.parseUrlQueryString(uri.getQuery());
	        params.putAll(Utility.parseUrlQueryString(uri.getFragment()));			
			
	        String accessToken = params.getString("access_token");
	        if (accessToken == null || accessToken.isEmpty()) {
	        	return false;
	        }
	        
            // The token is built from the URL value and the configured application id with "0" as
            // the user id, and every optional field is left null; only the /me request decides
            // whether it is usable.
            AccessToken token = new AccessToken(accessToken, FacebookSdk.getApplicationId(), "0", null, null, null, null, null, null, null);
            checkAccessToken(token);
            return true;
		} 
		catch (URISyntaxException e) {	}
		return false;
	}
	
	/**
	 * Chooses the open path by token state. With no token it tries the URL, then an interactive
	 * login, or a failure event when silent. An expired token produces an expired failure. A token
	 * whose data access has lapsed goes to reauthorization when not silent. Anything else is
	 * validated with /me.
	 */
	public void open(String url, boolean silent, String[] permissions) {
		// Clearing here ensures the next poll sees only events from this open attempt.
		eventQueue.clear();
		
		Logging.logInfo(TAG, "Opening fb session");	
        Logging.logInfo(TAG, "silent: "+silent);
        Logging.logInfo(TAG, "permissions: " + Arrays.asList(permissions));
        
		AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
		
		if (currentAccessToken == null) {
			// Try an access token carried in the URL first
			if (loginWithUrl(url)) {
				return;
			}
			
			// Silent mode never shows login UI, so with no token it can only report failure.
			if (!silent) {
				login(permissions);
			}
			else {
				OpenSessionEventData openSessionEventData = new OpenSessionEventData();
				openSessionEventData.expired = false;
				openSessionEventData.success = false; 
				openSessionEventData.errorMessage = "Silent login request with no access token";
				Logging.logError(TAG, "Error: " + openSessionEventData.errorMessage);	
				GetEventQueue().add(SdkEvent.create(openSessionEventData));
			}
			
		}
		else if (currentAccessToken.isExpired()) {
			OpenSessionEventData openSessionEventData = new OpenSessionEventData();
			openSessionEventData.expired = true;
			openSessionEventData.success = false; 
			// No refresh is attempted for an expired token; the caller receives the expiry time in
			// the message.
			openSessionEventData.errorMessage = "Session expired on " + currentAccessToken.getExpires();			
			Logging.logError(TAG, "Error: " + openSessionEventData.errorMessage);	
			GetEventQueue().add(SdkEvent.create(openSessionEventData));
		}
		else if (currentAccessToken.isDataAccessExpired() && !silent) {
			reauthorizeDataAccess(currentAccessToken);
		}
		else {
			checkAccessToken(currentAccessToken);
		}
	}
	
	public static void logout() {
		// Queued events from the ended session are discarded before the SDK logs out.
		eventQueue.clear();
		Logging.logInfo(TAG, "logout");
		LoginManager.getInstance().logOut();
	}
		
}
