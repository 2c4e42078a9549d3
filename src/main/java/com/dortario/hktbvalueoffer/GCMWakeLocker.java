/*
 * Keeps one static wake lock shared by all callers. acquire releases any earlier lock before it
 * creates and acquires a new one; release drops the lock, and a second release does nothing
 * because the field is already null.
 */
package com.dortario.hktbvalueoffer;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device when a push message arrives (MainActivity's message receiver). One lock is
 * held at a time; acquire replaces a lock still held.
 */
public abstract class GCMWakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and ON_AFTER_RELEASE
		// keeps it on briefly after release. With no timeout, the lock holds until release or the
		// next acquire.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "hktbo2o:GCMWakeLocker");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
