/*
 * Scroll view that tells one listener about every scroll change and about each clamped vertical
 * overscroll, split into top and bottom events. Top events are throttled to at most one per 200
 * ms, while bottom events are not. Without a listener it behaves as a plain ScrollView.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class TopBottomScrollView extends ScrollView {
    private TopBottomScrollListener listener;
    // 一次手势可能多次触发越界回调，这里记录时间防止200毫秒内重复回调顶部事件
    long lastScrollTime;    
    public interface TopBottomScrollListener {
        void onScrollTop(View who, int l, int t);
        void onScrollBottom(View who, int l, int t);
        void onScrollChanged(View who, int l, int t, int oldl, int oldt);
    }
    public TopBottomScrollView(Context context) {
        super(context);
    }

    public TopBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopBottomScrollView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
    		boolean clampedY) {
    	if(listener != null){
    		// Top or bottom is chosen by scrollY alone: scrollY 0 with clampedY true counts as
    		// top, and scrollY 1200 clamped at the end counts as bottom.
    		if(scrollY <= 0){
        		//已经到顶部且纵向越界时，回调顶部事件
        		if(clampedY && System.currentTimeMillis() - lastScrollTime > 200){
        			lastScrollTime = System.currentTimeMillis();
        			listener.onScrollTop(this, scrollX, scrollY);
        		}
    		}else{
    			//已经到底部且纵向越界时，回调底部事件
    			if(clampedY)
    				listener.onScrollBottom(this, scrollX, scrollY);
    		}
    	}
    	// Listeners run before the base class applies the overscroll.
    	super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    
    @Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	if(listener != null){
    		listener.onScrollChanged(this, l, t, oldl, oldt);
    	}
    	super.onScrollChanged(l, t, oldl, oldt);
	}
    
    public void setTopBottomScrollListener(TopBottomScrollListener listener){
        this.listener = listener;
    }
}
