/*
 * Edits a speed-limit alert: the user enters a limit and toggles an active flag, and the screen
 * sends the result to the server. onCreate reads the intent extras and fills the input field and
 * the toggle. The header's right button validates the input and starts one of three requests:
 * create, edit the speed, or edit only the active flag. The speed edit can chain into the
 * active-flag edit, so two requests may run one after the other. The toggle state lives in
 * switchActive's tag as a Boolean. Each request shows a progress dialog and closes the screen on
 * an Ok status or a reauthentication error; otherwise showErrorMessage dismisses the dialog and
 * shows the error.
 */
package cz.ixvovo.android

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.android.volley.VolleyError
import com.google.firebase.analytics.FirebaseAnalytics
import cz.ixvovo.android.common.DialogHelper
import cz.ixvovo.android.common.FAScreen
import cz.ixvovo.android.common.Rtns
import cz.ixvovo.android.model.VysledekOperace
import cz.ixvovo.android.network.KJPDARequest
import cz.ixvovo.android.network.NetworkUtils
import cz.ixvovo.android.view.FragHeader
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements FragHeader.EditListener so the header fragment's buttons reach onHeaderLeftBtnClick
 * and onHeaderRightBtnClick once setEditListener has run.
 */
class ActivitySpeedLimit : ActivityRoot(), FragHeader.EditListener {

    companion object {
        const val TAG = "ActSetSpeedLimit"
    }

    private lateinit var header: FragHeader
    private lateinit var editTextView: EditText
    private lateinit var switchActive: AppCompatImageView
    /**
     * alertId stays -1 when the extra is absent, and any value below 1 makes saving create a new
     * alert; vehicleId is sent only in that create request.
     */
    private var alertId = -1
    private var vehicleId = -1
    /**
     * The original values come from the intent and are compared on save to decide which requests
     * are needed.
     */
    private var originalActiveValue = false

