package com.welberex.sdk;

import com.welberex.sdk.model.WelberexAnchor;
import com.welberex.sdk.model.WelberexCompletedOffer;
import com.welberex.sdk.model.WelberexSession;

/**
 * Class that should be used to track reports from the server that come after
 * special user actions are done.<br>
 * Note that since this class is used to manipulate the UI, all its methods should be called
 * from the UI thread.
 *
 * @see com.welberex.sdk.WelberexActivity
 */
public interface WelberexObserver {
    /**
     * Method that is called after server-side session has been started successfully.
     *
     * @param session an object that contains started session info
     */
    void onSessionStarted(WelberexSession session);

    /**
     * Method that is called after any offer has been completed by user.
     *
     * @param offer an object that contains info of the completed offer
     * @return <code>true</code> if this offer should not be reported again
     */
    boolean onOfferCompleted(WelberexCompletedOffer offer);

    /**
     * Method that is called after some advertisement comes back from the server
     * and now is visible to user.
     *
     * @param id an advertising ID
     * @param anchor an object that contains info about this advertising
     */
    void onAnchorShown(String id, WelberexAnchor anchor);

    /**
     * Method that is called after the anchor has been registered as completed on the server.
     *
     * @param id an advertising ID
     * @param anchor an object that contains info about this advertising
     */
    void onAnchorCompleted(String id, WelberexAnchor anchor);

    /**
     * Method that is called if any error occurred while using the framework.
     *
     * @param exception described reason
     */
    void onError(WelberexException exception);

    /**
     * No-op defaults, so a subclass overrides only the callbacks it needs. BannerDialog uses it to
     * listen for completion and errors only.
     */
    class SimpleWelberexObserver implements WelberexObserver {
        /**
         * {@inheritDoc}
         */
        public void onSessionStarted(WelberexSession session) {
        }

        /**
         * {@inheritDoc}
         */
        public boolean onOfferCompleted(WelberexCompletedOffer offer) {
            // Returning false leaves each offer unmarked, so it is reported again after every new
            // session.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        public void onAnchorShown(String id, WelberexAnchor anchor) {
        }

        /**
         * {@inheritDoc}
         */
        public void onAnchorCompleted(String id, WelberexAnchor anchor) {
        }

        /**
         * {@inheritDoc}
         */
        public void onError(WelberexException exception) {
        }
    }
}
