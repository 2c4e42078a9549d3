// Stand-in for Google Play services' GooglePlayServicesUtil, which no registry serves: the
// stand-ins for maps and push in stubs/ are always there, so it answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
