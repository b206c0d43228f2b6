/*
 * Gives a text view press feedback: it drops to half opacity on touch down and returns to full
 * opacity on up or cancel, while every event still goes on to the normal TextView handling.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 继承自TextView，按下时变为半透明
 */
public class ClickTextView extends TextView{

	public ClickTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Being long-clickable lets the base onTouchEvent consume ACTION_DOWN, so the later UP or
        // CANCEL that restores the alpha reaches this view.
        setLongClickable(true);
    }

	public ClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
    }

	public ClickTextView(Context context) {
        super(context);
        setLongClickable(true);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setAlpha(0.5f);
			break;
		case MotionEvent.ACTION_UP:
			setAlpha(1.0f);
			break;
		case MotionEvent.ACTION_CANCEL:
			setAlpha(1.0f);
			break;
		default:
			break;
		}
		// Returning the base result keeps click and long-click handling intact.
		return super.onTouchEvent(event);
	}
}
