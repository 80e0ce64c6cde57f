/*
 * Wraps one platform motion sensor as a listener that keeps its newest three-axis reading in a
 * single data object. The constructor finds the sensor manager through MainActivity.self() and the
 * default sensor of the requested type, and logs and leaves a field null when either is missing.
 * StartTrack registers the listener at the stored rate and StopTrack unregisters it.
 * SetUpdateInterval re-registers an active listener so that a new rate takes effect.
 */
package com.telvinix.sf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.telvinix.diag.Log;

public class DeviceMotionSensor implements SensorEventListener {
	private SensorManager m_SensorManager = null;
	private Sensor m_Sensor = null;
	private boolean m_TrackActive = false;
	/**
	 * This is passed as the sampling argument of registerListener.
	 */
	private int m_UpdateInterval = SensorManager.SENSOR_DELAY_NORMAL;
	
	// holds the latest reading of the tracked sensor
	public class DeviceMotionData {
		float X, Y, Z;
	}
	private DeviceMotionData m_Data = new DeviceMotionData();
	
	// DeviceMotionSensor constructor just prepares object by retrieving 
	// platform motion sensors from OS (if they are available, of course)
	public enum SensorType {
		Accel, Gyro, Magnet
	};
	
	public DeviceMotionSensor(SensorType type) {
		if (MainActivity.self() == null) {
			Log.e("Error", "DeviceMotionSensor()::DeviceMotionSensor(): unable to get main activity");
			return;
		}
		
        m_SensorManager = (SensorManager)MainActivity.self().getSystemService(Context.SENSOR_SERVICE);
        if (m_SensorManager == null) {
        	Log.e("Error", "DeviceMotionSensor()::DeviceMotionSensor(): unable to get sensor manager");
        	return;
        }
        
        String err_mes = "";
        switch (type) {
        case Accel:
        	m_Sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	err_mes = "DeviceMotionSensor()::DeviceMotionSensor(): accelerometer sensor is not suppported";
        	break;
        case Gyro:
        	m_Sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        	err_mes = "DeviceMotionSensor()::DeviceMotionSensor(): gyroscope sensor is not suppported";
        	break;
        case Magnet:
        	m_Sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        	err_mes = "DeviceMotionSensor()::DeviceMotionSensor(): magnetic field sensor is not suppported";
        	break;
        default:
        	err_mes = "DeviceMotionSensor()::DeviceMotionSensor(): unknown sensor type specified";
        	break;
        }
        if (m_Sensor == null) {
        	Log.e("Error", err_mes);
        }
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only the first three values are copied, since each supported sensor type reports X, Y
		// and Z.
		m_Data.X = event.values[0];
		m_Data.Y = event.values[1];
		m_Data.Z = event.values[2];
	}
	
	public void StartTrack() {
		if (m_SensorManager == null) 
				return;
		// m_TrackActive takes registerListener's result, so it stays false when registration does
		// not succeed.
		m_TrackActive = m_SensorManager.registerListener(this, m_Sensor, m_UpdateInterval);
	}
	
	public void StopTrack() {
		if (m_SensorManager == null) 
			return;
		 // Detaches this listener from every sensor it was registered for.
		 m_SensorManager.unregisterListener(this);
		 m_TrackActive = false;
	}
	
	public void SetUpdateInterval(int interval) {
		// Values below 1 fall back to SENSOR_DELAY_NORMAL, and an unchanged value does nothing.
		// For example, SetUpdateInterval(0) on a new object matches the default and causes no
		// re-registration.
		if (interval < 1)
			interval = SensorManager.SENSOR_DELAY_NORMAL;
		if (m_UpdateInterval != interval) {
			m_UpdateInterval = interval;
			// Stopping and then starting makes the new rate apply at once to an active listener;
			// an inactive one keeps the value for its next StartTrack.
			if (IsTrackActive()) {
				StopTrack();
				StartTrack();
			} else {
				StopTrack();
			}
		}
			
	}
	
	public boolean IsTrackActive() {
		return m_TrackActive;
	}
	
	public boolean IsTrackAvailable() {
		return m_Sensor != null;
	}
	
	public DeviceMotionData GetData() {
		return m_Data;
	}
}
