/*
 * Wraps the Facebook SDK session and Graph requests so that static methods can log in, post a text
 * status update or upload a photo. start must run first. It stores the activity, the PostCallback
 * and the FacebookCallback, and creates a UiLifecycleHelper when the sIsAllowed flag is set; the
 * on* lifecycle methods forward to that helper. login, share and shareImage queue their work
 * through PostCallback.postToMainThread, reuse the active Session if it is open or else open a new
 * one, then postToWall or publishPhoto send an asynchronous request. A reopen-session error
 * restarts the share, and a permission error asks once for publish permissions and retries with a
 * flag set. The outcome is reported through FacebookCallback.
 */
package com.telvinix.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.FacebookRequestError.Category;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.telvinix.GoogleMarketAppDetails;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.diag.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is a wrapper class to package the facebook SDK for post operation.
 * <p>
 * 
 * <pre>
 * For a single sharing action, the share function needs to be called in
 * a chain of calling sequences which looks like:
 *
 * ShareToFacebook.setMessageText(messageToPost)
 * ShareToFacebook.share();
 * 
 * In general, line 1 sets the text message.
 * Line 2 sends a request to Facebook server to post.
 *
 * For image posting, call shareImage(imagePath, message, code).
 * </pre>
 * 
 *
 */
public class ShareToFacebook {
    private static final String TAG = "facebook";

    /**
     * Package name that openMarketPage hands to GoogleMarketAppDetails.
     */
    private static final String APP_PACKAGE_NAME = "com.facebook.katana";
    private static final String[] READ_PERMISSIONS = {"user_photos", "photo_upload"};
    /**
     * Both names are requested together in one permission request, and haveEnoughPermissionsToPost
     * needs every one of them in the session's permission list.
     */
    private static final String[] PUBLISH_PERMISSIONS = {
            "publish_actions", "publish_stream"};

    private static String sAppId;

    /**
     * Defaults to true and changes only through allowPost. isFacebookAppInstalled returns it, so
     * it decides whether start creates the UI helper and whether shareImage does anything.
     */
    private static boolean sIsAllowed = true;
    /**
     * Public and writable from outside; inside this class it is set in start and read again in
     * openMarketPage.
     */
    public static boolean sIsAppInstalled;

    /**
     * Text used by the no-argument share; it stays null until setMessageText runs.
     */
    private static String messageToPost;
    private static String imageToPost;

    private static boolean sImagePostFlag = false;

    /**
     * Stays null unless start found sIsAppInstalled true, and then every lifecycle forwarder does
     * nothing.
     */
    private static UiLifecycleHelper sHelper;
    private static Activity sActivity;
    private static PostCallback sPostCallback;
    private static String sUserId;
    /**
     * Session shared by all flows: login, share and shareImage reassign it from
     * Session.getActiveSession, and the error handling closes it and sets it to null.
     */
    private static Session sSession = null;
    /**
     * May be null; every report below checks it before calling.
     */
    private static FacebookCallback sFacebookCallback = null;

