/*
 * Wraps the Play Store's in-app billing binder for one app context. startSetup binds the service,
 * and once it connects, a worker thread checks support and sets mSetupDone; every later query,
 * consume and purchase launch requires that flag. Queries and consumes are queued on one
 * single-thread executor, so they run in submission order and call their listeners on that worker
 * thread. A purchase is split across two calls: launchPurchaseFlow records the request code, item
 * type and listener, and handleActivityResult matches the activity result against them, verifies
 * the signed data and reports once. dispose clears setup, unbinds and shuts the executor down.
 */
package com.king.storemodule.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.king.logging.Logging;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Talks to the Play Store's billing service (version 3 of its binder interface): binds it, checks
 * that in-app products and subscriptions are supported, queries product details and owned
 * purchases, starts the store's purchase screen and reads its result, consumes, and unbinds.
 * Every purchase that the store hands over must verify against the base64 public key given to
 * the constructor; one that does not is refused.
 * Queries and consumes run one after another on a worker thread, which calls their listeners.
 */
public class IabHelper
{
	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Codes of the helper itself
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative codes mark failures the helper finds itself rather than ones the service reports;
	 * like any code but 0, IabResult.isSuccess counts them as failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	/**
	 * Item type strings sent to the service and stored on each Purchase and SkuDetails;
	 * subscription calls are made only when setup found ITEM_TYPE_SUBS supported.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Keys of the billing service's bundles and result intents
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Bundle keys exchanged with the service; RESPONSE_CODE may be absent, which getResponseCode
	 * reads as success.
	 */
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Passed as the API version with every service call and support check.
	 */
	private static final int API_VERSION = 3;
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QuerySkuDetailsFinishedListener
	{
		void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetailsList);
	}

	public interface QueryPurchasesFinishedListener
	{
		void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * One worker thread: setup's support check, the detail and purchase queries and the consumes
	 * run strictly one after another, and their listeners are called there, not on the main
	 * thread.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Set only after bindService succeeds and nulled by dispose; onServiceConnected reads null as
	 * disposed and drops the connection.
	 */
	private ServiceConnection mServiceConn;
	/**
	 * Volatile because binder callbacks write it on the main thread while the worker thread reads
	 * it.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * True only after checkBillingSupported found in-app billing supported, and false again after
	 * dispose.
	 */
	private volatile boolean mSetupDone;
	/**
	 * When false, the async queries skip their subscription pass and subscription purchases are
	 * refused with IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE.
	 */
	private volatile boolean mSubscriptionsSupported;
	private boolean mDebugLog;
	private String mDebugTag = "IabHelper";

	// The purchase flow waiting for its activity result
	private int mRequestCode;
	private String mPurchasingItemType;
	/**
	 * A non-null listener marks a purchase in progress; only one can be pending, and a second
	 * launch overwrites the first.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Only the application context is kept, so no activity is held; it binds, unbinds and
		// supplies the package name for every service call.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		// Only debug messages depend on this; verification errors are logged under mDebugTag
		// either way.
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds the billing service if the device has one; the listener hears from the worker thread
	 * once support is checked, or at once if there is no service.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent serviceIntent = new Intent(BIND_ACTION);
		// setPackage makes the bind intent explicit to the store package.
		serviceIntent.setPackage(STORE_PACKAGE);

		ServiceConnection connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				logDebug("Billing service connected.");
				// dispose nulls mServiceConn, so a connection that arrives afterwards is ignored
				// and the setup listener is never called.
				if (mServiceConn == null)
					return; // disposed before the connection came

				mService = IInAppBillingService.Stub.asInterface(service);
				// The support check makes binder calls, so it runs on the worker thread, queued
				// behind any work already submitted; the listener hears from that thread.
				mExecutor.execute(new Runnable()
				{
					public void run()
					{
						listener.onIabSetupFinished(checkBillingSupported());
					}
				});
			}

			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};

		// If no service resolves or bindService returns false, mServiceConn stays null and the
		// listener is called at once on the caller's thread with BILLING_UNAVAILABLE.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty() && mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = connection;
		}
		else
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	private IabResult checkBillingSupported()
	{
		try
		{
			int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			// In-app support is required: any code other than OK ends setup with that code and
			// leaves mSetupDone false, while subscription support is only recorded.
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Billing v3 is not supported for in-app products.");

			mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
			// Written after the subscription flag, so any code that sees mSetupDone true also sees
			// that flag settled.
			mSetupDone = true;
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		}
		catch (RemoteException e)
		{
			// A binder failure in either check also leaves mSetupDone false.
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing.");
		}
	}

	/** Details of those skus that the store knows, in-app products and subscriptions alike. */
	public void querySkuDetailsAsync(final List<String> skus, final QuerySkuDetailsFinishedListener listener)
	{
		mExecutor.execute(new Runnable()
		{
			public void run()
			{
				List<SkuDetails> details = new ArrayList<SkuDetails>();
				IabResult result = querySkuDetails(ITEM_TYPE_INAPP, skus, details);
				// Subscriptions are queried only when the in-app pass succeeded and are supported;
				// the same sku list goes to both types, and in-app details are appended first.
				if (result.isSuccess() && mSubscriptionsSupported)
					result = querySkuDetails(ITEM_TYPE_SUBS, skus, details);

				// On failure the listener gets null rather than the partial list.
				listener.onQuerySkuDetailsFinished(result, result.isSuccess() ? details : null);
			}
		});
	}

	private IabResult querySkuDetails(String itemType, List<String> skus, List<SkuDetails> details)
	{
		// Checked when the task runs, so a query queued before dispose reports not-set-up.
		if (!mSetupDone)
			return new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");

		try
		{
			Bundle query = new Bundle();
			query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
			Bundle answer = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
			int response = getResponseCode(answer);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error querying " + itemType + " details.");

			// A missing list counts as a bad response even when the code was OK.
			ArrayList<String> list = answer.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (list == null)
				return new IabResult(IABHELPER_BAD_RESPONSE, "No details list in the answer.");

			for (String json : list)
			{
				// An entry without productId throws here, and the whole query becomes
				// IABHELPER_BAD_RESPONSE.
				details.add(new SkuDetails(itemType, json));
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Details queried.");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying details.");
		}
		catch (JSONException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable details JSON.");
		}
	}

	/** The purchases that the user owns, each verified, in-app products and subscriptions alike. */
	public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener)
	{
		mExecutor.execute(new Runnable()
		{
			public void run()
			{
				List<Purchase> purchases = new ArrayList<Purchase>();
				IabResult result = queryPurchases(ITEM_TYPE_INAPP, purchases);
				if (result.isSuccess() && mSubscriptionsSupported)
					result = queryPurchases(ITEM_TYPE_SUBS, purchases);

				listener.onQueryPurchasesFinished(result, result.isSuccess() ? purchases : null);
			}
		});
	}

	private IabResult queryPurchases(String itemType, List<Purchase> purchases)
	{
		if (!mSetupDone)
			return new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");

		try
		{
			String continuationToken = null;
			// Owned items arrive in pages, and each answer's continuation token is passed back to
			// fetch the next one. The loop ends when the token is null or empty; for example, an
			// answer carrying "A" followed by one without a token takes two calls, the first with
			// null.
			do
			{
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error querying owned " + itemType + " items.");

				ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// The two lists are parallel, entry i of one signing entry i of the other, so
				// lists of unequal size are refused.
				if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
					return new IabResult(IABHELPER_BAD_RESPONSE, "Incomplete owned items answer.");

				for (int i = 0; i < dataList.size(); i++)
				{
					// One entry that fails verification rejects the whole query; items added from
					// earlier pages stay in the list, but the caller receives null.
					if (!verifyPurchase(dataList.get(i), signatureList.get(i)))
						return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");

					purchases.add(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
				}
				continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			}
			while (!TextUtils.isEmpty(continuationToken));

			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned items queried.");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items.");
		}
		catch (JSONException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable purchase JSON.");
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Starts the store's purchase screen for a result under requestCode; the result is read by
	 * handleActivityResult, which calls the listener.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// These early failures call the listener synchronously on the caller's thread and leave
		// any earlier pending purchase untouched.
		if (!mSetupDone)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up."), null);
			return;
		}
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}

		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts so that handleActivityResult can match the result
			// when it comes.
			mRequestCode = requestCode;
			mPurchasingItemType = itemType;
			mPurchaseListener = listener;
			logDebug("Launching purchase screen for " + sku + ", request code " + requestCode);
			// The result arrives through the activity's onActivityResult, which has to pass it on
			// to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (SendIntentException e)
		{
			// Cleared so that no result is matched to a screen that never started.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase screen."), null);
		}
		catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow."), null);
		}
	}

	/**
	 * Reads the purchase screen's result; returns whether it belonged to the purchase flow in
	 * progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The listener is read once and cleared before reporting, so each launch is reported at
		// most once, and a repeated result returns false.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null)
			return false;

		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// A null intent or a missing RESPONSE_CODE reads as OK here; the resultCode checks below
		// still catch a null intent.
		int response = getResponseCode(data != null ? data.getExtras() : null);
		// Order matters: a cancelled screen is reported as user-cancelled whatever the intent
		// holds, before the intent's own code is looked at.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		}
		else if (resultCode != Activity.RESULT_OK || data == null)
		{
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		else if (response != BILLING_RESPONSE_RESULT_OK)
		{
			result = new IabResult(response, "Problem purchasing item.");
		}
		else
		{
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try
			{
				if (verifyPurchase(purchaseData, signature))
				{
					// The item type comes from the state stored at launch.
					purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
				}
				else
				{
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				}
			}
			catch (JSONException e)
			{
				// Reached when signed data that verified is not a JSON object.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable purchase JSON.");
			}
		}

		logDebug("Purchase finished: " + result.getResponse() + ", " + result.getMessage());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mExecutor.execute(new Runnable()
		{
			public void run()
			{
				IabResult result;
				// As with the queries, the setup check happens when the task runs.
				if (!mSetupDone)
				{
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
				}
				else if (TextUtils.isEmpty(purchase.getToken()))
				{
					result = new IabResult(IABHELPER_MISSING_TOKEN, "No token in the purchase of " + purchase.getSku());
				}
				else
				{
					try
					{
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						// The service's own code becomes the result code, so a failed consume
						// carries the service's reason.
						result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
					}
					catch (RemoteException e)
					{
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
					}
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Unbinds the billing service. Work already queued still ends, with a not-set-up result. */
	public void dispose()
	{
		logDebug("Disposing.");
		// Cleared first, so tasks still queued report not-set-up instead of using the service that
		// is about to be unbound.
		mSetupDone = false;
		if (mServiceConn != null)
		{
			// Unbinds only after a successful bind; mServiceConn is null after a failed setup or
			// an earlier dispose, so calling dispose twice unbinds once.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// A purchase result that arrives after dispose finds no listener, and handleActivityResult
		// returns false.
		mPurchaseListener = null;
		// shutdown lets queued tasks finish but rejects new ones, so async calls after dispose
		// throw RejectedExecutionException.
		mExecutor.shutdown();
	}

	/** True only if signature is the store's signature of signedData under the app's public key. */
	private boolean verifyPurchase(String signedData, String signature)
	{
		// Any empty input gives false without touching the crypto classes.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64))
			return false;

		try
		{
			// The key is decoded from base64 as an X.509 RSA public key, and the signature is
			// checked as SHA1withRSA over the UTF-8 bytes of the exact data string, so that string
			// must be passed on unchanged.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Logging.logError(mDebugTag, "Signature verification failed: " + e);
			return false;
		}
	}

	/** The service leaves the response code out of a bundle when all went well. */
	private static int getResponseCode(Bundle bundle)
	{
		// A missing bundle or a missing code both mean OK. Any Number is accepted, so an Integer 7
		// and a Long 7 both give 7, while a code of another type, such as the String "0", gives
		// IABHELPER_BAD_RESPONSE.
		Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
		if (code == null)
			return BILLING_RESPONSE_RESULT_OK;
		return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
	}

	private void logDebug(String message)
	{
		if (mDebugLog)
			Logging.logDebug(mDebugTag, message);
	}
}
