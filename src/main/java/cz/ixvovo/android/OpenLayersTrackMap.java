/*
 * Shows one recorded vehicle track on an OpenLayers page loaded into a WebView from app assets.
 * When the page finishes loading, the track body is requested through trasa.getBodyTrasy. A
 * successful bodyTrasy save result starts loader 0 for the track row, and loader 1 then loads the
 * positions. onTrackLoadComplete sends the positions to the page's JavaScript as JSON. The page
 * calls back through the "Android" interface for marker bitmaps, the track centre and speed
 * colours, which read the shared trasa, tmpDeparture, tmpArrival and maxSpeed fields.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.common.WebAppParentInterface;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.StylJizdy;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenLayersTrackMap extends ActivityRoot
		implements ActivityTrackDetail.OnTrackLoadCompleteListener,
				   MapMenu.MapMenuListener,
				   GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
				   LoaderManager.LoaderCallbacks<Cursor>, SaveTask.OnSaveTaskEndListener,
	KJPDARequest.KJPDAListener
{
    public static final String TAG = "OpenLayersTrackMap";

    /**
     * Track id from the "trackId" extra, passed to getBodyTrasy when the page finishes loading.
     */
    private int actualId;
	private Trasa trasa;
	private WebView mapWebView;
    private MapMenu mapMenu;
	/**
	 * Set to true in onCreate and checked in onPageFinished before the track body is requested.
	 */
	private boolean check;
	private int vozidloId;
	/**
	 * Becomes true only after the page has finished loading and the track body was requested;
	 * onTrackLoadComplete does nothing until then.
	 */
	private boolean hasServices;
    private int mapType;

    private FragHeader header;
	private GPSPoloha tmpDeparture;
	private GPSPoloha tmpArrival;
	/**
	 * Highest Rychlost in the loaded positions, used as the upper bound when findPointColor picks
	 * a colour for a point.
	 */
	private int maxSpeed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trasa = new Trasa();
		// Both extras default to 0 when the intent does not carry them.
		actualId = getIntent().getIntExtra("trackId", 0);
		vozidloId = getIntent().getIntExtra("vozidloId", 0);
        mapType = SharedSettingsHelper.INSTANCE.getValueInt("mapType");
		setContentView(R.layout.openlayers_track_map);
		check = true;
        mapMenu = findViewById(R.id.mapMenu);
        mapMenu.setMapMenuListener(this);
        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.simpleTrack);

		FragmentManager fm = getSupportFragmentManager();
		header = (FragHeader) fm.findFragmentById(R.id.header);
		// After a recreation the header fragment already exists in the manager, so it is reused
		// instead of being added again.
		if (header == null) {
			header = FragHeader.newInstance();
			fm.beginTransaction().replace(R.id.header, header).commit();
		}

		mapWebView = findViewById(R.id.customMap);
		WebAppInterface webAppInterface = new WebAppInterface(this);
		// The JavaScript in track_map.html reaches WebAppInterface under the global name
		// "Android".
		mapWebView.addJavascriptInterface(webAppInterface, "Android");
		WebSettings webSettings = mapWebView.getSettings();
		mapWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants geolocation to the page without keeping the grant, so showCurrentLocation
				// can work without a prompt.
				callback.invoke(origin, true, false);
			}

		});
		webSettings.setJavaScriptEnabled(true);
		// Remote WebView inspection is switched on only in debuggable builds.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);
		mapInit();
        mapLog();
	}

	@Override
	public void onResume() {
		super.onResume();

		KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.ZobrazeniTrasyNadMapou.toString(), null);
		Log.d("FAScreen", "ZobrazeniTrasyNadMapou");
	}

	@Override
	public void onDestroy() {
		// Both loaders are created only along the loading chain, so they are kept until the
		// activity is destroyed.
		getSupportLoaderManager().destroyLoader(0);
		getSupportLoaderManager().destroyLoader(1);
		super.onDestroy();
	}

	@Override
	public void onTrackLoadComplete() {
		// Does nothing until onPageFinished has set hasServices, because the JavaScript functions
		// called below exist only once the page is loaded.
		if (hasServices) {
			try {
				List<GPSPoloha> poloha;
				poloha = MapUtils.getTrackData(getApplicationContext(), trasa);
				maxSpeed = getMaxSpeed(poloha);

				Gson gson = new GsonBuilder().create();
				JsonArray polohaJS = gson.toJsonTree(poloha).getAsJsonArray();

				// The map is centred on the first position, so an empty list makes get(0) throw
				// and the catch below only logs it.
				Utils.evaluateJavascript(mapWebView, "initMap(" + poloha.get(0).WGSDelka + "," + poloha.get(0).WGSSirka + ")");
				Utils.evaluateJavascript(mapWebView, "initPopup()");

				// The whole position array is embedded as a single-quoted string literal for
				// showTrack to parse.
				Utils.evaluateJavascript(mapWebView, "showTrack('" + polohaJS + "')");

				mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.track);
                mapMenu.setupSpeedLegend(trasa.MaxRychlost);

                // If the driving-style switch is already on, styles come from the cache on trasa
                // or are fetched, and the fetch answers through onSaveTaskEnd with stylJizdyTrasy.
                if (mapMenu.drivingStyle.isChecked()) {
                    if (trasa != null) {
                        if (trasa.stylyJizdy == null) {
                            trasa.getStylJizdyTrasy(this);
                        } else {
                            showStylyJizdy(trasa.stylyJizdy);
                        }
                    }
                }
            } catch (Throwable e) {
				Log.e(TAG, "onTrackLoadComplete: ", e);
			}
		}
	}

	/**
	 * Starts from 0, so an empty list returns 0; speeds 30, 85 and 50 give 85.
	 */
	private int getMaxSpeed(List<GPSPoloha> poloha) {
		int max = 0;
		for (int i = 0; i < poloha.size(); i++) {
			max = Math.max(max, poloha.get(i).Rychlost);
		}

		return max;
	}

    @Override
    public void search() {

    }

    @Override
	public void showPosition() {
	}

	@Override
    public void stopSearch() {}

	@Override
	public void showTrack() {
	}

	@Override
	public void showMyLocation() {
		Utils.evaluateJavascript(mapWebView, "showCurrentLocation()");
	}

	@Override
	public void navigateToPosition() {

	}

	@Override
	public void refreshMap() {

	}

	@Override
    public void toggleMapLayers() {

    }

	@Override
	public void showFullscreen(boolean fullscreen) {
		View mapFrame = findViewById(R.id.customMapFrame);
		RelativeLayout.LayoutParams mapLayoutParams;
		// Fullscreen uses new match-parent params, which drop the rule that placed the map below
		// the header; leaving fullscreen puts that rule back on the existing params.
		if (fullscreen) {
			mapLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		} else {
			mapLayoutParams = (RelativeLayout.LayoutParams) mapFrame.getLayoutParams();
			mapLayoutParams.addRule(RelativeLayout.BELOW, R.id.header);
		}
		mapFrame.setLayoutParams(mapLayoutParams);
	}

	@Override
	public void showTraffic(boolean enable) {

	}

    @Override
    public void showDrivingStyle(boolean shouldDraw) {
        // Cached styles are drawn straight away; otherwise they are fetched, and onSaveTaskEnd
        // draws them when they arrive.
        if (shouldDraw) {
            if (trasa != null) {
                if (trasa.stylyJizdy != null) {
                    Log.d(TAG, "styly local");
                    showStylyJizdy(trasa.stylyJizdy);
                } else {
                    Log.d(TAG, "styly remote");
                    trasa.getStylJizdyTrasy(this);
                }
            }
        } else {
            Utils.evaluateJavascript(mapWebView, "hideAllDrivingStylePopups()");
            Utils.evaluateJavascript(mapWebView, "hideAllDrivingStyleMarkers()");
        }
    }

    /**
     * Sends only the coordinates of each style event to showDrivingStyle; a null or empty list
     * sends nothing.
     */
    private void showStylyJizdy(ArrayList<StylJizdy> stylyJizdy) {
        if (stylyJizdy != null && stylyJizdy.size() != 0) {
            List<GPSPoloha> poloha = new ArrayList<>();
            for (StylJizdy sj: stylyJizdy) {
                GPSPoloha gpsPoloha = new GPSPoloha();
                gpsPoloha.WGSSirka = sj.SirkaWGS;
                gpsPoloha.WGSDelka = sj.DelkaWGS;
                poloha.add(gpsPoloha);
            }
            Gson gson = new Gson();
            JsonArray polohaJS = gson.toJsonTree(poloha).getAsJsonArray();
            Utils.evaluateJavascript(mapWebView, "showDrivingStyle('" + polohaJS + "')");
        }
    }

	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 0:
				// Loader 0 reads the track row for the "trackId" extra, and loader 1 reads the
				// position rows.
				return TrasyMeta.getTrasaLoader(getIntent().getIntExtra("trackId", 0), this);
			case 1:
				return PolohyMeta.getAll(this);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case 0:
				if (data.moveToFirst()) {
				    trasa = TrasyMeta.makeTrasa(data);
                }
				// initLoader alone would hand back a loader that already exists, so loader 1 is
				// destroyed first so that it loads again after every new track row.
				getSupportLoaderManager().destroyLoader(1);
				getSupportLoaderManager().initLoader(1, null, this);
				break;
			case 1:
				// The cursor stays on trasa for use elsewhere; with a single row, departure and
				// arrival are the same point.
				trasa.cPolohy = data;
				if (trasa.cPolohy != null && !trasa.cPolohy.isClosed()
						&& trasa.cPolohy.moveToPosition(0)) {
					tmpDeparture = PolohyMeta.make(trasa.cPolohy);
				}
				if (trasa.cPolohy != null && !trasa.cPolohy.isClosed()
						&& trasa.cPolohy.moveToPosition(trasa.cPolohy.getCount() - 1)) {
					tmpArrival = PolohyMeta.make(trasa.cPolohy);
				}
				// The track is drawn only after the departure and arrival points are set, because
				// the page later asks for them when it builds the big markers.
				DialogHelper.INSTANCE.dismissProgressDialog();
				onTrackLoadComplete();
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onSaveTaskEnd(Object response, SaveTask.SaveTaskType saveType) {
		switch (saveType) {
			case bodyTrasy:
				// A false result sets result code 2 and closes the activity; true starts the
				// loading chain at loader 0.
				if ((Boolean)response != true) {
					setResult(2);
					finish();
				} else {
					final View container = (View) findViewById(R.id.customMap);
					getSupportLoaderManager().initLoader(0, null, OpenLayersTrackMap.this);
					// The listener removes itself on the first layout pass.
					container.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								}
							});
				}
				break;
			case stylJizdyTrasy:
			    if (trasa != null) {
			        // Styles are merged before they are cached, so the icon and popup lookups by
			        // position use the merged list.
			        trasa.stylyJizdy = mergeStylyJizdy((ArrayList<StylJizdy>) response);
			        showStylyJizdy(trasa.stylyJizdy);
                }
				break;
		}
	}

    /**
     * Keeps only the entries that have Pocatek set. A start that is directly followed by a
     * non-start entry takes that entry's HodnotaMax and the time between them as Trvani. Other
     * non-start entries are dropped. For example, a start at 10:00:00.000 followed by an end at
     * 10:00:02.500 gives one entry with Trvani 2500 ms. The start objects are changed in place,
     * and lists of size 0 or 1, or null, come back unchanged.
     */
    private ArrayList<StylJizdy> mergeStylyJizdy(ArrayList<StylJizdy> stylyJizdy) {
        int size = stylyJizdy == null ? 0 : stylyJizdy.size();
        Log.d(TAG, "mergeStylyJizdy - size before: " + size);

        if (size < 2) {
            return stylyJizdy;
        }

        ArrayList<StylJizdy> mergedStylyJizdy = new ArrayList<>();

        for (int i = 0; i < stylyJizdy.size(); i++) {
            StylJizdy s = stylyJizdy.get(i);
            if (s.Pocatek) {
                mergedStylyJizdy.add(s);
            } else if (i > 0) {
                StylJizdy previousStylJizdy = stylyJizdy.get(i-1);
                if (previousStylJizdy.Pocatek) {
                    previousStylJizdy.Trvani = getTrvani(previousStylJizdy, s);
                    previousStylJizdy.HodnotaMax = s.HodnotaMax;
                }
            }
        }

        Log.d(TAG, "mergeStylyJizdy - size after: " + mergedStylyJizdy.size());
        return mergedStylyJizdy;
    }

    /**
     * Returns the milliseconds from prvni.Cas to posledni.Cas, both parsed as "yyyy-MM-dd
     * HH:mm:ss.SSS", and returns 0 if either value fails to parse.
     */
    private Long getTrvani(StylJizdy prvni, StylJizdy posledni) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date d1 = dateFormat.parse(prvni.Cas);
            Date d2 = dateFormat.parse(posledni.Cas);

            return d2.getTime() - d1.getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Without a track it returns 0, which is not a drawable id. A missing list, an empty list or a
     * position past the end gives the unknown icon. The four aggressive-driving types map to their
     * own icons, and any other type also gives the unknown icon.
     */
    private int getSmallDrivingStyleIcon(int position) {
        if (trasa == null) {
            return 0;
        }
        ArrayList<StylJizdy> stylyJizdy = trasa.stylyJizdy;
        if (stylyJizdy == null
                || stylyJizdy.size() == 0
                || position > stylyJizdy.size() -1) {
            return R.drawable.ic_driving_style_unknown;
        }
        StylJizdy selectedStyl = stylyJizdy.get(position);

        switch (selectedStyl.getDrivingStyleType()) {
            case AgresivniRozjezd:
                return R.drawable.ic_driving_style_speeding;
            case AgresivniBrzdeni:
                return R.drawable.ic_driving_style_braking;
            case AgresivniZatoceniVlevo:
                return R.drawable.ic_driving_style_turn_left;
            case AgresivniZatoceniVpravo:
                return R.drawable.ic_driving_style_turn_right;
        }
        return R.drawable.ic_driving_style_unknown;
    }


    private void mapInit() {
        Log.d(TAG, "mapInit()");
        // The WebViewClient set next handles onPageFinished for this page, which starts the data
        // loading.
        mapWebView.loadUrl("file:///android_asset/www/track_map.html");

        mapWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The body request can run again if the page finishes loading again, because check
				// is never cleared in this class.
				if (check) {
					trasa.getBodyTrasy(getSupportFragmentManager(), OpenLayersTrackMap.this,
							actualId);
					hasServices = true;
				}
			}
		});
    }

    class WebAppInterface extends WebAppParentInterface {
		Context mContext;

		/**
		 * Instantiate the interface and set the context
		 */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void logD(String message) {
			Log.d(TAG, "js:" + message);
		}

        @JavascriptInterface
        public void logI(String message) {
            Log.i(TAG, "js:" + message);
        }

        @JavascriptInterface
        public void logE(String message) {
            Log.e(TAG, "js:" + message);
        }

		/**
		 * Show a toast from the web page
		 */
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public String getMapServer() {
			// Both map-server values come from string resources, so the page's map source changes
			// without any change to the JavaScript.
			return getResources().getString(R.string.positionMapServerURL);
		}

        @JavascriptInterface
        public String getMapParamLayers() {
            return getResources().getString(R.string.positionMapsParamLayers);
        }

		@JavascriptInterface
		public String getTrackCenter() {
            Log.d(TAG, "getLonLat");
			JSONObject data = new JSONObject();
			try {
				data.put("longitude", tmpDeparture.WGSDelka);
				data.put("latitude", tmpDeparture.WGSSirka);

                Log.d(TAG, "getLonLat, data: " + data);
                return data.toString();
            } catch (JSONException e) {
			    Log.e(TAG, "getLonLat: ", e);
            }
            return null;
        }

		@Override
		@JavascriptInterface
		public String getIconBase64Data(String type, int position) {
			Bitmap bitmap = null;
			if (type.equals("departure_small")) {
				bitmap = Utils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ol_map_marker_small_green), Utils.olTrackMarkersWidth, Utils.olTrackMarkersHeight);
			} else if (type.equals("departure_big")) {
				bitmap = MapUtils.getOLTrackBigMarkerBitmap(
						tmpDeparture.Rychlost, trasa.Vyjezd,trasa.MistoVyjezdu,
						getApplicationContext(), R.drawable.ol_map_marker_big_green);
			} else if (type.equals("arrival_small")) {
				bitmap = Utils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ol_map_marker_small_red), Utils.olTrackMarkersWidth, Utils.olTrackMarkersHeight);
			} else if (type.equals("arrival_big")) {
				bitmap = MapUtils.getOLTrackBigMarkerBitmap(
						tmpArrival.Rychlost, trasa.Prijezd, trasa.MistoPrijezdu,
						getApplicationContext(),R.drawable.ol_map_marker_big_red);
			} else if (type.equals("driving_style_small")) {
                int icRes = getSmallDrivingStyleIcon(position);
                bitmap = Utils.getBitmapFromDrawable(getResources().getDrawable(icRes), Utils.drivingStyleMarkerWidth, Utils.drivingStyleMarkerHeight);
			} else if (type.equals("driving_style_big")) {
			    if (trasa != null && trasa.stylyJizdy != null) {
                    bitmap = MapUtils.getDrivingStyleBigMarkerBitmap(
                            trasa.stylyJizdy.get(position),
                            OpenLayersTrackMap.this,
                            R.drawable.popup_driving_style);
                }
            }
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			return Base64.encodeToString(byteArray, Base64.DEFAULT);

		}

		@JavascriptInterface
		public String findPointColor(int averageSpeed) {
			// Keeps only the low 24 bits of the colour and prints them as six uppercase hex
			// digits, so 0xFF12AB34 becomes "#12AB34".
			return String.format("#%06X", 0xFFFFFF & MapUtils.findPointColor(averageSpeed, maxSpeed));
		}

        @JavascriptInterface
        public int getStylyJizdySize() {
            if (trasa != null && trasa.stylyJizdy != null) {
                return trasa.stylyJizdy.size();
            } else {
                return 0;
            }
        }
    }

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {

	}

	@Override
	public void onVolleyError(VolleyError volleyError, KJPDARequest.KJPDARequestType requestType) {

	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {

	}

	/**
	 * Sends a log request with the session, vehicle id, log type 1 and the map type read in
	 * onCreate; the response and error callbacks in this class ignore the reply.
	 */
	public void mapLog() {
        Log.d(TAG, "mapLog()");
	    JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("session_id", Utils.getSessionId(this));
			jsonRequest.put("vozidlo_id", vozidloId);
            jsonRequest.put("log_typ", 1);
            jsonRequest.put("hodnota", mapType);
            NetworkUtils.INSTANCE.makeRequest(jsonRequest, this, KJPDARequest.KJPDARequestType.log);
        } catch (JSONException e) {
            Log.e(TAG, "mapLog(): ", e);
        }
    }
}
