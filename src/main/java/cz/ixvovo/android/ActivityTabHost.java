package cz.ixvovo.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.HlaseniMetody;
import cz.ixvovo.android.common.NfcHelper;
import cz.ixvovo.android.common.NotificationHelper;
import cz.ixvovo.android.common.OrientationDataFragment;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.CallPrihlaseniResult;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.CallVratAlertZamekVozidla;
import cz.ixvovo.android.model.NotificationType;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.model.QueryType;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.ChatMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.service.ChatService;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.FragmentTabHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTabHost extends ActivityRoot implements View.OnClickListener, KJPDARequest.KJPDAListener, TabHost.OnTabChangeListener, View.OnKeyListener,
		Response.Listener<JSONObject>, Response.ErrorListener, SaveTask.OnSaveTaskEndListener,
		DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ChatService.ChatInitiator {

	/**
	 * request code pro cteni kodu
	 */
	public static final int REQUEST_READ_CODE = 1614;
	/**
	 * Settings key for a flag that onCreate clears, and that onResume sets to false when both
	 * LOGIN and checkedState are set and to true on its other two paths.
	 */
	public final static String ONLYLOGIN = "onlylogin";
	/**
	 * Settings key for the saved-login choice: a fresh launch repeats the login only when this and
	 * LOGIN are both set, and onBackPressed finishes directly instead of asking for a second
	 * press.
	 */
	public final static String SAVELOGIN = "savelogin";
	/**
	 * Settings key telling whether a user is logged in; onCreate builds the layout and tabs only
	 * while it is true, and odhlasit clears it before going to the login screen.
	 */
	public final static String LOGIN = "login";
	public final static String INTENT_UNLOG = "cz.ixvovo.android.UNLOG";
	/**
	 * Current map display mode, static so every instance shares it; onCreate restores it from
	 * saved state or resets it to Poloha, and setMapMode also records lastMapMode.
	 */
	public static ZobrazeniMapy mapMode;

	/**
	 * posledni pouzity rezim mapy
	 */
	public static ZobrazeniMapy lastMapMode;
	/**
	 * Map type loaded from settings in onCreate, written back by setMapType and sent as "hodnota"
	 * by both mapLog overloads.
	 */
	public int mapType;

	/**
	 * True between onResume and onPause; the lock-state response re-posts the one-minute poll only
	 * while this is set, and onNewIntent disables NFC foreground dispatch only while it is set.
	 */
	public boolean isResumed;
	/**
	 * While true, taps on the map tab indicator are ignored, so the map tab cannot be opened while
	 * the dashboard is loading.
	 */
	public boolean dashboardLoading = false;
	/**
	 * Povoluje zapis vozidla na NFC tag
	 */
	public boolean tagWriteEnabled;
	/**
	 * Null until setTabhost runs with LOGIN set; handleNotification, notifyActivity with a full
	 * refresh and hideVehicleLoginFragment use it without a null check, so they need the tabs
	 * built first.
	 */
	public FragmentTabHost tabhost;
	/**
	 * TAG logu
	 */
	public static final String TAG = "ActivityTabHost";
	public static final String EXPIRATION_TIME = "onServerExpirationTimeMs";
	public static final String TIME = "time";
	/**
	 * Settings key for the app version saved together with the push token; when it differs from
	 * the running version, getRegistrationId returns an empty string.
	 */
	public static final String APP_VERSION = "appVersion";
	/**
	 * Settings key of the push registration token; onResume also sends the value under this key as
	 * "token" in the login request.
	 */
	public static final String REG_ID = "registration_id";
	/**
	 * Seven days in milliseconds: 1000 * 3600 * 24 * 7 = 604,800,000, which still fits in int
	 * arithmetic before the widening to long.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Settings key that onCreate resets to false on every creation.
	 */
	private static final String FIRST_LOADER = "firstLoader";
	/**
	 * Lock-state polling interval: 1000 * 60 = 60,000 ms, used both in onResume and when each lock
	 * response re-posts the poll.
	 */
	private static final long ZAMEK_REFRESH_TIME = 1000 * 60;
	/**
	 * Loader id that onCreateLoader maps to the chat unread-messages loader; onLoadFinished counts
	 * its rows.
	 */
	private static final int LOADER_CHAT_UNREAD_LOCAL = 0;
	/**
	 * Loader id that onCreateLoader maps to the unread chat push loader, the only loader
	 * initLoaders starts; onLoadFinished reads the pocet_neprectenych column of its first row.
	 */
	private static final int LOADER_CHAT_UNREAD_PUSH = 1;
	/**
	 * Request code for ActivityCarSelect; onActivityResult treats its result code as an index into
	 * ZobrazeniMapy.values().
	 */
	private static final int CAR_SELECT_REQUEST_CODE = 1;
	/**
	 * Double-back-to-exit flag: set by the first back press and reset by h after 2000 ms, so only
	 * a second press inside that window logs out.
	 */
	private boolean end = false;
	/**
	 * Handler that resets end 2000 ms after the first back press.
	 */
	private final Handler h = new Handler();
	/**
	 * Count of unread reports shown as the badge on tab 3, mirrored in the settings key
	 * "neprectenychZprav" by setUnreadReportsCount.
	 */
	int unreadReportsCount;
	/**
	 * The "press once more" toast, kept so the second back press can cancel it.
	 */
	private Toast t;
	/**
	 * Header vehicle icon; the ikona response expects its drawable to be a LayerDrawable with at
	 * least six layers and replaces layer 3.
	 */
	private ImageView imgVozidlo;
	/**
	 * Address field of the search view, set by startSearch; stopWrite and stopSearch return early
	 * while it is still null and the car selector exists.
	 */
	private EditText searchEdit;
	/**
	 * Currently selected vehicle, reloaded from VozidloMeta.getVybraneVozidlo on resume and in
	 * notifyActivity; the position, icon and lock response handlers write into it without a null
	 * check.
	 */
	public Vozidlo vozidlo;
	/**
	 * Header fragment from the layout, used to show the unread chat count.
	 */
	private FragHeader header;
	/**
	 * Device state parsed from a failed write notification and passed to FragExternalDialog when
	 * queryType is Zapis.
	 */
	private boolean stav;
	/**
	 * Device id parsed from a failed write notification and passed to FragExternalDialog when
	 * queryType is Zapis.
	 */
	private int id;
	/**
	 * Type of the external-device query still waiting for its dialog; handleMsgFromExternalUnits
	 * does nothing while this is null and clears it after showing the dialog.
	 */
	private QueryType queryType;
	/**
	 * Receiver pro zachytavani broadcastu o novem hlaseni
	 */
	ReportBroadcastReceiver reportReceiver;
	/**
	 * Vehicle to register the driver to: -2 means nothing pending, and registerDriver treats -1 as
	 * a failed read; it goes back to -2 after either outcome and is passed to ActivityLogin so it
	 * survives a login.
	 */
	private int vehicleIdFromNfc = -2;
	/**
	 * Handler that runs the one-minute lock poll; onResume posts the runnable and onPause removes
	 * it.
	 */
	Handler zamekHandler = new Handler();
	/**
	 * Requests the lock state of the selected vehicle; the alertZamekVozidla response in
	 * onResponse schedules the next run.
	 */
	Runnable zamekRunnable = new Runnable() {
		@Override
		public void run() {
			if (vozidlo != null) {
				vozidlo.getAlertZamekVozidla(ActivityTabHost.this, ActivityTabHost.this,
						KJPDARequest.KJPDARequestType.alertZamekVozidla);
				Log.d(TAG, "Refresh zamek vozidla");
			}
		}
	};
	/**
	 * docasny kontext
	 */
	private Context context;
	/**
	 * Set when the activity was started from a chat notification, so that a successful driver
	 * registration opens the chat instead of the default screen.
	 */
	private boolean startChat;
	/**
	 * Makes showDefaultScreen act only once per activity instance.
	 */
	private boolean defaultScreenShown;
	/**
	 * Tags of fragments attached before the tab host existed; setTabhost checks whether the
	 * current tab's fragment is among them and then leaves only the current tag in the list.
	 */
	private List<String> mListTags;
	/**
	 * Headless fragment found by the tag "orientationData", so after recreation the instance
	 * restored by the FragmentManager is reused; it holds the map-chosen flag.
	 */
	private OrientationDataFragment orientationDataFragment;
	/**
	 * True only on a fresh creation without saved state, so recreation, such as after a rotation,
	 * does not jump to the configured default screen again.
	 */
	private boolean showDefaultScreen;

	/**
	 * Reads the NFC vehicle id from the starting intent before super.onCreate, then sets up
	 * notifications, the push token, the layout and header listeners, and decides how the tabs get
	 * built.
	 */
	public void onCreate(Bundle savedInstanceState) {
		showDefaultScreen = savedInstanceState == null;
		if (getIntent().getExtras() != null) {
			Log.d(TAG, "onCreate intent: " + getIntent().getExtras().toString());
			// An NDEF discovery intent carries the vehicle id on the tag itself; any other intent
			// takes the "vehicleIdFromNfc" extra that showLogin passes along, defaulting to -2
			// (nothing to register).
			vehicleIdFromNfc = NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()) ? NfcHelper.getVehicleIdFromNfc(getIntent()) : getIntent().getExtras().getInt("vehicleIdFromNfc", -2);
		}
		super.onCreate(savedInstanceState);

		// FIRST_LOADER is reset to false on every creation, including recreation.
		SharedSettingsHelper.INSTANCE.saveValueBoolean(FIRST_LOADER, false);

		// The notification channel is set up before any notification is posted from this screen.
		NotificationHelper.getInstance(this).createNotificationChannel();

		Log.d("DialogProgress", "-----------ORIENTATION CHANGED----------------");

		if (SharedSettingsHelper.INSTANCE.getValueBoolean(ONLYLOGIN, this)) {
			SharedSettingsHelper.INSTANCE.saveValueBoolean(ONLYLOGIN, false);
		}

		// Without a logged-in user no layout is set here; onResume then takes its last branch and
		// opens the login screen.
		if (SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this)) {
			Log.d(TAG, "LOGIN podminka");

			context = getApplicationContext();

			// When Play Services are available and no token is stored for the current app version,
			// getInstanceId starts fetching a token; its result is not read here.
			if (checkPlayServices()) {
				String regid = getRegistrationId(context);

				if (regid.isEmpty()) {
					FirebaseInstanceId.getInstance().getInstanceId();
				}
			} else {
				Log.i(null, "No valid Google Play Services APK found.");
			}

			// bez ulozeneho stavu se zobrazuje poloha
			if (savedInstanceState != null) {
				// The mode saved by onSaveInstanceState comes back here, so a rotation keeps the
				// map mode.
				mapMode = (ZobrazeniMapy) savedInstanceState.getSerializable("mapMode");
				Log.d("ZobrazeniMapy", "savedInstance mapMode: " + mapMode);
			} else {
				mapMode = ZobrazeniMapy.Poloha;
				Log.d("ZobrazeniMapy", "savedInstance null - Poloha");
			}

			// Restores the last map type chosen through setMapType.
			mapType = SharedSettingsHelper.INSTANCE.getValueInt("mapType");

			setContentView(R.layout.tabhost);

			header = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
			// The chat badge starts at zero until the push loader reports a count.
			header.setChatUnreadCount(0);

			FragmentManager fragmentManager = getSupportFragmentManager();
			// An existing instance is looked up first, so a recreated activity does not add a
			// second data fragment.
			orientationDataFragment = (OrientationDataFragment) fragmentManager.findFragmentByTag("orientationData");
			if (orientationDataFragment == null) {
				orientationDataFragment = new OrientationDataFragment();
				fragmentManager.beginTransaction().add(orientationDataFragment, "orientationData").commit();
			}

			imgVozidlo = (ImageView) findViewById(R.id.icon_car);

			// The header touch area, lock button, code button, icon and arrow may be missing from
			// some layouts, so each listener is attached only when the view exists; onClick
			// handles all of them.
			if (findViewById(R.id.headerTouchArea) != null)
				findViewById(R.id.headerTouchArea).setOnClickListener(this);

			if (findViewById(R.id.carselectLockBtn) != null)
				findViewById(R.id.carselectLockBtn).setOnClickListener(this);

			View codeReaderButton = findViewById(R.id.carselectCode);
			if (codeReaderButton != null)
				codeReaderButton.setOnClickListener(this);
			if (findViewById(R.id.icon_car) != null)
				findViewById(R.id.icon_car).setOnClickListener(this);

			if (findViewById(R.id.carselectArrow) != null)
				findViewById(R.id.carselectArrow).setOnClickListener(this);

			// Zpracuje notifikaci ulozenou pri zavreni
			if (SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this) && SharedSettingsHelper.INSTANCE.getValueBoolean("Close")) {
				// A device notification stored while the app was closed is replayed only with a
				// saved login and the "Close" flag set.
				handleNotificationClose();
			}
		}

		// This stays null when LOGIN is false, because the fragment is looked up or added only in
		// the logged-in branch.
		if (orientationDataFragment != null) {
			orientationDataFragment.setMapChosen(false);
		}

		Log.i(TAG, "ONLYLOGIN:" + SharedSettingsHelper.INSTANCE.getValueBoolean(ONLYLOGIN, this));
		Log.i(TAG, "LOGIN:" + SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this));
		Log.i(TAG, "SAVELOGIN:" + SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this));
		Log.i(TAG, "isLaunched:" + SharedSettingsHelper.INSTANCE.isLaunched());

		// Right after a login, the tabs are not built here: overPristupHlaseni asks the server
		// whether the reports panel is allowed, and its response calls setTabhost.
		if (SharedSettingsHelper.INSTANCE.getValueBoolean("freshlyLogged")) {
			Log.d(TAG, "FCM - onCreate - freshlyLogged");
			SharedSettingsHelper.INSTANCE.saveValueBoolean("freshlyLogged", false);
			HlaseniMetody.overPristupHlaseni(getSupportFragmentManager(), this);
		} else if (!SharedSettingsHelper.INSTANCE.isLaunched()) {
			Log.d(TAG, "FCM - onCreate - !isLaunched");
			setTabhost();
			if (getIntent().getExtras() != null) {
				NotificationType notificationType = NotificationType.get(getIntent().getIntExtra("type", -1));
				Log.d(TAG, "FCM - onCreate - !isLaunched - " + notificationType);

				if (notificationType == NotificationType.ReportingPanel) {
					tabhost.setCurrentTab(3);
				} else if (notificationType == NotificationType.Chat) {
					startChat = true;
				}
			}
		}

		Log.i(TAG, "FCM token: " + getRegistrationId(getApplicationContext()));

		if (savedInstanceState != null) {
			// Reopens the vehicle-login overlay that was visible when onSaveInstanceState ran,
			// unless it is already shown.
			if (savedInstanceState.getBoolean("vehicleLoginFragmentVisible") && !isFragmentVehicleLoginVisible()) {
				View vehicleLoginContent = findViewById(R.id.vehicle_login_content);
				vehicleLoginContent.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On API 33 and later, showing notifications needs the POST_NOTIFICATIONS runtime
		// permission, so it is requested when notifications are off and the permission is not
		// granted.
		if (!NotificationManagerCompat.from(this).areNotificationsEnabled() && android.os.Build.VERSION.SDK_INT >= 33) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
			}
		}
	}

	/**
	 * definice tabhostu a jejich vkladani po splneni podminek...
	 */
	private void setTabhost() {
		// Adds tabs tagged "0" to "3" (tab 3 only when the "panelHlaseni" setting is true) and
		// replaces each indicator's click handling; it runs from onCreate or from the
		// overPristupHlaseni response.
		Log.d(TAG, "FCM - setTabhost() called");
		if (SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this)) {
			// inicializuju tabhost
			tabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
			// Tapping the already selected vehicle tab closes the vehicle-login overlay and
			// reports the Dashboard screen.
			tabhost.setOnSelectedTabClickListener((tab, tagTab) -> {

				if (tab == 0 && isFragmentVehicleLoginVisible()) {
					hideVehicleLoginFragment(true);
				}
			});
			if (tabhost != null) {
				tabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
				tabhost.setOnTabChangedListener(this);

				// Tab tags are the string form of their index; findFragmentByTag("0"), ("1") and
				// ("3") elsewhere rely on this numbering.
				tabhost.addTab(
						tabhost.newTabSpec("0").setIndicator(createTabView(R.layout.tab_item, R.drawable.ic_tabbar_home_selector)),
						FragVehicle.class, null);

				// The map tab is GoogleMapsFragment in every case, whether the login is saved or not.
				if (SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this)) {
					if (getResources().getBoolean(R.bool.positionMaps))
						tabhost.addTab(
								tabhost.newTabSpec("1").setIndicator(createTabView(R.layout.tab_item, R.drawable.ic_tabbar_map_selector)),
								GoogleMapsFragment.class, null);
					else {
						tabhost.addTab(
								tabhost.newTabSpec("1").setIndicator(createTabView(R.layout.tab_item, R.drawable.ic_tabbar_map_selector)),
								GoogleMapsFragment.class, null);
					}
				} else {
					tabhost.addTab(
							tabhost.newTabSpec("1").setIndicator(createTabView(R.layout.tab_item, R.drawable.ic_tabbar_map_selector)),
							GoogleMapsFragment.class, null);
				}
				tabhost.addTab(
						tabhost.newTabSpec("2").setIndicator(createTabView(R.layout.tab_item, R.drawable.ic_tabbar_tracks_selector)),
						FragTracks.class, null);
				if (SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni")) {
					tabhost.addTab(
							tabhost.newTabSpec("3").setIndicator(createTabView(R.layout.tab_item_hlaseni, R.drawable.ic_tabbar_reports_selector)),
							FragReports.class, null);
					// The reports badge starts from the count known at the time the tab is created
					// and is later updated by displayUnreadCount.
					TextView messagesCount = (TextView) tabhost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.unread_messages);
					messagesCount.setVisibility(unreadReportsCount > 0 ? View.VISIBLE : View.GONE);
					messagesCount.setText(String.valueOf(unreadReportsCount));
				}
			}
		}
		if (tabhost != null) {
			// These listeners replace the default tab switching so each tap also updates the
			// map-chosen flag and resets the header through layoutSetupDefault; the reports tab
			// listener does not reset the header.
			tabhost.getTabWidget().getChildTabViewAt(0).setOnClickListener(v -> {
				orientationDataFragment.setMapChosen(false);
				tabhost.setCurrentTab(0);
				layoutSetupDefault();
			});
			tabhost.getTabWidget().getChildTabViewAt(1).setOnClickListener(v -> {
				Log.d("TEST", "TEST - dashboardLoading " + dashboardLoading);
				if (!dashboardLoading) {
					orientationDataFragment.setMapChosen(true);
					tabhost.setCurrentTab(1);
					layoutSetupDefault();
				}
			});
			tabhost.getTabWidget().getChildTabViewAt(2).setOnClickListener(v -> {
				orientationDataFragment.setMapChosen(false);
				tabhost.setCurrentTab(2);
				layoutSetupDefault();
			});
			if (SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni"))
				tabhost.getTabWidget().getChildTabViewAt(3).setOnClickListener(v -> {
					orientationDataFragment.setMapChosen(false);
					tabhost.setCurrentTab(3);
				});
			// Index just after the last tab added above (4 with reports, 3 without);
			// getChildTabViewAt gives null when no tab exists there, so the listener is attached
			// only if such a view is present.
			int position = SharedSettingsHelper.INSTANCE.getValueBoolean("panelHlaseni") ? 4 : 3;
			View view = tabhost.getTabWidget().getChildTabViewAt(position);

			if (view != null) {
				view.setOnClickListener(v -> {
					orientationDataFragment.setMapChosen(false);
					layoutSetupDefault();
					tabhost.setCurrentTab(position);
				});
			}
		}

		// V onAttach se kontroluje, jaky fragment se vlozil
		// ale v onAttach neni tabhost jeste vytvoreny...
		if (mListTags != null) {
			// Fragments attached before the tab host existed could not be matched in
			// onAttachFragment, so the match against the current tab is done here and
			// notifyActivity runs for it.
			if (mListTags.contains(tabhost.getCurrentTabTag())) {
				Log.d("ActivityTabHostListTags", "notifiyActivity probehne... mListTags: " + mListTags.toString() + ", getCurrentTabTag(): " + tabhost.getCurrentTabTag());
				notifyActivity(false);
			} else
				Log.d("ActivityTabHostListTags",
						"notifiyActivity neprobehne..." + "mListTags: " + mListTags.toString() + ", getCurrentTabTag(): " + tabhost
								.getCurrentTabTag());

			// From here on, the list holds only the current tab's tag.
			mListTags.clear();
			mListTags.add(tabhost.getCurrentTabTag());
		}

		Log.d(TAG, "setTabhost() finished");
	}

	public boolean isFragmentVehicleLoginVisible() {
		// The overlay counts as visible when its container exists and is VISIBLE;
		// onSaveInstanceState stores this so onCreate can reopen it.
		View vehicleLoginContent = findViewById(R.id.vehicle_login_content);
		return vehicleLoginContent != null && vehicleLoginContent.getVisibility() == View.VISIBLE;
	}

	public void hideVehicleLoginFragment(boolean show) {
		// Removes the vehicle-login fragment, shows the tab content again and restores the lock
		// button; the argument only decides whether the Dashboard screen is reported to analytics.
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			Fragment vehicleLoginFragment = fm.findFragmentByTag("vehicle_login_fragment");
			if (vehicleLoginFragment != null) {
				fm.beginTransaction().remove(vehicleLoginFragment).commit();
				if (show) {
					KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.Dashboard.toString(), null);
					Log.d("FAScreen", "Dashboard");
				}
			}
		}
		// Assumes the layout has both the overlay container and the tab content.
		findViewById(R.id.vehicle_login_content).setVisibility(View.GONE);
		findViewById(android.R.id.tabcontent).setVisibility(View.VISIBLE);

		hideCodeReaderButton();

		// Tab fragments are tagged with their index, so the current index as a string finds the
		// fragment that must rebuild the header.
		Fragment currentFrag = getSupportFragmentManager().findFragmentByTag(String.valueOf(tabhost.getCurrentTab()));
		if (currentFrag instanceof FragHeader.HeaderInterface) {
			((FragHeader.HeaderInterface) currentFrag).setupHeader();
		}
	}

	// -----------------------------------------------------------------
	// ROZLOZENI LAYOUTU
	// -----------------------------------------------------------------
	private void layoutSetupDefault() {
		// Resets the header: car selector shown and report filter hidden; the search view is
		// shown, in place of the car selector, only when tab 1 holds GoogleMapsFragment and that
		// fragment is in search mode.
		if (findViewById(R.id.carSelectContainer) != null)
			findViewById(R.id.carSelectContainer).setVisibility(View.VISIBLE);
		if (findViewById(R.id.hlaseni_filter_container) != null)
			findViewById(R.id.hlaseni_filter_container).setVisibility(View.INVISIBLE);
		if (tabhost.getCurrentTab() == 1 && getSupportFragmentManager().findFragmentByTag("1") instanceof GoogleMapsFragment) {
			// mapa v rezimu hledani - zobrazi se hledani misto vyberu jednotky
			if (((GoogleMapsFragment) getSupportFragmentManager().findFragmentByTag("1")).isInSearch) {
				if (findViewById(R.id.searchView) != null)
					findViewById(R.id.searchView).setVisibility(View.VISIBLE);
				if (findViewById(R.id.carSelectContainer) != null)
					findViewById(R.id.carSelectContainer).setVisibility(View.INVISIBLE);
			} else {
				if (findViewById(R.id.searchView) != null)
					findViewById(R.id.searchView).setVisibility(View.INVISIBLE);
			}
		} else {
			if (findViewById(R.id.searchView) != null)
				findViewById(R.id.searchView).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Records every tagged fragment; when the attached fragment is the current tab,
		// notifyActivity(false) refreshes the vehicle for it.
		super.onAttachFragment(fragment);
		// Created lazily because fragments can attach during super.onCreate, before field use
		// elsewhere.
		if (mListTags == null)
			mListTags = new ArrayList<String>();
		if (fragment == null)
			return;
		if (fragment.getTag() != null) {
			mListTags.add(fragment.getTag());
		} else {
			Log.d("onAttachFragment", "fragment.getTag() == 0, fragment je " + fragment.getClass().getSimpleName());
		}
		if (fragment.getTag() != null && tabhost != null && fragment.getTag().equals(tabhost.getCurrentTabTag())) {
			notifyActivity(false);
		}
	}

	private void showSelectCarFrag() {
		// Several units may be chosen only on the map tab with the "zobrazeniViceJednotek"
		// setting; the chosen mode comes back in onActivityResult as the result code.
		if (tabhost != null) {
			boolean hasMultiple = tabhost.getCurrentTabTag().equals("1") && SharedSettingsHelper.INSTANCE.getValueBoolean("zobrazeniViceJednotek");
			Intent i = new Intent(this, ActivityCarSelect.class);
			i.putExtra("hasMultiple", hasMultiple);
			startActivityForResult(i, CAR_SELECT_REQUEST_CODE);
		}
	}

	public void setMapMode(ZobrazeniMapy mapMode) {
		// NejblizsiJednotka is never stored as lastMapMode; for example Poloha then
		// NejblizsiJednotka leaves mapMode at NejblizsiJednotka and lastMapMode at Poloha.
		if (mapMode != ZobrazeniMapy.NejblizsiJednotka){
			ActivityTabHost.lastMapMode = mapMode;
		}
		ActivityTabHost.mapMode = mapMode;
	}

	public ZobrazeniMapy getMapMode() {
		Log.d("ZobrazeniMapy", "mapMode: " + mapMode);
		return mapMode;
	}

	public void setMapType(int mapType) {
		// The value is also saved to settings, so onCreate restores it on the next creation.
		this.mapType = mapType;
		SharedSettingsHelper.INSTANCE.saveValueInt("mapType", mapType);
	}

	public int getMapType() {
		return mapType;
	}

	// ==================================================================================================
	// Presunuti aplikace
	// ==================================================================================================
	@Override
	public void onSaveInstanceState(Bundle state) {
		// Both values are read back in onCreate: the map mode, and whether to reopen the
		// vehicle-login overlay.
		state.putSerializable("mapMode", mapMode);
		state.putBoolean("vehicleLoginFragmentVisible", isFragmentVehicleLoginVisible());
		super.onSaveInstanceState(state);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Notifications reaching a running activity are handled with changeScreen set, and "Close"
		// is cleared so the saved close-time notification is not replayed later.
		super.onNewIntent(intent);
		handleNotification(intent, true);
		SharedSettingsHelper.INSTANCE.saveValueBoolean("Close", false);
		Log.d("NFC TEST", "onNewIntent, action: " + intent.getAction());

		// An NFC tag is written only after tagWriteEnabled was set; the intent action and the flag
		// are cleared first so the same intent cannot write twice.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) && tagWriteEnabled) {

			Log.d("NFC TEST", "tag discovered");
			intent.setAction("");
			tagWriteEnabled = false;
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (vozidlo == null) {
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			} else if (NfcHelper.writeTag(this, tag, vozidlo.ID)) {
				// After a successful write with the overlay showing, FragmentVehicleLogin is told
				// the write is done; if the overlay holds another fragment, foreground dispatch is
				// turned off while resumed.
				if (isFragmentVehicleLoginVisible()) {
					Fragment content = getSupportFragmentManager().findFragmentById(R.id.vehicle_login_content);
					if (content instanceof FragmentVehicleLogin) {
						FragmentVehicleLogin fvl = (FragmentVehicleLogin) content;
						fvl.onWriteTagDone();
					} else {
						NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
						if (mNfcAdapter != null && isResumed) {
							tagWriteEnabled = false;
							mNfcAdapter.disableForegroundDispatch(this);
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// ==================================================================================================
	// Obsluha notifikaci
	// ==================================================================================================

	public void handleNotification(Intent intent, boolean changeScreen) {
		// Dispatches on the "type" extra, -1 when absent; changeScreen allows the handler to
		// change the selected vehicle and the visible tab.
		NotificationType nt = NotificationType.get(intent.getIntExtra("type", -1));
		switch (nt) {
			case ReportingPanel:
				Log.d(TAG, "FCM - handleNotification - reports");
				// Opens the reports tab, or reloads the reports if it is already showing; this
				// needs the tabs built.
				if (tabhost.getCurrentTab() != 3) {
					tabhost.setCurrentTab(3);
				} else {
					if (getSupportFragmentManager().findFragmentByTag("3") instanceof FragReports) {
						FragReports fragmentReports = (FragReports) getSupportFragmentManager().findFragmentByTag("3");
						HlaseniMetody.nacistHlaseni(getSupportFragmentManager(), fragmentReports);
					}
				}
				break;
			case ExternalDevices:
				Log.d(TAG, "FCM - handleNotification - devices");
				int intValue = intent.getIntExtra("unit", -1);
				// A device notification without a unit id is ignored.
				if (intValue == -1) {
					return;
				}
				Vozidlo unit = this.vozidlo;
				queryType = (QueryType) intent.getSerializableExtra("queryType");
				boolean succes = intent.getBooleanExtra("succes", false);
				String devicesMessage = intent.getStringExtra("devices");

				// When the notified unit is not the selected one, and changing screen is allowed,
				// the database selection moves to it; without changeScreen the unit stays as it
				// was.
				if (unit == null || unit.ID != intValue) {
					if (changeScreen) {
						VozidloMeta.setSelected(getContentResolver(),
								VozidloMeta.getVybraneVozidlo().ID, false);
						VozidloMeta.setSelected(getContentResolver(), intValue, true);
						unit = VozidloMeta.getVybraneVozidlo();
						notifyActivity(false);
					}
				}
				// On success the device message is merged into unit.zarizeni (as a write when
				// queryType is Zapis), saved to the database, and the pending query is cleared.
				if (succes) {
					Log.d(TAG, "FCM - handleNotification - succes");
					unit.zarizeni = VozidloMeta.parseExterniZarizeni(devicesMessage, unit.zarizeni,
							queryType == QueryType.Zapis);
					VozidloMeta.updateExternalState(getContentResolver(), unit.ID, unit.zarizeni);
					queryType = null;

					// With changeScreen the unit becomes current and tab 0 is refreshed; otherwise
					// the vehicle fragment refreshes only if tab 0 is already showing.
					if (changeScreen) {
						this.vozidlo = unit;
						setActionBarVehicleIcon();
						tabhost.setCurrentTab(0);
						layoutSetupDefault();
						FragVehicle fragment = (FragVehicle) getSupportFragmentManager().findFragmentByTag("0");
						fragment.notifikaceRefresh();
					} else {
						if (tabhost.getCurrentTab() == 0) {
							FragVehicle fragment = (FragVehicle) getSupportFragmentManager().findFragmentByTag("0");
							fragment.notifikaceRefresh();
						}
					}
				} else {
					Log.d(TAG, "FCM - handleNotification - not succes");
					// A failed write keeps the device id and state for the dialog; without
					// changeScreen no dialog is shown and queryType stays set for a later
					// handleMsgFromExternalUnits call.
					if (queryType == QueryType.Zapis) {
						id = VozidloMeta.getiDExterníZarizení(devicesMessage);
						stav = VozidloMeta.getStavExterníZarizení(devicesMessage);
					}

					if (changeScreen) {
						handleMsgFromExternalUnits(false);
					}
				}
				break;
			case Chat:
				Log.d(TAG, "FCM - handleNotification - chat");
				showChat();
				break;
			default:
				Log.w(TAG, "FCM - handleNotification - UNKNOWN");
		}
	}

	/**
	 * Replays a device notification whose data was stored in shared settings while the app was
	 * closed. It runs only when "Nostaylogin" is set and clears "Close" afterwards.
	 */
	public void handleNotificationClose() {
		Log.d(TAG, "FCM - handleNotificationClose");
		if (!SharedSettingsHelper.INSTANCE.getValueBoolean("Nostaylogin"))
			return;

		// Reads the values stored when the notification arrived: unit, success flag, device
		// message and query type.
		int intValue = SharedSettingsHelper.INSTANCE.getValueInt("Unit");
		boolean succes = SharedSettingsHelper.INSTANCE
				.getValueBoolean("Succes");
		String devicesMessage = SharedSettingsHelper.INSTANCE
				.getValueString("ProcessDevicesMessage");
		queryType = QueryType.getType(SharedSettingsHelper.INSTANCE.getValueInt("Type"));

		// The stored unit always becomes the selected vehicle here, with icon and selector
		// refreshed; notifyActivity(false) does not touch tabhost, which may not exist yet.
		if (vozidlo == null || vozidlo.ID != intValue) {
			VozidloMeta.setSelected(getContentResolver(), VozidloMeta.getVybraneVozidlo().ID,
					false);
			VozidloMeta.setSelected(getContentResolver(), intValue, true);
			vozidlo = VozidloMeta.getVybraneVozidlo();
			setActionBarVehicleIcon();
			notifyActivity(false);
		}

		// Success merges and stores the device state; failure shows the external-device dialog;
		// both paths clear "Close" so this runs once.
		if (succes) {
			vozidlo.zarizeni = VozidloMeta.parseExterniZarizeni(devicesMessage, vozidlo.zarizeni,
					queryType == QueryType.Zapis);
			VozidloMeta.updateExternalState(getContentResolver(), vozidlo.ID, vozidlo.zarizeni);
			SharedSettingsHelper.INSTANCE.saveValueBoolean("Close", false);
			queryType = null;
		} else {
			if (queryType == QueryType.Zapis) {
				id = VozidloMeta.getiDExterníZarizení(devicesMessage);
				stav = VozidloMeta.getStavExterníZarizení(devicesMessage);
			}

			handleMsgFromExternalUnits(false);
			SharedSettingsHelper.INSTANCE.saveValueBoolean("Close", false);
		}

	}

	private void registerDriver(int vehicleId, OnResultListener onResultListener) {
		// -2 means no vehicle was requested, which counts as success so the caller goes on to its
		// next screen.
		if (vehicleId == -2) {
			Log.d(TAG, "registerDriver - vehicleId = -2");
			if (onResultListener != null) {
				onResultListener.onSuccess();
			}
			return;
		}

		// -1 is treated as a failed read of the vehicle id and reported as an error.
		if (vehicleId == -1) {
			Log.e(TAG, "registerDriver - vehicleId = -1");
			if (onResultListener != null) {
				onResultListener.onError();
			} else {
				showRegisterDriverError();
			}
			return;
		}

		// The vehicle must first become the selected one; if that fails no request is sent.
		if (!selectVehicleById(vehicleId)) {
			if (onResultListener != null) {
				onResultListener.onError();
			} else {
				showRegisterDriverError();
			}
			return;
		}

		// When the vehicle-login overlay is open, its fragment saves the assignment itself and the
		// listener is not called.
		if (isFragmentVehicleLoginVisible()) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.vehicle_login_content);
			if (f instanceof FragmentVehicleLogin) {
				((FragmentVehicleLogin) f).save(null);
				return;
			}
		}
		final JSONObject data = new JSONObject();
		try {
			data.put("vozidlo_id", vehicleId);
		} catch (JSONException e) {
			if (onResultListener != null) {
				onResultListener.onError();
			} else {
				showRegisterDriverError();
			}
			return;
		}

		try {
			// Sends a priraditRidice request; only a JSON answer with Status 0 counts as success,
			// and every failure falls back to the error dialog when no listener was given.
			NetworkUtils.INSTANCE.makeRequest(data, new KJPDARequest.KJPDAListener() {
				@Override
				public void onResponse(JSONObject json, KJPDARequest.KJPDARequestType requestType) {
					if (json == null || json.optInt("Status", -1) != 0) {
						if (onResultListener != null) {
							onResultListener.onError();
						} else {
							showRegisterDriverError();
						}
						return;
					}

					if (onResultListener != null) {
						onResultListener.onSuccess();
					}
				}

				@Override
				public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType requestType) {
					if (onResultListener != null) {
						onResultListener.onError();
					} else {
						showRegisterDriverError();
					}
				}

				@Override
				public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {
					if (onResultListener != null) {
						onResultListener.onError();
					} else {
						showRegisterDriverError();
					}
				}
			}, KJPDARequest.KJPDARequestType.priraditRidice);
		} catch (JSONException e) {
			if (onResultListener != null) {
				onResultListener.onError();
			} else {
				showRegisterDriverError();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;

		// The report receiver is registered on every resume and unregistered in onPause; from API
		// 33 on it is registered as not exported, so only broadcasts from this app reach it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(getPackageName() + ".NEW_REPORT_RECEIVED");

		reportReceiver = new ReportBroadcastReceiver();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(reportReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(reportReceiver, filter);
		}

		Log.d(TAG, "FCM - onResume()");

		// When the app was already running, the unread badge is raised to the stored count only if
		// that count is larger than the one held here.
		if (!SharedSettingsHelper.INSTANCE.isLaunched()) {
			if (SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav") > unreadReportsCount) {
				unreadReportsCount = SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav");
				displayUnreadCount();
			}

			// Aplikace je jiz startnuta - pouzije se posledni ulozena jednotka
			Log.d(TAG, "FCM - onResume() !SharedSettingsHelper.INSTANCE.isLaunched()");
			Log.d(TAG, "FCM - onResume unread count: " + unreadReportsCount);

			// On the reports tab with unread reports, the list is reloaded at once instead of only
			// updating the badge.
			if (tabhost != null && tabhost.getCurrentTab() == 3 && SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav") > 0) {
				if (getSupportFragmentManager().findFragmentByTag("3") instanceof FragReports) {
					FragReports fragmentReports = (FragReports) getSupportFragmentManager().findFragmentByTag("3");
					HlaseniMetody.nacistHlaseni(getSupportFragmentManager(), fragmentReports);
				}
			}

			// The single & evaluates both settings reads; the two branches differ only in the
			// ONLYLOGIN value they store.
			if (SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this)
					& SharedSettingsHelper.INSTANCE.getValueBoolean("checkedState", this)) {
				Log.d(TAG, "FCM - onResume() if");
				vozidlo = VozidloMeta.getVybraneVozidlo();
				setActionBarVehicleIcon();
				checkPlayServices();
				SharedSettingsHelper.INSTANCE.saveValueBoolean(ONLYLOGIN, false);
			} else {
				Log.d(TAG, "FCM - onResume() else");
				vozidlo = VozidloMeta.getVybraneVozidlo();
				if (vozidlo == null) {
					Log.d("VozidloIcon", "je null");
				} else if (vozidlo.posledniPozice == null) {
					Log.d("VozidloIcon", "vozidlo neni null, ale posledniPozice je null");
				} else {
					Log.d("VozidloIcon", "vozidlo neni null, ani posledniPozice neni null");
				}
				setActionBarVehicleIcon();
				checkPlayServices();
				SharedSettingsHelper.INSTANCE.saveValueBoolean(ONLYLOGIN, true);
			}

		}
		// Aplikace byla nastartnuta - provede se zabezpecovaci login
		else if (SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this)
				& SharedSettingsHelper.INSTANCE.getValueBoolean(LOGIN, this)) {
			SharedSettingsHelper.INSTANCE.setLaunched(false);
			Log.d(TAG, "FCM - onResume() !SharedSettingsHelper.INSTANCE.isLaunched() else vetev");
			if (NetworkUtils.isNetworkAvailable(this)) {
				DialogHelper.INSTANCE.changeMessage(R.string.logingIn, getSupportFragmentManager());
				final JSONObject data = new JSONObject();

				try {
					data.put("jmeno", SharedSettingsHelper.INSTANCE.getValueString("userNameSave"));
					data.put("heslo", SharedSettingsHelper.INSTANCE.getValueString("passwordSave"));
					data.put("verze_aplikace", 4);
					// FCM token
					data.put("token", SharedSettingsHelper.INSTANCE.getValueString("registration_id"));
					data.put("typ_aplikace", 0);
					NetworkUtils.INSTANCE.makeRequest(data, ActivityTabHost.this, KJPDARequest.KJPDARequestType.login);
				} catch (JSONException e) {
					Log.e(TAG, "onResume: ", e);
				}
			} else {
				DialogHelper.INSTANCE.showNoConnectionDialog(getSupportFragmentManager());
			}
			// Deselects every vehicle that the database marks as selected, by database id.
			SparseBooleanArray s = VozidloMeta.getIdsSelection(getContentResolver());

			for (int i = 0; i < s.size(); i++) {
				VozidloMeta
						.setSelectedByDatabaseID(getContentResolver(), s.keyAt(i), false);
			}

			vozidlo = VozidloMeta.getVybraneVozidlo();

			if (vozidlo == null) {
				Log.d("VozidloIcon", "je null");
			} else if (vozidlo.posledniPozice == null) {
				Log.d("VozidloIcon", "vozidlo neni null, ale posledniPozice je null");
			} else {
				Log.d("VozidloIcon", "vozidlo neni null, ani posledniPozice neni null");
			}

			setActionBarVehicleIcon();
			checkPlayServices();
			SharedSettingsHelper.INSTANCE.saveValueBoolean(ONLYLOGIN, true);
		}
		// Jinak se zobrazi prihlaseni
		else {
			SharedSettingsHelper.INSTANCE.setLaunched(false);
			showLogin();
		}

		// Starts the one-minute lock poll; each lock response re-posts it while the activity is
		// resumed.
		zamekHandler.postDelayed(zamekRunnable, ZAMEK_REFRESH_TIME);
	}

	private void showLogin() {
		// NEW_TASK with CLEAR_TASK removes this activity so the login screen becomes the only one
		// in the task; the pending NFC vehicle id goes with it.
		Intent i = new Intent(this, ActivityLogin.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("vehicleIdFromNfc", vehicleIdFromNfc);
		startActivity(i);
	}

	public void changeTrafficMap(boolean landScape) {
		Log.d(TAG, "changeTrafficMap");
		View cont = findViewById(R.id.trafficContent);
		if (cont != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cont.getLayoutParams();
			// In landscape the traffic view fills the screen; in portrait it sits between the
			// header and the tab bar, and it is raised above its siblings either way.
			if (landScape) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
			} else {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ABOVE, android.R.id.tabs);
				params.addRule(RelativeLayout.BELOW, R.id.header);
			}
			cont.setLayoutParams(params);
			cont.bringToFront();
		}
	}

	public void hideTrafficMap(boolean landscape) {
		Log.d(TAG, "hideTrafficMap");

		View cont = findViewById(R.id.trafficContent);
		if (cont != null) {
			// Hides the traffic view the same way whatever the orientation flag says.
			cont.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * obsluhuje vstup fragmentu hledani pro mapu + polohu
	 */
	public void changeMap(boolean landScape) {
		Log.d(TAG, "changeMap");
		View tabcontent = findViewById(android.R.id.tabcontent);
		View cont = findViewById(R.id.trafficContent);
		View searchView = findViewById(R.id.searchView);
		View header = findViewById(R.id.header);
		// All four views must exist, or nothing changes.
		if (searchView == null || tabcontent == null || header == null || cont == null) {
			return;
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
		// In landscape the tab content fills the screen and comes to the front, and the search
		// view is no longer pinned below the header.
		if (landScape) {
			tabcontent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			tabcontent.bringToFront();

			params.removeRule(RelativeLayout.BELOW);
		} else {
			// In portrait the content sits between the car selector and the tab bar, and the raise
			// order leaves the header above traffic and the car selector, with the search view on
			// top.
			RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			contentParams.addRule(RelativeLayout.ABOVE, android.R.id.tabs);
			contentParams.addRule(RelativeLayout.BELOW, R.id.carSelectContainer);
			tabcontent.setLayoutParams(contentParams);
			if (findViewById(R.id.carSelectContainer) != null)
				findViewById(R.id.carSelectContainer).bringToFront();
			cont.bringToFront();
			header.bringToFront();

			params.addRule(RelativeLayout.BELOW, R.id.header);
		}
		searchView.setLayoutParams(params);
		searchView.bringToFront();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case CAR_SELECT_REQUEST_CODE:
				// The result code is the ordinal of the chosen map mode, so resultCode 2 selects
				// ZobrazeniMapy.values()[2]; 0 equals RESULT_CANCELED and is ignored.
				if (resultCode != Activity.RESULT_CANCELED) {
					orientationDataFragment.setMapChosen(true);
					setMapMode(ZobrazeniMapy.values()[resultCode]);
					notifyActivity(true);
				}
				break;
			case REQUEST_READ_CODE:
				// The scanned code is read as a unit number; text that is not a number shows the
				// format dialog, and an unknown number shows the retry dialog.
				if (resultCode == Activity.RESULT_OK && data != null) {
					final String code = data.getStringExtra("code");
					try {
						final int id = Integer.parseInt(code);
						if (!selectVehicleByUnitNumber(id)) {
							Log.e(TAG, "Failed to select vehicle");
							DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, 0, -1, null,
									getSupportFragmentManager());
						}
					} catch (NumberFormatException e) {
						DialogHelper.INSTANCE.showAlertDialog(R.string.driver_registration_scan_nfc_validation_format, R.string.error, 0, -1, null,
								getSupportFragmentManager());
						Log.e(TAG, "error parsing ID", e);
					}
				}
		}
	}

	/**
	 * Nastaveni vybraneho vozidla, obnoveni ikony a vyberu jednotky, pripadne notifikace fragmentu
	 */
	public void notifyActivity(boolean fullRefresh) {
		// Saves the current vehicle id, or takes the last saved one when no vehicle is held, as a
		// fallback for the selection below.
		int idVehicle;
		if (vozidlo != null) {
			SharedSettingsHelper.INSTANCE.saveValueInt("saveVozidloID", vozidlo.ID);
			idVehicle = vozidlo.ID;
		} else {
			idVehicle = SharedSettingsHelper.INSTANCE.getValueInt("saveVozidloID");
		}
		Log.d("idVehicle", "idVehicle: " + idVehicle);

		Log.d("Tachometr", "VozidloMeta.getVybraneVozidlo");
		Log.d(TAG, "notifyActivity");
		// When the database has nothing selected, the saved id is selected again before reading
		// the vehicle back.
		if (VozidloMeta.getVybraneVozidlo() == null) {
			VozidloMeta.setSelected(getContentResolver(), idVehicle, true);
			vozidlo = VozidloMeta.getVybraneVozidlo();
			setActionBarVehicleIcon();
		} else {
			vozidlo = VozidloMeta.getVybraneVozidlo();
			setActionBarVehicleIcon();
		}

		// With no vehicle available even then, the user is logged out and sent to the login
		// screen.
		if (vozidlo == null) {
			odhlasit(true);
		}

		// Fetches the lock state, and the last position if not yet known, so the header icon and
		// lock button can update.
		if (vozidlo != null) {
			vozidlo.getAlertZamekVozidla(this, this, KJPDARequest.KJPDARequestType.alertZamekVozidla);
			if (vozidlo.posledniPozice == null) {
				vozidlo.getPosledniPozice(getSupportFragmentManager(), this, false);
				Log.d(TAG, "notifyActivity - getPosledniPozice");
			}
		}
		refreshCarSelect();

		// A full refresh tells the current tab fragment, and the overlay fragment if it is
		// showing, that the unit changed; both are cast to TabHostListener, so they must implement
		// it.
		if (fullRefresh) {
			if (getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag()) != null) {
				TabHostListener th = ((TabHostListener) getSupportFragmentManager().findFragmentByTag(tabhost
						.getCurrentTabTag()));
				th.onUnitChanged();
			}

			if (isFragmentVehicleLoginVisible()) {
				Fragment tabHostLoginFragment = getSupportFragmentManager().findFragmentById(R.id.vehicle_login_content);
				if (tabHostLoginFragment != null) {
					TabHostListener th = ((TabHostListener) tabHostLoginFragment);
					th.onUnitChanged();
				}
			}
		}
	}

	public void startTraffic() {
		Log.d(TAG, "startTraffic");
		// Traffic and the car selector take turns in the header area: showing one hides the other.
		if (findViewById(R.id.trafficContent) != null)
			findViewById(R.id.trafficContent).setVisibility(View.VISIBLE);
		if (findViewById(R.id.carSelectContainer) != null)
			findViewById(R.id.carSelectContainer).setVisibility(View.INVISIBLE);
	}

	public void stopTraffic() {
		Log.d(TAG, "stopTraffic");
		if (findViewById(R.id.trafficContent) != null)
			findViewById(R.id.trafficContent).setVisibility(View.INVISIBLE);
		if (findViewById(R.id.carSelectContainer) != null)
			findViewById(R.id.carSelectContainer).setVisibility(View.VISIBLE);
	}

	/**
	 * ovlada kontajner hledani
	 */
	public void startSearch() {
		// Shows the search field in place of the car selector; the cancel button goes to onClick
		// and then stopWrite, and ENTER goes to onKey and then getSearchedCar.
		Log.d(TAG, "startSearch");
		View container = findViewById(R.id.searchView);
		if (container != null) {
			container.setVisibility(View.VISIBLE);
			if (findViewById(R.id.carSelectContainer) != null)
				findViewById(R.id.carSelectContainer).setVisibility(View.INVISIBLE);

			if (findViewById(R.id.searchCancel) != null)
				findViewById(R.id.searchCancel).setOnClickListener(this);

			searchEdit = (EditText) container.findViewById(R.id.searchEdit);
			if (searchEdit != null) {
				searchEdit.setText(null);
				searchEdit.requestFocus();
				searchEdit.setOnKeyListener(this);
				// The keyboard is requested 50 ms later through the field's message queue rather
				// than right after requestFocus.
				searchEdit.postDelayed(() -> {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
				}, 50);
			}
		}
	}

	/**
	 * ovlada kontajner hledani
	 */
	public void stopWrite() {
		// Returns early when the car selector exists and either no search has started or the
		// selector is already visible; otherwise it clears the text and hides the keyboard but
		// leaves the search view shown.
		if (findViewById(R.id.carSelectContainer) != null
				&& (searchEdit == null || findViewById(R.id.carSelectContainer).getVisibility() == View.VISIBLE)) {
			return;
		}
		View container = findViewById(R.id.searchView);
		if (container != null) {
			searchEdit = (EditText) container.findViewById(R.id.searchEdit);
			if (searchEdit != null) {
				searchEdit.setText(null);
				searchEdit.clearFocus();
				// Vynuceni schovani klavesnice
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			}
		}
	}

	/**
	 * ovlada kontajner hledani
	 */
	public void stopSearch() {
		// Same early-return rule as stopWrite; otherwise it hides the search view and keyboard and
		// shows the car selector again.
		if (findViewById(R.id.carSelectContainer) != null
				&& (searchEdit == null || findViewById(R.id.carSelectContainer).getVisibility() == View.VISIBLE)) {
			return;
		}
		// Odhozeni SearchView
		View container = findViewById(R.id.searchView);
		if (container != null) {
			container.setVisibility(View.INVISIBLE);
			if (findViewById(R.id.carSelectContainer) != null)
				findViewById(R.id.carSelectContainer).setVisibility(View.VISIBLE);

			searchEdit = (EditText) container.findViewById(R.id.searchEdit);
			if (searchEdit != null) {
				// Vynuceni schovani klavesnice
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			}
		}
	}

	public void handleMsgFromExternalUnits(boolean fromDB) {
		if (queryType == null) {
			return;
		}

		// When the message came from stored data, the external-devices notification is removed
		// from the status bar.
		if (fromDB) {
			// Smazu oznameni z NotificationBaru pro externi zarizeni
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NotificationHelper.DEVICES_NOTIFICATION_ID);
		}

		// Aktualizace shows the dialog without device data (-1, false); Zapis passes the saved
		// device id and state; any other type shows nothing, but the query is cleared either way.
		switch (queryType) {
			case Aktualizace:
				FragExternalDialog frag = FragExternalDialog.newInstance(queryType, -1, false);
				frag.show(getSupportFragmentManager(), "externalGPRSDialog");
				break;
			case Zapis:
				FragExternalDialog fragment = FragExternalDialog.newInstance(queryType, id, stav);
				fragment.show(getSupportFragmentManager(), "externalGPRSDialog");
				break;
		}
		queryType = null;
	}

	/**
	 * refresh vyberu jednotky v hlavicce
	 */
	private void refreshCarSelect() {
		// Shows the selected vehicle's name and plate and updates the lock button; setSelected on
		// each text view turns on its marquee scrolling.
		if (vozidlo != null) {
			// Vypisovani nazvu a SPZ
			TextView tx = (TextView) findViewById(R.id.carselectUnitName);
			tx.setSelected(true);
			if (tx != null)
				tx.setText(vozidlo.Nazev);
			tx = (TextView) findViewById(R.id.carselectUnitSPZ);
			tx.setSelected(true);
			if (tx != null)
				tx.setText(vozidlo.Spz);

			// nastaveni zamku lock odlock
			switch (vozidlo.StavZamceno) {
				case Nedostupne:
					if (findViewById(R.id.carselectLockBtn) != null)
						findViewById(R.id.carselectLockBtn).setVisibility(View.GONE);
					break;
				case Odemceno:
				case Uzamceno:
					ImageButton btn = (ImageButton) findViewById(R.id.carselectLockBtn);
					if (btn != null) {
						btn.setImageResource(vozidlo.StavZamceno == Vozidlo.StavZamkuVozidla.Odemceno ? R.drawable.header_carselect_unlocked
								: R.drawable.header_carselect_locked);
						if (!isFragmentVehicleLoginVisible()) {
							btn.setVisibility(View.VISIBLE);
						}
					}
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any open progress dialog before the activity goes away.
		DialogHelper.INSTANCE.dismissProgressDialog();

		super.onDestroy();
	}

	/**
	 * vytvoreni tabu
	 */
	private View createTabView(int layout, int drawable) {
		// In portrait each tab is a quarter of the screen width by the height from
		// KJPda.convertToDp(52), for example 1080 px wide gives 270 px; in landscape the two sizes
		// swap and the height is divided by four.
		RelativeLayout res = (RelativeLayout) LayoutInflater.from(this).inflate(layout, tabhost.getTabContentView(), false);
		float w = (float) getResources().getDisplayMetrics().widthPixels;
		float h = (float) getResources().getDisplayMetrics().heightPixels;
		if (w < h) {
			RelativeLayout.LayoutParams params = new RelativeLayout.
					LayoutParams((int) (w / 4.0f), KJPda.convertToDp(52));
			res.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.
					LayoutParams(KJPda.convertToDp(52), (int) (h / 4.0f));
			res.setLayoutParams(params);
		}
		ImageView image = (ImageView) res.findViewById(R.id.tabImage);
		if (image != null) {
			image.setImageResource(drawable);
		}
		return res;
	}

	/**
	 * request na odhlaseni
	 */
	public void odhlasit(boolean ukoncit) {
		// LOGIN is cleared before the request is sent, so this screen will not rebuild as logged
		// in; the request has no listener, and ukoncit chooses odhlasitUkoncit over odhlasit.
		SharedSettingsHelper.INSTANCE.saveValueBoolean(LOGIN, false);//aplikace jiz neni prihlasena
		Log.d(null, "odhlaseni");

		try {
			NetworkUtils.INSTANCE.makeRequest(new JSONObject(), null,
					ukoncit ? KJPDARequest.KJPDARequestType.odhlasitUkoncit : KJPDARequest.KJPDARequestType.odhlasit);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showLogin();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the vehicle-login overlay, then leaves the map tab for tab 0.
		if (isFragmentVehicleLoginVisible()) {
			hideVehicleLoginFragment(true);
			return;
		}

		if (tabhost != null && tabhost.getCurrentTab() == 1) {
			tabhost.setCurrentTab(0);
			return;
		}

		// Without a saved login, a second press within 2000 ms logs out; with a saved login the
		// activity just finishes.
		if (!(SharedSettingsHelper.INSTANCE.getValueBoolean(SAVELOGIN, this)))
			if (end) {
				t.cancel();
				end = false;
				odhlasit(true);
				return;
			} else {
				t = Toast.makeText(this, R.string.onceMoreEnd, Toast.LENGTH_SHORT);
				t.show();
				end = true;

				h.postDelayed(() -> end = false, 2000);
			}
		else {
			finish();
		}
	}

	@Override
	public void onTabChanged(String tag) {
		// Leaving a tab closes the overlay without an analytics event, or hides the code-reader
		// button, and stops the search unless the new tab is the map.
		if (isFragmentVehicleLoginVisible()) {
			hideVehicleLoginFragment(false);
		} else if (isCodeReaderButtonVisible()) {
			hideCodeReaderButton();
		}
		// Tags parse as integers because tabs are tagged "0" to "3".
		int numTag = Integer.valueOf(tag);
		if (numTag != 1) {
			stopSearch();
		}
		Log.d(TAG, "onTabChanged tag = " + tag);
		Fragment traffic;
		// Any traffic fragment is hidden and removed, and "isTrafficMap" is reset, whenever the
		// tab changes.
		SharedSettingsHelper.INSTANCE.saveValueBoolean("isTrafficMap", false);
		if ((traffic = getSupportFragmentManager().findFragmentById(R.id.trafficContent)) != null
				&& traffic instanceof FragTraffic) {
			Log.d("showUseky", "traffic != null && traffic instanceof FragTraffic");
			((FragTraffic) traffic).hideAll();

			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.remove(traffic);
			trans.commit();

			stopTraffic();
		}
	}

	@Override
	public void onResponse(JSONObject json, KJPDARequest.KJPDARequestType requestType) {
		// Each answer is routed by the request type it was sent with; several cases assume vozidlo
		// is set.
		switch (requestType) {
			case login:
				Log.d("FCM", "login response: " + json);
				String errMessage;
				CallPrihlaseniResult r = NetworkUtils.INSTANCE.parse(json, CallPrihlaseniResult.class);

				switch (PrihlaseniVysledek.get(r.PrihlaseniVysledek)) {
					case OK:
						// A response without ValidniHeslo counts as a valid password.
						boolean validniHeslo = true;
						try {
							validniHeslo = json.getBoolean("ValidniHeslo");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// A valid password continues with the reports-access check, whose answer
						// builds the tabs; an invalid one moves to the password change screen in a
						// new task.
						if (validniHeslo) {
							HlaseniMetody.overPristupHlaseni(getSupportFragmentManager(), this);
						} else {
							Intent i = new Intent(this, ActivityPassChange.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(i);
							finish();
						}
						// This return skips the progress-dialog dismissal below.
						return;
					case FirmaBlokovana:
						errMessage = getResources().getString(R.string.loginFirmBlocked);
						errMessage = String.format("%s: %s", getResources().getString(R.string.loginError), errMessage);
						Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
						showLogin();
						break;
					case UzivatelBlokovan:
						errMessage = getResources().getString(R.string.loginUserBlocked);
						errMessage = String.format("%s: %s", getResources().getString(R.string.loginError), errMessage);
						Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
						showLogin();
						break;
					case SpatneHeslo:
					case KomunikacniChyba:
						errMessage = getResources().getString(R.string.badPassword);
						errMessage = String.format("%s: %s", getResources().getString(R.string.loginError), errMessage);
						Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
						showLogin();
						break;
					case ZadnyTarif:
						errMessage = getResources().getString(R.string.loginUserNoTarif);
						errMessage = String.format("%s: %s", getResources().getString(R.string.loginError), errMessage);
						Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
						showLogin();
						break;
					case ZadnyTarifRozsireni:
						errMessage = getResources().getString(R.string.error_missing_permissions);
						errMessage = String.format("%s: %s", getResources().getString(R.string.loginError), errMessage);
						Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
						showLogin();
						break;
					// AplikaceNedostupna shows no message and keeps this screen, but the progress
					// dialog is still closed below.
					case AplikaceNedostupna:
						break;
					default:
						errMessage = getResources().getString(R.string.error_other);
						errMessage = String.format("%s: %s", getResources().getString(R.string.loginError), errMessage);
						Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
						showLogin();
						break;
				}

				DialogHelper.INSTANCE.dismissProgressDialog();
				break;

			case posledniPozice:
				Log.d(TAG, "getPosledniPozice response: " + json);
				CallPoziceResult response = NetworkUtils.INSTANCE.parse(json, CallPoziceResult.class);
				Log.d(TAG, "onResponse - posledniPozice");

				// The icon is refreshed even when the position response could not be parsed.
				if (response != null) {
					Log.d(TAG, "onResponse - posledniPozice ulozeno ve vozidlo.posledniPozice");
					vozidlo.posledniPozice = response.Pozice;
				}
				setActionBarVehicleIcon();

				break;
			case ikona:
				Log.i(TAG, "ikona");
				try {
					// Data is a JSON array of ints narrowed to bytes, so for example 200 becomes
					// -56; the bytes are stored in the database and drawn as layer 3 of a rebuilt
					// six-layer icon at the old icon's size.
					JSONArray jsonArrayData = json.getJSONArray("Data");
					byte[] iconData = new byte[jsonArrayData.length()];
					for (int i = 0; i < jsonArrayData.length(); i++) {
						iconData[i] = (byte) jsonArrayData.getInt(i);
					}
					vozidlo.IkonaData = iconData;

					VozidloMeta.setIkonaData(getContentResolver(), vozidlo.ID, vozidlo.IkonaData);

					LayerDrawable icon = (LayerDrawable) imgVozidlo.getDrawable();
					int width = icon.getIntrinsicWidth();
					int height = icon.getIntrinsicHeight();
					Drawable[] dr = new Drawable[6];
					dr[0] = icon.getDrawable(0);
					dr[1] = icon.getDrawable(1);
					dr[2] = icon.getDrawable(2);
					dr[3] = Utils.getIcon(this, vozidlo.IkonaData, width, height);
					dr[4] = icon.getDrawable(4);
					dr[5] = icon.getDrawable(5);

					LayerDrawable iconNext = new LayerDrawable(dr);
					imgVozidlo.setImageDrawable(iconNext);
				} catch (JSONException e) {
					Log.e("ArrayInt", "error", e);
				}

				break;
			case setAlertZamekVozidla:
				Log.i(TAG, "setAlertZamekVozidla");
				CallRoot uzamceniRes = NetworkUtils.INSTANCE.parse(json, CallRoot.class);
				// After a successful lock change, the state is reread with the Refresh type, whose
				// handler closes the progress dialog.
				if (uzamceniRes.Status == 0) {
					vozidlo.getAlertZamekVozidla(this, this,
							KJPDARequest.KJPDARequestType.alertZamekVozidlaRefresh);
				} else {
					DialogHelper.INSTANCE.dismissProgressDialog();
				}
				break;
			case alertZamekVozidlaRefresh:
			case alertZamekVozidla:
				Log.i(TAG, "alertZamekVozidlaRefresh");
				// While resumed, each refresh response restarts the one-minute timer, so polling
				// continues from the latest answer.
				zamekHandler.removeCallbacks(zamekRunnable);
				if (isResumed)
					zamekHandler.postDelayed(zamekRunnable, ZAMEK_REFRESH_TIME);
				SharedSettingsHelper.INSTANCE.saveValueBoolean("reaut", true);
				CallVratAlertZamekVozidla stav = NetworkUtils.INSTANCE.parse(json, CallVratAlertZamekVozidla.class);
				if (stav != null) {
					// The new lock state feeds setStavUzamceno, which sets StavZamceno, the value
					// refreshCarSelect reads.
					vozidlo.Zamceno = stav.Stav;
				}
				vozidlo.setStavUzamceno();
				refreshCarSelect();
				// The alertZamekVozidla variant (the 60 s poll) updates the state without dismissing
				// the dialog.
				if (requestType == KJPDARequest.KJPDARequestType.alertZamekVozidlaRefresh) {
					DialogHelper.INSTANCE.dismissProgressDialog();
				}

				break;
			case overPristupHlaseni:
				Log.i(TAG, "FCM - overPristupHlaseni response: " + json.toString());
				// PanelHlaseni defaults to false when missing; the flag is stored before
				// setTabhost so the reports tab is added only when allowed.
				boolean panel = false;

				try {
					panel = json.getBoolean("PanelHlaseni");
					Log.d("HlaseniMetody", String.valueOf(panel));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SharedSettingsHelper.INSTANCE.saveValueBoolean("panelHlaseni", panel);
				setTabhost();
				// Starts the reports chain: hlaseniInicializace stores the access flags and loads
				// reports, hlaseniNacist saves them and asks for the unread count, and
				// hlaseniPocetNeprectenychZprav sets the badge.
				if (panel)
					HlaseniMetody.inicializaceHlaseni(getSupportFragmentManager(), this);
				break;
			case hlaseniInicializace:
				Log.i(TAG, "FCM - hlaseniInicializace response: " + json.toString());
				// The flags are saved in order, so a missing key stops at that point and leaves
				// the earlier ones stored.
				try {
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupAlerty", json.getBoolean("PristupAlerty"));
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupCT", json.getBoolean("PristupCT"));
					// PristupChat is always saved as false, whatever the response contains.
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupChat", false);
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupSchvalovani", json.getBoolean("PristupSchvalovani"));
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupServisniIntervaly", json.getBoolean("PristupServisniIntervaly"));
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupAutopujcovna", json.getBoolean("PristupAutopujcovna"));
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupUpozorneniAplikace", json.getBoolean("PristupUpozorneniAplikace"));
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupNovinky", json.getBoolean("PristupNovinky"));
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupNevygenerovaneReporty", json.getBoolean("PristupNevygenerovaneReporty"));
					SharedSettingsHelper.INSTANCE.saveValueBoolean("PristupUpozorneni", json.getBoolean("PristupUpozorneni"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HlaseniMetody.nacistHlaseni(getSupportFragmentManager(), this);
				break;
			case hlaseniNacist:
				Log.i(TAG, "FCM - hlaseniNacist response: " + json.toString());
				new SaveTask(context.getContentResolver(), this, SaveTask.SaveTaskType.seznamHlaseni).execute(json);

				HlaseniMetody.hlaseniPocetNeprectenychZprav(getSupportFragmentManager(), this);
				break;
			case stavExternichZarizeni: case nastavExterniZarizeni:
				// Status 0 only closes the dialog; any other status is handled like a network
				// error and shows the no-connection dialog.
				if (NetworkUtils.INSTANCE.parse(json, CallRoot.class).Status == 0) {
					DialogHelper.INSTANCE.dismissProgressDialog();
					break;
				}
				onVolleyError(null, requestType);
				break;
			case hlaseniPocetNeprectenychZprav:
				Log.d(TAG, "FCM - hlaseniPocetNeprectenychZprav response: " + json.toString());
				try {
					// Stav carries the unread report count.
					setUnreadReportsCount(json.getInt("Stav"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case hlaseniAktualizovatPrectene:
				Log.d(TAG, "FCM - hlaseniAktualizovatPrectene response: " + json.toString());
				break;
			default:
				break;
		}
	}

	public void registerDriver() {
		// Registration needs the tabs built, because success may switch tabs through
		// showDefaultScreen.
		if (tabhost == null) {
			Log.w(TAG, "tabhost is null, retisterDriverAfterSetup");
			return;
		}

		registerDriver(vehicleIdFromNfc, new OnResultListener() {
			@Override
			public void onSuccess() {
				// The pending vehicle id is reset after either outcome so the registration is not
				// retried.
				vehicleIdFromNfc = -2;
				DialogHelper.INSTANCE.dismissProgressDialog();
				if (startChat) {
					startChat = false;
					showChat();
				} else {
					showDefaultScreen();
				}
			}

			@Override
			public void onError() {
				vehicleIdFromNfc = -2;
				DialogHelper.INSTANCE.dismissProgressDialog();
				showRegisterDriverError();
			}
		});
	}

	private void showRegisterDriverError() {
		Log.e(TAG, "Failed to register driver");
		DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, 0, -1, null, getSupportFragmentManager());
	}

	private void showChat() {
		Intent i = new Intent(this, ActivityChat.class);
		// SINGLE_TOP reuses a chat activity already at the top of the stack instead of starting
		// another.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	private void showDefaultScreen() {
		// Acts only once per instance, and not at all after recreation because showDefaultScreen
		// was false then.
		if (defaultScreenShown) return;
		defaultScreenShown = true;
		if (!showDefaultScreen) return;
		// false = obrazovka zustava v aktivite a loadery se inicializuji
		boolean initLoaders = true;
		// The screen name picks the target: tab screens stay here and start the loaders, Expenses
		// and Chat open their own activities without starting them; for example "Map" selects tab
		// 1 and starts the loaders.
		String defaultScreen = SharedSettingsHelper.INSTANCE.getValueString("app_default_screen");
		if (tabhost != null && !defaultScreen.isEmpty()) {
			Intent intent;
			switch (defaultScreen) {
				case "Vehicles":
					initLoaders = false;
					showSelectCarFrag();
					break;
				case "Map":
					initLoaders = false;
					tabhost.setCurrentTab(1);
					break;
				case "Routes":
					initLoaders = false;
					tabhost.setCurrentTab(2);
					break;
				case "Reports":
					initLoaders = false;
					tabhost.setCurrentTab(3);
					break;
				case "Expenses":
					intent = new Intent(this, ActivityExpenses.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				case "Chat":
					showChat();
					break;
				default:
					initLoaders = false;
					break;
			}

			Log.d(TAG, "show default screen: " + defaultScreen);
			if (!initLoaders) initLoaders();
		} else {
			Log.d(TAG, "show default screen false");
			initLoaders();
		}

	}

	private void initLoaders() {
		// Only the push-based unread chat loader is started; its result reaches the header through
		// onLoadFinished.
		LoaderManager.getInstance(this).initLoader(LOADER_CHAT_UNREAD_PUSH, null, this);
	}

	public void setActionBarVehicleIcon() {
		Log.d("LastPosition", "setVehicleIcon");
		Utils.setActionBarVehicleIcon(this, imgVozidlo, vozidlo, this);
	}

	@Override
	public void onClick(View v) {
		// The arrow, header area and car icon all open the vehicle picker; the lock button toggles
		// the lock through the server, and the code button opens the scanner.
		switch (v.getId()) {
			case R.id.carselectArrow:
			case R.id.headerTouchArea:
			case R.id.icon_car:
				showSelectCarFrag();
				break;
			case R.id.carselectLockBtn:
				if (vozidlo != null)
					vozidlo.setAlertZamekVozidla(getSupportFragmentManager(), this);
				break;
			case R.id.searchCancel:
				stopWrite();
				break;
			case R.id.carselectCode:
				startCodeReaderActivity();
				break;
		}
	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {
		// A failed re-authentication only closes the progress dialog.
		DialogHelper.INSTANCE.dismissProgressDialog();
	}

	// ENTER spusti vyhledani adresy
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// ENTER pressed down starts the address search; false is returned in both cases so the
		// event is not consumed.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			getSearchedCar();
			return false;
		}
		return false;
	}

	public void getSearchedCar() {
		try {
			// Non-empty text is URL-encoded as UTF-8 into the search URL template, for example
			// "Main St 5" becomes "Main+St+5"; the answer arrives in onResponse(JSONObject) or
			// onErrorResponse.
			if (!searchEdit.getText().toString().equals("")) {
				DialogHelper.INSTANCE.changeMessage(R.string.downloadingNeaerestUnit, getSupportFragmentManager());
				String find_text = URLEncoder.encode(searchEdit.getText().toString(), "utf-8");
				String url = String.format(getResources().getString(R.string.searchAddressServerURL), find_text);
				NetworkUtils.INSTANCE.makePositionRequest(url, this, ActivityTabHost.this);
			} else {
				// An empty field in Poloha or NejblizsiJednotka mode just refreshes the current
				// unit fully; other modes do nothing.
				switch (mapMode) {
					case Poloha:
						notifyActivity(true);
						break;
					case NejblizsiJednotka:
						notifyActivity(true);
						break;
					default:
						break;
				}

			}

		} catch (UnsupportedEncodingException e) {
			Log.e("Nejblizsi jednotka", "error", e);
		}
		// Dialog se po 5 s zavre v kazdem pripade
		new Handler().postDelayed(() -> DialogHelper.INSTANCE.dismissProgressDialog(), 5000);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Any address-search failure closes the progress dialog and shows the location error.
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.errorDownloadingLocationToPosition, this);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it doesn't, display a dialog that allows users
	 * to download the APK from the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// Returns true only on SUCCESS; a recoverable error shows the resolution dialog, any other
		// error finishes the activity, and both return false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		return true;
	}

	// ==============================================================
	// SEARCH ADDRESS
	// ==============================================================
	@Override
	public void onResponse(JSONObject response) {
		// A null response is treated as an error.
		if (response == null) {
			onErrorResponse(null);
			return;
		}
		DialogHelper.INSTANCE.dismissProgressDialog();

		Log.d(TAG, "Position response: " + response.toString());
		try {
			JSONObject json = response.getJSONObject("response");
			// A nonzero "error" field means the lookup failed; the error message is only logged.
			if (json.getInt("error") != 0) {
				Log.e(TAG, "Position response error: " + json.getInt("error") + " - " + json.getString("errormessage"));
				onErrorResponse(null);
			} else {
				// The first result's "pos" gives the coordinates; an empty results array makes
				// getJSONObject(0) throw, which ends in the error dialog.
				JSONArray results = json.getJSONArray("results");
				json = results.getJSONObject(0);

				json = json.getJSONObject("pos");

				final Double lat = json.getDouble("lat");
				final Double lng = json.getDouble("lon");

				// The nearest-unit search reports to the fragment tagged "1", which must be the
				// map fragment implementing KJPDAListener.
				Pozice.getNejblizsiJednotkaOkoliBodu(getSupportFragmentManager(), lat, lng,
						(KJPDARequest.KJPDAListener) getSupportFragmentManager().findFragmentByTag("1"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onErrorResponse(null);
		}
	}

	@Override
	public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType requestType) {
		// Every failed request of any type shows the same no-connection dialog.
		DialogHelper.INSTANCE.showNoConnectionDialog(getSupportFragmentManager());
	}

	// LOADERS

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ids other than the two loader constants get no loader.
		if (id == LOADER_CHAT_UNREAD_LOCAL) {
			return ChatMeta.getUnreadMessagesLoader(this);
		} else if (id == LOADER_CHAT_UNREAD_PUSH) {
			return ChatMeta.getUnreadChatPushLoader(this);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// The local loader counts its rows, the push loader reads the stored count from its first
		// row, and an empty or null cursor gives 0.
		int unreadCount = 0;
		if (loader.getId() == LOADER_CHAT_UNREAD_LOCAL) {
			if (c != null) {
				unreadCount = c.getCount();
			}
		} else if (loader.getId() == LOADER_CHAT_UNREAD_PUSH) {
			if (c != null && c.moveToFirst()) {
				unreadCount = c.getInt(c.getColumnIndex("pocet_neprectenych"));
			}
		}

		if (header != null) {
			header.setChatUnreadCount(unreadCount);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType requestType) {

	}

	public String getRegistrationId(Context context) {
		// Returns an empty string when no token is stored or the token was saved under another app
		// version, for example stored at version 10 while running 11.
		String registrationId = SharedSettingsHelper.INSTANCE.getValueString(REG_ID);
		if (registrationId.isEmpty()) {
			Log.v(null, "Registration not found.");
			return "";
		}

		int registeredVersion = SharedSettingsHelper.INSTANCE.getValueInt(APP_VERSION);
		int currentVersion = Utils.getAppVersion(context);

		if (registeredVersion != currentVersion) {
			Log.i(null, "App version changed.");
			return "";
		}

		return registrationId;
	}

	@Override
	public void onPause() {
		// isResumed is cleared before super so responses arriving after this do not re-post the
		// lock poll; the poll and the receiver registered in onResume are both removed here.
		isResumed = false;
		super.onPause();
		Log.d(TAG, "onPause");

		zamekHandler.removeCallbacks(zamekRunnable);
		unregisterReceiver(reportReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	/**
	 * Zaloguje typ mapy pro vybrane vozidlo
	 */
	public void mapLog() {
		Log.d(TAG, "mapLog()");

		// Sends one log entry of type 1 with the current map type for the selected vehicle, which
		// must be set.
		final JSONObject data = new JSONObject();
		try {
			data.put("session_id", Utils.getSessionId(this));
			data.put("vozidlo_id", vozidlo.ID);
			data.put("log_typ", 1);
			data.put("hodnota", mapType);
			NetworkUtils.INSTANCE.makeRequest(data, this, KJPDARequest.KJPDARequestType.log);
		} catch (JSONException e) {
			Log.e(TAG, "mapLog(): ", e);
		}
	}

	public void mapLog(int[] vehicles) {
		// Sends a separate log request for each vehicle id with the same map type; an empty array
		// sends nothing.
		for (int vehicle : vehicles) {
			Log.d(TAG, "mapLog()");

			final JSONObject data = new JSONObject();
			try {
				data.put("session_id", Utils.getSessionId(this));
				data.put("vozidlo_id", vehicle);
				data.put("log_typ", 1);
				data.put("hodnota", mapType);
				NetworkUtils.INSTANCE.makeRequest(data, this, KJPDARequest.KJPDARequestType.log);
			} catch (JSONException e) {
				Log.e(TAG, "mapLog(): ", e);
			}
		}
	}

	public void aktulizovatPrectene() {
		// The badge goes to zero at once, before the server is told the reports are read.
		Log.d(TAG, "FCM - aktulizovatPrectene()");
		setUnreadReportsCount(0);
		HlaseniMetody.hlaseniAktualizovatPrectene(getContentResolver(), this);
	}

	public void setUnreadReportsCount(int pocet) {
		// The count is stored in settings so onResume and the report receiver read the same value.
		Log.d(TAG, "FCM - Nastaven pocet neprectenych zprav: " + pocet);
		unreadReportsCount = pocet;
		SharedSettingsHelper.INSTANCE.saveValueInt("neprectenychZprav", pocet);
		displayUnreadCount();
	}

	public void displayUnreadCount() {
		// Updates the badge on tab 3; it does nothing without tabs or without a reports tab.
		if (tabhost == null)
			return;
		View tabView = tabhost.getTabWidget().getChildTabViewAt(3);
		if (tabView == null)
			return;
		TextView messagesCount = (TextView) tabView.findViewById(R.id.unread_messages);
		messagesCount.setVisibility(unreadReportsCount > 0 ? View.VISIBLE : View.GONE);
		messagesCount.setText(String.valueOf(unreadReportsCount));
	}

	public void showCodeReaderButton() {
		// The code-reader button and the lock button share one slot, so showing one hides the
		// other.
		View codeReaderButton = findViewById(R.id.carselectCode);
		if (codeReaderButton != null) {
			codeReaderButton.setVisibility(View.VISIBLE);
		}
		View lockButton = findViewById(R.id.carselectLockBtn);
		if (lockButton != null) {
			lockButton.setVisibility(View.GONE);
		}
	}

	public void hideCodeReaderButton() {
		View codeReaderButton = findViewById(R.id.carselectCode);
		if (codeReaderButton != null) {
			codeReaderButton.setVisibility(View.GONE);
		}
		View lockButton = findViewById(R.id.carselectLockBtn);
		if (lockButton != null) {
			lockButton.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCodeReaderButtonVisible() {
		View codeReaderButton = findViewById(R.id.carselectCode);
		return codeReaderButton != null && codeReaderButton.getVisibility() == View.VISIBLE;
	}

	private void startCodeReaderActivity() {
		Intent i = new Intent(this, ActivityCodeReader.class);
		startActivityForResult(i, REQUEST_READ_CODE);
	}

	private boolean selectVehicleById(int vehicleId) {
		// Works only when a vehicle is already selected and deselecting it succeeds; for example
		// selected 12, requested 34: 12 is deselected, 34 selected, and if that fails 12 is
		// selected again.
		int previousVehicleId = 0;
		boolean result = false;
		if (vozidlo != null) {
			previousVehicleId = vozidlo.ID;
			result = VozidloMeta.setSelected(getContentResolver(), previousVehicleId, false);
		}
		if (!result) {
			return false;
		}

		result = VozidloMeta.setSelected(getContentResolver(), vehicleId, true);
		if (!result) {
			VozidloMeta.setSelected(getContentResolver(), previousVehicleId, true);
			return false;
		}
		// Success refreshes the vehicle fully, including the current tab fragment.
		notifyActivity(true);
		return true;
	}

	private boolean selectVehicleByUnitNumber(int id) {
		// Unit numbers of zero or below are rejected; VozidloMeta.getId maps the unit number to a
		// vehicle id, and -1 means not found.
		if (id <= 0) return false;

		final int vehicleId = VozidloMeta.getId(getContentResolver(), id);
		if (vehicleId == -1)
			return false;

		return selectVehicleById(vehicleId);
	}

	public void showSettings() {
		Intent i = new Intent(this, ActivitySettings.class);
		startActivity(i);
	}

	/**
	 * Outcome callback for registerDriver; when none is given, failures show the error dialog
	 * instead.
	 */
	interface OnResultListener {
		void onSuccess();

		void onError();
	}

	/**
	 * Implemented by fragments that must reload when notifyActivity(true) changes the unit; the
	 * current tab and the vehicle-login fragment are cast to it.
	 */
	public interface TabHostListener {
		void onUnitChanged();
	}

	private class ReportBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Takes the unread count already stored in settings; on the reports tab the list
			// reloads, on other tabs only the badge updates.
			Log.d(TAG, "FCM - onReceive");
			unreadReportsCount = SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav");
			if (tabhost != null) {
				if (tabhost.getCurrentTab() == 3) {
					if (getSupportFragmentManager().findFragmentByTag("3") instanceof FragReports) {
						FragReports fragmentReports = (FragReports) getSupportFragmentManager().findFragmentByTag("3");
						HlaseniMetody.nacistHlaseni(getSupportFragmentManager(), fragmentReports);
					}
				} else {
					displayUnreadCount();
				}
			}
		}
	}
}
