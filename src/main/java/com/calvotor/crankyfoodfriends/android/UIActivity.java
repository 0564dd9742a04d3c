package com.calvotor.crankyfoodfriends.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Translucent overlay started by ActivityBuilder. UITextView, UIPicker and UIAddressBook place their
 * views over the game through AddView and RemoveView.
 */
public class UIActivity extends Activity {
	/**
	 * Set by onCreate so the engine can reach the overlay that Android created.
	 */
	private static UIActivity m_Activity = null;

	private AbsoluteLayout m_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_layout = new AbsoluteLayout(this);
		setContentView(m_layout);
		m_Activity = this;
	}

	public static UIActivity GetActivity(){ return m_Activity; }

	/**
	 * Posted to the UI thread, so it can be called from the engine's thread.
	 */
	public void AddView(final View view) {
		runOnUiThread(new Runnable() {
			public final void run() {
				m_layout.addView(view);
			}});
	}

	public void RemoveView(final View view) {
		runOnUiThread(new Runnable() {
			public final void run() {
				m_layout.removeView(view);
			}});
	}
}
