/*
 * Shows an advert anchor in a dialog. The constructor builds a container holding only a centered
 * spinner. setAnchor then swaps in the banner view and a close button and stretches the window.
 * Touching the banner stores the anchor id in pending, asks the framework to complete the offer
 * and marks the anchor shown. The observer, registered from onStart to onStop, waits for
 * completion of that same id, then opens the banner URL or the offer's target app and cancels.
 * cancel also clears the framework's reference to this dialog.
 */
package com.welberex.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welberex.sdk.model.WelberexAnchor;
import com.welberex.sdk.model.WelberexBanner;
import com.welberex.sdk.model.WelberexOffer;
import com.welberex.sdk.utils.WelberexLog;
import com.welberex.sdk.utils.ApplicationUtils;
import com.welberex.sdk.utils.PreferenceUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Dialog that represents an interactive banner.
 * Not designed to be visible if caching has not been done.
 * <p>
 * Contains a list of constants for view IDs to let developers customize it using their own layouts.
 *
 */
final class BannerDialog extends Dialog implements MediaPlayer.OnErrorListener {
    /** View ID for the banner view */
    protected static final int MAIN_VIEW_ID = 0x7DA7;

    /** View ID for the close button */
    protected static final int CROSS_VIEW_ID = 0x7DA8;

    /** View ID for the progress bar displayed during image loading */
    protected static final int PROGRESS_VIEW_ID = 0x7DA9;

    /** View ID for the container view */
    protected static final int CONTENT_VIEW_ID = 0x7DAA;

    /** Extra padding for the close button icon */
    protected static final int CROSS_PADDING_DPI = 4;

    /**
     * Id of the anchor the user last touched, null until then; completion events for any other id
     * are ignored by the observer.
     */
    private String pending;

    private final WelberexObserver observer = new WelberexObserver.SimpleWelberexObserver() {
        @Override
        public void onAnchorCompleted(String id, WelberexAnchor anchor) {
            WelberexLog.i("Completed anchor " + id);
            // A null anchor or an id other than pending leaves the dialog open, so completions
            // started elsewhere open nothing here.
            if (anchor != null && TextUtils.equals(pending, id)) {
                WelberexBanner banner = anchor.getBanner();
                WelberexOffer offer = anchor.getOffer();
                // When an anchor carries both a banner and an offer, only the banner is acted on.
                if (banner != null) {
                    fireBanner(banner);
                }
                else if (offer != null) {
                    fireOffer(offer);
                }
                // Cancelling dismisses the dialog, which runs onStop and unregisters this observer
                // while the framework is still iterating its observer list.
                cancel();
            }
        }

        @Override
        public void onError(WelberexException ex) {
            WelberexLog.e("Error while completing the anchor");
            // Every error the framework reports reaches this observer, so an error from any
            // request closes the dialog.
            cancel();
        }
    };

    public BannerDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout content = new FrameLayout(context);
        ProgressBar progressBar = new ProgressBar(context);

        // set up progress bar that should be shown
        content.setId(CONTENT_VIEW_ID);
        progressBar.setId(PROGRESS_VIEW_ID);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        content.addView(progressBar, params);

        // set up size to the device screen as soon as we don't know what is wrapped in dialog
        setContentView(content, new ViewGroup.LayoutParams(getContext().getResources().getDisplayMetrics().widthPixels,
                getContext().getResources().getDisplayMetrics().heightPixels));
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private ImageView createCrossView() {
        // The icon is read as a classpath resource bundled in the library, not from the app's
        // Android resources.
        InputStream cross = getClass().getResourceAsStream("/com/welberex/sdk/images/cross.png");
        Bitmap crossIcon = BitmapFactory.decodeStream(cross);
        try {
            cross.close();
        } catch (IOException ignored) {
        }
        ImageView crossBtn = new ImageView(getContext());

        // obtain density for padding calculation
        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels: at density 2.0 the padding is round(4 * 2.0) = 8 px on each side;
        // at 1.5 it is 6 px.
        int padding = Math.round(CROSS_PADDING_DPI * density);

        // set up extra padding for cross button
        crossBtn.setImageBitmap(crossIcon);
        crossBtn.setPadding(padding, padding, padding, padding);
        crossBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BannerDialog.this.cancel();
            }
        });

        return crossBtn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the observer active only while the
        // dialog is started.
        WelberexFramework.sharedFramework().registerObserver(observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        WelberexFramework.sharedFramework().unregisterObserver(observer);
        super.onStop();
    }

    public void setAnchor(final WelberexAnchor anchor) {
        if (anchor != null) {
            FrameLayout content = findViewById(BannerDialog.CONTENT_VIEW_ID);
            View mainView = ViewFactory.createBannerView(getContext(), anchor, this);
            View crossView = createCrossView();

            mainView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the event unconsumed, and fireAnchor runs for every
                    // MotionEvent delivered, not once per tap.
                    BannerDialog.this.fireAnchor(anchor);
                    return false;
                }
            });

            // The main view is added before the cross, so in the FrameLayout the cross is drawn on
            // top of it.
            setMainView(mainView, content);
            setCrossView(crossView, content);

            // The spinner is hidden rather than removed; it stays in the container behind the
            // banner.
            findViewById(BannerDialog.PROGRESS_VIEW_ID).setVisibility(View.GONE);

            // The container changes from its fixed screen-pixel size to fill its parent, and the
            // window is widened to match.
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            params.height = ViewGroup.LayoutParams.FILL_PARENT;
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    private void setMainView(View mainView, ViewGroup content) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER;
        mainView.setId(MAIN_VIEW_ID);
        // setAnchor can run again for the same dialog when the framework reloads the anchor, so
        // the old view with this id is removed before the new one is added.
        if (findViewById(MAIN_VIEW_ID) != null) {
            content.removeView(findViewById(MAIN_VIEW_ID));
        }
        content.addView(mainView, params);
    }

    private void setCrossView(View crossBtn, ViewGroup content) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Pins the close button to the top-right corner over the banner.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        crossBtn.setId(CROSS_VIEW_ID);
        if (findViewById(CROSS_VIEW_ID) != null) {
            content.removeView(findViewById(CROSS_VIEW_ID));
        }
        content.addView(crossBtn, params);
    }

    private void fireAnchor(WelberexAnchor anchor) {
        if (anchor != null) {
            // pending must be set before the request starts, or the completion callback would not
            // match and nothing would open.
            pending = anchor.getId();
            WelberexFramework.sharedFramework().completeOffer(pending);
            // The shown flag is saved only for a non-empty id; showInterstitial skips anchors
            // flagged this way.
            if (!TextUtils.isEmpty(anchor.getId())) {
                PreferenceUtils.setAnchorShown(getContext(), anchor.getId(), true);
            }
        }
    }

    private void fireBanner(WelberexBanner banner) {
        // With an empty URL nothing opens, but the observer still cancels the dialog.
        if (!TextUtils.isEmpty(banner.getUrl())) {
            ApplicationUtils.openBrowser(getContext(), banner.getUrl());
        }
    }

    private void fireOffer(WelberexOffer offer) {
        ApplicationUtils.openOrInstallApplication(getContext(), offer.getTargetApp());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        // Clearing the framework's reference first means its later showInterstitial calls start a
        // new dialog instead of touching this one.
        WelberexFramework.sharedFramework().removeBanner();
        super.cancel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        cancel();
        // Returning true marks the media error as handled, so MediaPlayer does not go on to call
        // its completion listener.
        return true;
    }

}
