/*
 * Edits one circular alert area for a vehicle: a map page in a WebView supplies the centre, a
 * diameter field sets the radius, two toggles pick entry and exit watching, and the header's right
 * button saves. State lives in the activity's fields, which onCreate fills from the saved bundle
 * or the intent extras and onSaveInstanceState writes back. The page is loaded in onResume; once
 * it finishes, the page is set up and its move-end listener registered, and from then on
 * WebAppInterface.onMoveEnd feeds the centre and redraws the native circle overlay through
 * setCircleRadius. Saving and deleting go through NetworkUtils requests whose listeners finish the
 * activity or reset the form, and show an alert dialog on failure.
 */
package cz.ixvovo.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener

import com.android.volley.VolleyError

import cz.ixvovo.android.common.DialogHelper
import cz.ixvovo.android.common.FAScreen
import cz.ixvovo.android.common.Rtns
import cz.ixvovo.android.common.Utils
import cz.ixvovo.android.model.AlertArea
import cz.ixvovo.android.model.VysledekOperace
import cz.ixvovo.android.network.KJPDARequest
import cz.ixvovo.android.network.NetworkUtils
import cz.ixvovo.android.view.FragHeader

import org.json.JSONObject

import kotlin.math.roundToInt

class ActivitySecuredAreaDetail : ActivityRoot(), FragHeader.EditListener, FragmentOnAttachListener {

    /**
     * Radius bounds in the units passed to the page's calculateRadius and correctZoom; the
     * diameter field works in twice these values, so its ceiling is 100000.
     */
    private val defaultRadius = 1500
    private val minRadius = 1
    private val maxRadius = 50000

    private lateinit var header: FragHeader

    private lateinit var mapView: WebView
    private var alertArea: AlertArea? = null
    /**
     * Stays -1 when the intent carries no vehicle_id; it is sent to the server only when creating
     * a new area.
     */
    private var vehicleId = -1
    /**
     * Saving needs this to be within minRadius..maxRadius; the diameter watcher sets it to 0 while
     * the field holds no number or a value below 2, so onHeaderRightBtnClick then refuses to save.
     */
    private var areaRadius = defaultRadius
    /**
     * Radius before the latest setCircleRadius call; it is carried across recreation through the
     * bundle.
     */
    private var previousAreaRadius = defaultRadius
    /**
     * Centre of the area; for a new area it stays 0.0 until the page reports a position through
     * onMoveEnd.
     */
    private var areaLon: Double = 0.toDouble()
    private var areaLat: Double = 0.toDouble()
    private var areaName = ""
    private var areaEnter = false
    private var areaExit = false

    /**
     * True when the activity was rebuilt from a saved bundle; onPageFinished then treats the form
     * as an existing area, showing the delete button and centring on the stored point.
     */
    private var restoredInstance = false
    /**
     * Set only when the user collapses the bottom panel with the arrow, so onResume stops
     * reopening it; it is not saved in the bundle.
     */
    private var bottomPanelCollapsedByUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before setContentView so onAttachFragment sees the header fragment the layout
        // inflates; removing first keeps a single registration of this activity.
        supportFragmentManager.removeFragmentOnAttachListener(this)
        supportFragmentManager.addFragmentOnAttachListener(this)

        val bundle = Bundle()
        bundle.putString("screen_name", FAScreen.AlertyOblastDetail.toString())
        bundle.putString("screen_class", javaClass.simpleName)
        // Reports a screen_view event to Firebase Analytics with the screen name and this class's
        // simple name.
        KJPda.getApplication().firebaseAnalytics.logEvent("screen_view", bundle)

