/*
 * Shows and changes a vehicle's alert settings as one box per alert kind, each backed by an
 * AlertStatus kept in the box view's tag and by an alert ID field. Every resume calls fetchList,
 * which sends a list request and an area-availability request; their answers reach onResponse,
 * which rebuilds all boxes through updateUi or sets up the area box. Tapping one of the seven
 * toggle boxes goes through switchOrCreateAlert to an edit request for a known alert or a create
 * request for a missing one. lastAlertEdited remembers which type was sent, so the success
 * response can flip that box locally through switchAlertStatus. Area, speed and SOS settings are
 * passed on to separate activities with the vehicle ID, the alert ID and the current state.
 */
package cz.ixvovo.android

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.VolleyError
import com.google.gson.Gson
import cz.ixvovo.android.common.DialogHelper
import cz.ixvovo.android.common.FAScreen
import cz.ixvovo.android.common.Rtns
import cz.ixvovo.android.common.SharedSettingsHelper
import cz.ixvovo.android.common.Utils
import cz.ixvovo.android.model.AlertArea
import cz.ixvovo.android.model.AlertStatus
import cz.ixvovo.android.model.AlertType
import cz.ixvovo.android.model.AlertType.*
import cz.ixvovo.android.model.VysledekOperace
import cz.ixvovo.android.model.VysledekOperace.NepristupnyModulAlerty
import cz.ixvovo.android.network.KJPDARequest
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType.*
import cz.ixvovo.android.network.NetworkUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every makeRequest call here passes this activity as the listener, so all results come back
 * through onResponse, onVolleyError or onReauthenticateError.
 */
class ActivityAlerts : ActivityRoot(), KJPDARequest.KJPDAListener {

    /**
     * Each box carries its AlertStatus in its tag. resetStatus installs fresh ones on every list
     * response, and click handlers, switch methods and setup methods cast the tag back to
     * AlertStatus.
     */
    private lateinit var boxArea: View
    private lateinit var boxSpeed: View
    private lateinit var boxSos: View
    private lateinit var boxEngine: View
    private lateinit var boxObdDisconnect: View
    private lateinit var boxObdError: View
    private lateinit var boxBattery: View
    private lateinit var boxShock: View
    private lateinit var boxUnitActivity: View
    private lateinit var boxCrash: View

    /**
     * Set just before a create or edit request is sent and read when its response arrives, to pick
     * the box to flip. If a second tap is sent before the first answer, this holds the later type
     * for both responses.
     */
    private var lastAlertEdited: AlertType? = null

    /**
     * Set only by the AlertSledovaniOblastiDostupny response. setupArea shows the area box only
     * when this is true; that response sets the box up again, whichever of the two came first.
     */
    private var showBoxArea: Boolean = false
    /**
     * -1 when the intent has no vehicle_id extra; fetchList and createAlert then show an error
     * instead of sending anything.
     */
    private var vehicleId: Int = -1
    /**
     * Filled from AlertyOblasti on each list response after being cleared in resetStatus, so a
     * refresh never piles up duplicate areas.
     */
    private val areaAlerts = ArrayList<AlertArea>()

    /**
     * -1 means no server alert is known for that type. applyStatus treats only IDs above 0 as
     * created, so 0 also counts as not created, and createAlert refuses any type whose ID is above
     * 0.
     */
    private var sosAlertId: Int = -1
    private var speedAlertId: Int = -1
    private var engineAlertId: Int = -1
    private var obdDisconnectAlertId: Int = -1
    private var obdErrorAlertId: Int = -1
    private var batteryAlertId: Int = -1
    private var shockAlertId: Int = -1
    private var unitActivityAlertId: Int = -1
    private var crashAlertId: Int = -1
    /**
     * Allows one silent retry after a database-error status. The first such response from either
     * request clears it, so a second one in the same visit shows the error dialog. onResume sets
     * it again.
     */
    private var hideDbError: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Firebase Analytics
        Bundle().apply {
            putString("screen_name", FAScreen.AlertyVypis.toString())
            putString("screen_class", javaClass.simpleName)
        }.also { bundle -> KJPda.getApplication().firebaseAnalytics.logEvent("screen_view", bundle) }

        setContentView(R.layout.activity_alerts)

