/*
 * Lets the user step through the selected vehicle's zarizeni entries one at a time, using arrow
 * buttons or horizontal swipes, and open a control dialog for the entry on screen. The vehicle is
 * read from VozidloMeta on first use and cached; handleNotification clears that cache so the
 * entries are read again after a pushed result. The current entry is tracked by selectedOutput and
 * found in the list by matching Nazev, so when two entries share a name, the first match wins.
 * Server replies for the two external-device request types either close the progress dialog or
 * show a generic error alert.
 */
package cz.ixvovo.android

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.volley.VolleyError
import cz.ixvovo.android.common.DialogHelper
import cz.ixvovo.android.model.CallRoot
import cz.ixvovo.android.model.ExterniZarizeni
import cz.ixvovo.android.model.Vozidlo
import cz.ixvovo.android.network.KJPDARequest
import cz.ixvovo.android.network.NetworkUtils
import cz.ixvovo.android.provider.VozidloMeta
import cz.ixvovo.android.view.OnSwipeTouchListener
import org.json.JSONObject

class ActivityExternalOutputs : ActivityRoot(), KJPDARequest.KJPDAListener
{
	private lateinit var selectedOutput: ExterniZarizeni

	private lateinit var swipe: OnSwipeTouchListener

	private var selectedVehicle: Vozidlo? = null

	// Reads the vehicle on first access and keeps it. Setting selectedVehicle back to null makes
	// the next access read it again.
	val vehicle: Vozidlo
		get()
		{
			if (selectedVehicle == null)
			{
				selectedVehicle = VozidloMeta.getVybraneVozidlo()
			}
			return selectedVehicle!!
		}

	// While true, further taps on the control button are ignored. This stops one burst of taps
	// from opening several dialogs.
	private var blockClick = false

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_external_outputs)
		findViewById<View>(R.id.arrow_left).setOnClickListener { previousOutput() }
		findViewById<View>(R.id.arrow_right).setOnClickListener { nextOutput() }
		findViewById<View>(R.id.btn_control).setOnClickListener { showControlDialog() }
		// The list needs at least one entry. The first entry is shown when the screen opens.
		selectedOutput = vehicle.zarizeni[0]
		updateView(0)

		// The swipe listener is created here, before it is attached below, because the lateinit
		// field would throw if it were read first.
		initSwipeListener()
		val swipeCatcher = findViewById<View>(R.id.swipe_catcher)
		swipeCatcher.setOnTouchListener(swipe)
	}

	// The counter starts at 1 and stops at the matched position plus one. With 3 entries and the
	// match at position 1, index becomes 2. A match at position 2 gives 3, which wraps to 0. With
	// no match, index ends at size + 1 and also wraps to 0.
	fun nextOutput()
	{
		var index = 1
		for (externiZarizeni in vehicle.zarizeni)
		{
			if (externiZarizeni.Nazev == selectedOutput.Nazev) break
			index++
		}
		if (index >= vehicle.zarizeni.size) index = 0
		selectedOutput = vehicle.zarizeni[index]
		updateView(index)
	}

	// The counter starts at -1, so it ends one below the matched position. A match at position 2
	// gives 1. A match at position 0 gives -1, which wraps to the last entry, and so does no match
	// at all.
	fun previousOutput()
	{
		var index = -1
		for (externiZarizeni in vehicle.zarizeni)
		{
			if (externiZarizeni.Nazev == selectedOutput.Nazev) break
			index++
		}
		if (index < 0) index = vehicle.zarizeni.size - 1
		selectedOutput = vehicle.zarizeni[index]
		updateView(index)
	}

	private fun initSwipeListener()
	{
		// A left swipe moves forward and a right swipe moves back. Vertical swipes and taps do
		// nothing.
		swipe = object : OnSwipeTouchListener(this@ActivityExternalOutputs)
		{
			override fun onSwipeLeft()
			{
				nextOutput()
			}

			override fun onSwipeRight()
			{
				previousOutput()
			}

			override fun onSwipeBottom()
			{
			}

			override fun onSwipeTop()
			{

			}

			override fun onTap()
			{

			}
		}
	}

	private fun showControlDialog()
	{
		if (blockClick) return
		blockClick = true
		val frag = FragExternalOutput.newInstance(selectedOutput)
		frag.show(supportFragmentManager, "external")
		// The block is lifted one second later on the main thread.
		Handler(Looper.getMainLooper()).postDelayed({ blockClick = false }, 1000)
	}

	// index is zero-based but is shown one-based, so with 5 entries, index 1 appears as "2 / 5".
	private fun updateView(index: Int)
	{
		val currentText = (index + 1).toString() + " / " + vehicle.zarizeni.size
		findViewById<TextView>(R.id.output_index).text = currentText
		findViewById<TextView>(R.id.output_name).text = selectedOutput.Nazev
		// getStateText gives a string resource id, which is resolved here.
		findViewById<TextView>(R.id.output_status).text = getString(selectedOutput.getStateText())
	}

	// A pushed result is stored by ActivityRoot; the vehicle is read again to show it.
	override fun handleNotification(intent: Intent, success: Boolean)
	{
		super.handleNotification(intent, success)
		// Clearing the cache forces the vehicle getter to read fresh data from VozidloMeta.
		selectedVehicle = null
		// If the selected name is no longer present, indexOfFirst gives -1, and the view falls
		// back to the first entry.
		val index = vehicle.zarizeni.indexOfFirst { it.Nazev == selectedOutput.Nazev }.coerceAtLeast(0)
		selectedOutput = vehicle.zarizeni[index]
		updateView(index)
	}

	override fun onResponse(response: JSONObject?, type: KJPDARequest.KJPDARequestType?)
	{
		when (type)
		{
			// Only these two request types are handled; replies of any other type are ignored.
			KJPDARequest.KJPDARequestType.stavExternichZarizeni, KJPDARequest.KJPDARequestType.nastavExterniZarizeni ->
			{
				val call = NetworkUtils.INSTANCE.parse(response,
					CallRoot::class.java
				)
				// A Status of 0 counts as success. Any other status goes through onVolleyError
				// with a null error, so it shows the same alert as a network failure.
				if (call.Status == 0) DialogHelper.INSTANCE.dismissProgressDialog() else onVolleyError(
					null,
					type
				)
			}
			else ->
			{
			}
		}
	}

	// The error is not inspected; every failure closes the progress dialog and shows the same
	// alert.
	override fun onVolleyError(error: VolleyError?, type: KJPDARequest.KJPDARequestType?)
	{
		DialogHelper.INSTANCE.dismissProgressDialog()
		DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, null, supportFragmentManager)
	}

	override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType?)
	{
		DialogHelper.INSTANCE.dismissProgressDialog()
		DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, null, supportFragmentManager)
	}
}
