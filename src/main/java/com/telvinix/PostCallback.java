package com.telvinix;

/**
 * Lets the services run work on the app's two threads: the activity's UI thread and the game
 * thread. The launcher activity implements it.
 */
public interface PostCallback {
	public void postToMainThread(Runnable runnable);

	public void postToGameThread(Runnable runnable);
}