        // A saved bundle wins over the intent, so edits made before a recreation are kept instead
        // of being reloaded from the passed AlertArea.
        if (savedInstanceState != null) {
            vehicleId = savedInstanceState.getInt("vehicleId")
            alertArea = savedInstanceState.getSerializable("alertArea") as AlertArea?
            areaRadius = savedInstanceState.getInt("areaRadius")
            previousAreaRadius = savedInstanceState.getInt("previousAreaRadius")
            areaLon = savedInstanceState.getDouble("areaLon")
            areaLat = savedInstanceState.getDouble("areaLat")
            areaName = savedInstanceState.getString("areaName", "")
            areaEnter = savedInstanceState.getBoolean("areaEnter")
            areaExit = savedInstanceState.getBoolean("areaExit")
            restoredInstance = true
        } else {
            vehicleId = intent.getIntExtra("vehicle_id", -1)
            alertArea = intent.getSerializableExtra("alertArea") as AlertArea?
            if (alertArea != null) {
                areaRadius = alertArea!!.PolomerOblasti
                areaLon = alertArea!!.DelkaWGS
                areaLat = alertArea!!.SirkaWGS
                areaName = alertArea!!.NazevOblasti
                areaEnter = alertArea!!.VjezdSledovat
                areaExit = alertArea!!.VyjezdSledovat
            }
        }

        setContentView(R.layout.activity_secured_area_detail)

        val fragment = supportFragmentManager.findFragmentById(R.id.header)
        // Without the header fragment the screen has no save button, so it shows a generic error
        // and closes.
        if (fragment == null) {
            Log.e("ActivitySos", "header is null")
            Toast.makeText(this, R.string.error_other, Toast.LENGTH_SHORT).show()
            finish()
            return
        } else {
            header = fragment as FragHeader
        }
        header.setupForEdit()
        header.setEditListener(this)

