/*
 * Stand-in for eu.erikw.PullToRefreshListView (erikwt/PullToRefresh-ListView, a source-only library
 * no registry serves), written from the app's calls: a ListView whose first row is a refresh header
 * (layout ptr_header: ptr_id_image, ptr_id_text, ptr_id_spinner). Pulling the list down from its
 * top past the header's height and letting go calls OnRefreshListener.onRefresh; onRefreshComplete
 * hides the header again.
 */
package eu.erikw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.android.R;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private enum State { PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING }

	/** The header moves by half the finger's way. */
	private static final float FRICTION = 2f;

	private View header;
	private View image;
	private View spinner;
	private TextView text;
	private int headerHeight;
	private State state = State.PULL_TO_REFRESH;
	private float pullStartY = -1;
	private boolean pulling;
	private String textPull = "", textRelease = "", textRefreshing = "";
	private OnRefreshListener onRefreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		header = LayoutInflater.from(getContext()).inflate(R.layout.ptr_header, this, false);
		image = header.findViewById(R.id.ptr_id_image);
		spinner = header.findViewById(R.id.ptr_id_spinner);
		text = header.findViewById(R.id.ptr_id_text);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		// Not selectable, so taps on it reach no OnItemClickListener.
		addHeaderView(header, null, false);
		setState(State.PULL_TO_REFRESH);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setTextPullToRefresh(String s) {
		textPull = s;
		setState(state);
	}

	public void setTextReleaseToRefresh(String s) {
		textRelease = s;
		setState(state);
	}

	public void setTextRefreshing(String s) {
		textRefreshing = s;
		setState(state);
	}

	/** Ends a refresh: the header goes back out of sight. */
	public void onRefreshComplete() {
		setState(State.PULL_TO_REFRESH);
	}

	private void setState(State newState) {
		state = newState;
		switch (state) {
			case PULL_TO_REFRESH:
				text.setText(textPull);
				if (!pulling) setHeaderOffset(-headerHeight);
				break;
			case RELEASE_TO_REFRESH:
				text.setText(textRelease);
				break;
			case REFRESHING:
				text.setText(textRefreshing);
				setHeaderOffset(0);
				break;
		}
		image.setVisibility(state == State.REFRESHING ? GONE : VISIBLE);
		spinner.setVisibility(state == State.REFRESHING ? VISIBLE : GONE);
	}

	/** A negative top padding hides that much of the header. */
	private void setHeaderOffset(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pullStartY = -1;
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (state == State.REFRESHING || getFirstVisiblePosition() != 0) break;
				if (pullStartY < 0) pullStartY = ev.getY();
				float pulled = (ev.getY() - pullStartY) / FRICTION;
				if (pulled > 0) {
					pulling = true;
					setState(pulled > headerHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
					setHeaderOffset((int) pulled - headerHeight);
					return true;
				}
				if (pulling) {
					pulling = false;
					setState(State.PULL_TO_REFRESH);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pullStartY = -1;
				if (!pulling) break;
				pulling = false;
				if (state == State.RELEASE_TO_REFRESH) {
					setState(State.REFRESHING);
					if (onRefreshListener != null) onRefreshListener.onRefresh();
				} else {
					setState(State.PULL_TO_REFRESH);
				}
				// The list saw only the down event: cancel it so the pull clicks no row.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
		}
		return super.onTouchEvent(ev);
	}
}
