/*
 * Extends the dashboard tile with a track layout and a driver row whose icon shows how the driver
 * was identified. The constructors only forward to the base class, which inflates the layout named
 * by the overridden property. setDriver hides the row when it has no data, clears the row's icons,
 * and reveals one icon chosen by the sign-in type.
 */
package cz.ixvovo.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.children
import cz.ixvovo.android.R
import cz.ixvovo.android.model.Trasa

class DashboardTrackTile : DashboardTile {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun setDriver(driver: String?, signInType: Trasa.IdentifikaceRidiceEnum?) {
        val container = findViewById<ViewGroup?>(R.id.driver_container)
        // Layouts without a driver row make this call do nothing.
        if (container == null) return
        if (driver == null && signInType == null) {
            container.visibility = View.GONE
            return
        }

        container.findViewById<TextView>(R.id.driver).text = driver
        // Hides every ImageView directly inside the row before the when picks one. A null or
        // unmatched type then shows the name with none of these icons.
        container.children.forEach {
            if (it is ImageView) {
                it.visibility = View.GONE
            }
        }
        // Three RFID variants share the rfid icon. For example, RFID_SEA shows rfid while
        // RFID_64BIT shows dallas.
        when (signInType) {
            Trasa.IdentifikaceRidiceEnum.RFID_OLD,
            Trasa.IdentifikaceRidiceEnum.RFID_32BIT,
            Trasa.IdentifikaceRidiceEnum.RFID_SEA ->
                findViewById<View>(R.id.rfid).visibility = View.VISIBLE

            Trasa.IdentifikaceRidiceEnum.RFID_64BIT ->
                findViewById<View>(R.id.dallas).visibility = View.VISIBLE

            Trasa.IdentifikaceRidiceEnum.RFID_20ASCII ->
                findViewById<View>(R.id.tachograf).visibility = View.VISIBLE

            Trasa.IdentifikaceRidiceEnum.ExterniAplikace ->
                findViewById<View>(R.id.phone).visibility = View.VISIBLE

            Trasa.IdentifikaceRidiceEnum.Neprirazeny ->
                findViewById<View>(R.id.unlisted).visibility = View.VISIBLE

            else -> {}
        }
        container.visibility = View.VISIBLE
    }

    @get:LayoutRes
    override val layout: Int
        get() = R.layout.dashboard_track_tile
}
