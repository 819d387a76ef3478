/*
 * Lists the area alerts of one vehicle, shows an empty view when there are none, and opens
 * ActivitySecuredAreaDetail either for a tapped area or, from the header's add button, with no
 * area. The first list comes from the intent, keeping only entries with a positive AlertID and a
 * PolomerOblasti that converts to a positive Int. In onResume, the list is loaded from the server
 * if the screen was paused before or that list is empty; otherwise the list already held is shown.
 * A server reply replaces the whole list with every entry under "Alerty", without that filter. The
 * adapter puts a padding row before and after the area rows.
 */
package cz.ixvovo.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import cz.ixvovo.android.common.DialogHelper
import cz.ixvovo.android.common.FAScreen
import cz.ixvovo.android.common.Rtns
import cz.ixvovo.android.model.AlertArea
import cz.ixvovo.android.model.VysledekOperace
import cz.ixvovo.android.network.KJPDARequest
import cz.ixvovo.android.network.NetworkUtils
import cz.ixvovo.android.view.FragHeader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ActivitySecuredAreaList : ActivityRoot(), KJPDARequest.KJPDAListener, FragHeader.HeaderInterface
{
	// A value of -1 means the intent gave no vehicle; fetchAreas then shows an error instead of
	// sending a request.
	private var vehicleId = -1
	private val areaAlerts = ArrayList<AlertArea>()
	// Set in onPause, so returning to this screen, for example after editing in the detail screen,
	// reloads the list from the server.
	private var loadList = false
	private var swipeRefresh: SwipeRefreshLayout? = null

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)

		val bundle = Bundle()
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, FAScreen.AlertyOblastVypis.toString())
		bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, javaClass.simpleName)
		KJPda.getApplication()
			.firebaseAnalytics
			.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

		setContentView(R.layout.activity_secured_area_list)

		val headerFragment = supportFragmentManager.findFragmentById(R.id.header)

		if (headerFragment != null)
		{
			val header: FragHeader = headerFragment as FragHeader
			header.setupForAddItem()
			header.setHeaderListener(this)
		}
		else
		{
			// Without the header there is no way to add an area, so the screen closes. The return
			// skips the rest of setup.
			Log.e("ActivitySos", "header is null")
			Toast.makeText(this, R.string.error_other, Toast.LENGTH_SHORT).show()
			finish()
			return
		}

		swipeRefresh = findViewById(R.id.swipe_refresh)

		// Pulling down to refresh always asks the server again.
		swipeRefresh!!.setOnRefreshListener {
			fetchAreas()}

		val recycler: RecyclerView = findViewById(R.id.recycler)
		recycler.layoutManager = LinearLayoutManager(this)

		vehicleId = intent.getIntExtra("vehicle_id", -1)

		val areaAlerts = intent.getSerializableExtra("areaAlerts") as ArrayList<AlertArea>

		for (alert in areaAlerts)
		{
			// Entries with no positive id or radius are dropped from the intent's list.
			if (alert.AlertID > 0 && alert.PolomerOblasti.toInt() > 0)
			{
				this.areaAlerts.add(alert)
			}
		}
	}

	override fun onResume()
	{
		super.onResume()
		// On the first resume, loadList is still false, so a non-empty filtered list is shown
		// without a request.
		if (loadList || this.areaAlerts.isEmpty())
		{
			loadList = false
			fetchAreas()
		}
		else
		{
			setup()
		}
	}

	public override fun onPause()
	{
		super.onPause()
		loadList = true
	}

	// Builds a new adapter on each call, so the rows always reflect the current areaAlerts.
	private fun setup() {
		val recycler: RecyclerView = findViewById(R.id.recycler)
		if (areaAlerts.isEmpty()) {
			recycler.visibility = View.GONE
			findViewById<View>(R.id.empty).visibility = View.VISIBLE
		} else {
			recycler.adapter = AlertAreaAdapter()
			recycler.visibility = View.VISIBLE
			findViewById<View>(R.id.empty).visibility = View.GONE
		}
	}

	// Each early exit stops the refresh spinner so it does not keep spinning. The reply arrives in
	// onResponse or onVolleyError.
	private fun fetchAreas()
	{
		if (vehicleId == -1)
		{
			swipeRefresh?.isRefreshing = false
			Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this)
			return
		}
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			swipeRefresh?.isRefreshing = false
			Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)
			return
		}

		// The progress dialog is shown only if one is not already showing, so repeated fetches do
		// not stack dialogs.
		if (!DialogHelper.INSTANCE.isProgressDialogShowing())
		{
			DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)
		}

		try
		{
			val request = JSONObject()
			request.put("vozidlo_id", vehicleId)
			NetworkUtils.INSTANCE.makeRequest(
				request,
				this,
				KJPDARequest.KJPDARequestType.AlertSledovaniOblastiSeznam
			)
		}
		catch (e: JSONException)
		{
			showErrorMessage(null)
		}
	}

	// An areaIndex of -1 opens the detail screen with no alertArea extra, meaning a new area. Any
	// other value passes the area at that index.
	private fun openAreaSetup(areaIndex: Int)
	{
		val intent = Intent(this, ActivitySecuredAreaDetail::class.java)
		intent.putExtra("vehicle_id", vehicleId)

		if (areaIndex != -1)
		{
			intent.putExtra("alertArea", areaAlerts[areaIndex])
		}

		startActivity(intent)
	}

	override fun onResponse(response: JSONObject?, type: KJPDARequest.KJPDARequestType?)
	{
		if (!isStatusOk(response))
		{
			showErrorMessage(response)
			return
		}

		// The old list is cleared only after the status check, so a failed reply leaves the
		// current rows in place.
		areaAlerts.clear()

		// A missing "Alerty" array is treated as empty, which leads setup to show the empty view.
		val alerts = if (response == null) { JSONArray() } else { response.optJSONArray("Alerty") ?: JSONArray() }

		for (i in 0 until alerts.length())
		{
			val alert = Gson().fromJson(alerts.get(i).toString(), AlertArea::class.java)
			areaAlerts.add(alert)
		}

		setup()
		DialogHelper.INSTANCE.dismissProgressDialog()
		swipeRefresh?.isRefreshing = false
	}

	override fun onVolleyError(error: VolleyError?, type: KJPDARequest.KJPDARequestType?)
	{
		showErrorMessage(null)
	}

	override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType?)
	{
		// The screen closes when the session cannot be renewed.
		finish()
	}

	private fun isStatusOk(response: JSONObject?): Boolean
	{
		// The reply is accepted only if it is non-null, has a Status field, and that field maps to
		// VysledekOperace.Ok.
		return response != null && response.has("Status") && VysledekOperace.get(response.getInt("Status")) == VysledekOperace.Ok
	}

	private fun showErrorMessage(response: JSONObject?)
	{
		DialogHelper.INSTANCE.dismissProgressDialog()
		swipeRefresh?.isRefreshing = false
		findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
		// Uses the message tied to the reply's Status when there is one, and a generic message
		// otherwise.
		Rtns.ShowAlertDialog(R.string.error,
			if (response != null && response.has("Status")) VysledekOperace.getStringId(VysledekOperace.get(response.getInt("Status"))) else R.string.error_other, this)
	}

	override fun setupHeader()
	{
		//do nothing
	}

	override fun onHeaderSmallBtnClick()
	{
		openAreaSetup(-1)
	}

	override fun onChatClick()
	{
		//do nothing
	}

	// Row types: 0 is the top padding, 1 is an area, and 2 is the bottom padding. With 3 areas,
	// there are 5 rows: position 0 is padding, positions 1 to 3 are areas 0 to 2, and position 4
	// is padding.
	internal inner class AlertAreaAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		private val viewHeader = 0
		private val viewArea = 1
		private val viewFooter = 2

		/**
		 * Any row type other than an area gets the padding layout.
		 */
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val view = if (viewType == viewArea) {
				layoutInflater.inflate(R.layout.item_secured_area, parent, false)
			} else {
				layoutInflater.inflate(R.layout.list_padding, parent, false)
			}

			return AlertAreaViewHolder(view)
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			if (getItemViewType(position) != viewArea) return

			// The top padding row shifts every area down by one position, so the list index is the
			// position minus 1.
			val i = position - 1
			val areaAlert = areaAlerts[i]
			// Active areas are tinted with the accent color, and inactive ones with the subtle
			// color.
			val color = ContextCompat.getColor(
				this@ActivitySecuredAreaList,
				if (areaAlert.Aktivni) R.color.AccentTextColor else R.color.SubtleTextColor
			)

			(holder.itemView.findViewById<View>(R.id.name) as TextView).text = areaAlerts[i].NazevOblasti
			(holder.itemView.findViewById<View>(R.id.icon) as AppCompatImageView).setColorFilter(color)

			// The click handler keeps the index captured at bind time and opens that area's detail
			// screen.
			holder.itemView.setOnClickListener { openAreaSetup(i) }
		}

		override fun getItemCount(): Int {
			// Two extra rows are counted for the top and bottom padding.
			return areaAlerts.size + 2
		}

		override fun getItemViewType(position: Int): Int {
			if (position == 0) return viewHeader
			return if (position == itemCount - 1)
			{
				viewFooter
			}
			else
			{
				viewArea
			}
		}

		/**
		 * Holds only the row view; onBindViewHolder looks up the name and icon views by id each
		 * time it binds.
		 */
		internal inner class AlertAreaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
	}
}
