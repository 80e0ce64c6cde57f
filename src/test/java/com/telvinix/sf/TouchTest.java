/*
 * Drives the game view and the touch handlers with hand-built MotionEvents and checks, through the
 * engine's log, which touch and gesture callbacks reach the engine. The event helper packs (id, x,
 * y) triples into one event, and pointer() adds a pointer index to an action. Through the view,
 * the tests cover multi-touch, taps, double taps, scrolls, swipes and long presses.
 * AndroidEventGestures.onFling is called directly to test its swipe thresholds. The multi-touch
 * and single-touch handlers are also called directly, including under an older API level.
 */
package com.telvinix.sf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TouchTest extends EngineTestBase {
    /** One event with pointers (id, x, y) in order. */
    private static MotionEvent event(long down, long at, int action, float... pointers) {
        // Each pointer takes three values, so 6 values give 2 pointers and a trailing value short
        // of a full triple is dropped.
        int n = pointers.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // Meta state, button state, device, edge flags, source and flags are all zero, and the
        // precision is 1 on both axes.
        return MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int pointer(int action, int index) {
        // Puts the index into the action's pointer-index bits; for example, ACTION_POINTER_DOWN
        // (5) with index 1 gives 5 | 1 << 8 = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void touchesAndGesturesReachTheEngine() {
        start();
        GameView view = gameView(activity);
        // Every event time below is an offset from this one uptime, so the detector sees exactly
        // the intervals written here.
        long t = SystemClock.uptimeMillis();
        // Pointer 0 goes down, pointer 1 joins at index 1, both move one pixel, then pointer 1
        // lifts before pointer 0; each id must get its own begin, move and end.
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 0, 10, 20));
        view.dispatchTouchEvent(event(t, t + 5, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 10, 20, 1, 30, 40));
        view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 31, 41));
        view.dispatchTouchEvent(event(t, t + 15, pointer(MotionEvent.ACTION_POINTER_UP, 1), 0, 11, 21, 1, 31, 41));
        view.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_UP, 0, 11, 21));
        // Waits for the last callback of the sequence, then checks the ones for pointer 1.
        awaitEngine("onTouchEnd(0, 11.0, 21.0)");
        assertTrue(engineSaid("onTouchBegin(1, 30.0, 40.0)"));
        assertTrue(engineSaid("onTouchMove(1, 31.0, 41.0)"));
        assertTrue(engineSaid("onTouchEnd(1, 31.0, 41.0)"));

        // each tap reaches the engine, and a quick second tap makes a double tap at the first tap's
        // position; a fast stroke to the right is a swipe
        view.dispatchTouchEvent(event(t + 100, t + 100, MotionEvent.ACTION_DOWN, 0, 50, 50));
        view.dispatchTouchEvent(event(t + 100, t + 150, MotionEvent.ACTION_UP, 0, 50, 50));
        // The second down comes 100 ms after the first up and 2 px to the right of it.
        view.dispatchTouchEvent(event(t + 250, t + 250, MotionEvent.ACTION_DOWN, 0, 52, 50));
        view.dispatchTouchEvent(event(t + 250, t + 260, MotionEvent.ACTION_UP, 0, 52, 50));
        awaitEngine("onDoubleTap(0, 50.0, 50.0)");
        assertTrue(engineSaid("onTap(0, 50.0, 50.0)"));
        view.dispatchTouchEvent(event(t + 900, t + 900, MotionEvent.ACTION_DOWN, 0, 100, 200));
        view.dispatchTouchEvent(event(t + 900, t + 910, MotionEvent.ACTION_MOVE, 0, 250, 205));
        view.dispatchTouchEvent(event(t + 900, t + 920, MotionEvent.ACTION_UP, 0, 400, 210));
        awaitEngine("onSwipeRight(0, 100.0, 200.0)");
        // Scroll distances are the last position minus the new one: 100 - 250 = -150 and 200 - 205
        // = -5. The swipe carries the down position 100, 200.
        assertTrue(engineSaid("onScroll(0, 250.0, 205.0, -150.0, -5.0)"));

        // a finger that stays down is a long press
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(now, now, MotionEvent.ACTION_DOWN, 0, 70, 80));
        // Advances the main looper's clock one second, past the long-press delay, so the
        // detector's pending long-press message runs while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitEngine("onLongPress(0, 70.0, 80.0)");
    }

    @Test
    public void flingIsASwipeOnlyPastBothThresholdsOnItsLargerAxis() throws InterruptedException {
        start();
        // the game thread is busy until the platform has recycled the first event
        CountDownLatch busy = new CountDownLatch(1), recycled = new CountDownLatch(1);
        // The game thread is held inside this task while the down event is moved to 0, 0 below.
        // The swipes must still report 200, 200, so their positions have to be taken when onFling
        // runs.
        MainActivity.gameThread.post(() -> {
            busy.countDown();
            try {
                recycled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Fails unless the game thread reaches the held task within 10 s.
        assertTrue(busy.await(10, TimeUnit.SECONDS));
        AndroidEventGestures gestures = new AndroidEventGestures();
        long t = SystemClock.uptimeMillis();
        MotionEvent from = event(t, t, MotionEvent.ACTION_DOWN, 0, 200, 200);
        // From 200, 200 this fling moves 150 right and 120 up at 300 px/s on x. x is the larger
        // axis, so it counts as a swipe right.
        gestures.onFling(from, event(t, t, MotionEvent.ACTION_UP, 0, 350, 80), 300, 0);
        // 150 up at -300 px/s on y gives a swipe up.
        gestures.onFling(from, event(t, t, MotionEvent.ACTION_UP, 0, 190, 50), 0, -300);
        // 80 px right at 300 px/s: the speed is enough, but the distance is not, so this stays a
        // plain fling.
        gestures.onFling(from, event(t, t, MotionEvent.ACTION_UP, 0, 280, 200), 300, 0);
        // 200 px down at 90 px/s is too slow, so no onSwipeDown may appear.
        gestures.onFling(from, event(t, t, MotionEvent.ACTION_UP, 0, 200, 400), 0, 90);
        // 160 px left at -500 px/s gives a swipe left.
        gestures.onFling(from, event(t, t, MotionEvent.ACTION_UP, 0, 40, 210), -500, 0);
        from.setLocation(0, 0);
        recycled.countDown();
        syncGameThread(); // ends the held frame; the queued gestures are handled in the next one
        syncGameThread();
        assertTrue(engineSaid("onSwipeRight(0, 200.0, 200.0)"));
        assertTrue(engineSaid("onSwipeUp(0, 200.0, 200.0)"));
        assertTrue(engineSaid("onSwipeLeft(0, 200.0, 200.0)"));
        assertFalse("80 px or 90 px/s is a plain fling", engineSaid("onSwipeDown"));
        // These gestures went straight to onFling and never through the view, so no touch begin,
        // move or end may be logged.
        assertFalse(engineSaid("onTouch"));
    }

    @Test
    public void pointerUpReportsTheIdOfTheLiftedIndex() {
        start();
        MultiTouchEventHandler handler = new MultiTouchEventHandler(activity);
        long t = SystemClock.uptimeMillis();
        // Index 0 lifts, so the end carries that pointer's id 7 and its position 1, 2. The next
        // event's begin reports id 3, the pointer at index 1.
        handler.handleEvent(event(t, t, pointer(MotionEvent.ACTION_POINTER_UP, 0), 7, 1, 2, 3, 4, 5));
        handler.handleEvent(event(t, t, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 7, 1, 2, 3, 4, 5));
        assertTrue(engineSaid("onTouchEnd(7, 1.0, 2.0)"));
        assertTrue(engineSaid("onTouchBegin(3, 4.0, 5.0)"));
        // A cancel is not consumed, so onTouchEvent returns false.
        assertFalse(handler.onTouchEvent(event(t, t, MotionEvent.ACTION_CANCEL, 0, 1, 1)));

        // before API 8 the same index bits are read by hand
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
        // Same index 1 under API 7: the begin must still name id 9 at 6, 8.
        handler.handleEvent(event(t, t, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 7, 1, 2, 9, 6, 8));
        assertTrue(engineSaid("onTouchBegin(9, 6.0, 8.0)"));
    }

    @Test
    public void singleTouchReportsEveryTouchAsPointerZero() {
        start();
        SingleTouchEventHandler handler = new SingleTouchEventHandler();
        long t = SystemClock.uptimeMillis();
        // The pointer id is 5, but the handler reports it as 0.
        handler.handleEvent(new GestureMotionEvent(event(t, t, MotionEvent.ACTION_DOWN, 5, 1, 2)));
        // The wrapper is typed DoubleTap, yet its move action is what gets reported, as
        // onTouchMove.
        handler.handleEvent(new GestureMotionEvent(GestureMotionEvent.MotionEventType.DoubleTap,
                event(t, t, MotionEvent.ACTION_MOVE, 5, 3, 4)));
        handler.handleEvent(new GestureMotionEvent(event(t, t, MotionEvent.ACTION_UP, 5, 6, 7)));
        assertTrue(engineSaid("onTouchBegin(0, 1.0, 2.0)"));
        assertTrue(engineSaid("onTouchMove(0, 3.0, 4.0)"));
        assertTrue(engineSaid("onTouchEnd(0, 6.0, 7.0)"));
        // A second pointer going down is not consumed by the single-touch handler.
        assertFalse(handler.onTouchEvent(event(t, t, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 1, 1, 1, 2, 2)));
    }
}
