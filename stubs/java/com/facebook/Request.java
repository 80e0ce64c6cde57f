/*
 * Stand-in for the Facebook SDK 3.x com.facebook.Request (the SDK can't be had here): only the
 * members the app calls. The service it talks to is the device's LocalPlayer: a request made on a
 * session that is not open answers AUTHENTICATION_REOPEN_SESSION; /me answers the player; a status
 * update or photo upload needs publish_actions on the session (else it answers PERMISSION) and is
 * then recorded on the player's wall with its "message" parameter as text or caption.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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

    /** Runs the requests one after another on the main thread, later. */
    public static void executeBatchAsync(final Request... requests) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                for (Request request : requests) {
                    request.executeAndWait();
                }
            }
        });
    }

    public static Response executeAndWait(Request request) {
        return request.executeAndWait();
    }

    /** Serves the request, tells its callback and returns the answer. */
    public final Response executeAndWait() {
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
        Response response = new Response(graphPath, error);
        if (userCallback != null) {
            userCallback.onCompleted(error == null ? new GraphUser() {

                @Override
                public String getId() {
                    return LocalPlayer.ID;
                }
            } : null, response);
        } else if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }
}
