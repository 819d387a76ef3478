package cz.ixvovo.android.view;

import android.content.Context;
import android.util.AttributeSet;

import cz.ixvovo.android.common.OnBeforeTabChangedListener;

public class FragmentTabHostBefore extends FragmentTabHost {
	
	private OnBeforeTabChangedListener mListener;

	public FragmentTabHostBefore(Context context) {
		super(context);
	}

	public FragmentTabHostBefore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBeforeTabChangedListener(OnBeforeTabChangedListener onBeforeTabChangedListener) {
		mListener = onBeforeTabChangedListener;
	}

	/**
	 * The listener runs before the switch, so it still sees the old tab as current. Both the index
	 * and the tag paths notify it.
	 */
	@Override
	public void setCurrentTab(int index) {
		if (mListener != null) {
			mListener.beforeTabChanged(index);
		}
		super.setCurrentTab(index);
	}
	
	@Override
	public void setCurrentTabByTag(String tag) {
		if (mListener != null) {
			mListener.beforeTabChanged(tag);
		}
		super.setCurrentTabByTag(tag);
	}
	
}
