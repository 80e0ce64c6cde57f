/*
 * Runs the game on its own thread and keeps the UI thread's surface and lifecycle callbacks in
 * step with it. Before the game starts, the thread waits on mMonitor and serves start and surface
 * requests. Once surfaceChanged reports a first valid size, it calls the native runGame. UI
 * callbacks hand work over through BlockingCall objects, each of which blocks its caller on
 * mMonitor until the game thread handles it, either in the start loop or in handleEvents. Gestures
 * and posted runnables go into two locked queues that handleEvents drains.
 */
package com.telvinix.sf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

public class GameThread {
    private static final String LOG_TAG = "GameThread";
    private Thread mThread;
    private boolean mPaused;

    private boolean mRequestExit;
    private final Object mMonitor = new Object();

    private final ArrayList<Runnable> mRunnableQueue = new ArrayList<Runnable>(32);
    private final ArrayList<GestureMotionEvent> mEventsQueue = new ArrayList<GestureMotionEvent>(32);
    private TouchHandler mTouchHandler;
    
    private EglHelper mEglHelper;
    
    private int mHeight, mWidth;
    private boolean mHaveEglContext;
    private boolean mHaveEglSurface;
    private boolean mGameRunning;
    private boolean mGameStopped;
    
    private GameView mView;

    /**
     * The thread starts with the object and waits in run for a start or surface request.
     */
    public GameThread() {
        mThread = new Thread() {
            @Override
            public void run() {
                setName(LOG_TAG);
                GameThread.this.run();
            }
        };
        mThread.start();
    }

    /**
     * This has to run before the surface exists, because the surface request uses mView and
     * mEglHelper. A chooseDepth result of 16, 24 or 32 picks the matching pixel format; any other
     * result leaves the format unchanged.
     */
    public void onViewCreated(GameView view, TouchHandler touchHandler, int backBufferColorDepth) {
        mView = view;
        mTouchHandler = touchHandler;
        mEglHelper = new EglHelper();
        // we now can find out if backbuffer format is already known prior to OpenGL context creation. 
        // setup this surface view accordingly.
        switch (mEglHelper.chooseDepth(MainActivity.metrics, backBufferColorDepth)) {
        	case 16:
        		view.getHolder().setFormat(PixelFormat.RGB_565);
        		break;
        	case 24:
        		view.getHolder().setFormat(PixelFormat.RGB_888);
        		break;
        	case 32:
        		view.getHolder().setFormat(PixelFormat.RGBA_8888);
        		break;
        	default:
        		break;
        }
    }
    