    /**
     * Initializes the wrapper.
     * 
     * @param act The current active(foreground) activity context
     * @param id The id for the app
     * @param callback Used to run work on the main thread
     * @param fbCallback Facebook callback for the results.
     */
    public static void start(Activity act, String id, PostCallback callback,
            FacebookCallback fbCallback) {
        sActivity = act;
        sPostCallback = callback;
        sFacebookCallback = fbCallback;
        sAppId = id;
        // The flag is read once here, so a later allowPost call neither creates nor drops the
        // helper.
        sIsAppInstalled = isFacebookAppInstalled();
        if (sIsAppInstalled) {
            // This status callback only logs; login and share outcomes come from the callbacks
            // registered in login, share and shareImage.
            sHelper = new UiLifecycleHelper(sActivity, new Session.StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    Log.v(TAG, "UI helper callback. Session: " + session.toString());
                }
            });
        }
    }

    // Activity lifecycle forwarding to the UI helper
    public static void onCreate(Bundle savedInstanceState) {
        // The activity has to call each forwarder from its own matching lifecycle method; each one
        // is a no-op while sHelper is null.
        if (sHelper != null) {
            sHelper.onCreate(savedInstanceState);
        }
    }

    public static void onResume() {
        if (sHelper != null) {
            sHelper.onResume();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sHelper != null) {
            sHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onSaveInstanceState(Bundle outState) {
        if (sHelper != null) {
            sHelper.onSaveInstanceState(outState);
        }
    }

    public static void onPause() {
        if (sHelper != null) {
            sHelper.onPause();
        }
    }

    public static void onDestroy() {
        if (sHelper != null) {
            sHelper.onDestroy();
        }
    }

    public static void openMarketPage() {
        // The page is only opened while the flag is false. Afterwards the flag is read again
        // through isFacebookAppInstalled, which returns sIsAllowed, so the new value does not
        // depend on whether an install happened.
        if (!sIsAppInstalled) {
            GoogleMarketAppDetails market = new GoogleMarketAppDetails(sActivity, APP_PACKAGE_NAME);
            market.execute();

            sIsAppInstalled = isFacebookAppInstalled();
        }
    }

    /**
     * Set the message text we will post * This function need to be called before calling share. *
     * 
     * @param message text message to be posted
     */
    public static void setMessageText(String message) {
        messageToPost = message;
    }

    /**
     * Stores the photo path.
     * 
     * @param path to the image to be posted
     */
    public static void setImagePath(String path) {
        imageToPost = path;
    }

    public static String getUserId() {

        // login only queues its work, so the request below is built with whatever sSession holds
        // right now, which may still be null or not open.
        if (sSession == null || (sSession.getState() != SessionState.OPENED
                && sSession.getState() != SessionState.OPENED_TOKEN_UPDATED)) {
            login();
        }
        Request req = Request.newMeRequest(sSession, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    sUserId = user.getId();
                }
            }
        });
        Request.executeBatchAsync(req);
        // Returns the value stored by a me-request that has already completed; the request started
        // here updates sUserId only when its response arrives.
        return sUserId;
    }

    public static void login() {
        // Three cases: an open active session sends a me-request, an active session that is not
        // open is dropped and login runs again, and no session opens one with login UI allowed.
        sPostCallback.postToMainThread(new Runnable() {

            @Override
            public void run() {
                // The active session is read inside the queued runnable, so it reflects the state
                // when the runnable runs, not when login was called.
                sSession = Session.getActiveSession();
                Log.d("Facebook", "1");
                if (sSession != null) {
                    Log.d("Facebook", "2");
                    if (sSession.getState() == SessionState.OPENED
                            || sSession.getState() == SessionState.OPENED_TOKEN_UPDATED) {
                        Log.d("Facebook", "3");
                        Request req = Request.newMeRequest(sSession, new Request.GraphUserCallback() {

                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (user != null && sFacebookCallback != null) {
                                    sFacebookCallback.onLoginSuccessful(user);
                                }
                            }
                        });
                        Log.d("Facebook", "4");
                        Request.executeBatchAsync(req);
                        Session.setActiveSession(sSession);
                    } else {
                        Log.d("Facebook", "5");
                        Log.e("Facebook", "Recreating Session");
                        // An active session that is not open is discarded and login runs again.
                        // The nested call takes the null branch and opens a fresh session.
                        sSession = null;
                        Session.setActiveSession(sSession);
                        login();
                    }
                } else {
                    Log.d("Facebook", "-1");
                    // The status callback can fire several times: OPENING is ignored, an open
                    // state sends the me-request, and any other state reports onLoginFail.
                    Session.openActiveSession(sActivity, true, new Session.StatusCallback() {

                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            Log.w("Facebook", "Open session. " + session.toString());
                            if (state == SessionState.OPENED
                                    || state == SessionState.OPENED_TOKEN_UPDATED) {
                                sSession = session;
                                Session.setActiveSession(sSession);
                                Request req = Request.newMeRequest(session,
                                        new Request.GraphUserCallback() {

                                            @Override
                                            public void onCompleted(GraphUser user,
                                                    Response response) {
                                                if (user != null && sFacebookCallback != null) {
                                                    sFacebookCallback.onLoginSuccessful(user);
                                                }
                                            }
                                        });
                                // The callback removes itself, so a later state change such as a
                                // token update does not send another me-request and repeat
                                // onLoginSuccessful.
                                sSession.removeCallback(this);
                                Request.executeBatchAsync(req);
                                Session.setActiveSession(sSession);
                            } else if (state != SessionState.OPENING) {
                                // Both the failure report and the session reset sit inside this
                                // null check, so with no FacebookCallback the failed session stays
                                // in sSession.
                                if (sFacebookCallback != null) {
                                    sFacebookCallback.onLoginFail();
                                    sSession = null;
                                    Session.setActiveSession(sSession);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Share the message set by setMessageText to the user's facebook wall with code 0.
     * This function need to be called after setMessageText.
     */
    public static void share() {
        // Posts the stored messageToPost with code 0; if setMessageText never ran, the message
        // passed on is null.
        share(messageToPost, 0);
    }

    /**
     * Posts the message as a status update. An open active session is used directly. Otherwise a
     * new session is built, made active and opened for read, and posting starts once it reports
     * OPENED; one that closes without opening is reported as onLoginFail. Publish permission is
     * requested only after the post fails with a PERMISSION error.
     */
    public static void share(final String message, final int code) {
        Log.e(TAG, "Share message.");
        sPostCallback.postToMainThread(new Runnable() {

            @Override
            public void run() {
                sSession = Session.getActiveSession();
                if (sSession != null) {
                    Log.e(TAG, "Open session. " + sSession.toString());
                }
                if (sSession != null && (sSession.getState() == SessionState.OPENED
                        || sSession.getState() == SessionState.OPENED_TOKEN_UPDATED)) {
                    //Session is open for reading. Try to open for publish.
                    postToWall(message, code, false);
                } else { //Session is close for reading and publish.
                    // A fresh session is built instead of reopening a closed one. It is made
                    // active before opening so that later getActiveSession calls return it.
                    sSession = new Session.Builder(sActivity).build();
                    Session.setActiveSession(sSession);
                    sSession.openForRead(new Session.OpenRequest(sActivity)
                            .setCallback(new Session.StatusCallback() {

                                @Override
                                public void call(Session session, SessionState state,
                                        Exception exception) {
                                    Log.e(TAG, "After open callback. Session: " + session.toString());
                                    if (state == SessionState.OPENED
                                            || state == SessionState.OPENED_TOKEN_UPDATED) {
                                        // Removing the callback first means a later
                                        // OPENED_TOKEN_UPDATED after OPENED does not post the
                                        // message a second time.
                                        sSession.removeCallback(this);
                                        postToWall(message, code, false);
                                    } else if (state != SessionState.OPENING
                                            && sFacebookCallback != null) {
                                        // The player cancelled or could not sign in: nothing is
                                        // shared.
                                        sFacebookCallback.onLoginFail();
                                    }
                                }
                            }));
                }

            }
        });
    }

    public static void shareImage(final String imagePath, final String message, final int code) {
        // When sIsAppInstalled is false, nothing is posted and no callback is made. Otherwise the
        // session handling matches share but ends in publishPhoto.
        if (sIsAppInstalled) {
            Log.e(TAG, "Share. Set text");
            Log.w(TAG, "Path: " + imagePath + " Message: " + message);
            Log.e(TAG, "Share image.");
            sPostCallback.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    sSession = Session.getActiveSession();
                    if (sSession != null) {
                        Log.e(TAG, "Open session. " + sSession.toString());
                    }
                    if (sSession != null && (sSession.getState() == SessionState.OPENED
                            || sSession.getState() == SessionState.OPENED_TOKEN_UPDATED)) {
                        publishPhoto(imagePath, message, code, false);
                    } else {
                        sSession = new Session.Builder(sActivity).build();
                        Session.setActiveSession(sSession);
                        sSession.openForRead(new Session.OpenRequest(sActivity)
                                .setCallback(new Session.StatusCallback() {

                                    @Override
                                    public void call(Session session, SessionState state,
                                            Exception exception) {
                                        Log.e(TAG, "After open callback. Session: "
                                                + session.toString());
                                        if (state == SessionState.OPENED
                                                || state == SessionState.OPENED_TOKEN_UPDATED) {
                                            sSession.removeCallback(this);
                                            publishPhoto(imagePath, message, code, false);
                                        } else if (state != SessionState.OPENING
                                                && sFacebookCallback != null) {
                                            sFacebookCallback.onLoginFail();
                                        }
                                    }
                                }));
                    }
                }
            });
        }
    }

    /**
     * Posts through the session already in sSession; if it is null, nothing happens and no
     * callback is made. Trace: the first attempt fails with PERMISSION, publish permissions are
     * requested, the status callback calls postToWall(message, code, true), and then a second
     * failure returns silently while a success reports onMessageShared(code).
     */
    public static void postToWall(final String message, final int code,
            final boolean alredyAskedForPermissions) {

        sPostCallback.postToMainThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Try to post on the wall");
                if (sSession != null) {
                    Log.d(TAG, "Session: " + sSession.toString());

                    Request req = Request.newStatusUpdateRequest(sSession, message,
                            new Request.Callback() {

                                @Override
                                public void onCompleted(Response response) {
                                    Log.d(TAG, "Response: " + response.toString());
                                    FacebookRequestError error = response.getError();
                                    if (error != null) {
                                        // After one permission request, any error ends the flow
                                        // without a callback, which stops a permission-request
                                        // loop.
                                        if (alredyAskedForPermissions) {
                                            return;
                                        }
                                        if (error.getCategory() == Category.AUTHENTICATION_REOPEN_SESSION) {
                                            // share reads the active session again; a closed
                                            // session is not OPENED, so share builds and opens a
                                            // new one before posting.
                                            sSession.close();
                                            sSession = null;
                                            share(message, code);
                                            return;
                                        } else if (error.getCategory() == Category.PERMISSION) {
                                            Log.d(TAG, "Try to get new permissons");
                                            NewPermissionsRequest permRequest = new NewPermissionsRequest(
                                                    sActivity,
                                                    new ArrayList<String>(
                                                            Arrays.asList(PUBLISH_PERMISSIONS)));
                                            // The status callback is registered before the request
                                            // so that the state change after the permission dialog
                                            // triggers the retry. The retry runs whatever state
                                            // arrives, including a denial, and then ends silently
                                            // if the post fails.
                                            sSession.addCallback(new Session.StatusCallback() {

                                                @Override
                                                public void call(Session session, SessionState state,
                                                        Exception exception) {
                                                    Log.d(TAG,
                                                            "Request callback: "
                                                                    + session.toString());
                                                    sSession.removeCallback(this);
                                                    postToWall(message, code, true);
                                                }
                                            });
                                            sSession.requestNewPublishPermissions(permRequest);
                                            return;
                                        }
                                    } //not failed exit.
                                    // Reached on success, and also for any error category other
                                    // than the two handled above, so those errors are reported as
                                    // shared.
                                    if (sFacebookCallback != null) {
                                        sFacebookCallback.onMessageShared(code);
                                    }
                                }
                            });
                    Request.executeBatchAsync(req);
                }
            }
        });
    }

    /**
     * Needs a non-null sSession. The supplied callback is responsible for removing itself, or it
     * will run on every later state change.
     */
    private static void requestPublishPermission(final StatusCallback callback) {
        Log.d(TAG, "Try to get new permissons");
        NewPermissionsRequest permRequest = new NewPermissionsRequest(sActivity, new ArrayList<String>(
                Arrays.asList(PUBLISH_PERMISSIONS)));
        sSession.addCallback(callback);
        sSession.requestNewPublishPermissions(permRequest);
    }

    /**
     * The flag is passed straight to publishPhoto; callers pass true, so the retry after this
     * request never asks for permissions again.
     */
    private static void requestPublishPermissionForPhoto(final String imagePath, final String message,
            final int code, final boolean alredyAskedForPermissions) {
        requestPublishPermission(new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                Log.d(TAG, "Request photo callback: " + session.toString());
                sSession.removeCallback(this);
                publishPhoto(imagePath, message, code, alredyAskedForPermissions);
            }
        });

    }

    /**
     * Returns false at the first missing publish permission. It returns true when all are present,
     * and also when sSession is null, where it only logs. Example: with user_photos and
     * publish_actions granted, publish_stream is missing, so the result is false.
     */
    private static boolean haveEnoughPermissionsToPost() {
        if (sSession != null) {
            List<String> permissions = sSession.getPermissions();
            Log.d(TAG, "Permissions: " + permissions.toString());
            for (int i = 0; i < PUBLISH_PERMISSIONS.length; i++) {
                Log.d(TAG, "Check for permission: " + PUBLISH_PERMISSIONS[i] + ".");
                if (!permissions.contains(PUBLISH_PERMISSIONS[i])) {
                    return false;
                }
                Log.d(TAG, "Check for permission: " + PUBLISH_PERMISSIONS[i] + ". Success!");
            }
        } else {
            Log.e(TAG, "Facebook session is null, can't get permissions!");
        }
        return true;
    }

    private static void publishPhoto(final String imagePath, final String message, final int code,
            final boolean alredyAskedForPermissions) {
        // The bitmap is loaded on the caller's thread before anything is queued. If Utils returns
        // null, the same message and code go to share, so an image share can end as a plain status
        // update.
        final Bitmap image = Utils.getImageBitmap(imagePath, sActivity.getApplicationContext());
        if (image == null) {
            share(message, code);
        } else {
            sPostCallback.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    // The upload runs when sSession is null or already holds both publish
                    // permissions. Otherwise permissions are requested first, and publishPhoto
                    // comes back with the flag set.
                    if (sSession == null || haveEnoughPermissionsToPost()) {
                        Request req = Request.newUploadPhotoRequest(sSession, image,
                                new Request.Callback() {

                                    @Override
                                    public void onCompleted(Response response) {
                                        Log.d(TAG, "Response: " + response.toString());

                                        FacebookRequestError error = response.getError();
                                        if (error != null) {
                                            if (alredyAskedForPermissions) {
                                                return;
                                            }
                                            // The restart goes through shareImage, which rereads
                                            // the active session and builds a new one, but does
                                            // nothing if sIsAppInstalled is false.
                                            if (error.getCategory() == Category.AUTHENTICATION_REOPEN_SESSION) {
                                                sSession.close();
                                                sSession = null;
                                                shareImage(imagePath, message, code);
                                                return;
                                            } else if (error.getCategory() == Category.PERMISSION) {
                                                // A permission error asks for publish permissions
                                                // and retries with the flag set to true, so a second
                                                // failure ends silently.
                                                requestPublishPermissionForPhoto(imagePath, message,
                                                        code, true);
                                                return;
                                            }
                                        } //not failed exit.
                                        if (sFacebookCallback != null) {
                                            sFacebookCallback.onMessageShared(code);
                                        }
                                    }
                                });

                        // The caption is added as the "message" parameter after the request is
                        // created, and it must be set before executeBatchAsync sends the request.
                        req.getParameters().putString("message", message);
                        Request.executeBatchAsync(req);
                    } else {
                        // With permissions still missing after one request, nothing is posted and
                        // no callback is made. For example, a retry after the user declined finds
                        // haveEnoughPermissionsToPost false and the flag true, and returns.
                        if (!alredyAskedForPermissions) {
                            requestPublishPermissionForPhoto(imagePath, message, code, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Does not query the installed packages; it returns the sIsAllowed flag set by allowPost.
     */
    public static boolean isFacebookAppInstalled() {
        return sIsAllowed;
    }

    /**
     * The new value takes effect only at the next start or openMarketPage, since sIsAppInstalled
     * is copied from it only there.
     */
    public static void allowPost(boolean allow) {
        sIsAllowed = allow;
    }
}
