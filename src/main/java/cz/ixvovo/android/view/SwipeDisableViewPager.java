/*
 * A ViewPager whose touch handling can be switched off so swipes never change page.
 */
package cz.ixvovo.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be switched off; pages can still be set from code.
 */
public class SwipeDisableViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public SwipeDisableViewPager(Context context) {
		super(context);
	}

	public SwipeDisableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Short-circuits: when disabled, super never sees the event, so no drag is tracked and
		// false is returned.
		return pagingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here also leaves the touches to the pager's child views.
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}
}