    private void run() {
        synchronized (mMonitor) {
            // Each pass serves any pending start, surface-created and surface-destroyed request,
            // until the start sets mGameRunning or an exit is requested.
            while (!mGameRunning && !mRequestExit) {
                try {
                    // a request made before this thread first held the monitor has notified no one
                    if (!mRequestStartGame.mCondition && !mRequestSurfaceCreated.mCondition
                            && !mRequestSurfaceDestroyed.mCondition)
                        mMonitor.wait();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                mRequestStartGame.handle();
                mRequestSurfaceCreated.handle();
                mRequestSurfaceDestroyed.handle();
            }
        }

        try {
            // runGame blocks this thread for the whole game, so the code below runs only after it
            // returns or throws.
            runGame();
        } catch (Throwable th) {
            Log.e(LOG_TAG, "Error in game thread: " + th.getMessage());
        }
        // Once runGame returns or throws, mGameStopped makes every later BlockingCall.call return
        // at once, since nothing will serve requests any more.
        synchronized (mMonitor) {
            mGameRunning = false;
            mGameStopped = true;
        }
        Log.d(LOG_TAG, "game thread exited");
    }
    
    public native void runGame();

    public void handleEvents() {
        // check if game was stopped
        synchronized (mMonitor) {
            // After an exit request, the native side is stopped and both queues are left
            // undrained.
            if (mRequestExit) {
                CAndroidApplication.stop();
                return;
            }
            // check if main thread requested some critical action from this thread
            mRequestSurfaceCreated.handle();
            mRequestChangeSize.handle();
            mRequestSurfaceDestroyed.handle();
            // Pause is handled last, so that it takes effect in the wait loop just below, after
            // this pass's surface and size requests.
            mRequestPause.handle();
            // if game was paused then wait until main thread unpauses it or asks it to exit
            while (mPaused && !mRequestExit) {
                try {
                    // a resume asked for before this thread got here has notified no one
                    if (!mRequestResume.mCondition)
                        mMonitor.wait();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                // While paused, the loop still serves size and surface requests, which the UI
                // thread sends with wakeup set because mPaused is true.
                mRequestResume.handle();
                mRequestChangeSize.handle();
                mRequestSurfaceCreated.handle();
                mRequestSurfaceDestroyed.handle();
            }
        }

        // in case if some motion done on App screen we should pass this event to native code for handling it
        while (true) {
            GestureMotionEvent sf_event;
            // Each item is taken under the queue lock but handled outside it, so other threads can
            // keep adding items. Items added during the drain are handled in the same pass, and
            // the same holds for the runnable queue below.
            synchronized (mEventsQueue) {
            	if (mEventsQueue.size() > 0)
            		sf_event = mEventsQueue.remove(0);
                else
                    break;
            }
            mTouchHandler.handleEvent(sf_event);
        }
        // code posted to run on this thread is executed here
        while (true) {
            Runnable event;
            synchronized (mRunnableQueue) {
            	if (mRunnableQueue.size() > 0)
            		event = mRunnableQueue.remove(0);
                else
                    break;
            }
            event.run();
        }
    }

    public void render() {
        synchronized (mMonitor) {
            if (mHaveEglSurface) {
                if (!mPaused) {
                    CAndroidApplication.appDraw();
                    mEglHelper.swap();
                }
            }
        }
    }
    
    public void surfaceCreated() {
        Log.d(LOG_TAG, "surfaceCreated()");
        synchronized (mMonitor) {
            // The wakeup flag is true when the game thread may be blocked on mMonitor, in the
            // start loop or paused; otherwise the request is picked up on the next handleEvents.
            mRequestSurfaceCreated.call(!mGameRunning || mPaused);
        }
    }

    public void surfaceChanged(int width, int height) {
        Log.d(LOG_TAG, String.format("surfaceChanged(%d, %d)", width, height));
        synchronized (mMonitor) {
            // Zero sizes are ignored. For example, 1080x1920 stores the size and starts the game,
            // a repeat of 1080x1920 does nothing, and 1920x1080 sends a size-change request.
            if (width > 0 && height > 0) {
            	if (!mGameRunning) {
                    mHeight = height;
                    mWidth = width;
                    mRequestStartGame.call(true);
                } else {
                    if (mHeight != height || mWidth != width) {
                        mHeight = height;
                        mWidth = width;
                        mRequestChangeSize.call(mPaused);
                    }
                }
            }
        }
    }

    public void surfaceDestroyed() {
        Log.d(LOG_TAG, "surfaceDestroyed()");
        synchronized (mMonitor) {
            mRequestSurfaceDestroyed.call(!mGameRunning || mPaused);
        }
    }

    public void onPause() {
        Log.d(LOG_TAG, "onPause()");
        synchronized (mMonitor) {
            // Before the game runs, the flag is set directly. Once it runs, the request waits for
            // handleEvents, which then stays in its pause loop.
            if (!mGameRunning) mPaused = true; else
            mRequestPause.call(false);
        }
    }

    public void onResume() {
        Log.d(LOG_TAG, "onResume()");
        synchronized (mMonitor) {
            // When running, the resume request wakes the game thread from its pause loop; before
            // that, the flag is simply cleared.
            if (mPaused) {
            	if (mGameRunning) mRequestResume.call(true); 
            	else mPaused = false;
            }
        }
    }

    public void stopGame() {
        MainActivity.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.self().stopGame();
			}
        });
    }
    
    public void requestExit() {
        synchronized(mMonitor) {
        	mRequestExit = true;
        	// wakes a thread that waits to start or sits paused
        	mMonitor.notifyAll();
        }
        try {
            // Blocks the caller until the game thread has finished.
            mThread.join();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public void showMessage(final String caption, final String message) {
        // The view's context is cast to MainActivity, and the dialog is built on the view's thread
        // through post.
        final MainActivity activity = (MainActivity) mView.getContext();
        mView.post(new Runnable() {
			@Override
			public void run() {    	
		    	AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		    	alertDialog.setTitle(caption);
		    	alertDialog.setMessage(message);
		    	alertDialog.show();
			}
        });
    }

    public void post(Runnable event) {
        synchronized (mRunnableQueue) {
        	mRunnableQueue.add(event);
        }
    }

    public void addEvent(GestureMotionEvent sf_event) {
        synchronized (mEventsQueue) {
            mEventsQueue.add(sf_event);
        }
    }
    
    
    public String getFilesDir() {	
    	return MainActivity.self().getFilesDir().getAbsolutePath();
    }

    public String getExternalsFilesDir() {
    	return MainActivity.self().getExternalFilesDir().getAbsolutePath();
    }
    
    /**
     * Returns the last size stored by surfaceChanged, or {0, 0} before the first valid one.
     */
    public int[] getScreenSize() {
    	return new int[] { mWidth, mHeight };
    }
    
    public String getResourcesPackagePath() {
    	return MainActivity.self().getPackageResourcePath();
    }

    public String getSystemLanguage() {
    	return Locale.getDefault().getLanguage();
    }

    public void showLink(final String link) {
        MainActivity.post(new Runnable() {
			@Override
			public void run() {
				Intent browseIntent = new Intent(Intent.ACTION_VIEW);
		        browseIntent.setData(Uri.parse(link));
		        MainActivity.self().startActivity(browseIntent);
			}
        });    	
    }
    
    // it is used to organize warrantied way of call synchronization
	private class BlockingCall {
		private boolean mCondition;
		private Runnable mCall;

		public BlockingCall(Runnable call) {
			mCall = call;
		}

		/**
		 * Must be called with mMonitor held, since wait and notifyAll require it; wait releases
		 * the monitor so the game thread can handle the request. Once the game has stopped, the
		 * method returns at once instead of blocking.
		 */
		public void call(boolean wakeup) {
			if (mGameStopped) return;
			
            mCondition = true;
            if (wakeup) 
        		mMonitor.notifyAll();
            
            if (mGameRunning) {
                MediaManager.pumpEventsIfPreparing();
            }
        	
            // Loops because wait can return for other notifications; only handle clearing
            // mCondition ends the loop.
            while (mCondition) {
                try {
                    mMonitor.wait();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
		}
		
		/**
		 * Runs with mMonitor held; clearing the flag and notifying releases the caller blocked in
		 * call.
		 */
		public void handle() {
			if (mCondition) {
				if (mCall != null)
					mCall.run();
				mCondition = false;
	        	mMonitor.notifyAll();
	        }
		}
	}
	
	// the following methods are used for synchronization between Application and Surface objects
	private final BlockingCall mRequestSurfaceCreated = new BlockingCall(
		new Runnable() {
			@Override
			public void run() {
				// Because of the two flags, a repeated request creates nothing that already
				// exists.
				if (!mHaveEglContext) {
					mEglHelper.start();
	            	mHaveEglContext = true;
	            }
	            if (!mHaveEglSurface) {
	            	mEglHelper.createBackBufferSurface(mView.getHolder());
	                mHaveEglSurface = true;
	            }
			}
    });
	
	private final BlockingCall mRequestStartGame = new BlockingCall(
		new Runnable() {
			@Override
			public void run() {
				mGameRunning = true;
			}
	});
	
	private final BlockingCall mRequestChangeSize = new BlockingCall(
		new Runnable() {
			@Override
			public void run() {
				CAndroidApplication.onRenderRectChanged(mWidth, mHeight);
			}
	});

	BlockingCall mRequestSurfaceDestroyed = new BlockingCall(
		new Runnable() {
			@Override
			public void run() {
	        	// While paused, the context is released too, so the next surface request builds
	        	// both the context and the surface again.
	        	if (mHaveEglSurface) {
	            	mEglHelper.destroySurface();
	                mHaveEglSurface = false;
	                // if application is paused we have to reset EGl context
	                if (mPaused) {
	                	mEglHelper.finish();
		            	mHaveEglContext = false;
	                }
	            }
			}
	});
	
	BlockingCall mRequestPause = new BlockingCall(
		new Runnable() {
			@Override
			public void run() {
				mPaused = true;
				CAndroidApplication.pause();
			}
	});
	
	private final BlockingCall mRequestResume = new BlockingCall(
		new Runnable() {
			@Override
			public void run() {
				// Gestures queued before or during the pause are discarded rather than replayed.
				mPaused = false;
      		
		        CAndroidApplication.resume();
		        // clean event list from old and unnecessary handlings
	            synchronized(mEventsQueue) {
	            	mEventsQueue.clear();
	            }
			}
	});
}
