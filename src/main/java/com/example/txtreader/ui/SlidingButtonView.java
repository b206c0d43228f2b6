/*
 * Horizontal scroll row that reveals a trailing menu view on a swipe and then snaps fully open or
 * shut once the finger lifts. Touch up, cancel or outside posts message 402 to the handler. The
 * handler polls the scroll position every 10 ms until it stops changing and then calls settleMenu.
 * settleMenu picks open or closed from the scroll offset and the menu width measured in onLayout,
 * and tells the listener when the menu opens. With showMenu false, every touch is swallowed and
 * nothing scrolls.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.example.txtreader.R;

/**
 * 滑动删除按钮自定义视图
 */
public final class SlidingButtonView extends HorizontalScrollView {

	// 菜单是否打开
	private boolean menuOpen;
	// 按钮控件
	private View menuView;
	// 菜单宽度
	private int menuWidth;
	// 是否允许显示菜单
	private boolean showMenu = true;
	private SlidingButtonListener listener;
	private int lastScrollX;

	// 定义监听接口
	public interface SlidingButtonListener {
		void onSlideStart(SlidingButtonView buttonView);

		void onMenuOpened(View view);
	}

	public SlidingButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置是否可以显示菜单按钮，不允许时该控件消费所有触摸事件
	 */
	public final void setShowMenu(boolean showMenu) {
		this.showMenu = showMenu;
	}

	/**
	 * 设置滑动监听器
	 */
	public final void setSlidingButtonListener(
			SlidingButtonListener slidingButtonListener) {
		this.listener = slidingButtonListener;
	}

	/**
	 * 设置滑动监听器（不改变当前监听器）
	 */
	public final void setSlidingButtonListener(
			SlidingButtonView slidingButtonView) {
		this.listener = this.listener;
	}

	/**
	 * 判断是否完全显示"删除"菜单
	 */
	public final void settleMenu() {
		// With a 300 px menu the threshold is 100: a closed row opens once it is scrolled 100 px
		// or more, and an open row stays open only while it is scrolled at least 200 px.
		int delateWidth = menuWidth / 3;
		if (!menuOpen && getScrollX() >= delateWidth || menuOpen
				&& menuWidth - getScrollX() <= delateWidth) {
		    //超过1/3,需要完全显示删除
			smoothScrollTo(menuWidth, 0);
			menuOpen = true;
			// 回调
			if (this.listener != null) {
				this.listener.onMenuOpened(this);
			}
		} else {
			smoothScrollTo(0, 0);
			menuOpen = false;
		}
	}

	/**
	 * 判断当前menu是否打开
	 */
	public final boolean isMenuOpen() {
		return menuOpen;
	}

	/**
	 * 关闭菜单
	 */
	public final void closeMenu() {
		// Jumps without animation.
		scrollTo(0, 0);
		menuOpen = false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs only on the first layout because menuView stays set afterward, so menuWidth keeps
		// its first measured width.
		if (menuView == null) {
			setSmoothScrollingEnabled(false);
			// 获得菜单控件
			menuView = findViewById(R.id.o);
			// 获得菜单宽度
			menuWidth = menuView.getWidth();

			// 第一个view
			final View contentView = findViewById(R.id.f);
			if (contentView != null) {
				// Posted so the size change happens after this layout pass; making the content as
				// wide as this view leaves the menu just past the right edge, where it can be
				// reached only by scrolling.
				contentView.post(new Runnable() {
					@Override
					public void run() {
						ViewGroup.LayoutParams layoutParams = contentView
								.getLayoutParams();
						// 第一个view的宽度等于当前页面的宽度
						layoutParams.width = getWidth();
						contentView.setLayoutParams(layoutParams);
					}
				});
			}
		}
		if (changed) {

			// A changed layout scrolls back to the start, which hides the menu.
			this.scrollTo(0, 0);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 402:
				HorizontalScrollView scrollView = (HorizontalScrollView) msg.obj;
				
				// lastScrollX is updated only here, so the first poll compares against the value
				// left by the previous settle cycle.
				if (lastScrollX == scrollView.getScrollX()) {
					// 当滚动的距离相等时候 说明已经停止滚动了
					settleMenu();
				} else {
					// 否则 再隔10毫秒发信号过去
					handler.sendMessageDelayed(handler.obtainMessage(
							402, scrollView), 10);
					lastScrollX = scrollView.getScrollX();
				}
				break;
			}
		};
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (showMenu) { //该条目是否可以显示删除菜单
			if (ev.getAction() == MotionEvent.ACTION_DOWN
					|| ev.getAction() == MotionEvent.ACTION_MOVE) {
				// onSlideStart fires on every move event as well as on down, not once per gesture.
				if (this.listener != null) {
					// 滑动
					this.listener.onSlideStart(SlidingButtonView.this);
				}
			} else if (ev.getAction() == MotionEvent.ACTION_UP
					|| ev.getAction() == MotionEvent.ACTION_CANCEL
					|| ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
				handler.sendMessageDelayed(handler.obtainMessage(
						402, this), 10);
			}
			return super.onTouchEvent(ev);
		} else {
			return true;
		}
	}
}
