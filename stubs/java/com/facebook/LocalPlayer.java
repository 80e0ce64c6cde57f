/*
 * Stand-in for the Facebook service's side, which can't be reached from here (not an SDK class):
 * the one player signed in on this device and that player's wall. The stand-in Session signs
 * this player in, /me answers this player, and status updates and photo uploads made with the
 * publish permission are recorded on this wall, newest last.
 */
package com.facebook;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class LocalPlayer {
    public static final String ID = "100000000000001";

    /** One entry of the wall: a status update (no picture) or a photo with its caption. */
    public static final class Post {
        public final String message;
        public final Bitmap picture;

        Post(String message, Bitmap picture) {
            this.message = message;
            this.picture = picture;
        }
    }

    private static final List<Post> wall = new ArrayList<Post>();

    private LocalPlayer() {
    }

    /** The posts on the player's wall, oldest first. */
    public static synchronized List<Post> wall() {
        return new ArrayList<Post>(wall);
    }

    static synchronized void post(String message, Bitmap picture) {
        wall.add(new Post(message, picture));
    }
}
