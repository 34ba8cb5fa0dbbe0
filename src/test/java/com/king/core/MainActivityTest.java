/*
 * Starts whichever activity the package's launch intent names. It checks that the activity becomes
 * the ActivityHelper singleton's current activity, shows a warning alert when created, and passes
 * lifecycle callbacks and activity results to listeners registered on the helper. The listeners
 * are added before the activity is built, so they also see its create callback. Each callback is
 * recorded as a string, so the final comparison checks both which callbacks fire and their order.
 */
package com.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.king.core.activityhelper.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherActivityHandsOverLifecycleAndResultsAndShowsTheNotice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher class comes from the launch intent rather than being named directly, so the
        // test covers whatever activity the app starts with.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final List<String> seen = new ArrayList<String>();
        ActivityHelper helper = ActivityHelper.getInstance();
        helper.addActivityLifeCycleListener(new ActivityHelper.ActivityLifeCycleListener() {
            public void onCreate(Bundle savedInstanceState) { seen.add("create"); }
            public void onResume() { seen.add("resume"); }
            public void onPause() { seen.add("pause"); }
            public void onNewIntent(Intent intent) { seen.add("newIntent " + intent.getAction()); }
            public void onDestroy() { seen.add("destroy"); }
        });
        helper.addActivityResultListener(new ActivityHelper.ActivityResultListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("answer"));
            }
        });

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        // Other code reaches the activity through ActivityHelper.getInstance().getActivity(), so
        // the helper must hold this exact instance.
        assertSame(activity, helper.getActivity());

        // The latest dialog shown is the notice raised while the activity was being set up.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        TextView message = notice.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("This mod apk file is provided by EXAMPLEMODS"));
        // The title is a custom TextView, so it is read through the shadow's custom title view
        // rather than a plain title.
        assertTrue(shadowOf(notice).getCustomTitleView() instanceof TextView);
        assertTrue(((TextView) shadowOf(notice).getCustomTitleView()).getText().toString().contains("WARNING"));

        Intent request = new Intent("org.example.PICK");
        activity.startActivityForResult(request, 7);
        // The result for request code 7 is forwarded to the listener with RESULT_OK, whose value
        // is -1, giving the entry "result 7 -1 yes".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("answer", "yes"));
        // stop is driven but has no listener method, so the expected list goes from the second
        // pause straight to destroy.
        controller.pause().newIntent(new Intent("org.example.AGAIN")).resume().pause().stop().destroy();

        List<String> expected = new ArrayList<String>();
        expected.add("create");
        expected.add("resume");
        // The result arrives while the activity is still resumed, so it is recorded before the
        // first pause.
        expected.add("result 7 -1 yes");
        expected.add("pause");
        expected.add("newIntent org.example.AGAIN");
        expected.add("resume");
        expected.add("pause");
        expected.add("destroy");
        assertEquals(expected, seen);
    }
}
