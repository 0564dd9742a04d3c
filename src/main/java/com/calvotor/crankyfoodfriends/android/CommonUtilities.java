/*
 * Wraps android.util.Log so that every log call goes through LOG, which writes only while
 * NativeActivitySmap.GetModeBoolean() returns true. Each level has a plain overload and a format
 * overload. The format overloads build the message before LOG checks the mode, so formatting runs
 * even when logging is off.
 */
package com.calvotor.crankyfoodfriends.android;

import android.util.Log;

public final class CommonUtilities
{
	// Tag (App Name)
	static final String TAG                  = "smap";
	/**
	 * Derived tags are TAG plus a suffix, for example "smap GCM".
	 */
	static final String TAG_GCM              = TAG + " GCM";
	static final String TAG_NOAH             = TAG + " noah";
	
	// flag for GCM
	static final String DISPLAY_MESSAGE_ACTION = "jp.co.sega.smapquest.DISPLAY_MESSAGE";
	
	// 空文字
	private static final String EMPTY_STRING = "";
	
	
	enum enmLogParam{
		LOG_V, LOG_D, LOG_I, LOG_W, LOG_E,
	}
	private static void LOG(final enmLogParam param, final String tag, final String msg){
		if ( NativeActivitySmap.GetModeBoolean() ) { // Debugmode
			
			switch (param) {
				case LOG_V:
					Log.v( tag, msg );
					break;
				case LOG_D:
					Log.d( tag, msg );
					break;
				case LOG_I:
					Log.i( tag, msg );
					break;
				case LOG_W:
					Log.w( tag, msg );
					break;
				case LOG_E:
					Log.e( tag, msg );
					break;
					
				default:
					break;
			} // switch()
			
		}
	}
	
	public static void LOGD(final String tag, final String text) {
		LOG(enmLogParam.LOG_D, tag, text);
	}
	public static void LOGD(final String tag, final String format, final Object... args ) {
		String msg = format(format, args);
		LOG(enmLogParam.LOG_D, tag, msg);
	}
	public static void LOGE(final String tag, final String text) {
		LOG(enmLogParam.LOG_E, tag, text);
	}
	public static void LOGE(final String tag, final String format, final Object... args ) {
		String msg = format(format, args);
		LOG(enmLogParam.LOG_E, tag, msg);
	}
	public static void LOGI(final String tag, final String text) {
		LOG(enmLogParam.LOG_I, tag, text);
	}
	public static void LOGI(final String tag, final String format, final Object... args ) {
		String msg = format(format, args);
		LOG(enmLogParam.LOG_I, tag, msg);
	}
	public static void LOGV(final String tag, final String text) {
		LOG(enmLogParam.LOG_V, tag, text);
	}
	public static void LOGV(final String tag, final String format, final Object... args){
		String msg = format(format, args);
		LOG(enmLogParam.LOG_V, tag, msg);
	}
	public static void LOGW(final String tag, final String text){
		LOG(enmLogParam.LOG_W, tag, text);
	}
	public static void LOGW(final String tag, final String format, final Object... args){
		String msg = format(format, args);
		LOG(enmLogParam.LOG_W, tag, msg);
	}
	
	/**
	 * 書式設定
	 * @param format - 書式文字列（null 時は空文字とみなす）
	 * @param args - 書式引数
	 * @return 書式付き文字列（書式が間違っていた場合、空文字）
	 */
	private static String format(final String format, final Object... args)
	{
		String result;
		try
		{
			// A null pattern is swapped for the empty string before String.format sees it.
			result = String.format(format == null ? EMPTY_STRING : format, args);
		}
		catch (RuntimeException e)
		{
			// String.format with an empty pattern ignores the extra argument and returns an empty
			// string. A bad pattern or a mismatched argument, such as "%d" with "x", therefore
			// never throws out of a LOGx call.
			result = String.format(EMPTY_STRING, format);
		}
		return result;
	}
} // class
