/*
 * Groups one accelerometer, one gyroscope and one magnetometer DeviceMotionSensor behind start,
 * stop, interval, status and data methods, each forwarding to the matching sensor. All three
 * sensors are built along with the object. MainActivity.self() therefore has to be available at
 * that point, or the sensors get no sensor manager and ignore start and stop. The getters return
 * whatever the sensors' latest listener callbacks stored.
 */
package com.telvinix.sf;

public class DeviceMotion {
	
	private DeviceMotionSensor m_AccelSensor = new DeviceMotionSensor(DeviceMotionSensor.SensorType.Accel);
	private DeviceMotionSensor m_GyroSensor = new DeviceMotionSensor(DeviceMotionSensor.SensorType.Gyro);
	private DeviceMotionSensor m_MagnetSensor = new DeviceMotionSensor(DeviceMotionSensor.SensorType.Magnet);
	
	public static DeviceMotion CreateInstance() {
		return new DeviceMotion();
	}
	
	void StartGyroTrack() {
		m_GyroSensor.StartTrack();
	}
	
	void StopGyroTrack() {
		m_GyroSensor.StopTrack();
	}

	void StartAccelTrack() {
		m_AccelSensor.StartTrack();
	}
	
	void StopAccelTrack() {
		m_AccelSensor.StopTrack();
	}

	void StartMagnetometerTrack() {
		m_MagnetSensor.StartTrack();
	}
	
	void StopMagnetometerTrack() {
		m_MagnetSensor.StopTrack();
	}
	
	void SetAccelUpdateInterval(int interval) {
		m_AccelSensor.SetUpdateInterval(interval);
	}
	
	void SetGyroUpdateInterval(int interval) {
		m_GyroSensor.SetUpdateInterval(interval);
	}

	void SetMagnetometerUpdateInterval(int interval) {
		m_MagnetSensor.SetUpdateInterval(interval);
	}

	boolean IsAccelTrackActive() {
		return m_AccelSensor.IsTrackActive();
	}

	boolean IsGyroTrackActive() {
		return m_GyroSensor.IsTrackActive();
	}

	boolean IsMagnetometerTrackActive() {
		return m_MagnetSensor.IsTrackActive();
	}
	
	boolean IsAccelTrackAvailable() {
		return m_AccelSensor.IsTrackAvailable();
	}

	boolean IsGyroTrackAvailable() {
		return m_GyroSensor.IsTrackAvailable();
	}

	boolean IsMagnetometerTrackAvailable() {
		return m_MagnetSensor.IsTrackAvailable();
	}
	
	/**
	 * Returns the sensor's live data object rather than a snapshot, so its fields change as new
	 * readings arrive.
	 */
	DeviceMotionSensor.DeviceMotionData GetAccelData() {
		return m_AccelSensor.GetData();
	}

	/**
	 * Reads one axis from the live object; each axis is 0 until the first reading arrives.
	 */
	float GetAccelDataX() {
		return m_AccelSensor.GetData().X;
	}

	float GetAccelDataY() {
		return m_AccelSensor.GetData().Y;
	}

	float GetAccelDataZ() {
		return m_AccelSensor.GetData().Z;
	}
	
	DeviceMotionSensor.DeviceMotionData GetGyroData() {
		return m_GyroSensor.GetData();
	}

	float GetGyroDataX() {
		return m_GyroSensor.GetData().X;
	}

	float GetGyroDataY() {
		return m_GyroSensor.GetData().Y;
	}

	float GetGyroDataZ() {
		return m_GyroSensor.GetData().Z;
	}
	
	DeviceMotionSensor.DeviceMotionData GetMagnetometerData() {
		return m_MagnetSensor.GetData();
	}

	float GetMagnetDataX() {
		return m_MagnetSensor.GetData().X;
	}

	float GetMagnetDataY() {
		return m_MagnetSensor.GetData().Y;
	}

	float GetMagnetDataZ() {
		return m_MagnetSensor.GetData().Z;
	}
}
