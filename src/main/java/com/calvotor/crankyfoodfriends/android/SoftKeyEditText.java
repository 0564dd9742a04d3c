package com.calvotor.crankyfoodfriends.android;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

class SoftKeyEditText extends EditText{
	private int m_DefalutHeight = 128 ;
	private Rect m_RectWork = new Rect() ;
	private int[] m_LocationWork = new int[2] ;
	
	public void SetDefaultHeight( int a_height ){
		m_DefalutHeight = a_height ;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The context must be a UIActivity, or this cast throws.
		UIActivity t_Activity = (UIActivity) getContext();
		final int t_widthSize = View.MeasureSpec.getSize( widthMeasureSpec ); 
		final Rect t_Rect = m_RectWork ;
		final int t_defHeight = m_DefalutHeight ;
		
		// When the soft keyboard covers the window, the bottom of the visible frame moves up.
		t_Activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(t_Rect); 
		// The frame is in screen coordinates, so the field's top is taken on the screen too.
		getLocationOnScreen(m_LocationWork);
		int t_Bottom = m_LocationWork[1] + t_defHeight ;
		boolean t_isKeyboardShow = (t_Bottom > t_Rect.bottom) ;
		// Example: top 500 and default height 128 give bottom 628. If the visible bottom is 600,
		// the height shrinks to 100; a field wholly under the keyboard gets 0.
		final int t_useheight = t_isKeyboardShow ? Math.max(0, t_defHeight - ( t_Bottom - t_Rect.bottom )) : t_defHeight ; 

		this.setMeasuredDimension( t_widthSize, t_useheight);
	}

	public SoftKeyEditText(Context context) {
		super(context);
	}
}
