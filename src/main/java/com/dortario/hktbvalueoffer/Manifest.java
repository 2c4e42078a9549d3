/*
 * Holds the app's permission name strings as constants so code can refer to them by name.
 */
package com.dortario.hktbvalueoffer;

public final class Manifest {
	public static final class permission {
		/** Permission needed to receive GCM messages */
		public static final String C2D_MESSAGE = "com.dortario.hktbvalueoffer.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.example.newsreader.permission.MAPS_RECEIVE";
	}

}
