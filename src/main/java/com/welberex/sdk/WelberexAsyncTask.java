package com.welberex.sdk;

import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a {@link Callable} in the background and reports its result or error to a callback.
 *
 */
class WelberexAsyncTask<Result> extends AsyncTask<Void, Void, Result>
{
    private final Callable<Result> callable;
    private final Callback<Result> callback;
    /**
     * Written on the worker thread in doInBackground, then read on the main thread in
     * onPostExecute and on whatever thread calls Future.get().
     */
    private volatile WelberexException exception;

    public WelberexAsyncTask(Callable<Result> callable, Callback<Result> callback)
    {
        this.callable = callable;
        this.callback = callback;
    }

    public Future<Result> createFuture()
    {
        return new WelberexFuture();
    }

    @Override
    protected Result doInBackground(Void... params)
    {
        try
        {
            // Any failure is caught here, so the result is null and the callback receives the
            // exception instead. A callable may also return null on success, so callers tell a
            // failure apart by the exception, not by the result.
            return callable.call();
        }
        catch (final WelberexException e)
        {
            exception = e;
        }
        catch (final Exception e)
        {
            exception = new WelberexException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result)
    {
        // The callback is optional; without one, the outcome can only be read through
        // createFuture().
        if (callback != null)
        {
            callback.callback(result, exception);
        }
    }

    private class WelberexFuture implements Future<Result>
    {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            return WelberexAsyncTask.this.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled()
        {
            return WelberexAsyncTask.this.isCancelled();
        }

        @Override
        public boolean isDone()
        {
            return (WelberexAsyncTask.this.getStatus() == Status.FINISHED);
        }

        @Override
        public Result get() throws InterruptedException, ExecutionException
        {
            // This waits for doInBackground to return, and the exception is set before that
            // return. A stored failure is rethrown wrapped in ExecutionException, as the Future
            // contract expects.
            final Result result = WelberexAsyncTask.this.get();
            if (exception != null)
            {
                throw new ExecutionException(exception);
            }
            return result;
        }

        @Override
        public Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                TimeoutException
        {
            final Result result = WelberexAsyncTask.this.get(timeout, unit);
            if (exception != null)
            {
                throw new ExecutionException(exception);
            }
            return result;
        }

    };

    /**
     * Callback used to report if an async operation has succeeded or failed.
     *
     * @param <T> an operation result class
     */
    public interface Callback<T>
    {
        /**
         * Reports a result or an exception if async call has failed
         *
         * @param result an async call result
         * @param exception an error data
         */
        public void callback(T result, WelberexException exception);
    }
}
