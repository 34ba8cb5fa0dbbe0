/*
 * Connects Google Play in-app billing to native code. The constructor takes the current activity
 * from ActivityHelper, registers an activity-result listener and a purchases-updated broadcast
 * receiver, and starts an IabHelper whose setup runs asynchronously. The public request methods
 * move onto the UI thread before calling the helper. Each helper listener turns its IabResult into
 * a native result code and queues a Runnable instead of calling native code directly. update()
 * drains that queue, so every native callback runs on whichever thread calls update(), and
 * destroy() undoes the registrations and disposes the helper.
 */
package com.king.storemodule.google;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

public class GooglePlayIABv3Lib
{
	// Codes originating from IabHelper
	static final int IABHELPER_USER_CANCELLED = -1005;

	// Result codes reported to native code
	static final int IAB_RESULT_CODE_OK = 0;
	static final int IAB_RESULT_CODE_USER_CANCELED = 1;
	/**
	 * Generic failure code: getResultCode returns it for any response outside 0..8 other than the
	 * helper's user-cancel code.
	 */
	static final int IAB_RESULT_CODE_ERROR = 6;

	public static final String TAG = GooglePlayIABv3Lib.class.getName();

	/**
	 * Passed to both purchase flows, and the activity-result listener ignores every other request
	 * code, so results meant for other screens never reach the helper.
	 */
	private static final int REQUEST_CODE = 20001;

	private long mStoreAndroidObject = 0;

	/**
	 * Filled from billing and broadcast callbacks and emptied by update(); a concurrent queue lets
	 * producers and the consumer run on different threads without a lock.
	 */
	private Queue<Runnable> mMainThreadCallbacks; 
	/**
	 * Null until startBillingHelper runs and again after destroy(), which is why each request
	 * checks it first.
	 */
	private IabHelper mHelper;
	private Activity mMainActivity;
	private String mBase64PublicKey;
	private IabBroadcastReceiver mPurchasesUpdatedReceiver;
	private ActivityHelper.ActivityResultListener mActivityResultListener;

