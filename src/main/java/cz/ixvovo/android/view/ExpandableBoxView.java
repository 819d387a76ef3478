/*
 * Builds a drop-down box: items sit in a container separated by dividers, the first child is the
 * current selection, and the root's height animates between one row and the summed height of all
 * rows. A tap on an item or on the arrow while collapsed expands the box; tapping an item while
 * expanded swaps it into first place and collapses. Each item carries an int id, kept as its view
 * id when it has none and otherwise in a tag under ID_TAG_KEY, and every lookup checks both
 * places. init creates root and container, which every other method relies on.
 */
package cz.ixvovo.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.ixvovo.android.R;

public class ExpandableBoxView extends FrameLayout implements View.OnClickListener {

    /**
     * Used as a tag key for item ids on views that already carry their own view id. View.setTag
     * takes only a resource id as its key.
     */
    protected static final int ID_TAG_KEY = R.id.expandable_box_item_id;

    protected ViewGroup root;
    protected ViewGroup container;
    protected int collapsedHeight;
    /**
     * One collapsed-row height per item plus one dp per divider, summed by addItem and addDivider
     * and reset by clear.
     */
    protected int expandedHeight;
    /**
     * -1 means no selection is recorded; getSelectedId then falls back to the first child.
     */
    protected int selectedId = -1;
    protected boolean expanded;

    public ExpandableBoxView(Context context) {
        super(context);
        init(null, 0);
    }

