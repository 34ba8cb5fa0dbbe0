/*
 * Parses one product's details JSON from the billing service into sku, price, title and
 * description, tagged with the item type it was queried under.
 */
package com.king.storemodule.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service describes them in JSON.
 */
public class SkuDetails
{
	String mItemType;
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		mItemType = itemType;
		// productId is required: without it, this throws JSONException, which querySkuDetails
		// turns into a bad response; the other fields default to empty.
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getItemType()
	{
		return mItemType;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
