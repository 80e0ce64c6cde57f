package com.welberex.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.welberex.sdk.model.WelberexAnchor;
import com.welberex.sdk.model.WelberexCompletedOffer;
import com.welberex.sdk.model.WelberexSession;

/**
 * Activity enhancement that implements lifecycle dependent methods for {@link WelberexFramework} utility
 * class. In a general case an application may not use it if its activity already inherits from another
 * class (e.g. {@link android.app.TabActivity}).
 *
 */
public class WelberexActivity extends Activity implements WelberexObserver
{
    private WelberexFramework welberex;
    private final String appId;
    private final String appSignature;

    /**
     * Subclasses pass their credentials here from their own public no-argument constructor,
     * because the platform creates activities through that constructor.
     */
    public WelberexActivity(String appId, String appSignature)
    {
        this.appId = appId;
        this.appSignature = appSignature;
    }

    public WelberexFramework getWelberexFramework()
    {
        return welberex;
    }

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The framework is one process-wide instance shared by every activity, and its onCreate
        // rebinds it to this activity.
        welberex = WelberexFramework.sharedFramework();
        welberex.onCreate(this, appId, appSignature);
        // Each onCreate registers this activity once, and onDestroy removes it again. The observer
        // list does not skip duplicates, so the two calls must stay paired.
        welberex.registerObserver(this);
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        welberex.onStart(this);
        // Every start begins a new session request, so returning to the activity asks the server
        // for a fresh session.
        welberex.startSession();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        // The framework is told first, before the platform stop runs.
        welberex.onStop(this);
        super.onStop();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Unregistering comes first so that no event reaches this activity once the framework has
        // dropped its reference to it.
        welberex.unregisterObserver(this);
        welberex.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onSessionStarted(WelberexSession session)
    {
        // User must override this method to handle the case when server-side session object has been initialized
    }

    /**
     * Returning false means the offer is reported again after the next session starts.
     */
    @Override
    public boolean onOfferCompleted(WelberexCompletedOffer offer)
    {
        // User should override this method to check if user has completed the offer and return result.
        // The task of this method is to let framework know whether this offer should be forgotten
        // of if it should be reported back next time.
        return false;
    }

    @Override
    public void onAnchorShown(String id, WelberexAnchor anchor)
    {
        // User must override this method to handle the case when some advertising is shown
    }

    @Override
    public void onAnchorCompleted(String id, WelberexAnchor anchor)
    {
        // User must override this method to handle the case when offer has been completed and validated
    }

    @Override
    public void onError(WelberexException ex)
    {
        // User must override this method to handle any errors that may be returned
    }

}
