package com.calvotor.crankyfoodfriends.android;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Returning null accepts every inserted character unchanged.
 */
class UITextFieldFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // source: 挿入される予定の文字
        // start: 挿入対象のstring内の挿入される予定のposition
        // end: 挿入対象となっているstring内の"source"の終了ポイント
        // dstart: sourceが挿入される予定のstring(msgText)内のオフセット
        // dend: このメソッドが呼び出された結果置き換えられる実際のString m_msg内の終了オフセット
		// 現状全文字対応とする。
		return null;
    }
}
