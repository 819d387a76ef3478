/*
 * Shows one vehicle's dashboard as a grid of tiles and keeps those tiles in step with data
 * downloaded for the vehicle returned by getVehicle(). When check is set, onResume starts a chain
 * of requests in which each response in onResponse triggers the next: odometer state, tank state,
 * last position, then last route. onSaveTaskEnd stores its result as the last route and either
 * requests the external devices or picks the current device and redraws. The dashboardLoading flag
 * on ActivityTabHost is raised when loading starts and lowered when the chain ends or fails. Tile
 * clicks open edit screens and the map tab, take a photo, or start navigation, each behind
 * permission and GPS checks.
 */
package cz.ixvovo.android;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.OrientationDataFragment;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.CallStav;
import cz.ixvovo.android.model.CallStavNadrze;
import cz.ixvovo.android.model.CallVratExterniZarizeni;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.DashboardTile;
import cz.ixvovo.android.view.DashboardTrackTile;
import cz.ixvovo.android.view.FragHeader;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The suppressed location-permission warning covers requestLocation, which navigateToVehicle only
 * reaches after hasLocationPermission() has returned true.
 */
@SuppressWarnings("MissingPermission")
public class FragVehicle extends FragmentRoot implements View.OnClickListener, KJPDARequest.KJPDAListener,
		SaveTask.OnSaveTaskEndListener, FragHeader.HeaderInterface {

	/**
	 * These request codes let onActivityResult and onRequestPermissionsResult tell results apart;
	 * the edit screen uses the literal code 2 instead, so the values here must not be 2.
	 */
	public static final int REQUEST_ENABLE_GPS = 1414;
	public static final int REQUEST_TAKE_PHOTO = 1415;
	public static final int LOCATION_PERMISSION = 1514;
	public static final int CAMERA_PERMISSION = 1515;

	/**
	 * Set by createImageFile just before the camera starts, saved in onSaveInstanceState and
	 * restored in onCreateView, so the path survives if the fragment is recreated while the camera
	 * is open; onActivityResult passes it to ActivityUploadPhoto.
	 */
	private String currentPhotoPath;

	/** aktualne vybrane zarizeni - pripojeneho k vozidlu */
	private ExterniZarizeni aktualniZarizeni;

	/** příznak, zda se při onResume mají znovu načíst data vozidla */
	public boolean check;

	/** pomocná proměnná - poslední pozice vozidla uložená při onPause */
	public Pozice help_position;
	/**
	 * Pomocná promenná pro uložení poslední known trasy
	 */
	public Trasa help_trace;
	/**
	 * Header aktivity
	 */
	private FragHeader header;
	/**
	 * Retained fragment tagged "data" that holds the current device across view recreation:
	 * onCreateView reads it, onStop writes aktualniZarizeni back into it.
	 */
	private RetainedAktualniZarizeniFragment zarizeniFragment;
	/**
	 * Set when the user cancels the location progress dialog, so that a fix or a provider callback
	 * arriving later neither opens the maps nor shows an error.
	 */
	private boolean navigateToVehicleCancelled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("FragVehicle", "TEST - onCreateView");

		((ActivityTabHost)getActivity()).dashboardLoading = true;

		if (savedInstanceState != null) {
			currentPhotoPath = savedInstanceState.getString("photo_path");
		}

		View v = inflater.inflate(R.layout.vehicle, container, false);

		// An existing retained fragment means the view is being recreated, so the selected device
		// is taken from it; otherwise a new one is added under the same tag for the next
		// recreation.
		zarizeniFragment = (RetainedAktualniZarizeniFragment) getFragmentManager().findFragmentByTag("data");
		if (zarizeniFragment != null) {
			aktualniZarizeni = zarizeniFragment.getAktualniZarizeni();
		}
		if (zarizeniFragment == null) {
			zarizeniFragment = new RetainedAktualniZarizeniFragment();
			getFragmentManager().beginTransaction().add(zarizeniFragment, "data").commit();
		}

		setTiles(v);

		// Makes the next onResume start the download chain instead of restoring the position and
		// route saved in onPause.
		check = true;

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		setupHeader();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", currentPhotoPath);
	}

	/**
	 * Fills every tile from the current vehicle; only a null layout returns early, so getVehicle()
	 * must return a vehicle whenever a view exists.
	 */
	@SuppressWarnings("ConstantConditions")
	public void setTiles(View layout) {

		//Centralizovaná metoda pro nastavení view - pokud není viewe ještì createdno, nic neudìlat
		if (layout == null) {
			return;
		}

		final Vozidlo vehicle = getVehicle();
		setMileageTile(layout, vehicle);
		char separator = Utils.getDecimalSeparator();
		DashboardTile fuel = (DashboardTile) layout.findViewById(R.id.tile_fuel);
		fuel.setOnClickListener(this);
		fuel.setIcon(R.drawable.ic_fuel);
		// The primary tank section is written only when a primary tank exists, while the secondary
		// section is explicitly set to null when there is none, so a value from an earlier fill is
		// cleared.
		if (vehicle.nadrzPrimarni != null) {
			fuel.setSection1(vehicle.nadrzPrimarni.getFuelValue(separator, true), null);
		}

		if (vehicle.nadrzSekundarni != null) {
			fuel.setSection2(vehicle.nadrzSekundarni.getFuelValue(separator, true), null);
		} else {
			fuel.setSection2(null, null);
		}

		DashboardTile mapTile = (DashboardTile) layout.findViewById(R.id.tile_position);
		mapTile.setOnClickListener(this);
		mapTile.setIcon(R.drawable.ic_location);
		mapTile.setMarqueeOn(true);
		String time = null;
		String place = null;

		if (vehicle.posledniPozice != null) {
			place = vehicle.posledniPozice.Misto;
			// The code's own comments treat a position whose GPS-valid date equals its send date,
			// or formats to "01.01.0001 00:00", as invalid and show the send time; otherwise the
			// GPS-valid time is shown, e.g. Datum 10:05 and DatumGPSPlatna 09:40 show 09:40.
			if (vehicle.posledniPozice.Datum.equals(vehicle.posledniPozice.DatumGPSPlatna)
					|| Utils.getCorrectTime("dd.MM.yyyy HH:mm", vehicle.posledniPozice.DatumGPSPlatna).equals("01.01.0001 00:00")) {
				//pozice neni validni - zobrazit cas poslednage poslání
				time = Utils.getCorrectTime("dd.MM, HH:mm", getVehicle().posledniPozice.Datum);
			} else {
				//pozice je valdni - zobrazit casz z GPS (novejsi)
				time = Utils.getCorrectTime("dd.MM, HH:mm", getVehicle().posledniPozice.DatumGPSPlatna);
			}
		} else {
			// Without any position the tile shows only the no-position text, and time stays null.
			place = getString(R.string.noPosition);
		}

		mapTile.setSection1(place, time);

		DashboardTile trackTile = (DashboardTile) layout.findViewById(R.id.tile_track);
		trackTile.setOnClickListener(this);
		trackTile.setIcon(R.drawable.ic_route);
		trackTile.setMarqueeOn(true);
		String start = null;
		String end = null;
		String startTime = null;
		// The track tile shows departure place, arrival time and "→ destination"; the driver name
		// and identification go to the track tile's driver row.
		if (vehicle.posledniTrasa != null) {
			start = vehicle.posledniTrasa.MistoVyjezdu;
			startTime = Utils.getCorrectTime("dd.MM, HH:mm", getVehicle().posledniTrasa.Prijezd);
			end = "→ " + vehicle.posledniTrasa.MistoPrijezdu;
			boolean personal = vehicle.posledniTrasa.Soukroma;
			// Only a personal route with an empty destination replaces the start place with the
			// private-route label; both operands of & are evaluated.
			if ((getVehicle().posledniTrasa.MistoPrijezdu.length() == 0) & personal) {
				start = getString(R.string.privateRoute);
			}
			((DashboardTrackTile) trackTile).setDriver(vehicle.posledniTrasa.Ridic, vehicle.posledniTrasa.IdentifikaceRidice);
		} else {
			start = getString(R.string.noTrackTile);
			((DashboardTrackTile) trackTile).setDriver(null, null);
		}
		trackTile.setSection1(start, startTime, end);

		DashboardTile storageTile = (DashboardTile) layout.findViewById(R.id.tile_alerts);
		storageTile.setOnClickListener(this);
		storageTile.setIcon(R.drawable.ic_alerts);
		storageTile.setSection1(getString(R.string.dashboard_alerts), null);

		DashboardTile expensesTile = (DashboardTile) layout.findViewById(R.id.tile_expenses);
		expensesTile.setOnClickListener(this);
		expensesTile.setIcon(R.drawable.ic_expenses);
		expensesTile.setSection1(getString(R.string.expenses), null);

		DashboardTile photoTile = (DashboardTile) layout.findViewById(R.id.tile_take_photo);
		photoTile.setOnClickListener(this);
		photoTile.setIcon(R.drawable.ic_take_photo);
		photoTile.setSection1(getString(R.string.dashboard_vehicle_photo), null);

		DashboardTile navigateToTile = (DashboardTile) layout.findViewById(R.id.tile_navigate_to);
		navigateToTile.setOnClickListener(this);
		navigateToTile.setIcon(R.drawable.ic_navigate);
		navigateToTile.setSection1(getString(R.string.dashboard_navigate_to_vehicle), null);

		DashboardTile loginToVehicleTile = (DashboardTile) layout.findViewById(R.id.tile_login_to_vehicle);
		loginToVehicleTile.setOnClickListener(this);
		loginToVehicleTile.setIcon(R.drawable.ic_login_to_vehicle);
		loginToVehicleTile.setSection1(getString(R.string.dashboard_login_vehicle), null);
		
		DashboardTile outputsTile = (DashboardTile) layout.findViewById(R.id.tile_outputs);
		// A vehicle whose device list is null or empty hides the outputs tile entirely, so no
		// click can open the outputs screen.
		if ((vehicle.zarizeni == null) || (vehicle.zarizeni.length == 0)) {
			outputsTile.setVisibility(View.GONE);
		} else {
			outputsTile.setOnClickListener(this);
			outputsTile.setIcon(R.drawable.ic_control_outputs);
			outputsTile.setSection1(getString(R.string.dashboard_control_outputs), null);			
			outputsTile.setVisibility(View.VISIBLE);
		}
	}

	/** Aktualizuje a nastaví tarčík tachometru.
	 *
	 * @param v View obsahující tachometr
	 */
	private void setMileageTile(View v, Vozidlo vehicle) {
		if (v == null) {
			v = getView();
		}
		if (v == null) return;

		if (vehicle == null) {
			vehicle = getVehicle();
		}
		if (vehicle == null) return;

		final DashboardTile mileageTile = (DashboardTile) v.findViewById(R.id.tile_mileage);
		mileageTile.setOnClickListener(this);
		mileageTile.setIcon(R.drawable.ic_mileage);

		String value = null;
		String valueRouteMileage = null;

		// Values are built only for vehicles with an odometer; the route distance uses the private
		// or the company length depending on Soukroma, formatted with one decimal in the default
		// locale.
		if (vehicle.MaTachometr) {
			if (vehicle.posledniTrasa != null) {
				if (vehicle.posledniTrasa.Soukroma) {
					valueRouteMileage = String.format(Locale.getDefault(), "%.1f", vehicle.posledniTrasa.DelkaSoukroma) + " " + getString(R.string.kmUnit);
				} else {
					valueRouteMileage = String.format(Locale.getDefault(), "%.1f", vehicle.posledniTrasa.DelkaFiremni) + " " + getString(R.string.kmUnit);
				}
			}
			value = String.format(Locale.getDefault(), "%.1f", vehicle.Tachometr) + " " + getString(R.string.kmUnit);
		}

		String section1 = null;
		String section2 = null;
		// The route distance goes first when known, with the odometer second; with no last route
		// the odometer moves to the first section, e.g. odometer 12345.6 and no route gives
		// section1 "12345.6 km" and section2 null; with no odometer both sections are null.
		if (valueRouteMileage != null || value == null) {
			section1 = valueRouteMileage;
			section2 = value;
		} else {
			section1 = value;
			section2 = valueRouteMileage;
		}
		mileageTile.setSection1(section1, section2);
	}

	/**
	 * Redraws the tiles from the vehicle's current fields without any request; does nothing once
	 * the view is gone.
	 */
	public void refresh() {
		Log.d("FragVehicle", "refresh()");
		setTiles(getView());
	}

	/**
	 * Besides redrawing, raises check so the next onResume downloads the vehicle data again.
	 */
	public void notifikaceRefresh() {
		check = true;
		setTiles(getView());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Relies on onCreateView having set zarizeniFragment; stores the current device so a
		// recreated view can restore it.
		zarizeniFragment.setAktualniZarizeni(aktualniZarizeni);
	}

	@Override
	public void onPause() {
		super.onPause();

		Vozidlo vehicle = getVehicle();
        if (vehicle != null) {
        	// Keeps references to the current position and route objects; onResume assigns them
        	// back to the vehicle when it does not download.
        	help_position = vehicle.posledniPozice;//kopíruje správnì, uložen stav pøi odchodu z aktivty
            help_trace = vehicle.posledniTrasa;
        }
	}

	@Override
	public void setupHeader() {
		// The header fragment is looked up once and cached, but is configured and given this
		// listener on every onStart.
		if (header == null) {
			header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		}

		header.setupForVehicle();
		header.setHeaderListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The dashboard screen is reported to analytics only while the vehicle login overlay is
		// not shown.
		if (!((ActivityTabHost)getActivity()).isFragmentVehicleLoginVisible()) {
			KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.Dashboard.toString(), null);
			Log.d("FAScreen", "Dashboard");
		}

		if (haveNetworkConnection()) {
			final Vozidlo vehicle = getVehicle();

			if (vehicle != null) {
				// Only the first resume after check is raised starts the chain with the odometer
				// request; clearing check means later resumes just restore the saved position and
				// route.
				if (check) {
					// Kód po nabíhání aktivity
					vehicle.getStavTachometru(getFragmentManager(), FragVehicle.this);
					check = false;
				} else {
					// obnoví pozici a trasu uloženou v onPause
					vehicle.posledniPozice = help_position;
					vehicle.posledniTrasa = help_trace;
				}
			}

		} else {
			((ActivityTabHost)getActivity()).dashboardLoading = false;
			// Without network no request starts, so loading is ended here and the user is told.
			Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 2 is the edit screen started from onClick; a successful edit re-requests the
		// odometer, which also reruns the rest of the chain through onResponse.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			//Návarat z Edit activity - aktualizuje stav tach/ hodiny
			Log.d("Tachometr FragVehicle", "onActivityResult");
			getVehicle().getStavTachometru(getFragmentManager(), this);
		} else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
			//pokud návrat z camera, zavolá ActivityUploadPhoto
			final Intent intent = new Intent(getContext(), ActivityUploadPhoto.class);
			final Vozidlo vehicle = getVehicle();
			if (vehicle != null) {
				intent.putExtra("vehicle_id", vehicle.ID);
			}
			// currentPhotoPath is where the camera wrote the picture, via the EXTRA_OUTPUT set in
			// takeVehiclePhoto.
			intent.putExtra("photo_path", currentPhotoPath);
			startActivity(intent);
		} else if (requestCode == REQUEST_ENABLE_GPS && isGpsEnabled()) {
			navigateToVehicle(getVehicle());
		}
	}

	/**
	 * Each case parses its response and then starts the next request, so the order is odometer,
	 * tank state, last position, last route; a response that fails to parse still continues the
	 * chain with the old values.
	 */
	@Override
	public void onResponse(JSONObject response, final KJPDARequest.KJPDARequestType requestType) {
		Log.i("test", "test - onResponse");

		switch (requestType) {
			case seznamVozidel:
				// Odpovìï se seznamem vozidel
				Log.e("Tachometr FragVehicle", "onResponse - seznamVozidel - stahovani");
				// The vehicle list is stored by a SaveTask of type vozidla, whose completion is
				// reported to onSaveTaskEnd.
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.vozidla).execute(response);

				break;

			case posledniPozice:
				// Odpovìï s poslední pozicí pro vozidlo
				CallPoziceResult posledniPozice = NetworkUtils.INSTANCE.parse(response, CallPoziceResult.class);
				if (posledniPozice != null) {
					getVehicle().posledniPozice = posledniPozice.Pozice;
					if (getActivity() != null && !getActivity().isFinishing()) {
						if (getActivity() instanceof ActivityTabHost) {
							((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
						}
					}
				}
				Log.e("TEST", "TEST - MK9 - posledniPozice (FragVehicle)");
				getVehicle().getPosledniTrasa(getFragmentManager(), this, false, true);

				break;
			case stavTachometru:
				// Odpovìï se stavem tachomeru
				CallStav stav = NetworkUtils.INSTANCE.parse(response, CallStav.class);
				// úspìch => zobrazit stav tachometru / motohodin
				if (stav != null) {
					// Only a response with Status 0 replaces the odometer value; any other status
					// keeps the previous one.
					if (stav.Status == 0) {
						getVehicle().Tachometr = stav.Stav;
					}
				}
				getVehicle().getStavNadrze(getFragmentManager(), this);
				break;

			case stavNadrze:
				CallStavNadrze nadrze = NetworkUtils.INSTANCE.parse(response, CallStavNadrze.class);
				if (nadrze != null) {
					if (nadrze.NadrzPrimarni != null) {
						// Marks the primary tank object as primary before it is stored on the
						// vehicle.
						nadrze.NadrzPrimarni.Primarni = true;
					}
					
					Log.d("Nadrze", nadrze.toString());
				} else {
					Log.d("Nadrze", "null");
				}

				Vozidlo vehicle = getVehicle();

				if (vehicle != null) {
					if (nadrze != null) {
						vehicle.nadrzPrimarni = nadrze.NadrzPrimarni;
						vehicle.nadrzSekundarni = nadrze.NadrzSekundarni;
					}

					// Tank values are replaced only when parsing succeeded, but the position
					// request is made either way as long as a vehicle exists.
					vehicle.getPosledniPozice(getFragmentManager(), this, true);
				}
				break;

			case vratExterniZarizeni:
				final CallVratExterniZarizeni exZar = NetworkUtils.INSTANCE.parse(response, CallVratExterniZarizeni.class);

				if (exZar != null) {
					getVehicle().zarizeni = exZar.Zarizeni;
					// An empty device array is turned into null so the rest of the code only has
					// to test for null, and the first device becomes the current one.
					if (getVehicle().zarizeni == null || getVehicle().zarizeni.length == 0) {
						getVehicle().zarizeni = null;
					} else {
						aktualniZarizeni = getVehicle().zarizeni[0];
					}
				
					// Persists the device list for this vehicle through the content resolver.
					VozidloMeta.updateExternalState(getActivity().getContentResolver(), getVehicle().ID, getVehicle().zarizeni);
				}

				// refresh externích zaristeni pro vozidlo
				refresh();

				final Activity loginActivity = getActivity();
				// The driver is registered only while the hosting ActivityTabHost is not
				// finishing.
				if (loginActivity instanceof ActivityTabHost && !loginActivity.isFinishing()) {
					((ActivityTabHost) loginActivity).registerDriver();// přihlásí řidiče
				}
				break;
			default:
				break;
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onClick(View v) {
		Intent i;
		ActivityTabHost tabActivity = (ActivityTabHost) getActivity();
		switch (v.getId()) {
			// A personal unit stops here with an alert; any other vehicle has no break and falls
			// through into the edit-screen case below.
			case R.id.tile_fuel:
				if (getVehicle().Druh == Vozidlo.DruhVozidla.OsobniJednotka.ordinal()) {
					Rtns.ShowAlertDialog(R.string.error, R.string.osobni_jednotce_nelze_zarovnat_nadrz, getActivity());
					break;
				}
			case R.id.tile_mileage:
				i = new Intent(getActivity(), ActivityEdit.class);
				// The same edit screen serves both tiles; the clicked view id picks tank or
				// odometer mode.
				i.putExtra("type", v.getId() == R.id.tile_fuel ? ActivityEdit.FragEditType.nadrz : ActivityEdit.FragEditType.tachometr);
				if (v.getId() == R.id.tile_fuel) {
					// Tanks without a value default to zero written with the locale's decimal
					// separator, e.g. "0,0" in a locale using commas.
					String nadrzPrimarni = "0" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "0";
					String nadrzSekundarni = "0" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "0";

					if (getVehicle().nadrzPrimarni != null) {
						if (getVehicle().nadrzPrimarni.Stav != null) {
							nadrzPrimarni = String.format("%.1f", getVehicle().nadrzPrimarni.Stav);
						}
					}

					if (getVehicle().nadrzSekundarni != null) {
						if (getVehicle().nadrzSekundarni.Stav != null) {
							nadrzSekundarni = String.format("%.1f", getVehicle().nadrzSekundarni.Stav);
						}
					}

					i.putExtra("value", "");
					i.putExtra("stavNadrzePrimarni", nadrzPrimarni);
					i.putExtra("stavNadrzeSekundarni", nadrzSekundarni);
				} else {
					// Vehicles without an odometer send engine hours instead.
					i.putExtra("value", String.valueOf(getVehicle().MaTachometr ? getVehicle().Tachometr : getVehicle().Motohodiny));
				}
				i.putExtra("id", getVehicle().ID);
				// Request code 2 is what onActivityResult checks to reload the odometer after a
				// successful edit.
				startActivityForResult(i, 2);
				break;
			case R.id.tile_position:
				// Switches to tab 1 in position mode and marks the map as chosen in the shared
				// orientation data fragment.
				tabActivity.setMapMode(ZobrazeniMapy.Poloha);
				tabActivity.tabhost.setCurrentTab(1);
				((OrientationDataFragment) tabActivity.getSupportFragmentManager().findFragmentByTag("orientationData")).setMapChosen(true);
				break;
			case R.id.tile_track:
				// The route is shown on the map only for a known, non-personal route; a missing
				// route and a personal route both end in the personal-trip warning.
				if (getVehicle() != null && getVehicle().posledniTrasa != null && !getVehicle().posledniTrasa.Soukroma) {
					tabActivity.setMapMode(ZobrazeniMapy.Trasa);
					tabActivity.tabhost.setCurrentTab(1);
					((OrientationDataFragment) tabActivity.getSupportFragmentManager().findFragmentByTag("orientationData")).setMapChosen(true);
					break;
				}
				Rtns.ShowAlertDialog(R.string.error, R.string.personalTripMapWarning, getActivity());
				break;
			case R.id.tile_alerts:
				i = new Intent(getContext(), ActivityAlerts.class);
				i.putExtra("vehicle_id", getVehicle().ID);
				startActivity(i);
				break;
			case R.id.tile_expenses:
				showExpensesActivity();
				break;
			case R.id.tile_take_photo:
				takeVehiclePhoto();
				break;
			case R.id.tile_login_to_vehicle:
				showVehicleLoginFragment();
				break;
			case R.id.tile_navigate_to:
				navigateToVehicle(getVehicle());
				break;
			case R.id.tile_outputs:
				startActivity(new Intent(getContext(), ActivityExternalOutputs.class));
				break;
		}
	}

	/**
	 * Changing unit restarts the whole download chain from the odometer, with loading raised
	 * again.
	 */
	@Override
	public void onUnitChanged() {
		((ActivityTabHost)getActivity()).dashboardLoading = true;
		getVehicle().getStavTachometru(getFragmentManager(), this);
	}

	@Override
	public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType requestType) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
		((ActivityTabHost)getActivity()).dashboardLoading = false;
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		Log.d("TEST", "TEST - MK9 - FragVehicle onSaveTaskEnd");
		try {
			getVehicle().posledniTrasa = (Trasa) result;
		} catch (NullPointerException e) {
			// Without a vehicle there is nothing to show: the loading ends here
			e.printStackTrace();
			DialogHelper.INSTANCE.dismissProgressDialog();
			((ActivityTabHost) getActivity()).dashboardLoading = false;
			return;
		}
		// Devices not yet known are requested, and that response (vratExterniZarizeni in
		// onResponse) refreshes the tiles and registers the driver; the progress dialog is
		// dismissed only in the other branch.
		if (getVehicle().zarizeni == null) {
			getVehicle().vratExterniZarizeni(getFragmentManager(), this);
		} else {
			boolean foundSelectedDevice = false;
			
			// If several devices are flagged vybrane, the last one in the array becomes current.
			for (ExterniZarizeni zar : getVehicle().zarizeni) {
				if (zar.vybrane) {
					aktualniZarizeni = zar;
					foundSelectedDevice = true;
				}
			}
			
			// When no device is flagged, the first device replaces whatever was current before.
			if ((aktualniZarizeni == null && getVehicle().zarizeni.length != 0) || foundSelectedDevice == false) {
				aktualniZarizeni = getVehicle().zarizeni[0];
			}

			refresh();
			((ActivityTabHost) getActivity()).handleMsgFromExternalUnits(true);
			((ActivityTabHost) getActivity()).registerDriver();

			DialogHelper.INSTANCE.dismissProgressDialog();
		}

		((ActivityTabHost) getActivity()).dashboardLoading = false;
	}

	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost) getActivity()).showSettings();
	}

	@Override
	public void onChatClick() {
		startActivity(new Intent(getContext(), ActivityChat.class));
	}

	private void showExpensesActivity() {
		startActivity(new Intent(getContext(), ActivityExpenses.class));
	}

	/**
	 * Reuses a login fragment already registered under its tag, shows its container and hides the
	 * tab content; onResume checks this visibility before reporting the screen.
	 */
	private void showVehicleLoginFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm == null) {
			return;
		}

		Fragment vehicleLoginFragment = fm.findFragmentByTag("vehicle_login_fragment");
		if (vehicleLoginFragment == null) {
			vehicleLoginFragment = FragmentVehicleLogin.newInstance();
		}

		FrameLayout vehicleLoginContent = (FrameLayout) getActivity().findViewById(R.id.vehicle_login_content);
		vehicleLoginContent.setVisibility(View.VISIBLE);

		fm.beginTransaction()
				.replace(R.id.vehicle_login_content, vehicleLoginFragment, "vehicle_login_fragment")
				.commit();

		FrameLayout tabHostContent = (FrameLayout) getActivity().findViewById(android.R.id.tabcontent);
		tabHostContent.setVisibility(View.GONE);

	}

	/**
	 * Needs a vehicle with a last position, otherwise it shows an error. Missing permission or
	 * disabled GPS each leave here and come back through onRequestPermissionsResult or
	 * onActivityResult; only with both in place is a single location fix requested and directions
	 * opened. The analytics screen is recorded on every call, retries included.
	 */
	public void navigateToVehicle(final Vozidlo vehicle) {
		KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.NavigovatKVozidlu.toString(), null);
		Log.d("FAScreen", "NavigovatKVozidlu");
		if (vehicle != null && vehicle.posledniPozice != null)  {
			if (!hasLocationPermission()) {
				requestLocationPermission();
			} else if (!isGpsEnabled()) {
				final Intent enableGps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(enableGps, REQUEST_ENABLE_GPS);
			} else {
				// Reset on each attempt so a cancellation from an earlier search does not suppress
				// this one.
				navigateToVehicleCancelled = false;
				DialogHelper.INSTANCE.showCancellableProgressDialog(R.string.searchingLocation, getFragmentManager(),
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								navigateToVehicleCancelled = true;
							}
						});
				LocationListener listener = new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
						/* Not used */
					}

					@Override
					public void onProviderEnabled(String provider) {
						DialogHelper.INSTANCE.dismissProgressDialog();
					}

					@Override
					public void onProviderDisabled(String provider) {
						DialogHelper.INSTANCE.dismissProgressDialog();
						if (!navigateToVehicleCancelled) {
							Rtns.ShowAlertDialog(R.string.error, R.string.errorGPS, FragVehicle.this.getContext());
						}
					}

					@Override
					public void onLocationChanged(Location location) {
						// A null location comes from requestLocation when the fragment has no
						// context; the dialog is closed and, unless cancelled, an error is shown.
						if (location == null) {
							DialogHelper.INSTANCE.dismissProgressDialog();
							if (!navigateToVehicleCancelled) {
								Rtns.ShowAlertDialog(R.string.error, R.string.errorGPS, FragVehicle.this.getContext());
							}
						} else {
							DialogHelper.INSTANCE.dismissProgressDialog();
							if (!navigateToVehicleCancelled) {
								String latitude = String.valueOf(location.getLatitude());
								String longitude = String.valueOf(location.getLongitude());

								// Builds a Google Maps directions link from the current fix to the
								// vehicle, e.g. device at 50.08,14.42 and vehicle at 49.19,16.61
								// give saddr=50.08,14.42&daddr=49.19,16.61.
								String url = "http://maps.google.com/maps?saddr=" + latitude + "," + longitude + "&daddr=" + vehicle.posledniPozice.WGS_Sirka + "," + vehicle.posledniPozice.WGS_Delka;

								Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
										Uri.parse(url));

								startActivity(intent);
							}
						}
					}

				};

				requestLocation(listener);
			}
		} else {
			Rtns.ShowAlertDialog(R.string.error, R.string.errorPosition, this.getContext());
		}
	}

	/**
	 * Without a context the permission counts as not granted.
	 */
	private boolean hasLocationPermission() {
		final Context context = getContext();
		if(context == null) {
			return false;
		}

		final int permissionState = ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION);
		return permissionState == PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocationPermission() {
		requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
	}

	/**
	 * Tests the GPS provider specifically, even though requestLocation asks for coarse accuracy.
	 */
	private boolean isGpsEnabled() {
		LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == LOCATION_PERMISSION) {
			// Only the first grant result is checked, since each request asks for a single
			// permission; a grant retries the action that asked for it.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				navigateToVehicle(getVehicle());
			} else {
				Rtns.ShowAlertDialog(R.string.error, R.string.dashboard_navigate_to_vehicle_location_no_permissions,
						getContext());
			}
		} else if (requestCode == CAMERA_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takeVehiclePhoto();
			} else {
				Rtns.ShowAlertDialog(R.string.error, R.string.camera_permission_rejected, getContext());
			}
		}
	}

	/**
	 * With no context the listener is called at once with null so the progress dialog still
	 * closes.
	 */
	private void requestLocation(LocationListener listener) {
		final Context context = getContext();
		if (context == null) {
			listener.onLocationChanged((Location) null);
			return;
		}

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setCostAllowed(false);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);

		// Requests one update from a provider matching coarse, cost-free criteria; the null looper
		// delivers the callback on the calling thread's looper.
		locationManager.requestSingleUpdate(criteria, listener, null);
	}

	private boolean cameraPermissionGranted() {
		return ContextCompat.checkSelfPermission(getContext(),
				permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestCameraPermission() {
		requestPermissions(new String[]{permission.CAMERA}, CAMERA_PERMISSION);
	}

	/**
	 * Without camera permission it only requests it, and onRequestPermissionsResult calls back
	 * here once granted; any exception while creating the file or the URI shows a retry alert.
	 */
	private void takeVehiclePhoto() {
		if (!cameraPermissionGranted()) {
			requestCameraPermission();
		} else {
			try {
				final File photoFile = createImageFile();
				final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// The FileProvider authority must match the provider declared for the app, or
				// getUriForFile throws and the alert above is shown.
				final String authority = "cz.sherlogtrace.KJPdaSTO.fileprovider";
				final Uri imageUri = FileProvider.getUriForFile(getContext(), authority, photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

				startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
			} catch (Exception e) {
				DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, 0, -1, null, getFragmentManager());
			}
		}
	}

	/**
	 * Names the photo "KJPDA_<Spz>_<yyyyMMdd_HHmmss>", dropping the plate when it is missing or
	 * empty; createTempFile adds a unique suffix before ".jpg".
	 */
	private File createImageFile() throws IOException {
		String vehicleSpz = null;
		final Vozidlo vehicle = getVehicle();
		if (vehicle != null && vehicle.Spz != null && !vehicle.Spz.isEmpty()) {
			vehicleSpz = vehicle.Spz;
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName;
		if (vehicleSpz != null) {
			imageFileName = "KJPDA_" + vehicleSpz + "_" + timeStamp;
		} else {
			imageFileName = "KJPDA_" + timeStamp;
		}
		File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		// Remembered for onActivityResult and onSaveInstanceState.
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Ověří stav internetového připojení.
	 *
	 * @return Vrací hodnotu true v případě existence WIFI nebo mobilního připojení. Jinak vrací false.
	 */
	public boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {
					haveConnectedWifi = true;
				}
			}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {
					haveConnectedMobile = true;
				}
			}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {
		// na dashboardu nereagujeme
	}

}
