package com.king.storemodule.google;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception 
{
	/**
	 * Carries the failing result; the exception message is taken from it.
	 */
	IabResult mResult;

	public IabException(IabResult r) 
	{
		this(r, null);
	}

	public IabException(int response, String message)
	{
		this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause)
    {
		// r must not be null, because its message is read before the field is set.
		super(r.getMessage(), cause);
		mResult = r;
	}

    public IabException(int response, String message, Exception cause)
    {
		this(new IabResult(response, message), cause);
	}

    /** Returns the IAB Result (error) that this exception signals. */
    public IabResult getResult()
    {
		return mResult;
	}
}
