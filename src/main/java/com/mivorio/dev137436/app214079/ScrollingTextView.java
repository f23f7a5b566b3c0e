/*
 * Makes a TextView act as if it were always focused, so behaviour that runs only while focused,
 * such as marquee scrolling, keeps going.
 */
package com.mivorio.dev137436.app214079;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Focus-loss events are dropped, here and for window focus below, so the base class never
		// reacts as though focus had left.
		if(focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if(focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
