package com.calvotor.crankyfoodfriends.android;

public class WebLink {
	// ネイティブコール用スキーム名
	final static String cNativeScheme = "native://";

	public boolean IsNativeScheme(String url) {
		if ( url.startsWith( cNativeScheme ) ) {
			// ネイティブコールの場合、Web側より本体側へ送信される文字列は、"native://"を除くパラメータ
			String	param = url.replaceAll(cNativeScheme, "");

			// Only the part after the prefix reaches native code; true means the link was handled
			// here.
			native_callback_web_link(param);

			return true;
		}

		return false;
	}

	// WebViewからネイティブコールがあった場合の本体側callback
	private native void native_callback_web_link(String param);
}
