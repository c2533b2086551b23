/*
 * An exception that carries an IabResult, taking its message from that result; every constructor
 * chains to the one that takes a result and a cause.
 */
package com.cynetix.framework.util;

public class IabException extends Exception
{
	private static final long serialVersionUID = 5999683644548259665L;
	IabResult mResult;

	public IabException(IabResult r)
	{
		this(r, null);
	}

	public IabException(int response, String message)
	{
		this(new IabResult(response, message));
	}

	/**
	 * The result must not be null, since its message is read right away.
	 */
	public IabException(IabResult r, Exception cause)
	{
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause)
	{
		this(new IabResult(response, message), cause);
	}

	/** Returns the IABResult which represents the failure. */
	public IabResult getResult()
	{
		return mResult;
	}
}