        boxArea = findViewById(R.id.box_area)
        boxSpeed = findViewById(R.id.box_speed)
        boxSos = findViewById(R.id.box_sos)
        // The listeners read the tag at tap time, so they act on the AlertStatus installed by the
        // latest list response. boxArea, boxSpeed and boxSos get no click listener here.
        boxEngine = findViewById<View>(R.id.box_engine).apply { setOnClickListener { switchOrCreateAlert(NastartovaniVozidla, it.tag as AlertStatus) } }
        boxObdDisconnect = findViewById<View>(R.id.box_obd_disconnect).apply { setOnClickListener { switchOrCreateAlert(DetekceOdpojeni, it.tag as AlertStatus) } }
        boxObdError = findViewById<View>(R.id.box_obd_error).apply { setOnClickListener { switchOrCreateAlert(ZavadyOBD, it.tag as AlertStatus) } }
        boxBattery = findViewById<View>(R.id.box_battery).apply { setOnClickListener { switchOrCreateAlert(NizkyStavBaterie, it.tag as AlertStatus) } }
        boxShock = findViewById<View>(R.id.box_shock).apply { setOnClickListener { switchOrCreateAlert(OtresVozidla, it.tag as AlertStatus) } }
        boxUnitActivity = findViewById<View>(R.id.box_unit_activity).apply { setOnClickListener { switchOrCreateAlert(AktivitaJednotky, it.tag as AlertStatus) } }
        boxCrash = findViewById<View>(R.id.box_crash).apply { setOnClickListener { switchOrCreateAlert(DetekceNehody, it.tag as AlertStatus) } }

        // A pull to refresh repeats both requests. The spinner stops on a successful list response
        // or in showErrorMessage.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { fetchList() }

