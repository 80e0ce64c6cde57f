package com.welberex.sdk;

/**
 * Exception that wraps errors that may occur while working with SDK.
 *
 */
public class WelberexException extends Exception
{
    public WelberexException()
    {
    }

    public WelberexException(String message)
    {
        super(message);
    }

    public WelberexException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * This form wraps any non-SDK exception thrown by background work, as WelberexAsyncTask does.
     */
    public WelberexException(Throwable cause)
    {
        super(cause);
    }

}
