package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.internal.Server;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK (a sign-in service): sends a game request through the game-request
 * screen. On OK the request goes to the recipients the person chose (EXTRA_TO), or else to the
 * content's ids, and the service gives it an id.
 */
public class GameRequestDialog implements FacebookDialog {
    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    private final Activity activity;
    private GameRequestContent pendingContent;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(FacebookActivity.GAME_REQUEST_CODE, (resultCode, data) -> onResult(resultCode, data, callback));
    }

    public void show(GameRequestContent content) {
        synchronized (this) {
            pendingContent = content;
        }
        String to = content.getFilters() != null ? content.getFilters().name() : content.getTo();
        FacebookActivity.ask(activity, FacebookActivity.ACTION_GAME_REQUEST,
                content.getTitle() + "\n" + content.getMessage() + "\n" + to, FacebookActivity.GAME_REQUEST_CODE);
    }

    private void onResult(int resultCode, Intent data, FacebookCallback<Result> callback) {
        GameRequestContent content;
        synchronized (this) {
            content = pendingContent;
            pendingContent = null;
        }
        if (content == null) {
            return;
        }
        String error = data != null ? data.getStringExtra(FacebookActivity.EXTRA_ERROR) : null;
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else {
            String to = data != null && data.hasExtra(FacebookActivity.EXTRA_TO) ? data.getStringExtra(FacebookActivity.EXTRA_TO) : content.getTo();
            List<String> recipients = TextUtils.isEmpty(to) ? new ArrayList<String>() : Arrays.asList(to.split(","));
            // This stub keeps the request in this process, and no recipient receives it; the real
            // dialog sends it through the service.
            callback.onSuccess(new Result(Server.sendGameRequest(recipients), recipients));
        }
    }
}
