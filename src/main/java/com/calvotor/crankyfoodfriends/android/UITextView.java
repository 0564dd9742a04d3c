/*
 * Wraps an editable text field and a companion label showing how many characters remain, adds both
 * to the host activity's view tree, and reports every edit to native code through the handle given
 * at construction. On each change, the watcher recolors the counter and collapses runs of three
 * newlines. If it collapsed any, it rewrites the field. It then passes the text, plus a copy with
 * four-byte UTF-8 characters replaced by '?', to native code. SetTextLength installs a length
 * filter and a UITextViewFilter, which reads the line-break settings kept here. Layout and
 * visibility setters post their work to the UI thread.
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class UITextView{
	private static final String TAG = "SMAP_UI";
	private static final String TEXT_WIDTH_BASIS_CHAR = "間";	// 幅計算の基準となる文字

	/**
	 * Default limit used by the remaining-characters counter until SetTextLength changes it.
	 */
	private static final int TEXTVIEW_MAX = 22;
	/**
	 * Extra characters the length filter allows past the limit, so the counter can go negative.
	 */
	private static final int TEXTVIEW_OVER_MAX = 10;
	/**
	 * Default number of basis characters whose measured width resize gives the field.
	 */
	private static final int TEXTVIEW_LINE_MAX = 22;
	
	SoftKeyEditText m_editText;
	TextView m_textView;
	boolean m_bOverLength;
	UIActivity m_uiActivity;
	int m_nativeHandle;
	int m_TextLength = TEXTVIEW_MAX;
	private int m_lineNum = TEXTVIEW_LINE_MAX;
	private int m_LineBreakMax = 0;
	/**
	 * Shared with UITextViewFilter: three consecutive newlines are collapsed to two.
	 */
	public static final String	FindString	= "\n\n\n";
	public static final String	ReplaceString	= "\n\n";
	public static final boolean EnableRetuenCode = true;

	/**
	 * Set while the watcher rewrites the field, so the nested onTextChanged fired by setText skips
	 * the newline pass and the native callback.
	 */
	boolean m_IsDisableTextChanged = false;

	private boolean m_isDone;

	final native void textview_callback_onTextChanged(int nativeHandle, String orig_text, String conv_text);

	/**
	 * The context must be a UIActivity, because the cast here fails for any other context.
	 */
	public UITextView(Context ctx, int nativeHandle)
	{
		m_uiActivity = (UIActivity)ctx;
		m_nativeHandle = nativeHandle;
		m_editText = new SoftKeyEditText(ctx);
		m_editText.setBackgroundColor(Color.TRANSPARENT);			// 背景を透明
		Typeface typeface = Typeface.createFromAsset(m_uiActivity.getAssets(), "asset/ttf/BerlinSansDemi.ttf");
		m_editText.setTypeface(typeface);
		// The multi-line flag lets Enter insert a newline; UITextViewFilter then decides whether
		// it is kept.
		m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		//マージンをなくす。
		m_editText.setPadding(0, 0, 0, 0);

		// Returning false leaves every key event to the field's default handling.
		m_editText.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				return false;
			}
		});

		// ソフトキーボード表示切替
		m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean hasFocus) {
			// Gaining focus forces the soft keyboard open, and losing it hides the keyboard for
			// this view's window.
			InputMethodManager imm = (InputMethodManager)m_uiActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (hasFocus)
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			else
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} });

		m_editText.setGravity(Gravity.TOP);
		m_isDone = false;
		m_editText.requestFocus();

		m_uiActivity.AddView(m_editText);

		m_textView = new TextView(ctx);
		// The counter starts with the same visibility as the field.
		m_textView.setVisibility(m_editText.getVisibility());
		m_textView.setBackgroundColor(Color.TRANSPARENT);			// 背景を透明

		m_uiActivity.AddView(m_textView);

		m_editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// 残り文字数の表示
				m_textView.setText(""+(m_TextLength - s.toString().length()));
				// For example, with a limit of 22 and 25 characters, the counter shows -3 in
				// orange-red and m_bOverLength turns true, so IsEndTextEditting returns false;
				// exactly zero remaining stays gray.
				if (m_TextLength - s.toString().length() >= 0)
				{
					m_textView.setTextColor(0xffbfbfbf);
					m_bOverLength = false;
				}
				else
				{
					m_textView.setTextColor(0xffff4000);
					m_bOverLength = true;
				}

				// 3つ以上連続する改行を2つに詰める
				if ( EnableRetuenCode && !m_IsDisableTextChanged ) {

					String dst_text = s.toString();

					int		dst_index = dst_text.indexOf( FindString );

					// The loop is needed because one pass can leave a new triple: four newlines
					// become three after the first pass and two after the second.
					while( dst_index != -1 ) {
						dst_text = dst_text.replaceAll( FindString, ReplaceString );
						dst_index = dst_text.indexOf( FindString );
						m_IsDisableTextChanged   	   	= true;
					}

					if ( m_IsDisableTextChanged ) {

						// The cursor is read before setText resets it, and it is clamped below
						// because the text has shrunk.
						int selectionStart = m_editText.getSelectionStart();

						CharSequence new_text = dst_text;
						// Spans are copied so that input-method spans survive the rewrite; if
						// copying throws, the plain string is used.
						if (s instanceof Spanned) {
							SpannableString spannableString = new SpannableString(dst_text);

							try {
								TextUtils.copySpansFrom( (Spanned)s, 0, dst_text.length(), null, spannableString, 0);
								new_text = spannableString;
							} catch (Exception e) {
							}
						}

						// This re-enters onTextChanged; the flag set in the loop above keeps that
						// nested call from repeating the work.
						m_editText.setText(new_text, TextView.BufferType.EDITABLE);
						m_editText.setSelection(selectionStart > dst_text.length() ? dst_text.length() : selectionStart);
					}

					m_IsDisableTextChanged  = false;

					try {
						byte[] utf8Bytes = dst_text.getBytes("UTF-8");

						ArrayList<Byte> alByte = new ArrayList<Byte>();
						for (int i=0;i<utf8Bytes.length;i++)
						{
							short b = (short)(utf8Bytes[i]&0xff);
							// A lead byte of 240 or more starts a four-byte sequence, and the
							// three continuation bytes are skipped. For example, "a", a four-byte
							// character and "b" take six bytes, which become three and decode to
							// "a?b".
							if (b >= 240)		// 絵文字対応
							{
								alByte.add((byte)0x3f);		// 絵文字は「?」で表現。
								i += 3;	// 絵文字を取り除き、
							}
							else
								alByte.add(utf8Bytes[i]);
						}
						byte bytes[]=new byte[alByte.size()];
						for (int i=0;i<alByte.size();i++)
						{
							bytes[i]=alByte.get(i).byteValue();
						}

						String newText=new String(bytes,"UTF-8");


						// Native code receives both the collapsed text and its '?'-substituted
						// copy.
						textview_callback_onTextChanged(m_nativeHandle,dst_text,newText);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void Create()
	{
	}

	public void DeleteView()
	{
		m_uiActivity.RemoveView(m_editText);
		m_uiActivity.RemoveView(m_textView);
	}

	/**
	 * True unless the last change left more characters than m_TextLength.
	 */
	public boolean IsEndTextEditting()
	{
		return !(m_bOverLength);
	}

	public boolean IsDone()
	{
		return m_isDone;
	}

	public void ResetDone()
	{
		m_isDone = false;
	}

	/**
	 * Positions the field at x,y with size w by h and records h as the field's default height.
	 */
	public void SetDrawRect(final int x, final int y, final int w, final int h)
	{
		m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				AbsoluteLayout.LayoutParams editLayoutParams = new AbsoluteLayout.LayoutParams(w, h, x, y);
				m_editText.SetDefaultHeight(h);
				m_editText.setLayoutParams(editLayoutParams);
			}
		});

	}

	public void SetFontSize(final float size)
	{
		m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The size is in pixels, and resize follows because the field's width depends on
				// the text size.
				m_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				resize();
			}
		});
	}

	public void SetText(final String in_text)
	{
		m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				// A null value clears the field, and the cursor moves to the end. Like any edit,
				// this fires the watcher and the native callback.
				m_editText.setText(in_text == null ? "" : in_text, TextView.BufferType.NORMAL);
				m_editText.setSelection(m_editText.getText().length());
			}
		});
	}

	public String GetText()
	{
		return m_editText.getText().toString();
	}

	public void SetAutoResizeViewableArea(final boolean in_bAutoResizeViewableArea)
	{
	}

	public void Show()
	{
		m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_editText.setVisibility(View.VISIBLE);
				m_textView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void Hide()
	{
		m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_editText.setVisibility(View.INVISIBLE);
				m_textView.setVisibility(View.INVISIBLE);
			}
		});
	}

	public boolean IsShow()
	{
		return (m_editText.getVisibility() == View.VISIBLE);
	}

	public void SetTextLength(int in_length)
	{
		// For example, a length of 22 lets the filter accept up to 32 characters, so the counter
		// can reach -10. UITextViewFilter runs after the length filter.
		m_TextLength = in_length;
		//文字数制限
		InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(m_TextLength+TEXTVIEW_OVER_MAX), new UITextViewFilter(this)};
		m_editText.setFilters(filters);
	}

	/**
	 * Unlike the posted setters, this calls resize on the caller's thread.
	 */
	public void SetLineNum(int in_num)
	{
		m_lineNum = in_num;
		this.resize();
	}
	
	/**
	 * Sets the field width to the measured width of m_lineNum basis characters, rounded up, and
	 * leaves the height unchanged. It casts the layout params that SetDrawRect assigned.
	 */
	public void	resize() {
		Paint textPaint = m_editText.getPaint();
		// Gives the paint the field's current size, so the measurement matches the drawn text.
		textPaint.setTextSize(m_editText.getTextSize());
		StringBuilder textViewStr = new StringBuilder();
		for (int i = 0; i < m_lineNum; ++i) {
			textViewStr.append(TEXT_WIDTH_BASIS_CHAR);
		}
		float textWidth = textPaint.measureText(textViewStr.toString());
		// 基準文字 m_lineNum 個分の幅を設定する
		AbsoluteLayout.LayoutParams editLayoutParams = (AbsoluteLayout.LayoutParams)m_editText.getLayoutParams();
		editLayoutParams.width =  (int)Math.ceil(textWidth);
		m_editText.setLayoutParams(editLayoutParams);
	}

	public void ChangeWidth(int in_width)
	{
	}

	/**
	 * LineBreak最大数の設定
	 */
	public void SetLineBreakMax(int lineBreakMax)
	{
		m_LineBreakMax = lineBreakMax;
	}

	/**
	 * With the default of zero, UITextViewFilter strips every newline.
	 */
	public boolean IsEnableLineBreak()
	{
		return ( m_LineBreakMax > 0 );
	}

	/**
	 * 改行あり時に実施するチェック
	 * Editテキストの行数が最大値に達していればtrue
	 */
	public boolean IsLimitReturn()
	{
		// getLineCount counts laid-out lines, wrapped lines included, not only the newlines typed.
		return ( m_editText.getLineCount() >= m_LineBreakMax );
	}

	/**
	 * テキストが存在しない場合、trueを返す。
	 */
	public boolean IsNoLength()
	{
		return (m_editText.length() == 0);
	}

	/**
	 * 残り文字数表示の座標を変更する
	 */
	public void SetRestNumPos(final int x,final int y)
	{
		// The counter is placed at x,y and sized to wrap its content.
		m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				AbsoluteLayout.LayoutParams textLayoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y);
				m_textView.setLayoutParams(textLayoutParams);
			}
		});
	}
}
