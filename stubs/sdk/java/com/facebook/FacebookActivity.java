package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Facebook SDK (a sign-in service): the screen on which the person answers a login,
 * a reauthorisation or a game request. It shows what is asked; OK answers RESULT_OK, Cancel or
 * Back RESULT_CANCELED. A result whose data carries EXTRA_ERROR fails with that message, and the
 * result of a game request may carry the recipients the person chose in EXTRA_TO.
 */
public class FacebookActivity extends Activity {
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final int GAME_REQUEST_CODE = 0xFB02;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String ACTION_REAUTHORIZE = "com.facebook.REAUTHORIZE";
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";
    public static final String EXTRA_ASKED = "com.facebook.ASKED";
    public static final String EXTRA_ERROR = "error";
    /** Comma-separated user ids. */
    public static final String EXTRA_TO = "to";

    public static void ask(Activity activity, String action, String asked, int requestCode) {
        Intent intent = new Intent(activity, FacebookActivity.class).setAction(action).putExtra(EXTRA_ASKED, asked);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView asked = new TextView(this);
        asked.setText(getIntent().getAction() + "\n" + getIntent().getStringExtra(EXTRA_ASKED));
        layout.addView(asked);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(ok);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);
        setContentView(layout);
    }
}
