package cn.tellarel.common.device;

import android.net.TrafficStats;
import android.os.SystemClock;

public final class DeviceInfo {
	/**
	 * -1 means no sample yet, so the first call returns 0.
	 */
	private static long lastRxBytes = -1;
	private static long lastTime;

	/** Download speed in kb/s since the last call. */
	public static int getNetSpeed() {
		long rx = TrafficStats.getTotalRxBytes();
		long now = SystemClock.elapsedRealtime();
		int speed = 0;
		// A counter reset or no elapsed time yields 0, not a negative value or a division by zero.
		if (lastRxBytes >= 0 && rx >= lastRxBytes && now > lastTime) {
			// Bytes per ms scaled to kb/s, e.g. 512000 bytes in 1000 ms gives 500.
			speed = (int) ((rx - lastRxBytes) * 1000 / 1024 / (now - lastTime));
		}
		lastRxBytes = rx;
		lastTime = now;
		return speed;
	}

	/** The wall clock in seconds, for the live clock bar. */
	public static int getCurrentTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}
}
