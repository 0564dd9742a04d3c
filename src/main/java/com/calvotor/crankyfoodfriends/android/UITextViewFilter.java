/*
 * Rewrites each pending insertion into the owning UITextView according to its line-break settings.
 * When line breaks are disabled, it strips them. At the line limit, it rejects a lone typed
 * newline. If the edit would create three consecutive newlines, it collapses such runs inside the
 * inserted text.
 */
package com.calvotor.crankyfoodfriends.android;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

class UITextViewFilter implements InputFilter{
	private static final String TAG = "UITextViewFilter";
	private UITextView m_text_view = null;

	public UITextViewFilter(UITextView text_view)
	{
		m_text_view = text_view;
	}

	/*
	 *	改行対策
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		String strSource = source.toString();

		String strDest = dest.toString();
		// The full text as it would read after this edit, used to detect a triple newline.
		String nextStr = strDest.substring(0, dstart) + source + strDest.substring(dend);

		//改行を許可しない場合
		if (!m_text_view.IsEnableLineBreak())
		{
			// For example, with a maximum of zero, pasting "a\nb" inserts "ab".
			strSource = strSource.replaceAll("(\\r\\n|\\n\\r|\\n|\\r)", "");

		}
		else
		{	
			// 上限値に達していて改行を入力しようとした場合
			if (   (strSource.compareTo("\n") == 0 )
				&& (m_text_view.IsLimitReturn())  )
			{
				return "";
			}
			// 改行を連続させない処理
			if (nextStr.indexOf( UITextView.FindString ) != -1) {

				// 入力されたdataに含まれているか否かの確認を行う。
				int	dst_index	= strSource.indexOf( UITextView.FindString );

				// 合致しなくなるまで置換文字列に置き換えつづける。
			while	(	dst_index		!= -1		) {
					strSource			= strSource.replaceAll( UITextView.FindString , UITextView.ReplaceString );
					dst_index			= strSource.indexOf( UITextView.FindString );
				}
			}   else
			{
				strSource = source.toString();
			}
		}

		// Spans are copied from the source range onto the new string; if that throws, the string
		// is returned without them.
		if(source instanceof Spanned) {
		SpannableString spannableString = new SpannableString(strSource);
		try {

			TextUtils.copySpansFrom((Spanned) source, start, end,null, spannableString, 0);

		} catch (Exception e) {

		}
		return spannableString;
		} else {
		return strSource;
		}
	}

}
