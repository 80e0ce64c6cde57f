package com.telvinix.sf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * The media the app plays over the game: the video views that addVideoView puts into the
 * activity's layout. They pause with the game and play on when it resumes. Called on the UI thread.
 */
public class MediaManager {
    private static final ArrayList<VideoView> sPaused = new ArrayList<VideoView>();

    public static void onPause() {
        ViewGroup layout = MainActivity.self() != null ? (ViewGroup) MainActivity.self().getView() : null;
        for (int i = 0; layout != null && i < layout.getChildCount(); ++i) {
            View child = layout.getChildAt(i);
            if (child instanceof VideoView && ((VideoView) child).isPlaying()) {
                ((VideoView) child).pause();
                sPaused.add((VideoView) child);
            }
        }
    }

    public static void onResume() {
        for (VideoView video : sPaused) {
            if (video.getParent() != null)
                video.start();
        }
        sPaused.clear();
    }

    /**
     * A video view prepares in the platform's media service and reports back through the UI
     * thread's queue once that thread is free again, so no event of it waits here to be pumped.
     */
    public static void pumpEventsIfPreparing() {
    }
}
