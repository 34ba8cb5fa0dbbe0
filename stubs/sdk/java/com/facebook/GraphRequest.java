package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.Server;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK (a sign-in service): a Graph /me request. It is answered by the service
 * on the SDK's executor, and its callback runs on the main thread.
 */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        FacebookSdk.getExecutor().execute(() -> {
            final GraphResponse response = Server.me(accessToken);
            mainThread.post(() -> callback.onCompleted(response.getJSONObject(), response));
        });
    }
}
