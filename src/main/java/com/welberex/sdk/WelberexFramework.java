package com.welberex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.welberex.sdk.cache.SimpleDiskCache;
import com.welberex.sdk.model.WelberexAnchor;
import com.welberex.sdk.model.WelberexCompletedOffer;
import com.welberex.sdk.model.WelberexMedia;
import com.welberex.sdk.model.WelberexSession;
import com.welberex.sdk.utils.WelberexLog;
import com.welberex.sdk.utils.BackendHelper;
import com.welberex.sdk.utils.DeviceUtils;
import com.welberex.sdk.utils.ObjectUtils;
import com.welberex.sdk.utils.PreferenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Singleton class that manages sessions with the server and provides basic operations
 * to show and hide adverts.
 */
public final class WelberexFramework {
    /**
     * Created lazily on first use and kept for the life of the process, and reached only through
     * the synchronized sharedFramework().
     */
    private static WelberexFramework instance = null;
    /**
     * Touched only on the UI thread: register and unregister check the thread, and events are
     * fired from onPostExecute. Copy-on-write, because an observer may unregister while an event
     * is fired (BannerDialog closes, and so unregisters, on completion and on errors).
     */
    private List<WelberexObserver> observers = new CopyOnWriteArrayList<>();
    private Context application;
    private Activity activity;
    /**
     * Holds the latest session request. Background anchor and offer requests block on it to get
     * the session and its token. Volatile, as the session is: both are written on the UI thread
     * and on the workers.
     */
    private volatile Future<WelberexSession> future;
    private ExecutorService executor;
    private SimpleDiskCache cache;

    private volatile WelberexSession session;
    private BannerDialog currentBanner;
    private String currentAnchorId;

    private String appId;
    private String appSignature;
    private BackendHelper backend;

