/*
 * Claims touches that start inside a settable rectangle for this layout itself, keeping them from
 * its children; with no rectangle set, interception falls back to the RelativeLayout default.
 */
package com.example.txtreader.ui;

import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptRelativeLayout extends RelativeLayout{
	private RectF rect;

	protected InterceptRelativeLayout() {
		super(null);
	}
	
	//判断是否自己拦截
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The event's x and y are relative to this layout, so the rectangle must use the layout's
		// own coordinates.
		if(rect != null && rect.contains(ev.getX(), ev.getY())){
			Log.d("devlog", "onInterceptTouchEvent");
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
	public void setInterceptRect(RectF rect){
		this.rect = rect;
	}
}
