package com.king.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.king.facebook.eventdata.AppLinkEventData;
import com.king.logging.Logging;

/**
 * Hands an app link that the activity's intent carries on to the game through the event queue.
 */
public class AppLinkUtils {

	private static final String TAG = AppLinkUtils.class.getSimpleName();

	/**
	 * Queues the target_url of the intent's al_applink_data; an intent without one queues nothing.
	 */
	public static void processIntentForAppLink(Intent intent) {
		Bundle appLinkData = intent != null ? intent.getBundleExtra("al_applink_data") : null;
		if (appLinkData == null || appLinkData.getString("target_url") == null) {
			return;
		}
		AppLinkEventData appLinkEventData = new AppLinkEventData();
		appLinkEventData.targetUrl = appLinkData.getString("target_url");
		intent.removeExtra("al_applink_data");
		Logging.logInfo(TAG, "app link " + appLinkEventData.targetUrl);
		FacebookSdkWrapper.GetEventQueue().add(SdkEvent.create(appLinkEventData));
	}
}
