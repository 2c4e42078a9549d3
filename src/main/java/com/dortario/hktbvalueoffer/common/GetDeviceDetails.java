/*
 * Reads screen size and density from the default display's metrics and device names from Build,
 * and getApiPt joins them into one key=value string separated by semicolons. Each call queries the
 * display again; nothing is cached.
 */
package com.dortario.hktbvalueoffer.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class GetDeviceDetails {
	
	public static int getDeviceHeight(Context currentActivity){
		int height;
		
		DisplayMetrics display = new DisplayMetrics();
		((WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(display);
		
		// Pixels of the default display in its current orientation, so width and height swap when
		// the device rotates.
		height = display.heightPixels;
		return height;
			
	}
	
	public static int getDeviceWidth(Context currentActivity){
		int width;
		
		DisplayMetrics display = new DisplayMetrics();
		((WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(display);
		
		width = display.widthPixels;
		return width;		
	}
	
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the manufacturer when the model already begins with it; the comparison is
	  // case-sensitive.
	  if (model.startsWith(manufacturer)) {
	    return model;
	  } else {
	    return manufacturer + " " + model;
	  }
	}
	
	public static String getModelName() {
	  return Build.DEVICE;
	}
	
	public static String getOsVersion() {
		String osversion = android.os.Build.VERSION.RELEASE;				
		return osversion;
	}
	
	public static String getDeviceDensity(Context currentActivity) {
		String density;
		
		DisplayMetrics display = new DisplayMetrics();
		((WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(display);
	
		  // Four dpi values map to their names; any other densityDpi, including in-between values,
		  // falls to "xxhdpi".
		  switch(display.densityDpi){
		    case DisplayMetrics.DENSITY_LOW:
		      density = "ldpi";
		      break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		      density = "mdpi";
		      break;
		    case DisplayMetrics.DENSITY_HIGH:
		      density = "hdpi";
		      break;
		    case DisplayMetrics.DENSITY_XHIGH:
			      density = "xhdpi";
			      break;		    
		    default:
		      density = "xxhdpi";
		  }
		  return density;
	}
	
	/**
	 * Example: a 1080x1920 display ends in "w=1080;h=1920;density=xxhdpi", the last pair having no
	 * trailing semicolon, and appver is always "1.0".
	 */
	public static String getApiPt(Context currentActivity){
		String pt="";
		
		String appver = "appver=1.0;";
		String device = "device=" + getDeviceName() + ";";
		String model = "model=" + getModelName() + ";";
		String OSVer = "android=" + getOsVersion() + ";";
		String w = "w=" + getDeviceWidth(currentActivity) + ";";
		String h = "h=" + getDeviceHeight(currentActivity) + ";";
		String density = "density=" + getDeviceDensity(currentActivity);
		
		pt=appver+device+model+OSVer+w+h+density;
		
		return pt;		
	}
}
