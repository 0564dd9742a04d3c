/*
 * Logs debug, error and warning messages to android.util.Log, tagging each with the source file
 * and line of the code that called this class. Each public method builds that tag and passes it,
 * with the message, to a private overload that replaces a null message with fixed text.
 */
package com.calvotor.crankyfoodfriends.android;

public class AndroidLog {
	private static String CreateTag() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The caller is the first frame after this class's own; the frames above them differ
        // between runtimes.
        int i = 0;
        while (!stack[i].getClassName().equals(AndroidLog.class.getName())) i++;
        while (stack[i].getClassName().equals(AndroidLog.class.getName())) i++;
        StackTraceElement elem = stack[i];

        return elem.getFileName() + "(" + elem.getLineNumber() + ")";
	}
	
	public static void Debug(String message) {
		AndroidLog.Debug(AndroidLog.CreateTag(), message);
	}
	
	private static void Debug(String tag, String message) {
		if(message == null) {
			message = "no message";
		}

		android.util.Log.d(tag, message);
    }
	
	public static void Error(String message) {
		AndroidLog.Error(AndroidLog.CreateTag(), message);
	}
	
	private static void Error(String tag, String message) {
		if(message == null) {
			message = "no message";
		}
		
		android.util.Log.e(tag, message);
    }
	
	public static void Warning(String message) {
		AndroidLog.Warning(CreateTag(), message);
	}
	
	private static void Warning(String tag, String message) {
		if(message == null) {
			message = "no message";
		}
		
		android.util.Log.w(tag, message);
    }
	
	/**
	 * Logs the exception's localized message at error level, with a null message becoming the
	 * fixed text, then prints the stack trace.
	 */
	public static void Exception(Exception ex) {
		AndroidLog.Error(AndroidLog.CreateTag(), ex.getLocalizedMessage());
		ex.printStackTrace();
		
	}
}
