package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service (a billing service), served behind
 * IInAppBillingService as the store app serves it. It answers unpaid: it knows the products that
 * it is given (addProduct, with the store's details JSON, read for "productId" and "type"),
 * supports in-app products and subscriptions from API version 3, owns nothing for this user (so
 * every consume is refused as item-not-owned), and its purchase screen (PurchaseScreen) answers
 * as a person who leaves without paying.
 */
public class BillingService extends Service
{
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	// sku -> details JSON, sku -> type
	private final Map<String, String> mDetails = new HashMap<String, String>();
	private final Map<String, String> mTypes = new HashMap<String, String>();

	public void addProduct(String detailsJson) throws JSONException
	{
		JSONObject product = new JSONObject(detailsJson);
		mDetails.put(product.getString("productId"), detailsJson);
		mTypes.put(product.getString("productId"), product.getString("type"));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private boolean isKnown(String sku, String type)
	{
		return type != null && type.equals(mTypes.get(sku));
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
	{
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			boolean supported = apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
			return supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			Bundle answer = new Bundle();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null)
			{
				answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
				return answer;
			}
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus)
			{
				if (isKnown(sku, type))
					details.add(mDetails.get(sku));
			}
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle answer = new Bundle();
			if (!isKnown(sku, type))
			{
				answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
				return answer;
			}
			Intent screen = new Intent(BillingService.this, PurchaseScreen.class)
					.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
					.putExtra("developerPayload", developerPayload);
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			// Nothing is owned, so there is one page and it is empty.
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	/** The store's purchase screen: the person leaves it without paying. */
	public static class PurchaseScreen extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