        // Read here because onResume, which runs after onCreate, calls fetchList and needs the ID.
        vehicleId = intent.getIntExtra("vehicle_id", -1)
    }

    override fun onResume() {
        super.onResume()
        // The list is requested on every resume, so changes made in the area, speed or SOS screens
        // show up when the user comes back.
        fetchList()
        hideDbError = true
    }

    override fun onPause() {
        super.onPause()

        // Pending alert requests are dropped while paused. The next onResume requests the list
        // again.
        NetworkUtils.INSTANCE.cancelAllAlertRequests()
    }

    /**
     * Passes the areas from the latest list response together with the vehicle ID.
     */
    fun openAreaSetup(view: View) {
        Intent(this, ActivitySecuredAreaList::class.java).apply {
            putExtra("vehicle_id", vehicleId)
            putExtra("areaAlerts", areaAlerts)
            startActivity(this)
        }
    }

    /**
     * currentSpeedLimit comes from the displayed text: "90 km/h" gives "90", and "-- km/h" gives
     * null. currentActiveValue comes from the speed box's AlertStatus.
     */
    fun openSpeedSetup(view: View) {
        Intent(this, ActivitySpeedLimit::class.java).apply {
            putExtra("vehicle_id", vehicleId)
            putExtra("alert_id", speedAlertId)
            putExtra("currentSpeedLimit", getCurrentSpeedLimit())
            putExtra("currentActiveValue", (boxSpeed.tag as AlertStatus).active)
            startActivity(this)
        }
    }

    /**
     * Passes the SOS alert ID, which is -1 when the list had no SOS entry, and the state shown on
     * the box.
     */
    fun openSosSetup(view: View) {
        Intent(this, ActivitySos::class.java).apply {
            putExtra("vehicle_id", vehicleId)
            putExtra("alert_id", sosAlertId)
            putExtra("currentActiveValue", (boxSos.tag as AlertStatus).active)
            startActivity(this)
        }
    }

    /**
     * Changes only local state and the drawing. It is called after the server has confirmed a
     * create or edit. Setting created makes the next tap go to the edit path in
     * switchOrCreateAlert.
     */
    private fun switchEngine() {
        (boxEngine.tag as AlertStatus).apply {
            created = true
            active = !active
            setEngine(active)
        }
    }

    /**
     * Active uses the accent color with the active icon and toggle_on. Inactive uses the subtle
     * color with the plain icon and toggle_off. Both the icon and the switch image are tinted with
     * the same color.
     */
    private fun setEngine(active: Boolean) {
        boxEngine.findViewById<AppCompatImageView>(R.id.icon_engine).apply {
            if (active) {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.AccentTextColor)
                setImageResource(R.drawable.ic_alerts_engine_start_up_active)
                setColorFilter(color)

                boxEngine.findViewById<AppCompatImageView>(R.id.switch_engine).apply {
                    setImageResource(R.drawable.ic_toggle_on)
                    setColorFilter(color)
                }
            } else {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.SubtleTextColor)
                setImageResource(R.drawable.ic_alerts_engine_start_up)
                setColorFilter(color)

                boxEngine.findViewById<AppCompatImageView>(R.id.switch_engine).apply {
                    setImageResource(R.drawable.ic_toggle_off)
                    setColorFilter(color)
                }
            }
        }
    }

    /**
     * Same local flip as switchEngine, for the OBD-disconnect box.
     */
    private fun switchObdDisconnect() {
        (boxObdDisconnect.tag as AlertStatus).apply {
            created = true
            active = !active
            setObdDisconnect(active)
        }
    }

    /**
     * Draws the OBD-disconnect icon and switch, in accent or subtle color, as setEngine does.
     */
    private fun setObdDisconnect(active: Boolean) {
        boxObdDisconnect.findViewById<AppCompatImageView>(R.id.icon_obd_disconnect).apply {
            if (active) {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.AccentTextColor)
                setImageResource(R.drawable.ic_alerts_obd_unit_disconnect_active)
                setColorFilter(color)

                boxObdDisconnect.findViewById<AppCompatImageView>(R.id.switch_obd_disconnect).apply {
                    setImageResource(R.drawable.ic_toggle_on)
                    setColorFilter(color)
                }
            } else {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.SubtleTextColor)
                setImageResource(R.drawable.ic_alerts_obd_unit_disconnect)
                setColorFilter(color)

                boxObdDisconnect.findViewById<AppCompatImageView>(R.id.switch_obd_disconnect).apply {
                    setImageResource(R.drawable.ic_toggle_off)
                    setColorFilter(color)
                }
            }
        }
    }

    /**
     * Local flip for the OBD-error box after a confirmed request.
     */
    private fun switchObdError() {
        (boxObdError.tag as AlertStatus).apply {
            created = true
            active = !active
            setObdError(active)
        }
    }

    /**
     * Draws the OBD-error icon and switch for the given state.
     */
    private fun setObdError(active: Boolean) {
        boxObdError.findViewById<AppCompatImageView>(R.id.icon_obd_error).apply {
            if (active) {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.AccentTextColor)
                setImageResource(R.drawable.ic_alerts_obd_active)
                setColorFilter(color)

                boxObdError.findViewById<AppCompatImageView>(R.id.switch_obd_error).apply {
                    setImageResource(R.drawable.ic_toggle_on)
                    setColorFilter(color)
                }
            } else {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.SubtleTextColor)
                setImageResource(R.drawable.ic_alerts_obd)
                setColorFilter(color)

                boxObdError.findViewById<AppCompatImageView>(R.id.switch_obd_error).apply {
                    setImageResource(R.drawable.ic_toggle_off)
                    setColorFilter(color)
                }
            }
        }
    }

    /**
     * Local flip for the battery box after a confirmed request.
     */
    private fun switchBattery() {
        (boxBattery.tag as AlertStatus).apply {
            created = true
            active = !active
            setBattery(active)
        }
    }

    /**
     * Draws the battery icon and switch for the given state.
     */
    private fun setBattery(active: Boolean) {
        boxBattery.findViewById<AppCompatImageView>(R.id.icon_battery).apply {
            if (active) {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.AccentTextColor)
                setImageResource(R.drawable.ic_alerts_battery_voltage_active)
                setColorFilter(color)

                boxBattery.findViewById<AppCompatImageView>(R.id.switch_battery).apply {
                    setImageResource(R.drawable.ic_toggle_on)
                    setColorFilter(color)
                }
            } else {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.SubtleTextColor)
                setImageResource(R.drawable.ic_alerts_battery_voltage)
                setColorFilter(color)

                boxBattery.findViewById<AppCompatImageView>(R.id.switch_battery).apply {
                    setImageResource(R.drawable.ic_toggle_off)
                    setColorFilter(color)
                }
            }
        }
    }

    /**
     * Local flip for the shock box after a confirmed request.
     */
    private fun switchShock() {
        (boxShock.tag as AlertStatus).apply {
            created = true
            active = !active
            setShock(active)
        }
    }

    /**
     * Draws the shock icon and switch for the given state.
     */
    private fun setShock(active: Boolean) {
        boxShock.findViewById<AppCompatImageView>(R.id.icon_shock).apply {
            if (active) {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.AccentTextColor)
                setImageResource(R.drawable.ic_alerts_car_vibration_active)
                setColorFilter(color)

                boxShock.findViewById<AppCompatImageView>(R.id.switch_shock).apply {
                    setImageResource(R.drawable.ic_toggle_on)
                    setColorFilter(color)
                }
            } else {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.SubtleTextColor)
                setImageResource(R.drawable.ic_alerts_car_vibration)
                setColorFilter(color)

                boxShock.findViewById<AppCompatImageView>(R.id.switch_shock).apply {
                    setImageResource(R.drawable.ic_toggle_off)
                    setColorFilter(color)
                }
            }
        }
    }

    /**
     * Local flip for the unit-activity box after a confirmed request.
     */
    private fun switchUnitActivity() {
        (boxUnitActivity.tag as AlertStatus).apply {
            created = true
            active = !active
            setUnitActivity(active)
        }
    }

    /**
     * Draws the unit-activity icon and switch for the given state.
     */
    private fun setUnitActivity(active: Boolean) {
        boxUnitActivity.findViewById<AppCompatImageView>(R.id.icon_unit_activity).apply {
            if (active) {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.AccentTextColor)
                setImageResource(R.drawable.ic_alerts_unit_not_active_active)
                setColorFilter(color)

                boxUnitActivity.findViewById<AppCompatImageView>(R.id.switch_unit_activity).apply {
                    setImageResource(R.drawable.ic_toggle_on)
                    setColorFilter(color)
                }
            } else {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.SubtleTextColor)
                setImageResource(R.drawable.ic_alerts_unit_not_active)
                setColorFilter(color)

                boxUnitActivity.findViewById<AppCompatImageView>(R.id.switch_unit_activity).apply {
                    setImageResource(R.drawable.ic_toggle_off)
                    setColorFilter(color)
                }
            }
        }
    }

    /**
     * Local flip for the crash box after a confirmed request.
     */
    private fun switchCrash() {
        (boxCrash.tag as AlertStatus).apply {
            created = true
            active = !active
            setCrash(active)
        }
    }

    /**
     * Draws the crash icon and switch for the given state.
     */
    private fun setCrash(active: Boolean) {
        boxCrash.findViewById<AppCompatImageView>(R.id.icon_crash).apply {
            if (active) {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.AccentTextColor)
                setImageResource(R.drawable.ic_alerts_car_crash_active)
                setColorFilter(color)

                boxCrash.findViewById<AppCompatImageView>(R.id.switch_crash).apply {
                    setImageResource(R.drawable.ic_toggle_on)
                    setColorFilter(color)
                }
            } else {
                val color = ContextCompat.getColor(this@ActivityAlerts, R.color.SubtleTextColor)
                setImageResource(R.drawable.ic_alerts_car_crash)
                setColorFilter(color)

                boxCrash.findViewById<AppCompatImageView>(R.id.switch_crash).apply {
                    setImageResource(R.drawable.ic_toggle_off)
                    setColorFilter(color)
                }
            }
        }
    }

    /**
     * Draws the area box from areaAlerts. With an empty list nothing is touched, so the box keeps
     * whatever it showed before. Example: one entry with AlertID 5 and Aktivni true gives the
     * active icon, the accent color and the area's name as text. Three entries with no positive
     * AlertID and a null errorMessage give the subtle color, the count-0 message and an enabled
     * box.
     */
    private fun setupArea(errorMessage: String?) {
        val status = areaAlerts.isEmpty()
        val areaAlertCount = if (!areaAlerts.isEmpty()) { areaAlerts.count { it.AlertID > 0 } } else { 0 }
        // Since areaAlertCount can only be nonzero for a non-empty list, this condition holds
        // exactly when areaAlerts has at least one entry.
        if (areaAlertCount != 0 || !status) {
            var icon = R.drawable.ic_alerts_secured_area
            var statusMessage: String? = errorMessage

            val color = if (areaAlertCount != 0) {
                // The first entry with Aktivni true switches the icon to the active one and the
                // color to accent. If no entry has it, the color stays subtle.
                val activeColor = ContextCompat.getColor(this, areaAlerts.firstOrNull { it.Aktivni == true }?.let {
                    icon = R.drawable.ic_alerts_secured_area_active
                    R.color.AccentTextColor
                } ?: run { R.color.SubtleTextColor })

                // The plural message uses the total number of areas, not areaAlertCount. For
                // example, 3 areas of which 2 have IDs show 3.
                statusMessage = if (areaAlerts.size == 1) {
                    areaAlerts[0].NazevOblasti
                } else {
                    getString(R.string.alerts_item_status_secured_area, areaAlerts.size)
                }
                activeColor
            } else {
                // When no area alert exists yet, a non-null errorMessage dims and disables the
                // box. Otherwise the box shows a count of 0 and stays enabled.
                ContextCompat.getColor(this, R.color.SubtleTextColor).also {
                    if (statusMessage != null) {
                        boxArea.apply {
                            isEnabled = false
                            alpha = 0.6f
                        }
                    } else {
                        statusMessage = getString(R.string.alerts_item_status_secured_area, 0)
                        boxArea.apply {
                            isEnabled = true
                            alpha = 1.0f
                        }
                    }
                }
            }

            boxArea.findViewById<AppCompatImageView>(R.id.icon_secured_area).apply {
                setImageResource(icon)
                setColorFilter(color)
            }
            boxArea.findViewById<TextView>(R.id.status_secured_area).apply {
                text = statusMessage
                setTextColor(color)
            }

            // Visibility is only ever set here after showBoxArea is true. The list response hides
            // the box first through hideAlerts.
            if (showBoxArea) {
                boxArea.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A null active counts as inactive. A null or 0 limit shows "-- km/h", which
     * getCurrentSpeedLimit later reads back as null.
     */
    private fun setupSpeed(speedLimit: Int?, active: Boolean?) {
        (boxSpeed.tag as AlertStatus).active = active ?: false

        val (icon, color) = if ((boxSpeed.tag as AlertStatus).active) {
            R.drawable.ic_alerts_speed_limit_active to ContextCompat.getColor(this, R.color.AccentTextColor)
        } else {
            R.drawable.ic_alerts_speed_limit to ContextCompat.getColor(this, R.color.SubtleTextColor)
        }

        boxSpeed.findViewById<AppCompatImageView>(R.id.icon_speed_limit).apply {
            setImageResource(icon)
            setColorFilter(color)
        }
        boxSpeed.findViewById<TextView>(R.id.status_speed_limit).apply {
            setTextColor(color)
            text = if (speedLimit == null || speedLimit == 0) {
                "-- km/h"
            } else {
                "$speedLimit km/h"
            }
        }
    }

    /**
     * The text is always the generic setup string; the state shows only through the icon and the
     * color.
     */
    private fun setupSos(active: Boolean) {
        (boxSos.tag as AlertStatus).active = active

        val (icon, color) = if (active) {
            R.drawable.ic_alerts_sos_active to ContextCompat.getColor(this, R.color.AccentTextColor)
        } else {
            R.drawable.ic_alerts_sos to ContextCompat.getColor(this, R.color.SubtleTextColor)
        }

        boxSos.findViewById<TextView>(R.id.status_sos).apply {
            text = getString(R.string.alerts_item_status_setup)
            setTextColor(color)
        }
        boxSos.findViewById<AppCompatImageView>(R.id.icon_sos).apply {
            setImageResource(icon)
            setColorFilter(color)
        }
    }

    /**
     * Sends two independent requests, the alert list and area availability, whose responses may
     * arrive in either order. Missing vehicle ID or no network shows a dialog and sends nothing.
     */
    private fun fetchList() {
        if (vehicleId == -1) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this)
            return
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)
            return
        }

        // Only shows the progress dialog if none is up yet, so a refresh or a database-error retry
        // does not stack a second one.
        if (!DialogHelper.INSTANCE.isProgressDialogShowing()) {
            DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)
        }

        try {
            if (vehicleId == -1) {
                Log.d("test", "test - vehicleId ${vehicleId}")
                SharedSettingsHelper.INSTANCE.getValueInt("Unit").also { vehicleId = it.toInt() }
            }
            // The list request carries only vozidlo_id. A JSONException from building it shows the
            // generic error.
            JSONObject().apply {
                put("vozidlo_id", vehicleId)

                NetworkUtils.INSTANCE.makeRequest(this, this@ActivityAlerts, KJPDARequestType.alertySeznam)
            }
        } catch (e: JSONException) { showErrorMessage(null) }

        try {
            if (vehicleId == -1) {
                Log.d("test", "test - vehicleId ${vehicleId}")
                SharedSettingsHelper.INSTANCE.getValueInt("Unit").also { vehicleId = it.toInt() }
            }
            // The availability request also carries the session ID from Utils.getSessionId.
            JSONObject().apply {
                put("session_id", Utils.getSessionId(this@ActivityAlerts))
                put("vozidlo_id", vehicleId)

                NetworkUtils.INSTANCE.makeRequest(this, this@ActivityAlerts, KJPDARequestType.AlertSledovaniOblastiDostupny)
            }
        } catch (e: JSONException) { showErrorMessage(null) }
    }

    /**
     * Ends any wait state, meaning the progress dialog and the refresh spinner, and then shows a
     * dialog. A null response or one without Status gives error_other; otherwise the text comes
     * from VysledekOperace for that status code.
     */
    private fun showErrorMessage(response: JSONObject?) {
        DialogHelper.INSTANCE.dismissProgressDialog()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        Rtns.ShowAlertDialog(R.string.error, if (response == null || !response.has("Status")) R.string.error_other else VysledekOperace.getStringId(
            VysledekOperace.get(response.getInt("Status"))
        ), this)
    }

    private fun getErrorMessage(response: JSONObject?): String {
        return if (response == null || !response.has("Status")) getString(R.string.error_other) else getString(VysledekOperace.getStringId(
            VysledekOperace.get(response.getInt("Status"))
        ))
    }

    /**
     * Null or missing Status maps to NeznamaChyba, so callers can compare against a specific
     * status without null checks.
     */
    private fun getStatus(response: JSONObject?): VysledekOperace {
        return if (response == null || !response.has("Status")) VysledekOperace.NeznamaChyba else VysledekOperace.get(response.getInt("Status"))
    }

    /**
     * created goes to an edit request with the opposite of the current state. Otherwise canCreate
     * goes to a create request. A box that is neither shows the generic error and logs it.
     */
    private fun switchOrCreateAlert(type: AlertType, status: AlertStatus) {
        when {
            status.created -> {
                editAlertActivity(type, !status.active)
            }
            status.canCreate -> {
                createAlert(type)
            }
            else -> {
                showErrorMessage(null)
                Log.e("ActivityAlerts", "Alert $type should be hidden. $status")
            }
        }
    }

    /**
     * Looks up the server ID for the type and sends it with the new state. On success, onResponse
     * flips the box through switchAlertStatus without changing the stored ID.
     */
    private fun editAlertActivity(type: AlertType, newStatus: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)
            return
        }

        DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)
        lastAlertEdited = type

        // Types not listed, such as area, send -1.
        var alertId = when (type) {
            SOSTlacitko -> { sosAlertId }
            PrekroceniRychlosti -> { speedAlertId }
            OtresVozidla -> { shockAlertId }
            NizkyStavBaterie -> { batteryAlertId }
            DetekceOdpojeni -> { obdDisconnectAlertId }
            ZavadyOBD -> { obdErrorAlertId }
            NastartovaniVozidla -> { engineAlertId }
            AktivitaJednotky -> { unitActivityAlertId }
            DetekceNehody -> { crashAlertId }
            else -> { -1 }
        }

        try {
            JSONObject().apply {
                put("alert_id", alertId)
                put("aktivni", newStatus)

                NetworkUtils.INSTANCE.makeRequest(this, this@ActivityAlerts, KJPDARequestType.AlertAktivitaEditovat)
            }
        } catch (e: JSONException) { showErrorMessage(null) }
    }

    /**
     * Creates a server alert for one of the seven toggle types, always as active. On success,
     * onResponse stores the returned AlertID and flips the box.
     */
    private fun createAlert(type: AlertType) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)
            return
        }

        if (vehicleId == -1) {
            Log.e("ActivityAlerts", "vehicleId == -1")
            Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this)
            return
        }

        // SOS and speed map to no request type, so they are refused below; those two are set up in
        // their own activities.
        val (alertId, requestType) = when (type) {
            SOSTlacitko -> sosAlertId to null
            PrekroceniRychlosti -> speedAlertId to null
            OtresVozidla -> shockAlertId to alertOstatniVytvorit
            NizkyStavBaterie -> batteryAlertId to alertOstatniVytvorit
            DetekceOdpojeni -> obdDisconnectAlertId to alertOstatniVytvorit
            ZavadyOBD -> obdErrorAlertId to alertOstatniVytvorit
            NastartovaniVozidla -> engineAlertId to alertOstatniVytvorit
            AktivitaJednotky -> unitActivityAlertId to alertOstatniVytvorit
            DetekceNehody -> crashAlertId to alertOstatniVytvorit
            else -> -1 to null
        }

        // An ID above 0 means the alert already exists, so creating it again is refused with the
        // generic error.
        if (alertId > 0) {
            Log.e("ActivityAlerts", "Trying to create alert \"$type\" with known ID: \"$alertId\"")
            showErrorMessage(null)
            return
        }

        if (requestType == null) {
            Log.e("ActivityAlerts", "Trying to create alert with unknown or undesirable type: \"$type\"")
            showErrorMessage(null)
            return
        }

        // The progress dialog and lastAlertEdited are set only after all checks pass, so a refused
        // tap leaves no wait state behind.
        DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)
        lastAlertEdited = type

        try {
            JSONObject().apply {
                put("vozidlo_id", vehicleId)
                put("typ", type.value)
                put("aktivni", true)

                NetworkUtils.INSTANCE.makeRequest(this, this@ActivityAlerts, requestType)
            }
        } catch (e: JSONException) {
            Log.e("ActivityAlerts", "Error creating alert \"$type\"", e)
            showErrorMessage(null)
        }
    }

    /**
     * Routes each result by request type. Success paths dismiss the progress dialog and the
     * spinner themselves; failure paths leave that to showErrorMessage.
     */
    override fun onResponse(
        response: JSONObject?,
        type: KJPDARequestType?
    ) {
        when (type) {
            alertySeznam -> {
                if (isStatusOk(response)) {
                    // updateUi runs before the dialog is dismissed, so the boxes are rebuilt while
                    // the wait state is still shown.
                    updateUi(response, type)
                    DialogHelper.INSTANCE.dismissProgressDialog()
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                } else {
                    // On the first database error, both requests are sent again and the area box
                    // is hidden instead of showing an error. Example: a database error on the
                    // list, then another on the retry, shows the dialog the second time.
                    if (isStatusDBError(response) && hideDbError) {
                        Log.d("DB error", "alertySeznam response $response")
                        fetchList()
                        boxArea.visibility = View.GONE
                        hideDbError = false
                    } else {
                        showErrorMessage(response)
                        // An unavailable alerts module also hides the area box, in addition to the
                        // error dialog.
                        if (getStatus(response) == NepristupnyModulAlerty) {
                            boxArea.visibility = View.GONE
                        }
                    }
                }
            }
            alertOstatniVytvorit -> {
                // A success response with AlertID 42 for NastartovaniVozidla stores 42 in
                // engineAlertId and flips the engine box. A missing AlertID gives -1, which leaves
                // the stored ID alone.
                if (isStatusOk(response) && lastAlertEdited != null) {
                    switchAlertStatus(lastAlertEdited!!, response!!.optInt("AlertID", -1))
                    DialogHelper.INSTANCE.dismissProgressDialog()
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                } else {
                    showErrorMessage(response)
                }
            }
            AlertAktivitaEditovat -> {
                if (isStatusOk(response) && lastAlertEdited != null) {
                    // An edit leaves the IDs unchanged, so -1 is passed and only the box is
                    // flipped.
                    switchAlertStatus(lastAlertEdited!!, -1)
                    DialogHelper.INSTANCE.dismissProgressDialog()
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                } else {
                    showErrorMessage(response)
                }
            }
            AlertSledovaniOblastiDostupny -> {
                if (isStatusOk(response)) {
                    // Stav decides whether the area box may be shown at all. A missing response
                    // counts as false.
                    showBoxArea = response?.getBoolean("Stav") ?: false
                    Log.d("showBoxArea", "response $response, showBoxArea $showBoxArea")
                    // The list may have come first, so an available area box is set up here too.
                    if (!showBoxArea) {
                        boxArea.visibility = View.GONE
                        Rtns.ShowAlertDialog(R.string.error, getString(R.string.alertsCantBeSet), this)
                    } else setupArea(null)
                } else {
                    // Follows the same one-retry rule as the list, sharing hideDbError with it.
                    if (isStatusDBError(response) && hideDbError) {
                        Log.d("DB error", "AlertSledovaniOblastiDostupny response $response")
                        fetchList()
                        boxArea.visibility = View.GONE
                        hideDbError = false
                    } else {
                        boxArea.visibility = View.GONE
                        showErrorMessage(response)
                    }
                }
            }
            else -> {
                // Unhandled request types still end the wait state, so the progress dialog and the
                // spinner do not stay up.
                Log.e("ActivityAlerts", "unknown response -> ${type?.name}")
                DialogHelper.INSTANCE.dismissProgressDialog()
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            }
        }
    }

    /**
     * Any transport error shows the generic message, which also ends the wait state, and the error
     * text is logged.
     */
    override fun onVolleyError(
        error: VolleyError?,
        type: KJPDARequestType?
    ) {
        showErrorMessage(null)
        Log.e("ActivityAlerts", error?.localizedMessage ?: error?.message ?: "")
    }

    /**
     * When re-authentication fails, the screen is closed.
     */
    override fun onReauthenticateError(type: KJPDARequestType?) {
        finish()
    }

    /**
     * True only for a present Status that maps to Ok; a null response or a missing Status counts
     * as not ok.
     */
    private fun isStatusOk(response: JSONObject?) = response != null && response.has("Status") && VysledekOperace.get(response.getInt("Status")) == VysledekOperace.Ok

    private fun isStatusDBError(response: JSONObject?) = response != null && response.has("Status") && VysledekOperace.get(response.getInt("Status")) == VysledekOperace.DBChyba

    /**
     * Called on each list response so that types missing from the new list fall back to -1 and are
     * not edited with a stale ID.
     */
    private fun resetIds() {
        sosAlertId = -1
        speedAlertId = -1
        engineAlertId = -1
        obdDisconnectAlertId = -1
        obdErrorAlertId = -1
        batteryAlertId = -1
        shockAlertId = -1
        unitActivityAlertId = -1
        crashAlertId = -1
    }

    /**
     * Everything starts hidden on each list response. Only types present in the response are shown
     * again, and the area box only when showBoxArea allows it.
     */
    private fun hideAlerts() {
        boxArea.visibility = View.GONE
        boxSpeed.visibility = View.GONE
        boxSos.visibility = View.GONE
        boxEngine.visibility = View.GONE
        boxObdDisconnect.visibility = View.GONE
        boxObdError.visibility = View.GONE
        boxBattery.visibility = View.GONE
        boxShock.visibility = View.GONE
        boxUnitActivity.visibility = View.GONE
        boxCrash.visibility = View.GONE
    }

    /**
     * Must run before the list entries are applied, because applyStatus and the setup methods cast
     * each tag to AlertStatus and update it in place.
     */
    private fun resetStatus() {
        areaAlerts.clear()
        boxArea.tag = AlertStatus()
        boxSpeed.tag = AlertStatus()
        boxSos.tag = AlertStatus()
        boxEngine.tag = AlertStatus()
        boxObdDisconnect.tag = AlertStatus()
        boxObdError.tag = AlertStatus()
        boxBattery.tag = AlertStatus()
        boxShock.tag = AlertStatus()
        boxUnitActivity.tag = AlertStatus()
        boxCrash.tag = AlertStatus()
    }

    /**
     * Only onResponse calls this, for the list response and without an errorMessage, so setupArea
     * receives null.
     */
    private fun updateUi(
        response: JSONObject?,
        type: KJPDARequestType?,
        errorMessage: String? = null
    ) {
        when (type) {
            alertySeznam -> {
                // Order matters: hide, clear IDs and replace statuses first, then fill from the
                // response, so no state from the previous list survives.
                hideAlerts()
                resetIds()
                resetStatus()

                (response?.optJSONArray("AlertyOblasti") ?: JSONArray()).also {
                    for (i in 0 until it.length()) {
                        areaAlerts.add(Gson().fromJson(it.get(i).toString(), AlertArea::class.java))
                    }
                    setupArea(errorMessage)
                }

                (response?.optJSONArray("AlertyOstatni") ?: JSONArray()).also { jsonArray ->
                    for (index in 0 until jsonArray.length()) {
                        jsonArray.getJSONObject(index).also {
                            val active = it.getBoolean("Aktivni")
                            val id = it.optInt("AlertID", -1)

                            // Each entry stores its ID, sets created and canCreate, draws the box
                            // and shows it. A Typ that matches no case is skipped, and a repeated
                            // Typ overwrites the earlier entry.
                            when (it.getInt("Typ")) {
                                NastartovaniVozidla.value -> {
                                    engineAlertId = id
                                    applyStatus(boxEngine, id, active)
                                    setEngine(active)
                                    show(boxEngine)
                                }
                                ZavadyOBD.value -> {
                                    obdErrorAlertId = id
                                    applyStatus(boxObdError, id, active)
                                    setObdError(active)
                                    show(boxObdError)
                                }
                                DetekceOdpojeni.value -> {
                                    obdDisconnectAlertId = id
                                    applyStatus(boxObdDisconnect, id, active)
                                    setObdDisconnect(active)
                                    show(boxObdDisconnect)
                                }
                                NizkyStavBaterie.value -> {
                                    batteryAlertId = id
                                    applyStatus(boxBattery, id, active)
                                    setBattery(active)
                                    show(boxBattery)
                                }
                                OtresVozidla.value -> {
                                    shockAlertId = id
                                    applyStatus(boxShock, id, active)
                                    setShock(active)
                                    show(boxShock)
                                }
                                AktivitaJednotky.value -> {
                                    unitActivityAlertId = id
                                    applyStatus(boxUnitActivity, id, active)
                                    setUnitActivity(active)
                                    show(boxUnitActivity)
                                }
                                DetekceNehody.value -> {
                                    crashAlertId = id
                                    applyStatus(boxCrash, id, active)
                                    setCrash(active)
                                    show(boxCrash)
                                }
                                PrekroceniRychlosti.value -> {
                                    speedAlertId = id
                                    applyStatus(boxSpeed, id, active)
                                    // optInt gives 0 when RychlostLimit is missing, which
                                    // setupSpeed shows as "-- km/h".
                                    setupSpeed(it.optInt("RychlostLimit"), active)
                                    show(boxSpeed)
                                }
                                SOSTlacitko.value -> {
                                    sosAlertId = id
                                    applyStatus(boxSos, id, active)
                                    setupSos(active)
                                    show(boxSos)
                                }
                            }
                        }
                    }
                }
            }
            alertOstatniVytvorit -> {
                when (lastAlertEdited) {
                    OtresVozidla -> { switchShock() }
                    NizkyStavBaterie -> { switchBattery() }
                    DetekceOdpojeni -> { switchObdDisconnect() }
                    ZavadyOBD -> { switchObdError() }
                    NastartovaniVozidla -> { switchEngine() }
                    AktivitaJednotky -> { switchUnitActivity() }
                    DetekceNehody -> { switchCrash() }
                    else -> {
                        Log.e("ActivityAlerts", "ERROR: Undesirable alert type \"$lastAlertEdited\"")
                        showErrorMessage(null)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Example: id -1 gives created false and canCreate true, so a tap creates the alert; id 17
     * gives created true and canCreate false, so a tap edits it.
     */
    private fun applyStatus(view: View, id: Int, active: Boolean) {
        (view.tag as AlertStatus).let {
            it.created = id > 0
            it.canCreate = !it.created
            it.active = active
        }
    }

    private fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Flips the box for the type and stores a new server ID only when one was returned (not -1).
     * canCreate is left as it was, but created is now true, so later taps take the edit path. SOS,
     * speed and area are not handled here and show the generic error.
     */
    private fun switchAlertStatus(type: AlertType, alertId: Int) {
        when (type) {
            OtresVozidla -> {
                switchShock()
                if (alertId != -1) shockAlertId = alertId
            }
            NizkyStavBaterie -> {
                switchBattery()
                if (alertId != -1) batteryAlertId = alertId
            }
            DetekceOdpojeni -> {
                switchObdDisconnect()
                if (alertId != -1) obdDisconnectAlertId = alertId
            }
            ZavadyOBD -> {
                switchObdError()
                if (alertId != -1) obdErrorAlertId = alertId
            }
            NastartovaniVozidla -> {
                switchEngine()
                if (alertId != -1) engineAlertId = alertId
            }
            AktivitaJednotky -> {
                switchUnitActivity()
                if (alertId != -1) unitActivityAlertId = alertId
            }
            DetekceNehody -> {
                switchCrash()
                if (alertId != -1) crashAlertId = alertId
            }
            else -> {
                Log.e("ActivityAlerts", "ERROR: Undesirable alert type \"$type\"")
                showErrorMessage(null)
            }
        }
    }

    /**
     * Reads the limit back from the displayed text rather than from a stored value. The first
     * space-separated word must parse as an integer: "120 km/h" gives "120", while "-- km/h" gives
     * null.
     */
    private fun getCurrentSpeedLimit(): String? {
        return boxSpeed.findViewById<TextView>(R.id.status_speed_limit).text.split(' ').let {
            if (it.isEmpty()) {
                null
            } else {
                it[0].toIntOrNull()?.toString()
            }
        }
    }

}
