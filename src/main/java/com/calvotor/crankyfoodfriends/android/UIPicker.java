/*
 * Shows a bottom-anchored single-choice dialog of either a numeric range or strings supplied by
 * the caller, and reports the chosen row index to native code when the dialog is dismissed.
 * Callers set the type, range, strings, title and preselected index first; then Show builds a
 * fresh dialog on the UI thread from those fields. m_selected holds both the preselected row and
 * the result, and GetSelectNum adds m_numBase to it. m_bShow tracks visibility and is cleared by
 * dismiss or cancel.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class UIPicker {	
	/**
	 * TYPE_NUMBER always regenerates the rows from m_numBase and m_dataNum; any other type shows
	 * m_strings, unless that list is empty.
	 */
	private static final int TYPE_NUMBER=0;
	private static final int TYPE_STRING=1;
	
	private static final float DIALOG_SCALE_WIDTH = 1.0f;
	private static final float DIALOG_SCALE_HEIGHT = 0.45f;

	UIActivity	    m_uiActivity;
	int m_nativeHandle;
	Dialog			m_dialog;
	int			    m_selected;
	int             m_numBase;
	int             m_dataNum;
	int             m_type;
	boolean			m_bShow;
	TextView		m_titleText;
	
	/**
	 * Holds the title until Show creates m_titleText.
	 */
	String          m_title = "";
	
	ArrayList<String> m_strings;
	
	
	private static final String TAG = "SMAP_UI";

	/**
	 * Dialog that forwards focus changes to the activity once SetUIActivity has been called.
	 */
	public class UILocalDialog extends Dialog {

		private UIActivity	m_uiActivity;

		public UILocalDialog(Context context, int theme) {
			super(context, theme);
			m_uiActivity = null;
		}
		public void SetUIActivity(UIActivity uiactivity) {
			m_uiActivity = uiactivity;
		}
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			if(m_uiActivity!=null) m_uiActivity.onWindowFocusChanged(hasWindowFocus);
		}
	}
	public UIPicker(Context context, int nativeHandle) {
		m_uiActivity = (UIActivity)context;
		m_nativeHandle = nativeHandle;
		m_strings = new ArrayList<String>();
	}

	public void AddString(String Text) {
		m_strings.add(Text);
	}

	public void ClearStrings() {
		m_strings.clear();
	}
	
	public int GetSelectNum() {
		// With base 10 and row 3 selected, this returns 13, which matches the row's text only for
		// numeric lists.
		return m_numBase+m_selected;
	}

	public void Hide() {
		if(m_bShow){
			m_bShow = false;
			// Dismissing fires the dismiss listener, so native code is told the current
			// m_selected.
			m_dialog.dismiss();
		}
	}

	public boolean IsShow() {
		return m_bShow;
	}

	public void SetCenter(int x, int y) {
	}
	
	public void SetDataNum(int DataNum) {
		m_dataNum = DataNum;
	}
	
	public void SetNumBase(int NumBase) {
		m_numBase = NumBase;
	}

	public void SetRectSize(int w, int h) {
	}
	
	public void SetSelectedIndex(int index) {
		m_selected = index;
	}
	
	/**
	 * Before the first Show, only m_title is stored; afterwards the text goes straight to the
	 * existing view on the UI thread.
	 */
	public void SetTitle(final String title) {
		if(m_titleText==null) {
			m_title = title;
		} else {
			m_uiActivity.runOnUiThread(new Runnable() {
				public void run() {
					m_titleText.setText(title);
				}
			});
		}
	}
	
	public void SetType(int Type) {
		m_type = Type;
	}
	public void Show() {
		m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				ListView list = new ListView(m_uiActivity);
				// With base 5 and count 3 the rows are "5", "6" and "7"; with a count of zero or
				// less the single row "5" is used.
				if(m_type==TYPE_NUMBER || m_strings.isEmpty()==true){
					m_strings.clear();
					for(int n=m_numBase; n<m_numBase+m_dataNum; n++){
						m_strings.add(""+n);
					}
					if(m_strings.isEmpty()==true){
						m_strings.add(""+m_numBase);
					}
				}
				String[] items = new String[m_strings.size()];
				m_strings.toArray(items);
				ArrayAdapter<String> adapter
					= new ArrayAdapter<String>(m_uiActivity, R.layout.simple_list_item_multiple_choice, items);
				list.setAdapter(adapter);
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setBackgroundColor(Color.BLACK);
				// The preselected row is checked and scrolled into view.
				list.setItemChecked(m_selected, true);
				list.setSelection(m_selected);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position is stored before dismiss so that the dismiss listener
						// reports the new index.
						m_selected = position;
						m_dialog.dismiss();
					}});
				m_titleText = (TextView)m_uiActivity.getLayoutInflater().inflate(R.layout.textview,null);
				m_titleText.setText(m_title);

				LinearLayout layout = new LinearLayout(m_uiActivity);
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.addView(m_titleText);
						layout.addView(list);
				
				// Each Show makes a new dialog and replaces m_dialog.
				m_dialog = new UILocalDialog(m_uiActivity, android.R.style.Theme_Black);
				((UILocalDialog)m_dialog).SetUIActivity(m_uiActivity);
				m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_dialog.setContentView(layout);

				// ディスプレイの幅と高さを取得
				DisplayMetrics metrics = m_uiActivity.getResources().getDisplayMetrics();
				// Same sizing as the address book: full width and 45% of the height, so 1920 px
				// gives (int)864.0 = 864.
				int width = (int)(metrics.widthPixels*DIALOG_SCALE_WIDTH);
				int height= (int)(metrics.heightPixels*DIALOG_SCALE_HEIGHT);
				// ウィンドウ属性を取得
				LayoutParams lp = m_dialog.getWindow().getAttributes();
				// ウィンドウの幅を設定
				lp.width = width;
				// ウィンドウの高さを設定
				lp.height = height;
				// ウィンドウの位置(下中央)
				lp.gravity=Gravity.BOTTOM;
				// ウィンドウ属性を設定
				m_dialog.getWindow().setAttributes(lp);

				m_dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
					    // Cancelling a Dialog also dismisses it, so the dismiss listener still
					    // reports m_selected, which is unchanged from the preselection.
					    m_bShow = false;
					}});
				m_dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						picker_callback_onDissmiss(m_nativeHandle, m_selected);
						m_bShow = false;
					}});
				m_dialog.show();
				m_bShow = true;
		   }
		});
	}
	
	final native void  picker_callback_onDissmiss(int nativeHandle, int index);
}
