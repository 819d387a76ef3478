package cz.ixvovo.android.view;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * CursorAdapter with section rows between the cursor rows. initializeSections maps list positions
 * (counting the sections before them) to section objects. The lists using it are pull-to-refresh
 * lists, whose first row is the refresh header, so list positions are adapter positions + 1.
 */
public abstract class CursorSectionAdapter extends CursorAdapter {

	/** Rows the list shows before the adapter's rows (the pull-to-refresh header). */
	private static final int LIST_HEADER_ROWS = 1;

	private final LayoutInflater mInflater;
	private SortedMap<Integer, Object> mSections = new TreeMap<>();

	public CursorSectionAdapter(Context context) {
		super(context, null, false);
		mInflater = LayoutInflater.from(context);
	}

	protected abstract SortedMap<Integer, Object> initializeSections(Cursor cursor);

	protected abstract boolean isSection(int position);

	protected abstract void bindSeparatorView(View view, Context context, Object section);

	protected abstract View newSeparatorView(Context context, Object section, ViewGroup parent);

	public LayoutInflater getInflater() {
		return mInflater;
	}

	public SortedMap<Integer, Object> getListSections() {
		return mSections;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Sections first: the swap notifies the list, which then asks for the new count.
		SortedMap<Integer, Object> sections = newCursor != null ? initializeSections(newCursor) : null;
		mSections = sections != null ? sections : new TreeMap<>();
		return super.swapCursor(newCursor);
	}

	/** Cursor row of an adapter position that is not a section. */
	private int getCursorPosition(int position) {
		return position - mSections.headMap(position).size();
	}

	/** Cursor row of a list position as given by the list's item click (header included). */
	public int getRealItemPosition(int listPosition) {
		return getCursorPosition(listPosition - LIST_HEADER_ROWS);
	}

	/** List position (header included) of a cursor row, for ListView.setSelection. */
	public int getScrollItemPosition(int cursorPosition) {
		int position = cursorPosition;
		for (int key : mSections.keySet()) {
			if (key > position) break;
			position++;
		}
		return position + LIST_HEADER_ROWS;
	}

	@Override
	public int getCount() {
		Cursor c = getCursor();
		return c == null ? 0 : c.getCount() + mSections.size();
	}

	@Override
	public Object getItem(int position) {
		if (mSections.containsKey(position)) return mSections.get(position);
		return super.getItem(getCursorPosition(position));
	}

	@Override
	public long getItemId(int position) {
		if (mSections.containsKey(position)) return -1;
		return super.getItemId(getCursorPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mSections.containsKey(position) ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSection(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isSection(position)) {
			Object section = mSections.get(position);
			View v = convertView != null ? convertView : newSeparatorView(mContext, section, parent);
			bindSeparatorView(v, mContext, section);
			return v;
		}
		return super.getView(getCursorPosition(position), convertView, parent);
	}
}
