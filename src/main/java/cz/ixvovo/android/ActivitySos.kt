/*
 * Shows and saves an SOS alert for a vehicle, made up of a phone number, a notification text and
 * an active flag. onCreate reads the alert and vehicle ids and the initial active flag from the
 * intent. If the alert id is positive, it loads the alert from the server and setup fills the
 * fields from the reply; otherwise setup(null) leaves them empty. The header's right button checks
 * the input, then either creates the alert or edits it. A successful edit sends a second request
 * when the toggle differs from its starting value. The toggle's current state lives in the image
 * view's tag as a Boolean, and every successful request path ends by finishing the activity.
 */
package cz.ixvovo.android

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.android.volley.VolleyError
import cz.ixvovo.android.common.DialogHelper
import cz.ixvovo.android.common.FAScreen
import cz.ixvovo.android.common.Rtns
import cz.ixvovo.android.model.VysledekOperace
import cz.ixvovo.android.network.KJPDARequest
import cz.ixvovo.android.network.NetworkUtils
import cz.ixvovo.android.view.FragHeader
import org.json.JSONException
import org.json.JSONObject

class ActivitySos : ActivityRoot(), FragHeader.EditListener, KJPDARequest.KJPDAListener {
    companion object {
        const val TAG = "ActivitySos"
    }
    // region Variables

    private var mAlertId: Int = -1
    /**
     * Stays -1 when the intent has no "vehicle_id"; only createAlert sends it.
     */
    private var mVehicleId: Int = -1
    /**
     * Active flag as received in the intent. After an edit, it is compared with the toggle's tag
     * to decide whether the separate activity request is needed.
     */
    private var mOriginalActiveValue = false
    private lateinit var mHeader: FragHeader
    private lateinit var mEditPhoneView: EditText
    private lateinit var mEditMessageView: EditText
    /**
     * Set only in setup, so it may be read only after setup has run.
     */
    private lateinit var mOriginalPhoneValue: String
    private lateinit var mOriginalMessageValue: String
    /**
     * Used as a toggle; setActive stores its Boolean state in the tag.
     */
    private lateinit var mSwitchActive: AppCompatImageView
    // endregion


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Firebase analytics tracking
        val analyticsBundle = Bundle()
        analyticsBundle.putString("screen_name", FAScreen.AlertySOS.toString())
        analyticsBundle.putString("screen_class", javaClass.simpleName)
        KJPda.application.firebaseAnalytics.logEvent("screen_view", analyticsBundle)
        setContentView(R.layout.activity_sos)

        // The header must be a FragHeader in the layout; if the fragment is missing, the screen
        // cannot work and closes with an error toast.
        val header = supportFragmentManager.findFragmentById(R.id.header)
        if (header == null) {
            Log.e(TAG, "header is null")
            Toast.makeText(this, R.string.error_other, Toast.LENGTH_SHORT).show()
            finish()
            return
        } else {
            this.mHeader = header as FragHeader
        }

        this.mHeader.setupForEdit()
        this.mHeader.setEditListener(this)

        this.mEditPhoneView = findViewById(R.id.value_phone)
        this.mEditMessageView = findViewById(R.id.value_message)
        // An id of -1 means the extra was absent; onHeaderRightBtnClick refuses to save in that
        // case.
        this.mAlertId = intent.getIntExtra("alert_id", -1)
        this.mVehicleId = intent.getIntExtra("vehicle_id", -1)

        // Aktivita
        this.mOriginalActiveValue = intent.getBooleanExtra("currentActiveValue", false)
        this.mSwitchActive = findViewById(R.id.switch_active)
        // Setting the tag before installing the click listener ensures the cast to Boolean in the
        // listener always finds a value.
        this.setActive(this.mOriginalActiveValue)
        this.mSwitchActive.setOnClickListener {
            val current = it.tag as Boolean
            this.setActive(!current)
        }

