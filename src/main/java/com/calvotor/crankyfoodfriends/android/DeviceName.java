/*
 * Returns the device's Build.DEVICE string.
 */
package com.calvotor.crankyfoodfriends.android;

import android.os.Build;

public class DeviceName {

	static final String GetDeviceName(){
		String dname = Build.DEVICE;
		
		return dname;
	}
}
