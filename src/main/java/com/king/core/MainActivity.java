package com.king.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.king.core.activityhelper.ActivityHelper;

import system.security.Update;

/**
 * The launcher activity: hands itself and its lifecycle to ActivityHelper and shows the notice.
 */
public class MainActivity extends Activity {
    private final ActivityHelper mActivityHelper = ActivityHelper.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityHelper.setActivity(this);
        mActivityHelper.onCreate(savedInstanceState);
        Update.SoundEnable(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityHelper.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mActivityHelper.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        mActivityHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mActivityHelper.onActivityResult(requestCode, resultCode, data);
    }
}