    private var originalSpeedValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, FAScreen.AlertyRychlost.toString())
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, javaClass.simpleName)
        KJPda.getApplication().firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundle
        )

        setContentView(R.layout.activity_speed_limit)
        // If the header fragment is missing, the lateinit header would never be set, so the screen
        // reports an error and finishes before touching it.
        val f = supportFragmentManager.findFragmentById(R.id.header)
        if (f == null) {
            Log.e(TAG, "header is null")
            Toast.makeText(this, R.string.error_other, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        header = f as FragHeader
        header.setupForEdit()

        header.setEditListener(this)

        // A null speed extra leaves the input empty, because TextView treats null text as empty.
        originalSpeedValue = intent.getStringExtra("currentSpeedLimit")
        originalActiveValue = intent.getBooleanExtra("currentActiveValue", false)
        alertId = intent.getIntExtra("alert_id", -1)
        vehicleId = intent.getIntExtra("vehicle_id", -1)
        // don change alertId, to know if ask for create or edit alert

        editTextView = findViewById(R.id.value_input)
        editTextView.setText(originalSpeedValue)

        switchActive = findViewById(R.id.switch_active)
        // setActive must run here, before any tap or save, because both cast the tag to Boolean.
        setActive(originalActiveValue)

        // Flips the toggle: a tag of true leads to setActive(false), and false leads to
        // setActive(true).
        switchActive.setOnClickListener { v ->
            val isActive = v.tag as Boolean
            setActive(!isActive)
        }
    }

    override fun onHeaderLeftBtnClick() {
        // Do nothing
    }

    /**
     * Compares the raw text, not the number, so changing "50" to "050" counts as a speed change
     * and sends a speed edit.
     */
    override fun onHeaderRightBtnClick() {
        val newSpeedStr = editTextView.text.toString()
        val isActive = switchActive.tag as Boolean

        // Only whole numbers pass this check: "50" is accepted, while "50.5" and " 50" give null
        // and an error dialog, even though the value is later sent as a Float.
        val newSpeedInt = newSpeedStr.toIntOrNull()

        if (newSpeedInt == null) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_number_format, this)
            return
        }

        if (alertId < 1) {
            // The create request carries both the limit and the active flag, so no follow-up
            // activity edit is needed.
            createAlert(newSpeedStr.toFloat())
            return
        }

        if (newSpeedStr == originalSpeedValue) { // Speed value did not change
            if (isActive != originalActiveValue) {
                // Only the active flag changed, so only the activity edit is sent.
                editAlertActivity(switchActive.tag as Boolean)
            } else {
                finish()
            }
        } else {
            // The speed changed; if the toggle also changed, setSpeedLimit follows up with
            // editAlertActivity after the server confirms the speed.
            setSpeedLimit(newSpeedStr.toFloat())
        }
    }

    /**
     * The tag is the single source of the toggle state; the icon and tint only mirror it.
     */
    private fun setActive(isActive: Boolean) {
        switchActive.tag = isActive
        val accentColor = ContextCompat.getColor(this, R.color.AccentTextColor)
        val subtleColor = ContextCompat.getColor(this, R.color.SubtleTextColor)

        val icon = if (isActive)
            R.drawable.ic_toggle_on else R.drawable.ic_toggle_off
        val color = if (isActive)
            accentColor else subtleColor

        switchActive.setImageResource(icon)
        switchActive.setColorFilter(color)
    }

    /**
     * Dismisses the progress dialog first so the error dialog is not hidden behind it. A null
     * object or a missing Status gives the generic error; otherwise the code maps through
     * VysledekOperace to its message.
     */
    private fun showErrorMessage(jObject: JSONObject?) {
        DialogHelper.INSTANCE.dismissProgressDialog()

        val stringID = if (jObject != null && jObject.has("Status")) {
            VysledekOperace.getStringId(VysledekOperace.get(jObject.getInt("Status")))
        } else {
            R.string.error_other
        }

        Rtns.ShowAlertDialog(R.string.error, stringID, this)
    }

    /**
     * True only when Status is present and maps to VysledekOperace.Ok; a missing Status counts as
     * failure.
     */
    private fun isStatusOk(jObject: JSONObject?) =
        jObject != null && jObject.has("Status")
                && VysledekOperace.get(jObject.getInt("Status")) == VysledekOperace.Ok

    private fun createAlert(newLimit: Float) {
        // The network check comes before the progress dialog, so there is nothing to dismiss on
        // this path.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)
            return
        }

        DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)

        try {
            val jObject = JSONObject()
            jObject.put("vozidlo_id", vehicleId)
            jObject.put("rychlost_limit", newLimit)
            // Sends the Boolean from the tag as the active flag.
            jObject.put("aktivni", switchActive.tag)

            NetworkUtils.INSTANCE.makeRequest(jObject,
                object : KJPDARequest.KJPDAListener {
                    override fun onResponse(
                        jObject: JSONObject?,
                        type: KJPDARequest.KJPDARequestType
                    ) {
                        if (isStatusOk(jObject)) {
                            finish()
                        } else {
                            showErrorMessage(jObject)
                        }
                    }

                    override fun onVolleyError(
                        e: VolleyError?,
                        type: KJPDARequest.KJPDARequestType
                    ) {
                        showErrorMessage(null)
                    }

                    // A reauthentication error closes the screen without showing any message.
                    override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType) {
                        finish()
                    }
                },
                KJPDARequest.KJPDARequestType.alertPrekroceniRychlostiVytvorit
            )
        } catch (je: JSONException) {
            // A JSONException while building the body lands here, and showErrorMessage also
            // dismisses the progress dialog shown above.
            showErrorMessage(null)
        }
    }

    private fun editAlertActivity(isActive: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Dismisses the dialog here because, when called from setSpeedLimit's response, that
            // request's progress dialog is still showing.
            DialogHelper.INSTANCE.dismissProgressDialog()
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)
            return
        }

        // Only -1 is rejected here. Callers in this class reach this method with alertId of at
        // least 1, so the check only matters for other entry points.
        if (alertId == -1) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this)
            return
        }

        DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)

        try {
            val jObject = JSONObject()
            jObject.put("alert_id", alertId)
            jObject.put("aktivni", isActive)

            NetworkUtils.INSTANCE.makeRequest(jObject,
                object : KJPDARequest.KJPDAListener {
                    override fun onResponse(
                        jObject: JSONObject?,
                        type: KJPDARequest.KJPDARequestType
                    ) {
                        if (isStatusOk(jObject)) {
                            finish()
                        } else {
                            showErrorMessage(jObject)
                        }
                    }

                    override fun onVolleyError(
                        e: VolleyError?,
                        type: KJPDARequest.KJPDARequestType
                    ) {
                        showErrorMessage(null)
                    }

                    override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType) {
                        finish()
                    }
                },
                KJPDARequest.KJPDARequestType.AlertAktivitaEditovat
            )
        } catch (je: JSONException) {
            showErrorMessage(null)
        }
    }

    /**
     * Sends only the new limit for an existing alert; the active flag is handled by the chained
     * call in the response.
     */
    private fun setSpeedLimit(speedLimit: Float) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)
            return
        }

        // Same guard as in editAlertActivity. A 0 from the intent goes to createAlert instead and
        // never reaches this check.
        if (alertId == -1) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this)
            return
        }

        DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)

        try {
            val jObject = JSONObject()
            jObject.put("alert_id", alertId)
            jObject.put("rychlost_limit", speedLimit)

            NetworkUtils.INSTANCE.makeRequest(jObject,
                object : KJPDARequest.KJPDAListener {
                    override fun onResponse(
                        jObject: JSONObject?,
                        type: KJPDARequest.KJPDARequestType
                    ) {
                        // On success with a changed toggle, the screen stays open until the second
                        // request finishes. If that second request fails, the new speed is already
                        // saved on the server, and the error dialog refers only to the activity
                        // edit.
                        if (isStatusOk(jObject)) {

                            if (switchActive.tag as Boolean != originalActiveValue) {
                                editAlertActivity(switchActive.tag as Boolean)
                            } else {
                                finish()
                            }
                        } else {
                            showErrorMessage(jObject)
                        }
                    }

                    override fun onVolleyError(
                        e: VolleyError?,
                        type: KJPDARequest.KJPDARequestType
                    ) {
                        showErrorMessage(null)
                    }

                    override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType) {
                        finish()
                    }
                },
                KJPDARequest.KJPDARequestType.AlertPrekroceniRychlostiLimitEditovat
            )
        } catch (je: JSONException) {
            showErrorMessage(null)
        }
    }
}
