package cz.ixvovo.android.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * TabHost whose tabs are fragments: the fragment of the current tab is attached to the container
 * given to setup (tagged with the tab tag), the others are detached. A tap on the tab that is
 * already selected goes to the OnSelectedTabClickListener.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	public interface OnSelectedTabClickListener {
		void onSelectedTabClick(int tab, String tag);
	}

	private static final class TabInfo {
		final String tag;
		final Class<?> clss;
		final Bundle args;
		Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	private final ArrayList<TabInfo> mTabs = new ArrayList<>();
	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	private TabHost.OnTabChangeListener mOnTabChangeListener;
	private OnSelectedTabClickListener mOnSelectedTabClickListener;
	private TabInfo mLastTab;
	private boolean mAttached;

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup();
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		super.setOnTabChangedListener(this);
	}

	@Override
	public void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
		mOnTabChangeListener = l;
	}

	public void setOnSelectedTabClickListener(OnSelectedTabClickListener l) {
		mOnSelectedTabClickListener = l;
	}

	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		// The tab's own content is an empty view; the fragment goes into the container.
		tabSpec.setContent(tag -> {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		});
		TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
		if (mAttached) {
			// A fragment restored by the FragmentManager must not show before its tab is chosen.
			info.fragment = mFragmentManager.findFragmentByTag(info.tag);
			if (info.fragment != null && !info.fragment.isDetached()) {
				mFragmentManager.beginTransaction().detach(info.fragment).commit();
			}
		}
		mTabs.add(info);
		addTab(tabSpec);
	}

	@Override
	public void setCurrentTab(int index) {
		if (index == getCurrentTab() && index >= 0 && mOnSelectedTabClickListener != null) {
			mOnSelectedTabClickListener.onSelectedTabClick(index, getCurrentTabTag());
		}
		super.setCurrentTab(index);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Tabs set up after the window is attached switch their fragments from then on.
		mAttached = true;
		if (mFragmentManager == null) return;
		String currentTag = getCurrentTabTag();
		FragmentTransaction ft = null;
		for (TabInfo tab : mTabs) {
			tab.fragment = mFragmentManager.findFragmentByTag(tab.tag);
			if (tab.fragment != null && !tab.fragment.isDetached()) {
				if (tab.tag.equals(currentTag)) {
					mLastTab = tab;
				} else {
					if (ft == null) ft = mFragmentManager.beginTransaction();
					ft.detach(tab.fragment);
				}
			}
		}
		ft = doTabChanged(currentTag, ft);
		if (ft != null) {
			ft.commit();
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (mAttached) {
			FragmentTransaction ft = doTabChanged(tabId, null);
			if (ft != null) ft.commit();
		}
		if (mOnTabChangeListener != null) {
			mOnTabChangeListener.onTabChanged(tabId);
		}
	}

	private FragmentTransaction doTabChanged(String tag, FragmentTransaction ft) {
		TabInfo newTab = null;
		for (TabInfo tab : mTabs) {
			if (tab.tag.equals(tag)) newTab = tab;
		}
		if (newTab == null || mLastTab == newTab) return ft;
		if (ft == null) ft = mFragmentManager.beginTransaction();
		if (mLastTab != null && mLastTab.fragment != null) {
			ft.detach(mLastTab.fragment);
		}
		if (newTab.fragment == null) {
			newTab.fragment = mFragmentManager.getFragmentFactory()
					.instantiate(mContext.getClassLoader(), newTab.clss.getName());
			newTab.fragment.setArguments(newTab.args);
			ft.add(mContainerId, newTab.fragment, newTab.tag);
		} else {
			ft.attach(newTab.fragment);
		}
		mLastTab = newTab;
		return ft;
	}
}
