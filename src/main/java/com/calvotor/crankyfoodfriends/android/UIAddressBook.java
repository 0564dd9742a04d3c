/*
 * Shows a bottom-anchored dialog that lists mail addresses read from the NativeActivitySmap hashes
 * and reports the chosen address, or a cancel, to native code through the handle given at
 * construction. Show posts to the UI thread, which builds a title view, a list and a layout, then
 * creates or reuses the dialog and shows it. A row click resolves its address by index into
 * m_dataListArray, which setupListView refills in the same order as the adapter rows. m_bShow
 * guards showDialog and hideDialog, and hiding also clears the native mail parameters.
 */
package com.calvotor.crankyfoodfriends.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UIAddressBook implements android.content.DialogInterface.OnCancelListener, android.content.DialogInterface.OnClickListener{

	private static final float DIALOG_SCALE_WIDTH = 1.0f;
	private static final float DIALOG_SCALE_HEIGHT = 0.45f;

	/**
	 * Static, so every instance shares it; entry i is the address shown in adapter row i, and each
	 * setupListView clears and refills it.
	 */
	static ArrayList<String> m_dataListArray = new ArrayList<String>();
	TextView m_textView;

	@Override
	public void onCancel(DialogInterface dialog) {
	   // The native cancel callback runs before hideDialog, so it fires while m_bShow is still
	   // true and before ClearMailParam.
	   callback_onCancel(m_nativeHandle);
	   hideDialog();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SelectedItem(which);
	}
	
	/**
	 * index must lie within m_dataListArray or get throws; the address goes to native code before
	 * hideDialog clears the mail parameters.
	 */
	final void SelectedItem(int index) {
		String address = getAddress(index);
		callback_onClick(m_nativeHandle , address);		
		hideDialog();
	}
	
	private String getAddress(int index){
		return m_dataListArray.get(index);
	}
	
	private void setupListView(ListView listView) {
	   ArrayList<Map<String, String>> adapterData = new ArrayList<Map<String, String>>();
	   
	   // Keys are walked in list order and keys missing from mailHash are skipped; with keys [a,
	   // b], a mapped to [x, y] and b absent, the rows are (a's target, x) and (a's target, y),
	   // and m_dataListArray becomes [x, y].
	   ArrayList<String> mailKeyHash = NativeActivitySmap.GetMailKeyHash();
	   HashMap<String,ArrayList<String>> mailHash = NativeActivitySmap.GetMailHash();
	   HashMap<String,String> targetHash = NativeActivitySmap.GetMailTargetHash();
	   m_dataListArray.clear();
	   for( int i=0; i<mailKeyHash.size(); i++){
		   String key = mailKeyHash.get(i);
		   if(mailHash.containsKey(key)==false) continue;
		   // targetHash.get returns null for a key it lacks, so that row's display name is null.
		   String target = targetHash.get(key);
		   ArrayList<String> mail = mailHash.get(key);
		   for(int j=0; j<mail.size(); j++){
			   Map<String, String> data = new HashMap<String, String>();
			   data.put("displayname", target);
			   data.put("address", mail.get(j));
			   m_dataListArray.add(mail.get(j));
			   adapterData.add(data);
			}
	   }

	   // Each row shows the display name in text1 and the address in text2.
	   SimpleAdapter adapter = new SimpleAdapter(m_uiActivity, adapterData, android.R.layout.simple_list_item_2,
															  new String[]{"displayname", "address"},
															  new int[]{android.R.id.text1, android.R.id.text2});

	    // ListViewに表示
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// The row position is also the index into m_dataListArray, because both were
		    	// filled in one pass.
		    	SelectedItem(position);
		    }
	    });
	    listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			// A row highlighted by keys or the d-pad, or by the list itself out of touch mode, is
			// not chosen yet: only a click picks it, and only a cancel closes the dialog.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
	    });
	}

	final private static String TAG = "smap mail";  
	private int m_nativeHandle;
	private Dialog m_dialog;
	private UIActivity m_uiActivity;
	/**
	 * Set only by showDialog and cleared by hideDialog, so repeated show or hide calls do nothing.
	 */
	private boolean m_bShow;

	private native void callback_onCancel(int nativeHandle);
	private native void callback_onClick(int nativeHandle, String address);
	
	public UIAddressBook(Context context, int nativeHandle) {
	   try {
	        m_bShow = false;
	        m_uiActivity = (UIActivity)context;
	        m_nativeHandle = nativeHandle;
	        m_dialog = null;
	    } catch(Exception e) {
	    }
	}
	/**
	*  イベントをコールバック
	*/
	public void CallonWindowFocusChanged(boolean hasWindowFocus) {
	   // Passes the dialog's focus changes on to the activity, which would not get them while the
	   // dialog holds focus.
	   if(m_uiActivity!=null) m_uiActivity.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Dialog that forwards focus changes to its parent once SetParent has been called; before that
	 * only the base behaviour runs.
	 */
	public class UILocalDialog extends Dialog {

		UIAddressBook m_parent;
		public UILocalDialog( Context context, int theme) {
			super(context, theme);
			m_parent = null;
		}
		public void SetParent(UIAddressBook parent) {
			m_parent = parent;
		}
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			if(m_parent!=null) {
				m_parent.CallonWindowFocusChanged(hasWindowFocus);
			}

		}
	}
	
	final LinearLayout	CreateLinearLayout(TextView titleView, ListView list) {
		LinearLayout returnVal = new LinearLayout(m_uiActivity);
		returnVal.setOrientation(LinearLayout.VERTICAL);
		returnVal.addView(titleView);
		returnVal.addView(list);
		return returnVal;
	}
	final TextView		CreateTextViewTitle() {
		LayoutInflater inflater = m_uiActivity.getLayoutInflater();
		// The title starts empty and is filled by setTitle.
		TextView returnVal = (TextView)inflater.inflate(R.layout.textview,null);
		returnVal.setText("");
		return returnVal;
	}
	final ListView		CreateListView() {
		ListView returnVal = new ListView(m_uiActivity);
		setupListView(returnVal);
		returnVal.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		returnVal.setBackgroundColor(Color.BLACK);
		return returnVal;
	}	
	final void			createDialog(LinearLayout layout) {
		// Once a dialog exists, it takes the new layout, whose rows match the rebuilt address list.
		if(m_dialog!=null) {
			m_dialog.setContentView(layout);
			return;
		}
		// requestWindowFeature must run before setContentView, so the title bar is removed first.
		UILocalDialog dialog = new UILocalDialog(m_uiActivity, android.R.style.Theme_Black);
		m_dialog = dialog;
		dialog.SetParent(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);

		// ディスプレイの幅と高さを取得
		DisplayMetrics metrics = m_uiActivity.getResources().getDisplayMetrics();
		// On a 1080x1920 display this gives width 1080 and height (int)864.0 = 864, and the cast
		// truncates any fraction.
		int width = (int)(metrics.widthPixels*DIALOG_SCALE_WIDTH);
		int height= (int)(metrics.heightPixels*DIALOG_SCALE_HEIGHT);
		// ウィンドウ属性を取得
		LayoutParams lp = dialog.getWindow().getAttributes();
		// ウィンドウの幅・高さを設定
		lp.width = width;
		lp.height = height;
		// ウィンドウの位置(下中央)
		lp.gravity=Gravity.BOTTOM;
		// ウィンドウ属性を設定
		dialog.getWindow().setAttributes(lp);
		// Only the first dialog is created here, so a reused dialog keeps this listener.
		dialog.setOnCancelListener(this);
	}
	
	final void			showDialog() {
		if(m_dialog==null) {
			return;
		}
		if(m_bShow){
			return;
		}
		m_dialog.show();
		m_bShow = true;
	}
	final void			hideDialog() {
		if(m_dialog==null) {
			return;
		}
		// Dismissal and ClearMailParam happen only while shown, so a second hide does nothing.
		if(m_bShow) {
			m_bShow = false;
			m_dialog.dismiss();
		    NativeActivitySmap.ClearMailParam();
		}
	}
	
	/**
	 * Does nothing if no title view exists yet, and Show replaces the view with an empty one, so
	 * the title must be set after each Show.
	 */
	public void setTitle(final String title){
		m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(m_textView==null) {
					return;
				}
				m_textView.setText(title);
			}
		});
	}
	
	public void Show() {
	    m_uiActivity.runOnUiThread(new Runnable() {
			public void run() {
		    	// Each Show rebuilds every view and re-reads the address data, so the list
		    	// reflects the hashes at that moment.
		    	m_textView
		        	= CreateTextViewTitle();
		    	ListView listView
		    		= CreateListView();
		    	
		    	LinearLayout layout
		    		= CreateLinearLayout(m_textView, listView);

		    	createDialog(layout);
		    	showDialog();
			}
		});
	}
	public void Hide() {
	   hideDialog();
	}
	public boolean IsShow() {
	   return m_bShow;
	}
}