	public GooglePlayIABv3Lib(long storeAndroidObj, String base64PublicKey)
	{
		this.mStoreAndroidObject = storeAndroidObj;
		this.mBase64PublicKey = base64PublicKey;
		
		this.mMainThreadCallbacks = new ConcurrentLinkedQueue<Runnable>();

		ActivityHelper helper = ActivityHelper.getInstance();
		this.mMainActivity = helper.getActivity();

		mActivityResultListener = new ActivityHelper.ActivityResultListener() 
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) 
			{
				Logging.logInfo(TAG, "GooglePlayIABv3Lib onGameActivityResult(" + requestCode + "," + resultCode + "," + intent);
				
				// Results arriving after destroy() or with a foreign request code are dropped
				// silently.
				if (mHelper != null && requestCode == REQUEST_CODE)
				{
					mHelper.handleActivityResult(requestCode, resultCode, intent);
				}
			}
		};

		// Registration happens before setup starts, so a purchases-updated broadcast can queue
		// onPurchasesUpdated before onSetupFinished has been delivered.
		helper.addActivityResultListener(mActivityResultListener);

		mPurchasesUpdatedReceiver = new IabBroadcastReceiver(mPurchasesUpdatedListener);
		IntentFilter filter = new IntentFilter(IabBroadcastReceiver.ACTION);
		mMainActivity.registerReceiver(mPurchasesUpdatedReceiver, filter);

		startBillingHelper();
	}
	
	/**
	 * Responses 0..8 pass through unchanged, e.g. 3 stays 3; -1005 (user cancelled in the helper)
	 * becomes 1; anything else, e.g. -1001, becomes 6.
	 */
	private static int getResultCode(IabResult result)
	{
		if (result.getResponse() >= 0 && result.getResponse() <= 8)
			return result.getResponse();
		else if (result.getResponse() == IABHELPER_USER_CANCELLED)
			return IAB_RESULT_CODE_USER_CANCELED;
		else
			return IAB_RESULT_CODE_ERROR;
	}
	
	private void startBillingHelper()
	{
		mHelper = new IabHelper(mMainActivity, mBase64PublicKey);
		
		mHelper.enableDebugLogging(true, TAG);
            
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result)
			{
				// Both the mapped code and the raw response are forwarded, so the native side can
				// still see helper codes that map to 6.
				final int resultCode = getResultCode(result);
				final int responseCode = result.getResponse();

				Logging.logInfo(TAG, "Iab setup finished. " + result.isSuccess() + ": " + responseCode);
                    
				/* Queue the setup finished handling; it is run from update() */
				mMainThreadCallbacks.add(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs later, inside update(), not on the thread that finished setup.
						onSetupFinished(resultCode, responseCode);
					}
				});
			}
		});
	}

	/* Runs the queued results of the different events */
	public void update()
	{
		Runnable callback;
		
		// Polls until the queue is empty, so a callback added while draining also runs in this
		// same call.
		while ((callback = mMainThreadCallbacks.poll()) != null)
		{
			callback.run();
		}
	}

	/**
	 * If the helper is null the request is only logged; no native callback is queued, so the
	 * native side gets no reply.
	 */
	public void querySkuDetails(final String[] skus)
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Logging.logInfo(TAG, "GooglePlayIABv3Lib querySkuDetails(" + skus.length + ")");

				if (mHelper != null)
				{
					mHelper.querySkuDetailsAsync(Arrays.asList(skus), mQuerySkuDetailsFinishedListener);
				}
				else
				{
					Logging.logError(TAG, "GooglePlayIABv3Lib querySkuDetails mHelper == null");
				}
			}
		});
	}

	/**
	 * Like querySkuDetails, a null helper produces only a log line and no native callback.
	 */
	public void queryPurchases()
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mHelper != null)
				{
					mHelper.queryPurchasesAsync(mQueryPurchasesFinishedListener);
				}
				else
				{
					Logging.logError(TAG, "GooglePlayIABv3Lib queryPurchases mHelper == null");
				}
			}
		});
	}

	public void consume(final String jsonPurchaseInfo, final String signature, final String type)
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Parsing the JSON can throw, and that case is reported to native code as an
					// error with a null purchase.
					final Purchase purchase = new Purchase(type, jsonPurchaseInfo, signature);

					// Only "inapp" purchases reach the helper; every other type is treated as
					// non-consumable and reported as consumed with OK.
					if (type.equals("inapp"))
					{
						if (mHelper != null)
						{
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}
						else
						{
							Logging.logError(TAG, "GooglePlayIABv3Lib consume mHelper == null");
						}   
					}
					else /* Subscriptions can't be consumed, pretend that the consume went just fine */
					{
						mMainThreadCallbacks.add(new Runnable()
						{
							@Override
							public void run()
							{
								onConsumeFinished(IAB_RESULT_CODE_OK, purchase);
							}
						});
					}
				}
				catch (JSONException e)
				{
					Logging.logException("Error parsing json purchase info", e);

					mMainThreadCallbacks.add(new Runnable()
					{
						@Override
						public void run()
						{
							onConsumeFinished(IAB_RESULT_CODE_ERROR, null);
						}
					});
				}
			}
		});
	}

	public void purchase(final String sku, final String type, final String developerPayload)
	{
		mMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mHelper != null)
				{
					// Only "subs" uses the subscription flow; "inapp" and any other type go
					// through the regular purchase flow.
					if (type.equals("subs"))
					{
						mHelper.launchSubscriptionPurchaseFlow(mMainActivity, sku, REQUEST_CODE, mPurchaseFinishedListener, developerPayload);
					}
					else
					{
						mHelper.launchPurchaseFlow(mMainActivity, sku, REQUEST_CODE, mPurchaseFinishedListener, developerPayload);
					}
				}
				else
				{
					Logging.logError(TAG, "GooglePlayIABv3Lib purchase mHelper == null");
				}
			}
		});
	}

	private IabHelper.QuerySkuDetailsFinishedListener mQuerySkuDetailsFinishedListener = new IabHelper.QuerySkuDetailsFinishedListener()
	{
		public void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetailsList)
		{
			Logging.logInfo(TAG, "onQuerySkuDetailsFinished(" + result.getResponse() + ", " + (skuDetailsList != null ? skuDetailsList.size() : "") + ")");

			final int resultCode = getResultCode(result);
			// A null list stays null rather than becoming an empty array, so the native side must
			// handle null.
			final SkuDetails[] skuDetails = skuDetailsList != null ? skuDetailsList.toArray(new SkuDetails[0]) : null;

			mMainThreadCallbacks.add(new Runnable()
			{
				@Override
				public void run()
				{
					GooglePlayIABv3Lib.this.onQuerySkuDetailsFinished(resultCode, skuDetails);
				}
			});
		}
	};

	/**
	 * Instance field initializers run before the constructor body, so this listener already exists
	 * when the constructor hands it to the receiver.
	 */
	private IabBroadcastReceiver.IabBroadcastListener mPurchasesUpdatedListener = new IabBroadcastReceiver.IabBroadcastListener()
	{
		public void receivedBroadcast()
		{
			Logging.logInfo(TAG, "IabBroadcastListener.receivedBroadcast");

			/* Queue the broadcast receiver handling; it is run from update() */
			mMainThreadCallbacks.add(new Runnable()
			{
				@Override
				public void run()
				{
					onPurchasesUpdated();
				}
			});
		}
	};

	private IabHelper.QueryPurchasesFinishedListener mQueryPurchasesFinishedListener = new IabHelper.QueryPurchasesFinishedListener()
	{
		public void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases)
		{
			Logging.logInfo(TAG, "onQueryInventoryFinished(" + result.getResponse() + ", " + (purchases != null ? purchases.size() : "") + ")");
			
			final int resultCode = getResultCode(result);
			final Purchase[] itemPurchases = purchases != null ? purchases.toArray(new Purchase[0]) : null;
			
			mMainThreadCallbacks.add(new Runnable()
			{
				@Override
				public void run()
				{
					GooglePlayIABv3Lib.this.onQueryPurchasesFinished(resultCode, itemPurchases);
				}
			});
		}
	};

	
	/**
	 * The purchase may be null on failure; it is forwarded unchanged together with the mapped
	 * code.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase)
		{
			Logging.logInfo(TAG, "onIabPurchaseFinished(" + result.getResponse() + ", ...)");
			
			final int resultCode = getResultCode(result);
			
			mMainThreadCallbacks.add(new Runnable()
			{
				@Override
				public void run()
				{
					onPurchaseFinished(resultCode, purchase);
				}
			});
		}
	};

	
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(final Purchase purchase, IabResult result) 
		{
			Logging.logInfo(TAG, "onConsumeFinished(..., " + result.getResponse() + ")");
			
			final int resultCode = getResultCode(result);
			
			mMainThreadCallbacks.add(new Runnable()
			{
				@Override
				public void run()
				{
					GooglePlayIABv3Lib.this.onConsumeFinished(resultCode, purchase);
				}
			});
		}
	};

	/**
	 * Callbacks already queued are not cleared here and still run on the next update(); later
	 * requests find a null helper and only log.
	 */
	public void destroy()
	{
		mMainActivity.unregisterReceiver(mPurchasesUpdatedReceiver);
		mPurchasesUpdatedReceiver = null;
		ActivityHelper.getInstance().removeActivityResultListener(mActivityResultListener);

		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
	   }
	}

	/** Native prototypes, implemented in native code */
	private native void onSetupFinished(int resultCode, int responseCode);
	/**
	 * These are invoked only from Runnables drained in update(), never directly from billing
	 * threads.
	 */
	private native void onQuerySkuDetailsFinished(int resultCode, SkuDetails[] skuDetails);
	private native void onPurchasesUpdated();
	private native void onQueryPurchasesFinished(int resultCode, Purchase[] itemPurchases);
	private native void onPurchaseFinished(int resultCode, Purchase purchase);
	private native void onConsumeFinished(int resultCode, Purchase purchase);

	/**
	 * Forwards every broadcast matching its filter to the listener; a null listener makes it
	 * ignore broadcasts.
	 */
	private static class IabBroadcastReceiver extends BroadcastReceiver 
	{
		public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

		public interface IabBroadcastListener 
		{
			void receivedBroadcast();
		}

		private final IabBroadcastListener mListener;

		public IabBroadcastReceiver(IabBroadcastListener listener) 
		{
			mListener = listener;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (mListener != null) 
			{
				mListener.receivedBroadcast();
			}
		}
	}
}
