package com.telvinix.sf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.telvinix.diag.Log;

/**
 * Base activity that hosts the game view. The static fields outlive a single instance, so a
 * recreated activity reuses the same game thread, metrics and touch handler. self points at the
 * most recently created instance.
 */
public abstract class MainActivity extends Activity
{
    public static GameThread gameThread;

    public static DisplayMetrics metrics;

    private static TouchHandler touchHandler;

    private FrameLayout frameLayout;
    private GameView gameView = null;
    private boolean isLibraryLoaded = false;
    private int backBufferColorDepth = 32;

    private static MainActivity self = null;

    private static final String TAG = "TelvinixEngine";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before Init(), because the static helpers (post, setGameMainView, the expansion-file
        // lookups) reach the activity only through self.
        self = this;

        // Override volume rocker "keydown" (volume control) functionality so it
        // adjusts the media volume
        // Adjusts the volume for music, movies, sound effects.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // We need our display size, so we keep the metrics for later use.
        if(metrics == null) {
            metrics = new DisplayMetrics();

            // Get our display's meta data stored in metrics
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        // Chosen once per process. A recreated activity keeps the first handler, which was built
        // with the Context of the activity that created it.
        if(touchHandler == null) {
            if(isMultitouchSupported())
                touchHandler = new MultiTouchEventHandler(this);
            else
                touchHandler = new SingleTouchEventHandler();
        }
        // Init runs even when the native library failed to load. In that case the error dialog is
        // shown over a view that is already set up.
        Init();
        if (isLibraryLoaded && CAndroidApplication.isDebugAssembly()) {
            Log.w(TAG, "WARNING: SF_DEVELOPMENT is enabled!");

            // Show a big toast notification
            Toast toast = Toast.makeText(this, "WARNING: SF_DEVELOPMENT is enabled!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else {
            Log.i(TAG, "INFO: SF_DEVELOPMENT is disabled.");
        }
    }

    public View getView()
    {
        return frameLayout;
    }

    protected void tryLoadLibrary()
    {
        if(!isLibraryLoaded) {
            try {
                System.loadLibrary("game");
                isLibraryLoaded = true;
            }
            catch (UnsatisfiedLinkError e) {
                Log.e("Error", "Your device version is no longer supported");
                isLibraryLoaded = false;
            }
            catch (Exception e) {
                Log.e("Error", "Your device version is no longer supported");
                isLibraryLoaded = false;
            }
        }
        // Both catch branches leave the flag false so this dialog appears. Its OK button and
        // cancel both end the process.
        if(!isLibraryLoaded)
            onError("Sorry, your device is no longer supported!", true);
    }

    /**
     * Order matters. The game thread must exist before onViewCreated, and frameLayout must be the
     * content view and parent of gameView, which setGameMainView and the video view helpers rely
     * on.
     */
    protected void Init()
    {
        tryLoadLibrary();

        if (gameThread == null)
            gameThread = new GameThread();

        frameLayout = new FrameLayout(this);
        setContentView(frameLayout);

        gameView = new GameView(this, touchHandler);
        frameLayout.addView(gameView);
        // The depth is read only here, so setBackBufferColorDepth has an effect only if it is
        // called before onCreate reaches Init.
        gameThread.onViewCreated(gameView, touchHandler,
            backBufferColorDepth);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(gameThread != null)
            gameThread.requestExit();

        // By default this exits the process, so nothing after it runs unless a subclass overrides
        // onGameStopped.
        onGameStopped();
        if (self == this)
            self = null;
    }

    // Process Messages //

    @Override
    protected void onPause()
    {
        super.onPause();
        // Running needs both onResume and window focus. mResume tracks the lifecycle half and
        // mHasFocus the focus half, while mResumed makes the media and game-thread pause/resume
        // happen once per transition.
        mResume = false;
        if(mResumed)
        {
            mResumed = false;

            if(gameThread != null)
            {
                MediaManager.onPause();
                gameThread.onPause();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mResume = true;

        // Focus can arrive after onResume, for example while something covers the window, so
        // resume is also triggered from onWindowFocusChanged. Losing focus alone never pauses.
        if(mHasFocus)
            resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);

    	mHasFocus = hasFocus;
        if(mResume && mHasFocus)
            resume();
    }

    private void resume()
    {
        // mResumed starts true, so the first onResume after creation does nothing here. Only a
        // resume that follows an onPause restarts media and the game thread.
        if(!mResumed) {
            mResumed = true;

            if (gameThread != null) {
                MediaManager.onResume();
                gameThread.onResume();

                // Another view may have replaced the game screen, so we set it
                // back in here, since resuming is exactly the time we know we need it.
                MainActivity.setGameMainView(null);
            }
        }
    }

    // The function to call to display an error to the user
    public void onError(String message, final boolean okButton)
    {
        // With okButton, both OK and cancel finish the activity and exit the process. Without it
        // there is no button, and cancel only finishes the activity.
        if (okButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setTitle("Error")
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                            System.exit(0);
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            System.exit(0);
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setTitle("Error")
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }


    public void onError(String message)
    {
        onError(message, false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back, menu and search are consumed and forwarded to the game thread. Other keys get
    	// default handling. When gameThread is null, every key is reported as consumed.
    	boolean result = true;
        if(gameThread != null)
        {
            if(keyCode == KeyEvent.KEYCODE_BACK)
            {
                gameThread.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CAndroidApplication.onBackButton();
                    }
                });
            }
            else if(keyCode == KeyEvent.KEYCODE_MENU)
            {
                gameThread.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CAndroidApplication.onMenuButton();
                    }
                });
            }
            else if(keyCode == KeyEvent.KEYCODE_SEARCH)
            {
                gameThread.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CAndroidApplication.onSearchButton();
                    }
                });
            }

            else
            	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * By default, this exits the process. Subclasses can override it to do
     * something else when the game stops.
     */
    protected void onGameStopped()
    {
        System.exit(0);
    }

    /**
     * Stop the game.
     */
    public void stopGame()
    {
        // finish() comes first so the activity is already finishing when onGameStopped runs, which
        // by default exits the process.
        finish(); // Gotta call this

        self().onGameStopped(); // and this
    }

    public java.io.File getExternalFilesDir() {
        java.io.File result;
        // From API 8, a null result (external storage unavailable) falls back to the internal
        // files dir. Before API 8 the path is built by hand and created if missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            result = super.getExternalFilesDir(null);
            if (result == null)
                result = getFilesDir();
        } else {
            String packageName = getPackageName();
            java.io.File baseDir = android.os.Environment.getExternalStorageDirectory();
            result = new java.io.File(baseDir.getAbsolutePath() + "/Android/data/" +
                packageName + "/files");
            if (!result.exists()) result.mkdirs();
        }
        return result;
    }

    /**
     * Returns the directory where expansion files should be saved.
     * This is just Android/obb/<package>/ on external storage.
     */
    public static String getExpansionFilesDir() {
        String result;
        // Empty when no activity exists. Otherwise the path always ends with '/', so a file name
        // can be appended directly.
        if (self == null) {
            result = "";
        } else {
            result = android.os.Environment.getExternalStorageDirectory().toString();
            result += "/Android/obb/" + self().getPackageName() + "/";
            java.io.File f = new java.io.File(result);

            if (!f.exists()) {
                f.mkdirs();
            }
        }
        return result;
    }

    /**
     * Looks for the main expansion file (obb) in the path where obb files should be stored.
     * @return returns the main expansion file or "" if none.
     */
    public static String getMainExpansionFileName() {
        String req = "";
        // First we need to check the external path to see if we have any expansions
        String sPath = getExpansionFilesDir();

        java.io.File f = new java.io.File(sPath);
        if (f.exists() && f.isDirectory()) {
            String fList[] = f.list(new java.io.FilenameFilter()
                {
                    public boolean accept(java.io.File dir, String name)
                    {
                        if (name.startsWith("main.")) {
                            return true;
                        }
                        return false;
                    }
                }
            );
            // the last match wins
            for (String s : fList) {
                req = s;
            }
        }
        return req.length() > 0 ? sPath + req : "";
    }

    /**
     * Gets the name of the patch expansion file
     * @return returns the patch expansion file or "" if none.
     */
    public static String getPatchExpansionFileName() {
        String req = "";
        // First we need to check the external path to see if we have any expansions
        String sPath = getExpansionFilesDir();

        java.io.File f = new java.io.File(sPath);
        if (f.exists() && f.isDirectory()) {
            String fList[] = f.list(new java.io.FilenameFilter()
                {
                    public boolean accept(java.io.File dir, String name)
                    {
                        if (name.startsWith("patch.")) {
                            return true;
                        }
                        return false;
                    }
                }
            );
            // the last match wins
            for (String s : fList) {
                req = s;
            }
        }
        return req.length() > 0 ? sPath + req : "";
    }
    
    public static boolean isMultitouchSupported()
    {
        // Pointer ids and multi-pointer events are used from API level 5 on. Below that the
        // single-touch handler is chosen.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    public static void post(Runnable runnable)
    {
        // Does nothing while no activity or layout exists; the runnable is dropped, not queued.
        if (self != null && self.frameLayout != null) {
            synchronized (self.frameLayout) {
                self.frameLayout.post(runnable);
            }
        }
    }

    public static MainActivity self()
    {
        return self;
    }

    /**
     * Makes sure the given view is the one shown in our layout. Calling from resume will
     * make sure we get things turned on. It's safe to call this method as many times as we want.
     *
     * @param view can be null to set the normal game view back
     */
    public static void setGameMainView(View view)
    {
        if (self != null && gameThread != null) {
            // null restores the game view. The layout is cleared only when the view is not already
            // its child, so repeated calls change nothing.
            view = view == null ? self.gameView : view;
            if (view.getParent() != self.frameLayout) {
                self.frameLayout.removeAllViews();
                self.frameLayout.addView(view);
            }
        }
    }

    /**
     * Add an android View above our normal view (e.g. WebView, VideoView).
     * This sets the visibility of the normal game view to INVISIBLE; removeVideoView makes it visible again.
     * Make sure everything posted happens in the post delegate.
     * @param view
     */
    public void addVideoView(final View view)
    {
        post(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread via post. The game view is hidden rather than removed, so
                // it stays in the layout for removeVideoView.
                self.gameView.setVisibility(View.INVISIBLE);
                self.frameLayout.addView(view);
            }
        });
    }

    public void removeVideoView(final View view)
    {
        post(new Runnable() {
            @Override
            public void run() {
                self.frameLayout.removeView(view);
                self.gameView.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void setBackBufferColorDepth(int value)
    {
        // Only 16, 24 or 32 are accepted. Anything else is logged and replaced by 32.
        if( (value != 16) && (value != 24) && (value != 32) )
        {
          Log.e("sf","Error value for screen buffer depth");
          value = 32;
        }
        backBufferColorDepth = value;
    }

    private boolean mHasFocus = true;
    private boolean mResume = true;
    private boolean mResumed = true;
}