        // Only a positive id is fetched from the server. Zero or any other negative id starts with
        // empty fields, as for a new alert.
        if (this.mAlertId > 0) {
            this.fetchSosStatus()
        } else {
            this.setup(null)
        }
    }

    /**
     * Must run after the two EditText fields are assigned in onCreate. A null response or a
     * missing key yields "", so both original values are always initialised.
     */
    private fun setup(response: JSONObject?) {
        this.mOriginalPhoneValue =
            if (response != null && response.has("telefon")) response.getString("telefon")
            else ""
        this.mOriginalMessageValue =
            if (response != null && response.has("notifikace")) response.getString("notifikace")
            else ""

        if (this.mOriginalPhoneValue.isEmpty()) this.mEditPhoneView.setText(null)
        else this.mEditPhoneView.setText(this.mOriginalPhoneValue)

        if (this.mOriginalMessageValue.isEmpty()) this.mEditMessageView.setText(null)
        else this.mEditMessageView.setText(this.mOriginalMessageValue)
    }

    // region Network functions
    private fun fetchSosStatus() {
        // Without a connection it only shows an alert and never calls setup, so the fields stay
        // unset from the server.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)
            return
        }

        // Avoids opening a second progress dialog on top of one already shown.
        if (!DialogHelper.INSTANCE.isProgressDialogShowing()) {
            DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)
        }
        try {
            val requestJson = JSONObject()
            requestJson.put("alert_id", this.mAlertId)
            NetworkUtils.INSTANCE.makeRequest(
                requestJson,
                this,
                KJPDARequest.KJPDARequestType.AlertSOSTlacitkoDetail
            )
        } catch (e: JSONException) {
            this.showErrorMessage(null)
        }
    }

    /**
     * Handles only the detail fetch. Create, edit and activity requests use their own anonymous
     * listeners.
     */
    override fun onResponse(response: JSONObject?, type: KJPDARequest.KJPDARequestType?) {
        // Passing true also accepts NeznamaChyba, so setup still runs; any missing "telefon" or
        // "notifikace" then becomes an empty field.
        if (this.isStatusOk(response, true)) {
            DialogHelper.INSTANCE.dismissProgressDialog()
            this.setup(response)
        } else {
            this.showErrorMessage(response)
        }
    }

    override fun onVolleyError(error: VolleyError?, type: KJPDARequest.KJPDARequestType?) {
        DialogHelper.INSTANCE.dismissProgressDialog()
        this.showErrorMessage(null)
    }

    override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType?) {
        this.finish()
    }
    // endregion

    // region Header
    override fun onHeaderRightBtnClick() {
        // Validation order: first the phone format, then a non-blank message; the first failure
        // shows its alert and stops.
        val phone = this.mEditPhoneView.text.toString()
        if (!this.isPhoneValid(phone)) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_number_format, this)
            return
        }

        if (this.mEditMessageView.text.toString().isBlank()) {
            Rtns.ShowAlertDialog(
                R.string.error,
                R.string.alerts_detail_sos_notification_empty,
                this
            )
            return
        }

        // An id of -1 is rejected. An id below 1 (for example 0) creates a new alert, and an id of
        // 1 or more edits the existing one.
        if (this.mAlertId != -1) {
            DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)

            if (this.mAlertId < 1) {
                this.createAlert(phone)
            } else {
                this.editAlert(phone)
            }

        } else {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this)
        }
    }

    override fun onHeaderLeftBtnClick() {

    }
    // endregion Header

    private fun isPhoneValid(phone: String): Boolean {
        // matches() requires the whole string to fit: a plus sign followed by 6 to 14 digits. For
        // example, "+12345678" has 8 digits and passes, while "12345678" without the plus fails.
        val matcher = "^\\+[0-9]{6,14}".toRegex()
        return matcher.matches(phone)
    }

    /**
     * The edit request carries no "aktivni" field, so a change to the toggle is sent afterwards by
     * editAlertActivity.
     */
    private fun editAlert(phone: String) {

        val requestJson = JSONObject()
        requestJson.put("alert_id", this.mAlertId)
        requestJson.put("telefon", phone)
        requestJson.put("notifikace", this.mEditMessageView.text.toString())
        NetworkUtils.INSTANCE.makeRequest(
            requestJson, object : KJPDARequest.KJPDAListener {
                override fun onResponse(
                    response: JSONObject?,
                    type: KJPDARequest.KJPDARequestType?
                ) {

                    if (this@ActivitySos.isStatusOk(response)) {
                        // Compares the original Boolean with the tag's Boolean by value. Here
                        // "+12345678" saved with the toggle flipped from false to true leads to
                        // editAlertActivity(true); with the toggle unchanged, the screen just
                        // finishes.
                        if (this@ActivitySos.mOriginalActiveValue != mSwitchActive.tag) {
                            this@ActivitySos.editAlertActivity(!this@ActivitySos.mOriginalActiveValue)
                        } else {
                            finish()
                        }
                    } else {
                        this@ActivitySos.showErrorMessage(response)
                    }
                }

                override fun onVolleyError(
                    error: VolleyError?,
                    type: KJPDARequest.KJPDARequestType?
                ) {
                    // showErrorMessage also dismisses the progress dialog opened in
                    // onHeaderRightBtnClick.
                    showErrorMessage(null)
                }

                override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType?) {
                    finish()
                }
            }, KJPDARequest.KJPDARequestType.AlertSOSTlacitkoEditovat
        )
    }

    private fun createAlert(phone: String) {
        val requestJson = JSONObject()
        requestJson.put("vozidlo_id", this.mVehicleId)
        requestJson.put("telefon", phone)
        requestJson.put("notifikace", this.mEditMessageView.text.toString())
        // A new alert gets its active flag in the same request, so no follow-up activity request
        // is needed after creation.
        requestJson.put("aktivni", this.mSwitchActive.tag)
        NetworkUtils.INSTANCE.makeRequest(
            requestJson, object : KJPDARequest.KJPDAListener {
                override fun onResponse(
                    response: JSONObject?,
                    type: KJPDARequest.KJPDARequestType?
                ) {
                    // Unlike the detail fetch, NeznamaChyba counts as a failure here and shows its
                    // error message.
                    if (isStatusOk(response)) {
                        finish()
                    } else {
                        this@ActivitySos.showErrorMessage(response)
                    }
                }

                override fun onVolleyError(
                    error: VolleyError?,
                    type: KJPDARequest.KJPDARequestType?
                ) {
                    showErrorMessage(null)
                }

                override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType?) {
                    finish()
                }
            }, KJPDARequest.KJPDARequestType.alertSosTlacitkoVytvorit
        )
    }

    // region Other Utils
    private fun isStatusOk(response: JSONObject?, ignoreUnknownError: Boolean = false): Boolean {
        // A missing response or a missing "Status" key counts as failure.
        if (response != null && response.has("Status")) {
            // The integer status is mapped to a VysledekOperace value; only Ok, or NeznamaChyba
            // when allowed, is treated as success.
            val status = VysledekOperace.get(response.getInt("Status"))
            return status == VysledekOperace.Ok
                    || (ignoreUnknownError && status == VysledekOperace.NeznamaChyba)
        } else {
            return false
        }
    }

    /**
     * Dismisses any progress dialog before showing the alert. It uses the status-specific message
     * when "Status" is present and a generic error otherwise.
     */
    private fun showErrorMessage(response: JSONObject?) {
        DialogHelper.INSTANCE.dismissProgressDialog()
        Rtns.ShowAlertDialog(
            R.string.error,
            if (response != null && response.has("Status"))
                VysledekOperace.getStringId(VysledekOperace.get(response.getInt("Status")))
                else R.string.error_other,
            this
        )
    }

    /**
     * Sends only the new active flag for the existing alert id; it is reached only after a
     * successful edit.
     */
    private fun editAlertActivity(newStatus: Boolean) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // The dialog from the earlier edit request is still showing here, so it has to be
            // dismissed before the connection error appears.
            DialogHelper.INSTANCE.dismissProgressDialog()
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this)

            return
        }
        if (this.mAlertId == -1) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this)

            return
        }

        DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)
        val requestJson = JSONObject()
        try {
            requestJson.put("alert_id", this.mAlertId)
            requestJson.put("aktivni", newStatus)
            NetworkUtils.INSTANCE.makeRequest(requestJson, object: KJPDARequest.KJPDAListener{
                override fun onResponse(
                    response: JSONObject?,
                    type: KJPDARequest.KJPDARequestType?
                ) {
                    if (isStatusOk(response)) {
                        this@ActivitySos.finish()
                    } else {
                        this@ActivitySos.showErrorMessage(response)
                    }
                }

                override fun onVolleyError(
                    error: VolleyError?,
                    type: KJPDARequest.KJPDARequestType?
                ) {
                    showErrorMessage(null)
                }

                override fun onReauthenticateError(type: KJPDARequest.KJPDARequestType?) {
                    finish()
                }

            }, KJPDARequest.KJPDARequestType.AlertAktivitaEditovat)
        } catch (e: JSONException) {
            this.showErrorMessage(null)
        }
    }
    // endregion

    private fun setActive(active: Boolean) {
        // The tag is the single source of the toggle state, read by the click listener,
        // createAlert and the comparison after an edit.
        this.mSwitchActive.tag = active

        // On uses the accent colour and off uses the subtle colour, applied to the image as a
        // colour filter.
        val imageId = if (active) R.drawable.ic_toggle_on else R.drawable.ic_toggle_off
        val color = ContextCompat.getColor(
            this,
            if (active) R.color.AccentTextColor
            else R.color.SubtleTextColor
        )
        this.mSwitchActive.setImageResource(imageId)
        this.mSwitchActive.setColorFilter(color)
    }
}
