/*
 * Stand-in for the Facebook SDK 3.x com.facebook.Request (the SDK can't be had here): only the
 * members the app calls. The service it talks to is the device's LocalPlayer, over the network, so
 * the main thread can't reach it (the platform refuses network I/O there): a request made on a
 * session that is not open answers AUTHENTICATION_REOPEN_SESSION; /me answers the player; a status
 * update or photo upload needs publish_actions on the session (else it answers PERMISSION) and is
 * then recorded on the player's wall with its "message" parameter as text or caption.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.facebook.FacebookRequestError.Category;
import com.facebook.model.GraphUser;

public class Request {
    private static final String ME = "me";
    private static final String FEED = "me/feed";
    private static final String PHOTOS = "me/photos";
    private static final String PUBLISH_PERMISSION = "publish_actions";
    private static final String MESSAGE = "message";
    private static final String PICTURE = "picture";

    private final Session session;
    private final String graphPath;
    private final Bundle parameters = new Bundle();
    private final Callback callback;
    private final GraphUserCallback userCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private Request(Session session, String graphPath, Callback callback,
            GraphUserCallback userCallback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
        this.userCallback = userCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, ME, null, callback);
    }

    public static Request newStatusUpdateRequest(Session session, String message,
            Callback callback) {
        Request request = new Request(session, FEED, callback, null);
        request.parameters.putString(MESSAGE, message);
        return request;
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Request request = new Request(session, PHOTOS, callback, null);
        request.parameters.putParcelable(PICTURE, image);
        return request;
    }

    public final Bundle getParameters() {
        return parameters;
    }

    /**
     * Serves the requests one after another on a thread of their own, and tells their callbacks
     * on the main thread.
     */
    public static void executeBatchAsync(final Request... requests) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread() {

            @Override
            public void run() {
                for (final Request request : requests) {
                    final Response response = request.serve();
                    mainThread.post(new Runnable() {

                        @Override
                        public void run() {
                            request.tell(response);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * The service's side of the request. It is reached over the network, which the platform
     * refuses on the main thread.
     */
    private Response serve() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
        FacebookRequestError error = null;
        if (session == null || (session.getState() != SessionState.OPENED
                && session.getState() != SessionState.OPENED_TOKEN_UPDATED)) {
            error = new FacebookRequestError(Category.AUTHENTICATION_REOPEN_SESSION,
                    "the session is not open");
        } else if (!graphPath.equals(ME)) {
            if (session.getPermissions().contains(PUBLISH_PERMISSION)) {
                LocalPlayer.post(parameters.getString(MESSAGE),
                        (Bitmap) parameters.getParcelable(PICTURE));
            } else {
                error = new FacebookRequestError(Category.PERMISSION,
                        "posting to " + graphPath + " needs " + PUBLISH_PERMISSION);
            }
        }
        return new Response(graphPath, error);
    }

    private void tell(Response response) {
        if (userCallback != null) {
            userCallback.onCompleted(response.getError() == null ? new GraphUser() {

                @Override
                public String getId() {
                    return LocalPlayer.ID;
                }
            } : null, response);
        } else if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