        mapView = findViewById<WebView>(R.id.map)
        // The page reaches the methods of WebAppInterface through a global object named Android.
        mapView.addJavascriptInterface(WebAppInterface(this), "Android")
        val webSettings = mapView.settings
        // Grants the page's geolocation request, which the position button's showCurrentLocation() makes.
        class CustomWebChromeClient : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) { callback?.invoke(origin, true, false) }
        }
        mapView.webChromeClient = CustomWebChromeClient()
        webSettings.javaScriptEnabled = true
        // WebView remote debugging is switched on only for debuggable builds.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true)

        findViewById<View>(R.id.position).setOnClickListener { Utils.evaluateJavascript(mapView, "showCurrentLocation()") }

        findViewById<View>(R.id.delete).setOnClickListener { deleteArea() }

        findViewById<View>(R.id.arrow).setOnClickListener { toggleBottomPanel(true) }

        findViewById<TextView>(R.id.name).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

            // Keeps areaName in step with the field, including the setText calls in onPageFinished
            // and clearViews.
            override fun afterTextChanged(editable: Editable?) {
                areaName = editable.toString()
            }
        })

        val diameterEditText = findViewById<EditText>(R.id.diameter_input)
        // The field shows the diameter, twice the stored radius, e.g. 3000 for the default 1500.
        diameterEditText.setText((areaRadius * 2).toString())
        diameterEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Traced: "7" gives 7 / 2 = 3.5, rounded to radius 4; "120001" is clamped to
                // 100000 and rewritten, giving radius 50000; "1", "0" or an empty field leave
                // radius 0 and the circle unchanged.
                var diameter: Int? = editable.toString().toIntOrNull()
                areaRadius = 0
                if (diameter == null) return

                val maxDiameter = maxRadius * 2;
                if (diameter > maxDiameter) {
                    diameter = maxDiameter;
                    // Rewriting the text inside afterTextChanged runs this watcher again with the
                    // clamped value, which is no longer over the limit, so it re-enters only once;
                    // the selection puts the cursor at the end.
                    diameterEditText.setText(diameter.toString())
                    diameterEditText.setSelection(diameter.toString().length)
                }
                if (diameter >= 2) {
                    setCircleRadius((diameter / 2f).roundToInt())

                    // After each accepted radius the map zoom is fitted to the new circle.
                    correctZoom()
                }
            }
        })

        // Each tap flips the current flag and redraws its switch icon.
        findViewById<View>(R.id.switch_enter_group).setOnClickListener { switchEnter(!areaEnter) }

        findViewById<View>(R.id.switch_exit_group).setOnClickListener { switchExit(!areaExit) }
    }

    /**
     * Mirrors the keys read in onCreate; restoredInstance and bottomPanelCollapsedByUser are not
     * stored.
     */
    override fun onSaveInstanceState(outInstance: Bundle) {
        super.onSaveInstanceState(outInstance)
        outInstance.putInt("vehicleId", vehicleId)
        outInstance.putInt("areaRadius", areaRadius)
        outInstance.putInt("previousAreaRadius", previousAreaRadius)
        outInstance.putDouble("areaLon", areaLon)
        outInstance.putDouble("areaLat", areaLat)
        outInstance.putString("areaName", areaName)
        outInstance.putBoolean("areaEnter", areaEnter)
        outInstance.putBoolean("areaExit", areaExit)
        outInstance.putSerializable("alertArea", alertArea)
    }

    override fun onResume() {
        super.onResume()

        // setup reloads the map page on every resume, so the page state is rebuilt from the fields
        // each time.
        setup()

        // Runs 200 ms later on the main thread and opens the panel only if it is still closed and
        // the user has not closed it with the arrow.
        if (!bottomPanelCollapsedByUser) Handler(Looper.getMainLooper()).postDelayed({ if (!isBottomPanelExpanded()) expandBottomPanel(false) }, 200)
    }

    private fun setup() {
        mapView.loadUrl("file:///android_asset/www/secured_area_map.html")

        // All page calls wait for onPageFinished, as the functions they invoke come from the
        // loaded page.
        mapView.webViewClient = (object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {

                // An existing or restored area centres the map on its stored point; initMap gets
                // nulls and showSecuredArea supplies the centre.
                if (restoredInstance || alertArea != null) {
                    findViewById<View>(R.id.delete).visibility = View.VISIBLE

                    Utils.evaluateJavascript(mapView, "initMap(null, null)")

                    Utils.evaluateJavascript(mapView, "showSecuredArea($areaLon, $areaLat)")

                    val looper = Looper.myLooper()!!
                    // The zoom fit runs 1000 ms later on this thread's looper rather than straight
                    // away.
                    Handler(looper).postDelayed({ correctZoom() }, 1000)
                } else {
                    findViewById<View>(R.id.delete).visibility = View.GONE

                    // A new area starts from this fixed centre at zoom 8, then asks the page to
                    // move to the device position.
                    val initLon = 14.4711058
                    val initLat = 50.0746506
                    Utils.evaluateJavascript(mapView, "initMap($initLon, $initLat)")
                    Utils.evaluateJavascript(mapView, "setZoom(8)")

                    Utils.evaluateJavascript(mapView, "showCurrentLocation()")

                    correctZoom()
                }

                // From here on the page reports each finished move through onMoveEnd, which
                // updates areaLon and areaLat and redraws the circle.
                Utils.evaluateJavascript(mapView, "setOnMoveEndListener()")

                // Redraws both switches and the name field from the fields, so a passed or
                // restored area shows its values after each page load.
                switchEnter(areaEnter)
                switchExit(areaExit)

                findViewById<EditText>(R.id.name).setText(areaName)
            }
        })
    }

    override fun onHeaderLeftBtnClick() {}

    /**
     * Checks run in order: an empty name fails first, then a radius outside 1..50000, such as the
     * 0 left by a diameter below 2.
     */
    override fun onHeaderRightBtnClick() {
        if (areaName.isEmpty()) {
            showErrorMessage(R.string.alerts_detail_area_name_empty)
            return
        }

        if (areaRadius < minRadius || areaRadius > maxRadius) {
            showErrorMessage(R.string.error_number_format)
            return
        }

        // Copies the form into the AlertArea, creating one when none was passed; Aktivni is true
        // when entry or exit is watched.
        if (alertArea == null) alertArea = AlertArea()

        alertArea!!.PolomerOblasti = areaRadius
        alertArea!!.DelkaWGS = areaLon
        alertArea!!.SirkaWGS = areaLat
        alertArea!!.NazevOblasti = areaName
        alertArea!!.VjezdSledovat = areaEnter
        alertArea!!.VyjezdSledovat = areaExit
        alertArea!!.Aktivni = areaEnter || areaExit

        sendData()
    }

    /**
     * With no alertArea or an AlertID of -1 the form is only reset locally; otherwise the server
     * delete must succeed before the reset. Either way the screen stays open for a new area.
     */
    private fun deleteArea() {
        if (alertArea == null) {
            setDefaults()
            clearViews()
            return
        }

        if (alertArea!!.AlertID == -1) {
            setDefaults()
            clearViews()
            return
        }

        val data = JSONObject()
        data.put("alert_id", alertArea!!.AlertID)

        // No progress dialog is shown for the delete; a reauthentication failure closes the
        // screen.
        NetworkUtils.INSTANCE.makeRequest(data, object : KJPDARequest.KJPDAListener {

            override fun onResponse(response: JSONObject?, requestType: KJPDARequest.KJPDARequestType?) {
                if (isStatusOk(response)) {
                    setDefaults()
                    clearViews()
                } else {
                    showErrorMessage(response)
                }
            }

            override fun onVolleyError(error: VolleyError?, requestType: KJPDARequest.KJPDARequestType?) {
                showErrorMessage(null)
            }

            override fun onReauthenticateError(requestType: KJPDARequest.KJPDARequestType?) {
                finish()
            }
        }, KJPDARequest.KJPDARequestType.AlertSledovaniOblastiSmazat)
    }

    /**
     * The progress dialog shown here is dismissed by showErrorMessage on failure; on success the
     * activity finishes.
     */
    private fun sendData() {
        DialogHelper.INSTANCE.showProgressDialog(R.string.wait, supportFragmentManager)

        // AlertID -1 selects the create request, sent with vozidlo_id; any other ID selects the
        // edit request keyed by alert_id.
        val create = alertArea?.AlertID == -1

        val requestType: KJPDARequest.KJPDARequestType
        val data = JSONObject()
        if (create) {
            requestType = KJPDARequest.KJPDARequestType.AlertSledovaniOblastiVytvorit
            data.put("vozidlo_id", vehicleId)
        } else {
            requestType = KJPDARequest.KJPDARequestType.AlertSledovaniOblastiEditovat
            data.put("alert_id", alertArea!!.AlertID)
        }

        // The remaining fields are the same for create and edit.
        data.put("nazev", alertArea!!.NazevOblasti)
        data.put("vjezd_sledovat", alertArea!!.VjezdSledovat)
        data.put("vyjezd_sledovat", alertArea!!.VyjezdSledovat)
        data.put("delka_wgs", alertArea!!.DelkaWGS)
        data.put("sirka_wgs", alertArea!!.SirkaWGS)
        data.put("polomer_oblasti", alertArea!!.PolomerOblasti)
        data.put("aktivni", alertArea!!.Aktivni)

        NetworkUtils.INSTANCE.makeRequest(data, object : KJPDARequest.KJPDAListener {

            override fun onResponse(response: JSONObject?, requestType: KJPDARequest.KJPDARequestType?) {
                if (isStatusOk(response)) {
                    finish()
                } else {
                    showErrorMessage(response)
                }
            }

            override fun onVolleyError(error: VolleyError?, requestType: KJPDARequest.KJPDARequestType?) {
                showErrorMessage(null)
            }

            override fun onReauthenticateError(requestType: KJPDARequest.KJPDARequestType?) {
                finish()
            }
        }, requestType)
    }

    /**
     * Returns the fields to the new-area state; with alertArea null, a later save creates a new
     * area and a later delete stays local.
     */
    private fun setDefaults() {
        areaRadius = defaultRadius
        areaLon = 0.0
        areaLat = 0.0
        areaName = ""
        areaEnter = false
        areaExit = false
        alertArea = null
    }

    private fun clearViews() {
        findViewById<View>(R.id.delete).visibility = View.GONE

        val nameEditText = findViewById<EditText>(R.id.name)
        // Setting the text fires the name watcher, which sets areaName to an empty string.
        nameEditText.setText(null)

        val diameterEditText = findViewById<EditText>(R.id.diameter_input)
        // This setText fires the diameter watcher, e.g. 3000 for radius 1500, which redraws the
        // circle and refits the zoom.
        diameterEditText.setText((areaRadius * 2).toString())
        diameterEditText.setSelection((areaRadius * 2).toString().length)

        switchEnter(false)
        switchExit(false)
        // The map stays put; its centre, sent again through onMoveEnd, is the next area's centre.
        Utils.evaluateJavascript(mapView, "setOnMoveEndListener()")
    }

    /**
     * Stores the flag and redraws the icon; switchExit does the same for exit.
     */
    private fun switchEnter(enter: Boolean) {
        val view = findViewById<View>(R.id.switch_enter_group)
        areaEnter = enter
        val imageView = view.findViewById<AppCompatImageView>(R.id.switch_enter)
        switchSwitch(imageView, enter)
    }

    private fun switchExit(exit: Boolean) {
        val view = findViewById<View>(R.id.switch_exit_group)
        areaExit = exit
        val imageView = view.findViewById<AppCompatImageView>(R.id.switch_exit)
        switchSwitch(imageView, exit)
    }

    /**
     * True shows toggle-on tinted with the accent colour, false shows toggle-off tinted with the
     * subtle colour; both are applied on the UI thread.
     */
    private fun switchSwitch(switchView: AppCompatImageView, state: Boolean) {
        runOnUiThread {
            val color = ContextCompat.getColor(this,
                    if (state) R.color.AccentTextColor else R.color.SubtleTextColor)

            switchView.setImageResource(if (state) R.drawable.ic_toggle_on else R.drawable.ic_toggle_off)
            switchView.setColorFilter(color)
        }
    }

    /**
     * False for a null response, a missing Status key, or any status that VysledekOperace maps to
     * something other than Ok.
     */
    private fun isStatusOk(response: JSONObject?): Boolean {
        return response != null && response.has("Status") &&
                VysledekOperace.get(response.getInt("Status")) == VysledekOperace.Ok
    }

    /**
     * Both overloads dismiss the progress dialog before the alert, ending a pending sendData. This
     * one takes the message from the Status mapping, or error_other when the response is null or
     * lacks Status.
     */
    private fun showErrorMessage(response: JSONObject?) {
        DialogHelper.INSTANCE.dismissProgressDialog()
        Rtns.ShowAlertDialog(R.string.error,
                if (response != null && response.has("Status"))
                    VysledekOperace.getStringId(VysledekOperace.get(response.getInt("Status")))
                else
                    R.string.error_other, this)
    }

    private fun showErrorMessage(strId: Int) {
        DialogHelper.INSTANCE.dismissProgressDialog()
        Rtns.ShowAlertDialog(R.string.error, strId, this)
    }

    /**
     * Animates map_pusher's height from its current value to panel height minus arrow height while
     * moving the panel up by the same amount; at the end the panel sits at translationY 0, which
     * isBottomPanelExpanded reads as open, and the arrow turns 180 degrees.
     */
    private fun expandBottomPanel(byUser: Boolean) {
        if (byUser) bottomPanelCollapsedByUser = false
        val panel = findViewById<View>(R.id.bottom_panel)
        val arrow = panel.findViewById<AppCompatImageView>(R.id.arrow)
        val mapPusher = findViewById<View>(R.id.map_pusher)
        val translationY = panel.translationY
        // Example: a 400 px panel with a 40 px arrow, collapsed at translationY 360 with a 1 px
        // pusher, animates 1 to 360 and ends at translationY 0.
        val anim = ValueAnimator.ofInt(mapPusher.height, panel.height - arrow.height)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                panel.translationY = 0f
                arrow.rotation = 180f
            }
        })
        anim.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            val layoutParams = mapPusher.layoutParams
            layoutParams.height = animation.animatedValue as Int
            mapPusher.layoutParams = layoutParams
            mapPusher.requestLayout()

            panel.translationY = translationY - animation.animatedValue as Int
        })
        anim.start()
    }

    /**
     * Hides the keyboard of the name field, then shrinks the pusher to 1 while the panel slides
     * down to panel height minus arrow height, leaving only the arrow strip showing.
     */
    private fun collapseBottomPanel(byUser: Boolean) {
        if (byUser) bottomPanelCollapsedByUser = true
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.name).applicationWindowToken, 0)
        val panel = findViewById<View>(R.id.bottom_panel)
        val arrow = panel.findViewById<AppCompatImageView>(R.id.arrow)
        val translationY = panel.height - arrow.height
        val mapPusher = findViewById<View>(R.id.map_pusher)
        // With the 400 and 40 px example the last frame leaves translationY 359, and
        // onAnimationEnd sets it to exactly 360.
        val anim = ValueAnimator.ofInt(mapPusher.height, 1)
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                panel.translationY = translationY.toFloat()
                arrow.rotation = 0f
            }
        })
        anim.addUpdateListener { animation ->
            val layoutParams = mapPusher.layoutParams
            layoutParams.height = animation.animatedValue as Int
            mapPusher.layoutParams = layoutParams
            mapPusher.requestLayout()

            panel.translationY = (translationY - animation.animatedValue as Int).toFloat()
        }
        anim.start()
    }

    /**
     * The arrow passes true, so its taps set or clear bottomPanelCollapsedByUser.
     */
    private fun toggleBottomPanel(byUser: Boolean = false) {
        if (isBottomPanelExpanded()) collapseBottomPanel(byUser) else expandBottomPanel(byUser)
    }

    /**
     * Any offset other than exactly 0, including a panel mid-animation, counts as collapsed.
     */
    private fun isBottomPanelExpanded(): Boolean {
        return findViewById<View>(R.id.bottom_panel).translationY == 0f
    }

    inner class WebAppInterface(var context: Context) {
        val TAG = "map"

        @JavascriptInterface
        fun logD(message: String) {
            Log.d(TAG, "js:$message")
        }

        @JavascriptInterface
        fun getMapServer(): String {
            // The map server URL and the layer parameters both come from string resources.
            return resources.getString(R.string.positionMapServerURL)
        }

        @JavascriptInterface
        fun getMapParamLayers(): String {
            return resources.getString(R.string.positionMapsParamLayers)
        }

        @JavascriptInterface
        fun onMoveEnd(coords: String) {
            // coords come as "[lon, lat]"; unparsable parts fall back to 0.0
            val cArr = coords.replace("[\\[\\]]".toRegex(), "").split(',')

            areaLon = cArr[0].trim().toDoubleOrNull() ?: 0.0
            areaLat = cArr[1].trim().toDoubleOrNull() ?: 0.0

            // Posted to the main looper because setCircleRadius touches views; it recomputes the
            // circle for the current radius at the map's new position.
            Handler(Looper.getMainLooper()).post { setCircleRadius(areaRadius) }
        }
    }

    /**
     * The page's calculateRadius turns the radius into an on-screen dp length; that result is
     * converted to px and doubled for the circle's width and height. A non-numeric result falls
     * back to defaultRadius as the dp value.
     */
    private fun setCircleRadius(radius: Int) {
        previousAreaRadius = areaRadius
        areaRadius = radius

        Utils.evaluateJavascript(mapView, "calculateRadius($radius)") {
            val radiusPx = KJPda.convertDpToPx((it.toDoubleOrNull() ?: defaultRadius).toFloat())

            val doubleR = if (radiusPx < 0) 0 else radiusPx * 2

            val circleGroup = findViewById<View>(R.id.circle_group)
            if (circleGroup.visibility != View.VISIBLE) circleGroup.visibility = View.VISIBLE
            val circle = circleGroup.findViewById<View>(R.id.circle)
            val layoutParams = circle.layoutParams
            layoutParams.width = doubleR
            layoutParams.height = doubleR
            circle.layoutParams = layoutParams

            // Example: a result of "12" gives a 24 dp diameter, below 30, so the circle is hidden
            // while its group stays visible; a non-numeric result leaves the visibility as it was.
            val diameterDp = it.toDoubleOrNull()?.times(2)
            if (diameterDp != null) circle.visibility = if (diameterDp < 30) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Passes the current radius and the WebView's shorter side in dp to the page's correctZoom;
     * e.g. a 1080 x 1600 px view sends the dp value of 1080.
     */
    private fun correctZoom() {
        val size: Int = if (mapView.width <= mapView.height) mapView.width else mapView.height
        val sizeDp = KJPda.convertPxToDp(size)
        Utils.evaluateJavascript(mapView, "correctZoom($areaRadius, $sizeDp)")
    }

    /**
     * Only the header fragment gets arguments, with alternativeLayout true, set as it attaches to
     * this activity.
     */
    override fun onAttachFragment(fragmentManager: FragmentManager, fragment: Fragment) {
        if (fragment.id == R.id.header) {
            val bundle = Bundle()
            bundle.putBoolean("alternativeLayout", true)
            fragment.arguments = bundle
        }
    }
}
