/*
 * Tests DeviceMotion against Robolectric's sensor manager shadow, and GameActivity's choice of
 * surface pixel format from the back buffer colour depth. Sensors are added to the shadow before
 * the DeviceMotion instance is created and asked for availability. Registered listeners are
 * visible on the shadow, so their count shows which tracks are registered.
 */
package com.telvinix.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class DeviceTest extends EngineTestBase {
    @Test
    public void motionSensorsTrackAndReportReadings() {
        start();
        // The shadow records every listener registered, so listener counts below tell which tracks
        // are registered.
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        DeviceMotion motion = DeviceMotion.CreateInstance();
        assertTrue(motion.IsAccelTrackAvailable() && motion.IsMagnetometerTrackAvailable());
        assertFalse(motion.IsGyroTrackAvailable());

        motion.StartAccelTrack();
        // Delivered to the registered listeners: x 1, y 2, z 9.8, read back through both getters.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 1f, 2f, 9.8f }).build());
        assertTrue(motion.IsAccelTrackActive());
        assertEquals(9.8f, motion.GetAccelDataZ(), 0f);
        assertEquals(2f, motion.GetAccelData().Y, 0f);

        // a new interval re-registers an active track and leaves a stopped one stopped
        motion.SetAccelUpdateInterval(20000);
        // One listener after the interval change shows the track was re-registered, not registered
        // twice.
        assertTrue(motion.IsAccelTrackActive() && sensors.getListeners().size() == 1);
        motion.StopAccelTrack();
        // Setting an interval on the stopped magnetometer must not register it, so no listener is
        // left.
        motion.SetMagnetometerUpdateInterval(0);
        assertFalse(motion.IsAccelTrackActive() || motion.IsMagnetometerTrackActive());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void backBufferDepthPicksTheSurfaceFormat() {
        // Each pair is a depth and the format expected for it; 17 is none of 16, 24 or 32 and gets
        // RGBA_8888.
        int[][] cases = { { 16, PixelFormat.RGB_565 }, { 24, PixelFormat.RGB_888 }, { 32, PixelFormat.RGBA_8888 },
                { 17, PixelFormat.RGBA_8888 } };
        for (int[] c : cases) {
            // The depth is set on the unbuilt activity, since setup runs onCreate, where the
            // surface format is requested.
            ActivityController<GameActivity> built = Robolectric.buildActivity(GameActivity.class);
            built.get().setBackBufferColorDepth(c[0]);
            GameActivity game = built.setup().get();
            assertEquals("depth " + c[0], c[1], holder(game).getRequestedFormat());
        }
        assertEquals(1, ShadowLog.getLogsForTag("sf").size());
    }
}