    private WelberexFramework() {
        // All SDK requests share this pool on API 11 and above. On older versions AsyncTask's
        // default executor is used instead. It adds a thread whenever all are busy, since a cache
        // request blocks on the session request that it may queue behind itself.
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Provides globally accessible shared instance of {@link com.welberex.sdk.WelberexFramework} class
     *
     * @return instance of WelberexFramework class
     */
    public static synchronized WelberexFramework sharedFramework() {
        if (instance == null) {
            instance = new WelberexFramework();
        }
        return instance;
    }

    /**
     * Should be called from <code>Activity.onCreate()</code> or <code>ActivityGroup.onCreate()</code> method.<br>
     * Initializes the framework with the given activity and application credentials
     * and opens the image cache if it is not open yet.
     *
     * @param activity      an activity that currently should be shown to user
     * @param appId         application ID
     * @param appSignature  application signature
     */
    public void onCreate(Activity activity, String appId, String appSignature) {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        WelberexLog.i("onCreate()");

        // When a different activity takes over, the previous one is stopped first.
        if (this.activity != null && this.activity != activity) {
            onStop(this.activity);
        }

        // The cache is opened only once. The limit is 1024 * 1024 * 10 = 10,485,760 bytes, stored
        // under the "welberex_cache" external files directory. If opening fails, the cache stays
        // null and the next onCreate tries again.
        if (cache == null) {
            try {
                cache = SimpleDiskCache.open(activity.getExternalFilesDir("welberex_cache"), 1, 1024 * 1024 * 10);
            } catch (IOException e) {
                WelberexLog.e("Unable to instantiate cache");
            }
        }

        // The application context is kept for preference and network checks, because it outlives
        // the activity.
        this.application = activity.getApplicationContext();
        this.activity = activity;
        this.appId = appId;
        this.appSignature = appSignature;

        // The backend is rebuilt on each onCreate so that it uses the current activity and cache.
        backend = new BackendHelper(activity, cache);
    }

    /**
     * Should be called from <code>Activity.onStart()</code> or <code>ActivityGroup.onStart()</code> method.<br>
     * Reloads the anchor of the banner that is currently shown.
     *
     * @param activity      an activity that currently should be shown to user
     */
    public void onStart(Activity activity) {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        WelberexLog.i("onStart()");

        // A banner that is still visible when the activity restarts has its anchor fetched again,
        // so its content is filled in anew.
        if (currentBanner != null && currentBanner.isShowing()) {
            cacheInterstitial(currentAnchorId);
        }
    }

    /**
     * Should be called from <code>Activity.onStop()</code> or <code>ActivityGroup.onStop()</code> method.
     *
     * @param activity      an activity that currently should be shown to user
     */
    public void onStop(Activity activity) {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        WelberexLog.i("onStop()");
    }

    /**
     * Should be called from <code>Activity.onDestroy()</code> or <code>ActivityGroup.onDestroy()</code> method.<br>
     * Releases the reference to the activity.
     *
     * @param activity      an activity that currently should be shown to user
     */
    public void onDestroy(Activity activity) {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        WelberexLog.i("onDestroy()");
        // Until the next onCreate, startSession fails its activity check.
        this.activity = null;
    }

    /**
     * Starts new session in the background.
     * Session establishes connection with our server.
     */
    public synchronized void startSession() {
        ObjectUtils.check(activity != null, "No context found, method startSession() must be called after onCreate()");
        ObjectUtils.check(!TextUtils.isEmpty(appId), "App ID must be set before calling startSession()");
        ObjectUtils.check(!TextUtils.isEmpty(appSignature), "App signature must be set before calling startSession()");

        // The request runs on the worker pool. Its result reaches fireSessionEvent on the main
        // thread.
        Callable<WelberexSession> request = new Callable<WelberexSession>() {
            @Override
            public WelberexSession call() throws Exception {
                return backend.startSession(appId, appSignature);
            }
        };

        WelberexAsyncTask.Callback<WelberexSession> callback = new WelberexAsyncTask.Callback<WelberexSession>() {
            @Override
            public void callback(WelberexSession result, WelberexException exception) {
                fireSessionEvent(result, exception);
            }
        };

        // Each call replaces the stored future. Earlier requests keep running, and their callbacks
        // still fire.
        future = executeAsync(request, callback);
    }

    /**
     * Registers the observer that receives information about user interaction events.
     * Note that for every {@link #onCreate(Activity, String, String)} call you need to register
     * new observer and unregister it in corresponding {@link #onDestroy(Activity)}.<br>
     * UI related callbacks will be called from main thread.<br>
     * Usually you do not need to call this method since it is already called by {@link WelberexActivity}.
     *
     * @param observer interested class instance
     * @return <code>true</code> if the observer was added
     */
    public boolean registerObserver(WelberexObserver observer) {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        ObjectUtils.check(observer != null, "Observer must not be null");
        return observers.add(observer);
    }

    /**
     * Removes listener from the list. Usually it should be called from
     * <code>Activity.onDestroy()</code> or <code>ActivityGroup.onDestroy()</code> method.
     *
     * @param observer interested class instance
     * @return <code>false</code> if observer was not in the list
     */
    public boolean unregisterObserver(WelberexObserver observer) {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        ObjectUtils.check(observer != null, "Observer must not be null");
        return observers.remove(observer);
    }

    /**
     * Pre-loads image data from the server and stores it in cache.
     * Note that you should register the observer in order to get these events.
     *
     * @param anchorId an anchor unique ID
     *
     * @see #registerObserver(com.welberex.sdk.WelberexObserver)
     */
    public void cacheInterstitial(final String anchorId) {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        ObjectUtils.check(!TextUtils.isEmpty(anchorId), "Anchor should not be null or empty");

        Callable<WelberexAnchor> request = new Callable<WelberexAnchor>() {
            @Override
            public WelberexAnchor call() throws Exception {
                WelberexAnchor anchor = null;
                // Offline with a session already held, the request continues. Offline without one,
                // it returns a null anchor, and the pending banner is then cancelled.
                if (DeviceUtils.isNetworkAvailable(application) || session != null) {
                    if (session == null) {
                        // A new session is requested only when none was ever requested, or when
                        // the last one has finished without a session (it failed). One worker at
                        // a time decides, so that two of them start one session.
                        synchronized (WelberexFramework.this) {
                            if (future == null || future.isDone()) {
                                startSession();
                            }
                        }
                        // Blocks this worker thread until the session request finishes.
                        session = future.get();
                    }

                    Map<String, WelberexAnchor> anchors = session.getAnchors();
                    // An id the session does not know is logged and yields a null anchor.
                    if (!anchors.containsKey(anchorId)) {
                        WelberexLog.e("Anchor " + anchorId + " is undefined");
                    } else {
                        anchor = anchors.get(anchorId);
                        if (anchor != null && anchor.getMedia() != null) {
                            WelberexMedia media = anchor.getMedia();
                            // Each orientation's image is cached only when its URL is present. The
                            // hash goes along with it and is the key that clearCache removes.
                            if (!TextUtils.isEmpty(media.getLandscapeImageUrl())) {
                                backend.cacheImage(media.getLandscapeImageUrl(), media.getLandscapeImageHash());
                            }
                            if (!TextUtils.isEmpty(media.getPortraitImageUrl())) {
                                backend.cacheImage(media.getPortraitImageUrl(), media.getPortraitImageHash());
                            }
                        }
                    }
                }
                return anchor;
            }
        };

        WelberexAsyncTask.Callback<WelberexAnchor> callback = new WelberexAsyncTask.Callback<WelberexAnchor>() {
            @Override
            public void callback(WelberexAnchor result, WelberexException exception) {
                fireAnchorCachedEvent(anchorId, result, exception);
            }
        };

        executeAsync(request, callback);
    }

    /**
     * Shows pre-loaded interactive banner if it was loaded successfully.
     * Note that you should register the observer in order to get these events.
     *
     * @param anchorId an anchor unique ID
     *
     * @see #registerObserver(com.welberex.sdk.WelberexObserver)
     */
    public void showInterstitial(String anchorId) {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        ObjectUtils.check(!TextUtils.isEmpty(anchorId), "Anchor should not be null or empty");

        // Asking for the anchor already on screen does nothing. Asking for a different one closes
        // the current banner first.
        if (currentBanner != null && currentBanner.isShowing()) {
            if (TextUtils.equals(anchorId, currentAnchorId)) {
                return;
            }
            currentBanner.cancel();
            currentBanner = null;
        }
        // Cleared so that a late cache result for the previous anchor cannot fill in a new banner.
        currentAnchorId = null;

        if (session != null) {
            Map<String, WelberexAnchor> anchors = session.getAnchors();
            if (!anchors.containsKey(anchorId)) {
                WelberexLog.e("Anchor " + anchorId + " is undefined");
                return;
            }
            WelberexAnchor anchor = anchors.get(anchorId);
            // An anchor recorded as completed in preferences is never shown again.
            if (anchor == null || PreferenceUtils.isAnchorCompleted(application, anchor)) {
                return;
            }
            // An offer that is already finishing is registered as completed instead of being
            // shown.
            if (anchor.getOffer() != null && anchor.getOffer().isFinishing()) {
                completeOffer(anchorId);
                return;
            }
        } else if (!DeviceUtils.isNetworkAvailable(application)) {
            return;
        }

        // Each anchor is shown only until BannerDialog marks it shown on touch. The dialog opens
        // with just a progress bar, and fireAnchorCachedEvent fills it in once caching returns.
        if (!PreferenceUtils.isAnchorShown(application, anchorId)) {
            currentAnchorId = anchorId;
            currentBanner = new BannerDialog(activity);
            currentBanner.show();
            cacheInterstitial(anchorId);
        }
    }

    /**
     * Package-private so that BannerDialog can call it when the banner is touched. The token comes
     * from the stored session future.
     */
    void completeOffer(final String anchorId) {
        Callable<WelberexAnchor> callable = new Callable<WelberexAnchor>() {
            public WelberexAnchor call() throws Exception {
                return backend.registerAnchor(anchorId, future.get().getToken());
            }
        };
        WelberexAsyncTask.Callback<WelberexAnchor> callback = new WelberexAsyncTask.Callback<WelberexAnchor>() {
            public void callback(WelberexAnchor result, WelberexException error) {
                fireAnchorCompletedEvent(anchorId, result, error);
            }
        };

        executeAsync(callable, callback);
    }

    SimpleDiskCache getCache() {
        return cache;
    }

    /**
     * Removes the cached images of all session anchors from the disk cache.
     */
    public void clearCache() {
        ObjectUtils.check(isUiThread(), "This method must be called from the UI thread");
        if (cache != null && session != null) {
            // Keys are the image hashes, the same values passed to cacheImage. An IOException on
            // one anchor does not stop the others.
            for (WelberexAnchor anchor : session.getAnchors().values()) {
                if (anchor == null) {
                    continue;
                }
                try {
                    if (anchor.getMedia() != null) {
                        WelberexMedia media = anchor.getMedia();
                        String landscape = media.getLandscapeImageHash();
                        String portrait = media.getPortraitImageHash();
                        if (!TextUtils.isEmpty(landscape) && cache.contains(landscape)) {
                            cache.remove(landscape);
                        }
                        if (!TextUtils.isEmpty(portrait) && cache.contains(portrait)) {
                            cache.remove(portrait);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a Future view of the task, so the caller can block on it or cancel it.
     */
    private <T> Future<T> executeAsync(final Callable<T> callable, final WelberexAsyncTask.Callback<T> callback) {
        WelberexAsyncTask<T> task = new WelberexAsyncTask<>(callable, callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
        return task.createFuture();
    }

    /**
     * Offers already recorded as completed are skipped. An offer is recorded once any observer
     * returns true, but the remaining observers are still called. When there is an error,
     * observers get only onError.
     */
    private void fireCompletedOffersEvent(Collection<WelberexCompletedOffer> offers, WelberexException error) {
        WelberexLog.i("fireCompletedOffersEvent " + offers);
        if (error == null) {
            for (WelberexCompletedOffer offer : offers) {
                if (PreferenceUtils.isOfferCompleted(application, offer.getId())) {
                    continue;
                }
                for (WelberexObserver observer : observers) {
                    if (observer.onOfferCompleted(offer)) {
                        PreferenceUtils.setOfferCompleted(application, offer.getId(), true);
                    }
                }
            }
        } else {
            for (WelberexObserver observer : observers) {
                observer.onError(error);
            }
        }
    }

    private void fireSessionEvent(WelberexSession result, WelberexException error) {
        WelberexLog.i("fireSessionEvent " + (result != null ? result.getToken() : null));

        // Overwritten even with null after a failure, so the next cacheInterstitial starts a new
        // session.
        session = result;

        for (WelberexObserver observer : observers) {
            if (error == null) {
                observer.onSessionStarted(result);
            } else {
                observer.onError(error);
            }
        }

        // Completed offers are reported only after a successful session, and after
        // onSessionStarted.
        if (error == null && result != null) {
            fireCompletedOffersEvent(result.getCompletedOffers(), null);
        }
    }

    private void fireAnchorCachedEvent(String anchorId, WelberexAnchor anchor, WelberexException error) {
        WelberexLog.i("fireAnchorCachedEvent " + anchorId);

        // no anchor data has been obtained for the pending banner, so we should remove its dialog
        if (anchor == null && currentBanner != null && currentBanner.isShowing()
                && TextUtils.equals(anchorId, currentAnchorId)) {
            currentBanner.cancel();
        }

        // if anchor has offer and it is set, we should complete it here and hide dialog
        if (anchor != null && anchor.getOffer() != null && anchor.getOffer().isFinishing()) {
            completeOffer(anchorId);
            if (currentBanner != null && currentBanner.isShowing()) {
                currentBanner.cancel();
            }
        }

        // if there is pending banner for this anchor, show it
        if (currentBanner != null && TextUtils.equals(anchorId, currentAnchorId)) {
            // A null anchor leaves the dialog unchanged before it is cancelled below.
            currentBanner.setAnchor(anchor);
            if (anchor == null) {
                currentBanner.cancel();
            } else if (error != null) {
                currentBanner.cancel();
            } else if (activity != null && !activity.isFinishing() && !currentBanner.isShowing()) {
                currentBanner.setOwnerActivity(activity);
                if (!currentBanner.getOwnerActivity().isFinishing()) {
                    currentBanner.show();
                }
            }

            // Observers hear about caching only for the anchor of the pending banner. Caching
            // other anchors produces no observer event.
            for (WelberexObserver observer : observers) {
                if (error == null) {
                    observer.onAnchorShown(anchorId, anchor);
                } else {
                    observer.onError(error);
                }
            }
        }
    }

    private void fireAnchorCompletedEvent(String anchorId, WelberexAnchor anchor, WelberexException error) {
        WelberexLog.i("fireAnchorCompletedEvent " + anchorId);

        if (anchor != null) {
            // Completion is saved only when the server returned an anchor. This is what makes
            // showInterstitial skip the anchor from then on.
            PreferenceUtils.setAnchorCompleted(application, anchorId, true);
        }
        for (WelberexObserver observer : observers) {
            if (error == null) {
                observer.onAnchorCompleted(anchorId, anchor);
            } else {
                observer.onError(error);
            }
        }
    }

    /**
     * Called from BannerDialog.cancel, so every way of closing the dialog drops the framework's
     * reference to it.
     */
    void removeBanner() {
        currentBanner = null;
    }

    private static boolean isUiThread() {
        // True only on the main thread. Every UI-bound check in this class relies on it.
        return (Looper.myLooper() == Looper.getMainLooper());
    }
}
