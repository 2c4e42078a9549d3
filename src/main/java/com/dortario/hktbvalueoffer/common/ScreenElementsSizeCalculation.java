/*
 * Converts a design length to screen pixels by the ratio of the screen width to the design width.
 * Both are read from resources on every call.
 */
package com.dortario.hktbvalueoffer.common;

import android.app.Activity;

import com.dortario.hktbvalueoffer.R;

/**
 * Scales sizes given on the design width (R.dimen.activity_screen_width, 1080 px) to the screen.
 */
public class ScreenElementsSizeCalculation {

	/**
	 * For example, 280 design pixels on a 720-pixel-wide screen give 280 * 720 / 1080 = 186.67.
	 */
	public static float convertPixelBaseOnWidth(float designPx, int screenWidthPx, Activity activity){
		// getDimension applies the resource's unit, so the divisor is a fixed 1080 only while the
		// dimension is given in px. A zero width gives an infinite or NaN result.
		float designWidth = activity.getResources().getDimension(R.dimen.activity_screen_width);
		return designPx * screenWidthPx / designWidth;
	}
}