    public ExpandableBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ExpandableBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void addItem(int id, String value) {
        TextView item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.expendable_box_default_item_view, null, false);
        item.setText(value);
        addItem(id, item);
    }

    public void addCustomItem(int id, View view) {
        addItem(id, view);
    }

    /**
     * Reorders and records the selection without animating or collapsing; unknown ids are ignored.
     */
    public void setSelectedValueById(int id) {
        if (container != null) {
            int position = getViewIndexById(id);
            if (position != -1) {
                select(container.getChildAt(position));
            }
        }
    }

    /**
     * Returns the view with this id wherever it sits, not only the selected one, or null when it
     * is absent.
     */
    public View getSelectedViewById(int id) {
        int position = getViewIndexById(id);
        if (position != -1) {
            return container.getChildAt(position);
        }
        return null;
    }

    public int getSelectedId() {
        int selectedId = this.selectedId;
        // With nothing recorded, the first child counts as selected; an empty box returns -1.
        if (selectedId == -1) {
            if (hasItems()) {
                View child = container.getChildAt(0);
                selectedId = child.getId();
                if (selectedId == -1) {
                    selectedId = (int) child.getTag(ID_TAG_KEY);
                }
            }
        }
        return selectedId;
    }

    @Override
    public void onClick(View view) {
        // While collapsed, a tap only opens the list and leaves the selection alone.
        if (!expanded) {
            expand();
        } else {
            select(view);
            collapse();
        }
    }

    public void clear() {
        if (container != null) {
            container.removeAllViews();
            expandedHeight = 0;
            selectedId = -1;
            collapse();
        }
    }

    /**
     * Resolves the clicked view's id the same way addItem stored it.
     */
    private void select(View view) {
        int selectedID = selectedId;
        int newID = view.getId();
        if (newID == -1) newID = (int)view.getTag(ID_TAG_KEY);
        if (selectedID != newID) {
            // Swaps the clicked view with the first child by removing and reinserting: for [A,
            // divider, B, divider, C] with C at 4, removing A and C leaves [divider, B, divider],
            // then inserting C at 0 and A at 4 gives [C, divider, B, divider, A], so dividers stay
            // between items.
            View previousSelectedView = container.getChildAt(0);
            int newItemPosition = getViewIndexById(newID);
            if (newItemPosition != -1) {
                View newSelectedView = container.getChildAt(newItemPosition);
                container.removeView(previousSelectedView);
                container.removeView(newSelectedView);
                container.addView(newSelectedView, 0);
                // Focusability and right margin depend on position, so both moved views are
                // refreshed.
                setupEditTextClicks(newSelectedView, 0); // Reinitialise focus EditText
                setupRightMargin(newSelectedView, 0); // Reinitialize right margin
                container.addView(previousSelectedView, newItemPosition);
                setupEditTextClicks(previousSelectedView, newItemPosition); // Reinitialise focus EditText
                setupRightMargin(previousSelectedView, newItemPosition); // Reinitialize right margin
            }
        }
        selectedId = newID;
    }

    private int getViewIndexById(int id) {
        if (container != null) {
            // Returns the first match; a child with neither a view id nor a tag keeps -1 and
            // matches only a search for -1.
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                int childId = child.getId();
                if (childId == -1) {
                    Object tag = child.getTag(ID_TAG_KEY);
                    if (tag != null) childId = (int) tag;
                }
                if (childId == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void addItem(int id, View view) {
        if (container != null) {
            // An existing view id is left untouched and the item id goes into the tag instead.
            if (view.getId() == -1) view.setId(id);
            else view.setTag(ID_TAG_KEY, id);

            int collapsedHeight = getResources().getDimensionPixelSize(R.dimen.expandable_box_collapsed_height);
            // Raises short views to at least one collapsed row.
            if (view.getMinimumHeight() < collapsedHeight) view.setMinimumHeight(collapsedHeight);
            view.setOnClickListener(this);
            // The first item added becomes the selection, and dividers go only between items, so n
            // items get n-1 dividers.
            if (container.getChildCount() == 0) selectedId = id;
            if (container.getChildCount() >= 1) addDivider();
            // The child count here is the index the view will take, since any divider is already
            // in place.
            setupEditTextClicks(view, container.getChildCount());
            setupEditTextClicks(view, container.getChildCount());
            container.addView(view);
            // Each item adds one collapsed-row height, whatever its own measured height.
            expandedHeight += getResources().getDimensionPixelSize(R.dimen.expandable_box_collapsed_height);
        }
    }

    /**
     * Only an EditText at position 0 is focusable; the others lose focus, so a tap on them reaches
     * onClick and selects them instead of focusing them.
     */
    private void setupEditTextClicks(View view, int position) {
        if (view instanceof EditText) {
            if (position == 0) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
            } else {
                view.setFocusable(false);
            }
        }
    }

    /**
     * The first item gets a right margin of at least the arrow container's width so its content
     * clears the arrow, and the other items get none; the layout params must be
     * MarginLayoutParams, and the width read here is 0 before layout.
     */
    private void setupRightMargin(View view, int position) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int width = root.findViewById(R.id.arrow_dropdown_container).getWidth();
        if (position == 0) {
            if (params.rightMargin >= width) return;
            params.rightMargin = width;
        } else {
            if (params.rightMargin == 0) return;
            params.rightMargin = 0;
        }
        view.setLayoutParams(params);
    }

    private void addDivider() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.divider, null, false);
        container.addView(view);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Adds one dp, converted to pixels, for the divider.
        if (metrics != null) expandedHeight += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
    }

    private void expand() {
        if (!hasItems()) return;
        // expanded flips before the animation starts, so a tap during it is handled as a tap on an
        // open box.
        expanded = true;
        // Starts from the current height rather than from collapsedHeight.
        ValueAnimator animator = ValueAnimator.ofInt(getHeight(), expandedHeight);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                View arrow = ExpandableBoxView.this.findViewById(R.id.arrow_dropdown);
                if (arrow != null) {
                    // 180 degrees marks the open state; collapse sets it back to 0.
                    arrow.setRotation(180);
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = root.getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                root.setLayoutParams(params);
                root.requestLayout();
            }
        });
        animator.start();
    }

    private void collapse() {
        // Returns early when already closed, so clear on a closed box only empties it.
        if (!expanded) return;
        expanded = false;
        if (container != null) {
            ValueAnimator animValue = ValueAnimator.ofInt(getHeight(), collapsedHeight);
            animValue.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    View arrow = ExpandableBoxView.this.findViewById(R.id.arrow_dropdown);
                    if (arrow != null) {
                        arrow.setRotation(0);
                    }

                    // When the first item is an EditText, it gets focus and the soft keyboard once
                    // the box has closed.
                    if (container != null && container.getChildCount() != 0) {
                        View child = container.getChildAt(0);
                        if (child instanceof EditText) {
                            child.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(child, InputMethodManager.SHOW_FORCED);
                        }
                    }
                }
            });
            animValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams params = root.getLayoutParams();
                    params.height = (int) animation.getAnimatedValue();
                    root.requestLayout();
                }
            });

            animValue.start();
        }
    }

    private boolean hasItems() {
        return container != null && container.getChildCount() != 0;
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflates the layout into this view; the arrow container then toggles between the two
        // states.
        View view = inflate(getContext(), R.layout.expendable_box_view, this);
        root = (ViewGroup) view.findViewById(R.id.root);
        container = (ViewGroup) view.findViewById(R.id.container);
        expanded = false;
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.expandable_box_collapsed_height);
        view.findViewById(R.id.arrow_dropdown_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) collapse();
                else expand();
            }
        });
    }
}
