/*
 * Builds a dashboard tile view that inflates its own layout into itself and offers setters for an
 * icon, the icon's tint and two text sections. Every constructor inflates the resource returned by
 * the open layout property, so a subclass can swap the layout by overriding it. A replacement
 * layout must still contain each view id these setters look up. The setters find child views by id
 * on every call rather than caching them. A null text hides its line.
 */
package cz.ixvovo.android.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import cz.ixvovo.android.R

open class DashboardTile : ConstraintLayout {

    constructor(context: Context) : super(context) {
        // The layout property is read during construction, so an override must return its value
        // without relying on subclass fields.
        inflate(getContext(), layout, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(getContext(), layout, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(getContext(), layout, this)
    }

    fun setIcon(@DrawableRes  icon: Int) {
        findViewById<AppCompatImageView>(R.id.icon).setImageResource(icon)
    }

    fun setSection1(text1: String?, text2: String?) {

        findViewById<TextView>(R.id.text1_1).apply {
            text = text1
            visibility = text1?.let { View.VISIBLE } ?: View.GONE
            // A TextView marquee only scrolls while selected, so selection is set here even when
            // the line is hidden.
            isSelected = true
        }
        findViewById<TextView>(R.id.text1_2).apply {
            text = text2
            visibility = if (text2 != null) View.VISIBLE else View.GONE
            isSelected = true
        }
    }

    /**
     * Sets the third line first, then hands the first two lines to the two-argument overload.
     */
    fun setSection1(text1: String?, text2: String?, text3: String?) {

        findViewById<TextView>(R.id.text1_3).apply {
            text = text3
            visibility = text3?.let { View.VISIBLE } ?: View.GONE
            isSelected = true
        }
        setSection1(text1, text2)
    }

    fun setSection2(text1: String?, text2: String?) {

        // When both texts are null, the separator and the whole second section are hidden.
        // Otherwise both are shown, and each line's own visibility is set below.
        if (text1 == null && text2 == null) {
            findViewById<View>(R.id.separator).visibility = View.GONE
            findViewById<View>(R.id.section_2).visibility = View.GONE
        } else {
            findViewById<View>(R.id.separator).visibility = View.VISIBLE
            findViewById<View>(R.id.section_2).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.text2_1).apply {
            text = text1
            visibility = text1?.let { View.VISIBLE } ?: View.GONE
            isSelected = true
        }
        findViewById<TextView>(R.id.text2_2).apply {
            text = text2
            visibility = if (text2 != null) View.VISIBLE else View.GONE
            isSelected = true
        }
    }

    /**
     * Passing true makes every text line single-line and scrolling. Passing false allows multiple
     * lines, ends overflow with an ellipsis and clears selection.
     */
    fun setMarqueeOn(value: Boolean) {
        arrayOf(
            findViewById<TextView>(R.id.text1_1),
            findViewById<TextView>(R.id.text1_2),
            findViewById<TextView>(R.id.text1_3),
            findViewById<TextView>(R.id.text2_1),
            findViewById<TextView>(R.id.text2_2),
        ).forEach {
            it.isSingleLine = value
            it.ellipsize = if (value) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
            it.isSelected = value
        }

    }


    fun setIconColor(@ColorInt color: Int) {
        findViewById<AppCompatImageView>(R.id.icon).setColorFilter(color)
    }

    /**
     * This is the layout inflated by every constructor, and subclasses override it to supply their
     * own resource.
     */
    @get:LayoutRes
    open val layout: Int get() = R.layout.dashboard_tile

}
