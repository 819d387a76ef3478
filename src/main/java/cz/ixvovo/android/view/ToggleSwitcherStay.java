/*
 * Two-image on/off switch that looks up its own child ids. setChecked stores the state and shows
 * the on or off drawables. getChecked returns the last stored value, which defaults to true before
 * any call, while the images stay as inflated until setChecked runs.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cz.ixvovo.android.R;

public class ToggleSwitcherStay extends RelativeLayout {

    private ImageView left;
    private ImageView right;
    private boolean isChecked = true;
    
    public ToggleSwitcherStay(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    public void setChecked(boolean checked) {
        isChecked = checked;
        // The lookups happen on the first call and are cached, so this must run once the children
        // with these ids have been inflated.
        if (left == null)
            left = (ImageView) findViewById(R.id.switcherStayLeft);
        if (right == null)
            right = (ImageView) findViewById(R.id.switcherStayRight);

        if (isChecked) {
            right.setImageResource(R.drawable.switcher_on);
            left.setImageResource(R.drawable.switcher_knob);
        } else {
            right.setImageResource(R.drawable.switcher_knob_off);
            left.setImageResource(R.drawable.switcher_off);
        }
    }
    
    public boolean getChecked() {
        return isChecked;
    }
}
