/*
 * Holds the GCM sender ID and log tag shared across classes.
 */
package com.dortario.hktbvalueoffer;

public class GCMCommonUtilities {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String TAG = "HKTBO2O";
}
