package com.king.storemodule.google;

/**
 * The outcome of an in-app billing operation: the billing service's response code, or one of
 * IabHelper's own negative codes, and a message saying what happened. 0 is success.
 */
public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
