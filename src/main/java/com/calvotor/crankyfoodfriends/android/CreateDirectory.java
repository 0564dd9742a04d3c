/*
 * Makes sure the parent directory of a file path exists, creating any missing levels with mkdirs.
 */
package com.calvotor.crankyfoodfriends.android;

import java.io.File;

public class CreateDirectory {
	static boolean create(String path) {
		File dir = new File(path).getParentFile();
		if(!dir.exists()) {
			return dir.mkdirs();
		}
		return true;
	}
}
