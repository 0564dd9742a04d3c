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
	private AbsoluteLayout m_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_layout = new AbsoluteLayout(this);
		setContentView(m_layout);
	}

	public void AddView(View view) {
		m_layout.addView(view);
	}

	public void RemoveView(View view) {
		m_layout.removeView(view);
	}
}
