package com.welberex.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.welberex.sdk.model.WelberexAnchor;
import com.welberex.sdk.model.WelberexMedia;
import com.welberex.sdk.utils.WelberexLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the views of a banner from what the framework has cached.
 */
final class ViewFactory {
    private ViewFactory() {
    }

    /**
     * An image view of the anchor's cached image for the screen's current orientation. It stays
     * empty when that image is not in the cache.
     */
    static View createBannerView(Context context, WelberexAnchor anchor, BannerDialog dialog) {
        ImageView view = new ImageView(context);
        WelberexMedia media = anchor.getMedia();
        if (media != null) {
            boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            String hash = portrait ? media.getPortraitImageHash() : media.getLandscapeImageHash();
            try {
                InputStream in = WelberexFramework.sharedFramework().getCache().get(hash);
                if (in != null) {
                    view.setImageBitmap(BitmapFactory.decodeStream(in));
                    in.close();
                }
            } catch (IOException e) {
                WelberexLog.e("Unable to read the image " + hash);
            }
        }
        return view;
    }
}
