/*
 * Shows a pull-to-refresh list of Vozidlo rows, read through a cursor loader from the content
 * provider, with a search box that switches the list to a second, full-text loader. While the
 * screen is resumed, Pozice data for the listed IDs are requested over the network in pages of
 * POSITION_NUMBER and merged into the positions map that bindView reads. After each page,
 * whichever loader is on screen is restarted so the rows redraw. In single mode a row tap marks
 * that row selected in the provider and finishes with the Poloha result. In multi mode taps toggle
 * the selected map, and the header's right button writes that map and hands it to SaveTask, which
 * leads to finishing with ViceVozidel.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallAktualniPoziceViceVozidel;
import cz.ixvovo.android.model.CallVychoziVozidloIDResult;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCarSelect extends ActivityRoot implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, KJPDARequest.KJPDAListener,
		PullToRefreshListView.OnRefreshListener, SaveTask.OnSaveTaskEndListener, FragHeader.HeaderInterface,
		FragHeader.EditListener {

	//Identification
	private static final String TAG = ActivityCarSelect.class.getSimpleName();

	/**
	 * Set to false after a single pick, and in rightTask set to true only when the provider
	 * reports more than one selected row; being static, it is not tied to one activity instance.
	 */
	public static boolean hasSelected;
	/**
	 * Gates loader 0 deliveries: onRefresh and onLoaderReset clear it, and each merged position
	 * page sets it again, so a list reloaded mid-refresh is not shown before positions arrive.
	 */
	private boolean mRefresh;
	/**
	 * True while the search text is non-empty; it keeps loader 0 results off screen and decides
	 * which loader a finished position page restarts.
	 */
	private boolean filter = false;
	/**
	 * Locale decimal separator handed to the fuel value formatting in bindView.
	 */
	private final char separator = DecimalFormatSymbols.getInstance()
			.getDecimalSeparator();

	private PullToRefreshListView list;
	private View search;
	private EditText et;
	/**
	 * Maps the row _ID to its checked state, loaded from the provider; row taps and the select-all
	 * header change it, and selectVehicle or rightTask write it back.
	 */
	private SparseBooleanArray selected;
	/**
	 * Latest search text, kept so a finished position page can restart loader 1 with the same
	 * query.
	 */
	private Bundle fulltext;
	private FragHeader header;
	private CarAdapter adapter;
	private RelativeLayout headerView;

	// Positions download
	private static final int POSITION_NUMBER = 30;
	/**
	 * Keyed by Vozidlo ID; bindView shows spinners for any ID with no value here and the position
	 * text once a Pozice is stored.
	 */
	private SparseArray<Pozice> positions;
	/**
	 * The page in flight: every requested ID first gets a blank Pozice that this code never marks
	 * loaded, so an ID the server leaves out still overwrites positions and its row shows the
	 * no-position text instead of spinning.
	 */
	private SparseArray<Pozice> downloadPositions;
	/**
	 * Paging window over index order in positions: ids at indexes startIndex to endIndex-1 form
	 * the current page.
	 */
	private int startIndex;
	private int endIndex;
	/**
	 * Number of the next page to request, starting at 1; compared with the page count in
	 * onResponse to stop paging.
	 */
	private int pageCounter;
	/**
	 * Copy of selected as first loaded, passed to SaveTask beside the edited map.
	 */
	private SparseBooleanArray original;

	/**
	 * Read from the intent in onCreate and never changed, so it fixes the row layout, header setup
	 * and tap behaviour for the activity's life.
	 */
	private boolean hasMultiple;

	/**
	 * Adapter over the provider cursor; it reads the outer positions, selected and hasMultiple
	 * fields, so rows redraw correctly only after those are updated and notifyDataSetChanged or a
	 * loader restart runs.
	 */
	class CarAdapter extends CursorAdapter {
		private final Context context;

		public CarAdapter(Context context) {
			// Starts with no cursor and without auto-requery; cursors arrive only through
			// swapCursor in the loader callbacks.
			super(context, null, false);
			this.context = context;
		}

		/**
		 * Because hasMultiple never changes, a recycled view always has the layout bindView
		 * expects for the current mode.
		 */
		public View newView(Context ctx, Cursor cur, ViewGroup parent) {
			View layout;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (!hasMultiple) {
				layout = inflater.inflate(R.layout.item_car_list, parent,
						false);
			} else {
				layout = inflater.inflate(R.layout.item_car_list_edit, parent,
						false);
			}
			return layout;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void bindView(View view, Context ctx, Cursor cur) {
			// v.ID keys positions and the favourite setting, while v._ID keys the selected map.
			final Vozidlo v = VozidloMeta.makeLiteVehicle(cur);
			TextView tv = (TextView) view.findViewById(R.id.vehicleName);

			String NA = "N/A";
			if (tv != null)
				tv.setText(v.Nazev == null || v.Nazev.isEmpty() ? NA : v.Nazev);

			tv = (TextView) view.findViewById(R.id.vehicleSpz);
			if (tv != null)
				tv.setText(v.Spz == null || v.Spz.isEmpty() ? NA : v.Spz);

			final Pozice pozice = positions.get(v.ID);

			ProgressBar progressBar1 = (ProgressBar) view
					.findViewById(R.id.vehicleProgressBar);
			ProgressBar progressBar2 = (ProgressBar) view
					.findViewById(R.id.vehicleIconLoading);
			final TextView positionTv = (TextView) view
					.findViewById(R.id.vehiclePosition);
			final TextView positionDateTv = (TextView) view
					.findViewById(R.id.vehiclePositionDate);
			TextView fuel1Tv = (TextView) view.findViewById(R.id.fuel1);
			TextView fuel2Tv = (TextView) view.findViewById(R.id.fuel2);
			final ImageView iconIv = (ImageView) view
					.findViewById(R.id.vehicleIcon);

			// No Pozice yet: both spinners run and the position, date, icon and fuel views are
			// cleared so a recycled view shows no data from an earlier row.
			if (pozice == null) {
				progressBar2.setVisibility(View.VISIBLE);
				progressBar2.setIndeterminate(true);
				progressBar1.setVisibility(View.VISIBLE);
				progressBar1.setIndeterminate(true);
				progressBar1.setVisibility(View.VISIBLE);
				positionTv.setVisibility(View.GONE);
				positionDateTv.setVisibility(View.GONE);
				iconIv.setImageDrawable(null);
				fuel1Tv.setVisibility(View.GONE);
				fuel2Tv.setVisibility(View.GONE);
			} else {
				progressBar1.setIndeterminate(false);
				progressBar1.setVisibility(View.GONE);
				progressBar2.setIndeterminate(false);
				progressBar2.setVisibility(View.GONE);
				positionTv.setVisibility(View.VISIBLE);
				positionDateTv.setVisibility(View.VISIBLE);
				// The loaded Pozice is attached to v before the icon helper receives it.
				if (pozice.PoziceNactena) {
					v.posledniPozice = pozice;
					// When the icon request answers with type ikona, the Data array is narrowed to
					// bytes, stored on v and in the provider, and layer 3 of the current
					// LayerDrawable is replaced by an icon built at that drawable's intrinsic
					// size, keeping layers 0 to 2, 4, 5 and, if present, 6.
					Utils.setActionBarVehicleIcon(ActivityCarSelect.this,
							iconIv, v, new KJPDARequest.KJPDAListener() {
								@Override
								public void onResponse(JSONObject json,
										KJPDARequest.KJPDARequestType type) {
									switch (type) {
									case ikona:
										try {
											JSONArray data = json
													.getJSONArray("Data");
											final int count = data.length();
											// Each JSON int is cast to byte, so values above 127
											// wrap, for example 200 becomes -56.
											byte[] icoRaw = new byte[count];
											for (int j = 0; j < count; ++j)
												icoRaw[j] = (byte) data
														.getInt(j);
											v.IkonaData = icoRaw;
											// Storing the bytes in the provider lets later cursor
											// rows carry IkonaData without another request.
											VozidloMeta.setIkonaData(
													getContentResolver(), v.ID,
													v.IkonaData);

											// Relies on the image view holding a LayerDrawable of
											// at least six layers at the moment the response
											// arrives.
											LayerDrawable d = (LayerDrawable) iconIv
													.getDrawable();
											final int layerCount = d
													.getNumberOfLayers();
											final int w = d
													.getIntrinsicWidth();
											final int h = d
													.getIntrinsicHeight();
											Drawable[] drawArray = new Drawable[6];
											drawArray[0] = d.getDrawable(0);
											drawArray[1] = d.getDrawable(1);
											drawArray[2] = d.getDrawable(2);
											drawArray[3] = Utils.getIcon(
													ActivityCarSelect.this,
													v.IkonaData, w, h);
											drawArray[4] = d.getDrawable(4);
											drawArray[5] = d.getDrawable(5);
											// Only a seventh layer is carried over; any layer past
											// index 6 is left out of the rebuilt drawable.
											if (layerCount > 6) {
												drawArray = Arrays.copyOf(
														drawArray, 7);
												drawArray[6] = d.getDrawable(6);
											}
											LayerDrawable ico = new LayerDrawable(
													drawArray);

											iconIv.setImageDrawable(ico);

											Log.e("IkonaResponse", "IkonaResponse - success");

										} catch (JSONException e) {
											Log.e("IkonaResponse", "IkonaResponse - error", e);
										}
										break;
									}
								}
								@Override
								public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {

								}
								@Override
								public void onVolleyError(VolleyError e,
										KJPDARequest.KJPDARequestType type) {

								}
							});
					positionTv.setText(pozice.Misto);
					positionDateTv.setText(Utils.getCorrectTime(
							"dd.MM.yyyy HH:mm", pozice.Datum));
				} else {
					// Reached for placeholder Pozice entries whose PoziceNactena is not set, such
					// as IDs the server left out of a page.
					positionTv.setText(getString(R.string.noPosition));
					positionDateTv.setText("");
					// Same icon rebuild as the loaded branch; only the log text differs.
					Utils.setActionBarVehicleIcon(ActivityCarSelect.this,
							iconIv, v, new KJPDARequest.KJPDAListener() {
								@Override
								public void onResponse(JSONObject json,
										KJPDARequest.KJPDARequestType type) {

									switch (type) {
									case ikona:
										try {
											JSONArray data = json
													.getJSONArray("Data");
											final int count = data.length();
											byte[] icoRaw = new byte[count];
											for (int j = 0; j < count; ++j)
												icoRaw[j] = (byte) data
														.getInt(j);
											v.IkonaData = icoRaw;
											VozidloMeta.setIkonaData(
													getContentResolver(), v.ID,
													v.IkonaData);

											LayerDrawable d = (LayerDrawable) iconIv
													.getDrawable();
											final int layerCount = d
													.getNumberOfLayers();
											final int w = d
													.getIntrinsicWidth();
											final int h = d
													.getIntrinsicHeight();
											Drawable[] drawArray = new Drawable[6];
											drawArray[0] = d.getDrawable(0);
											drawArray[1] = d.getDrawable(1);
											drawArray[2] = d.getDrawable(2);
											drawArray[3] = Utils.getIcon(
													ActivityCarSelect.this,
													v.IkonaData, w, h);
											drawArray[4] = d.getDrawable(4);
											drawArray[5] = d.getDrawable(5);
											if (layerCount > 6) {
												drawArray = Arrays.copyOf(
														drawArray, 7);
												drawArray[6] = d.getDrawable(6);
											}
											LayerDrawable ico = new LayerDrawable(
													drawArray);

											iconIv.setImageDrawable(ico);
											Log.e("IkonaResponse", "IkonaResponse - success else");

										} catch (JSONException e) {
											Log.e("IkonaResponse", "IkonaResponse - error else", e);
										}
										break;
									}

								}
								@Override
								public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {

								}
								@Override
								public void onVolleyError(VolleyError e,
										KJPDARequest.KJPDARequestType type) {

								}
							});
				}

				// Each fuel line is shown only when that tank object exists, with its icon placed
				// left of the value.
				if (v.nadrzPrimarni == null)
					fuel1Tv.setVisibility(View.GONE);
				else {
					fuel1Tv.setText(v.nadrzPrimarni.getFuelValue(separator,
							true));
					fuel1Tv.setCompoundDrawablesWithIntrinsicBounds(
							v.nadrzPrimarni.getIcon(ActivityCarSelect.this,
									true), null, null, null);
					fuel1Tv.setVisibility(View.VISIBLE);
				}

				if (v.nadrzSekundarni == null)
					fuel2Tv.setVisibility(View.GONE);
				else {

					fuel2Tv.setText(v.nadrzSekundarni.getFuelValue(separator,
							true));
					fuel2Tv.setCompoundDrawablesWithIntrinsicBounds(
							v.nadrzSekundarni.getIcon(ActivityCarSelect.this,
									true), null, null, null);
					fuel2Tv.setVisibility(View.VISIBLE);
				}
			}

			// Single mode shows a favourite star whose image and tint follow v.oblibene.
			if (!hasMultiple) {
				final AppCompatImageView favouriteIco = (AppCompatImageView) view
						.findViewById(R.id.favouriteIco);
				favouriteIco
						.setImageResource(v.oblibene ? R.drawable.ic_favourite_active
								: R.drawable.ic_favourite);
				final int colorSubtle = ContextCompat.getColor(context, R.color.SubtleTextColor);
				favouriteIco.setColorFilter(v.oblibene ? ContextCompat.getColor(context, R.color.AccentTextColor)
						: colorSubtle);
				// The tag carries the Vozidlo bound last, so a recycled view's click acts on the
				// row it now shows.
				favouriteIco.setTag(v);
				favouriteIco.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final Vozidlo vv = (Vozidlo) view.getTag();
                        // The favourite flag is flipped both in shared settings and in the
                        // provider, then loader 0 is restarted so the cursor re-reads the new
                        // flag; that result only shows while mRefresh is set and no search is
                        // active.
                        SharedSettingsHelper.INSTANCE.setFavouriteVehicle(vv.ID, !vv.oblibene);
						VozidloMeta.setFavourite(getContentResolver(), vv.ID,
								!vv.oblibene);
						getSupportLoaderManager().restartLoader(0, null,
								ActivityCarSelect.this);
					}
				});
			} else {
				final Button markBtn = (Button) view
						.findViewById(R.id.vehicleMarkBtn);
				// The button's tag holds the checked state at bind time; a tap stores its negation
				// under v._ID, and notifyDataSetChanged rebinds the row so the icon and tag
				// follow.
				markBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// toggle selection
						selected.put(v._ID, !((Boolean) view.getTag()));
						adapter.notifyDataSetChanged();
					}
				});
				// SparseBooleanArray.get returns false for keys it lacks, so rows not in the
				// provider's selection start unchecked.
				markBtn.setTag(selected.get(v._ID));
				setSelectIcon(view, selected.get(v._ID));
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * hasMultiple is read before setupHeader, which uses it; loader 0 then supplies the full list,
	 * and selected is loaded from the provider at the end.
	 */
	@Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);
		Intent i = getIntent();
		hasMultiple = i.getBooleanExtra("hasMultiple", false);
		setContentView(R.layout.car_dialog);
		setupHeader();
		filter = false;
		mRefresh = true;
		// Get a reference to the ListView holding the search results, and set
		// its adapter
		list = ((PullToRefreshListView) findViewById(R.id.dialogCarList));
		list.setFastScrollEnabled(false);
		list.setOnItemClickListener(this);
		list.setOnRefreshListener(this);

		// Set text
		list.setTextPullToRefresh(getString(R.string.pullToRefresh));
		list.setTextRefreshing(getString(R.string.refreshing));
		list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));

		ImageView refreshIV = (ImageView) list.findViewById(R.id.ptr_id_image);
		if (refreshIV != null)
			refreshIV.setColorFilter(ContextCompat.getColor(this, R.color.SubtleTextColor));

		adapter = new CarAdapter(this);
		list.setAdapter(adapter);
		// Loader 0 is the full list; loader 1 is the full-text search created by the text watcher.
		getSupportLoaderManager().initLoader(0, null, this);

		TextView tv = (TextView) list.findViewById(R.id.ptr_id_text);
		tv.setTextColor(getResources().getColor(R.color.PullToRefreshText));

		et = (EditText) findViewById(R.id.searchInput);
		// Every edit rebuilds fulltext; empty text clears filter and returns to loader 0, while
		// other text sets filter and starts or restarts loader 1 with the query.
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				fulltext = new Bundle();
				fulltext.putString("fulltext", s.toString());
				if (s.length() == 0) { // text is empty, search all
					filter = false;
					// Only when a search loader exists are the position download restarted and
					// loader 1 destroyed, which also runs onLoaderReset for it and clears the
					// cursor.
					if (getSupportLoaderManager().getLoader(1) != null) {
						// temporarily destroy the search loader to stop any
						// in-flight searches...
						startLoadingLocations();
						getSupportLoaderManager().destroyLoader(1);
					}

					// ...and load the full set of data instead
					getSupportLoaderManager().restartLoader(0, null,
							ActivityCarSelect.this);

				} else if (s.length() > 0) {
					// text is not empty, search it
					filter = true;
					if (getSupportLoaderManager().getLoader(1) == null) {
						getSupportLoaderManager().initLoader(1, fulltext,
								ActivityCarSelect.this);
					} else {
						getSupportLoaderManager().restartLoader(1, fulltext,
								ActivityCarSelect.this);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int start,
					int count, int after) {

			}
		});
		selected = VozidloMeta.getIdsSelection(getContentResolver());
		// Built entry by entry so later changes to selected leave this copy unchanged.
		original = new SparseBooleanArray(selected.size());
		for (int index = 0; index < selected.size(); index++) {
			original.put(selected.keyAt(index), selected.valueAt(index));
		}
		for (int i1 = 0; i1 < selected.size(); i1++) {
		}
	}

	/**
	 * Runs setupHeader again so the header fragment found by id gets this activity's listeners and
	 * mode.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setupHeader();
	}

	/**
	 * Reuses the header fragment already in the layout slot when one is found, otherwise creates
	 * and commits a new one.
	 */
	@Override
	public void setupHeader() {
		FragmentManager fm = getSupportFragmentManager();
		header = (FragHeader) fm.findFragmentById(R.id.header);
		if (header == null) {
			header = FragHeader.newInstance();
			fm.beginTransaction().replace(R.id.header, header).commit();
		}
		header.setEditListener(this);
		header.setHeaderListener(this);
		if (hasMultiple)
			header.setupForMultiCarSelect();
	}

	/**
	 * Each resume starts the position download again from the first page, since onPause stops all
	 * position requests.
	 */
	@Override
	public void onResume() {
		super.onResume();
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.VyberJednotky.toString(), null);
        Log.d("FAScreen", "VyberJednotky");

        startLoadingLocations();
	}

	@Override
	public void onPause() {
		super.onPause();
        NetworkUtils.INSTANCE.stopAllPositions();
		hideKeyboard();
	}

	/**
	 * Runs selectVehicle away from the main thread; the returned id is not used afterwards.
	 */
	private class SelectingTask extends AsyncTask<Long, Integer, Long> {

		@Override
		protected Long doInBackground(Long... params) {
			selectVehicle(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Long result) {
		}

	}

	/**
	 * Uses the search field's window token, so the keyboard is hidden for that window.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/**
	 * Reloads the ID map from the provider, resets the window to the first page and sends its IDs;
	 * only this first request gets the fragment manager, later pages pass null.
	 */
	private void startLoadingLocations() {
		positions = VozidloMeta.getIdsMap(getContentResolver());
		downloadPositions = new SparseArray<Pozice>(POSITION_NUMBER);
		startIndex = 0;
		endIndex = POSITION_NUMBER;
		pageCounter = 1;
		Vozidlo.getVicePozic(
				getSupportFragmentManager(), this,
				getNotDownloadedIds(), false);
	}

	/**
	 * Returns an array of POSITION_NUMBER slots filled with the keys in the window and registers a
	 * placeholder for each; when fewer IDs remain, trailing slots stay 0, for example 70 entries
	 * give ten IDs then twenty zeros on the third page.
	 */
	private synchronized int[] getNotDownloadedIds() {
		int[] ids = new int[POSITION_NUMBER];
		int key, count = 0;
		int size = positions.size();
		downloadPositions.clear();
		for (int index = 0; index < size; index++) {
			if (index >= startIndex && index < endIndex) {
				key = positions.keyAt(index);
				downloadPositions.put(key, new Pozice());
				ids[count] = positions.keyAt(index);
				count++;
			}
		}
		return ids;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case 0:
			return VozidloMeta.getLoader(ActivityCarSelect.this);
		case 1:
			String fulltext = args.getString("fulltext");
			return VozidloMeta.fullTextSearch(this, fulltext);
		default:
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 0:
			// while a search is shown, the full list (reloaded on every change of the table) stays out
			if (mRefresh && !filter) {
				try {
					adapter.swapCursor(data);
					adapter.notifyDataSetChanged();
					if (hasMultiple && loader.getId() == 0) {
						addSelectAll();
					}
				} catch (IllegalStateException e) {
				}
			}
			break;
		case 1:
			adapter.swapCursor(data);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case 0:
			mRefresh = false;
			break;
		case 1:
			adapter.swapCursor(null);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Shared by rows and the select-all header; it does nothing when the view has no selection
	 * icon.
	 */
	private void setSelectIcon(View itemView, boolean selected) {
		if (itemView == null) return;
		AppCompatImageView selectIcon = (AppCompatImageView)itemView.findViewById(R.id.vehicleSelected);
		if (selectIcon == null) return;
		selectIcon.setImageResource(selected ? R.drawable.ic_check_22
				: R.drawable.ic_check_outline_22);
		final int colorSubtle = ContextCompat.getColor(this, R.color.SubtleTextColor);
		selectIcon.setColorFilter(selected ? ContextCompat.getColor(this, R.color.AccentTextColor)
				: colorSubtle);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (view.getId() == R.id.selectAll) {
			boolean value = (boolean)view.getTag();
			boolean newValue = !value;
			setSelectIcon(view, newValue);
			view.setTag(newValue);
			int size = selected.size();
			for (int i = 0; i < size; i++) {
				selected.put(selected.keyAt(i), newValue);
			}
			adapter.notifyDataSetChanged();
		} else {
			if (hasMultiple) {
				// For a CursorAdapter the id is the row's _id column, the same key bindView uses
				// for selected.
				boolean s = selected.get((int) id);
				selected.put((int) id, !s);
				adapter.notifyDataSetChanged();
			} else {
				// Single mode shows a progress message and hands the row id to SelectingTask.
				DialogHelper.INSTANCE.changeMessage(R.string.performingAction, getSupportFragmentManager());
				new SelectingTask().execute(id);
			}
		}
	}

	/**
	 * Clears the selected flag in the provider for every key in selected, then sets it for the
	 * tapped row; with hasMultiple the row returned by getVybraneVozidlo is also cleared by its ID
	 * first.
	 */
	private void selectVehicle(final long databaseID) {
		{
			Log.e("SELECT VEHICLE","TEST - SELECT VEHICLE: long id: "+ databaseID);
			// For one vehicle setting
			if (hasMultiple) {
				Log.e("TEST","TEST - selectVehicle, hasMultiple je TRUE");
				for (int i = 0; i < selected.size(); i++) {
					VozidloMeta.setSelectedByDatabaseID(getContentResolver(),
							selected.keyAt(i), false);
				}
				if (VozidloMeta.getVybraneVozidlo() == null) {
					Log.e("SELECT VEHICLE","SELECT VEHICLE: long id: "+ databaseID + ", getVybraneVozidlo == null");
					VozidloMeta.setSelectedByDatabaseID(getContentResolver(),
							databaseID, true);
				} else {
					Log.e("SELECT VEHICLE","SELECT VEHICLE: long id: "+ databaseID + ", getVybraneVozidlo NENI null");
					VozidloMeta.setSelected(getContentResolver(),
							VozidloMeta.getVybraneVozidlo().ID, false);
					VozidloMeta.setSelectedByDatabaseID(getContentResolver(),
							databaseID, true);
				}
			} else {
				Log.e("TEST","TEST - selectVehicle, hasMultiple je FALSE");
				for (int i = 0; i < selected.size(); i++) {
					VozidloMeta.setSelectedByDatabaseID(getContentResolver(),
							selected.keyAt(i), false);
				}
				VozidloMeta.setSelectedByDatabaseID(getContentResolver(),
						databaseID, true);
			}
		}
		hasSelected = false;
		// The Poloha ordinal is returned as the result code before the activity closes.
		setResult(ZobrazeniMapy.Poloha.ordinal());
		finish();
	}

	@Override
	public void onResponse(JSONObject json, KJPDARequest.KJPDARequestType type) {
		Log.e("Response ActivityCa", "Response ActivityCarSelect" + json.toString());
		switch (type) {
		case posledniPoziceViceVozidel:
			// The window moves on before merging so the next getNotDownloadedIds call reads the
			// following page.
			startIndex += POSITION_NUMBER;
			endIndex += POSITION_NUMBER;
			pageCounter++;
			CallAktualniPoziceViceVozidel aktualniPozice = NetworkUtils.INSTANCE
					.parse(json, CallAktualniPoziceViceVozidel.class);
			if (aktualniPozice != null && aktualniPozice.Pozice != null) {
				for (Pozice pozice : aktualniPozice.Pozice) {
					pozice.PoziceNactena = true;
					downloadPositions.put(pozice.VozidloID, pozice);
				}
				int key;
				Pozice pozice;
				final int downloadPositionSize = downloadPositions.size();

				// Copies the whole page into positions, including placeholders for IDs the
				// response did not contain.
				for (int index = 0; index < downloadPositionSize; index++) {
					key = downloadPositions.keyAt(index);
					pozice = downloadPositions.valueAt(index);
					positions.put(key, pozice);
				}
				// Page count, for example 70 entries give ceil(70 / 30) = 3; after the first and
				// second responses pageCounter is 2 and 3, so pages two and three are requested,
				// and after the third it is 4 and paging stops.
				final double count = Math
						.ceil(((double) positions.size())
								/ ((double) POSITION_NUMBER));
				if (!(pageCounter > count))
					Vozidlo.getVicePozic(
							null, this,
							getNotDownloadedIds(), false);
				// Force adapter to refresh
				if (filter) {
					if (getSupportLoaderManager().getLoader(1) == null) {
						getSupportLoaderManager().initLoader(1, fulltext,
								ActivityCarSelect.this);
					} else {
						getSupportLoaderManager().restartLoader(1, fulltext,
								ActivityCarSelect.this);
					}
				} else {
					// Re-enables loader 0 deliveries, so the restarted loader redraws rows with
					// the merged positions.
					mRefresh = true;
					getSupportLoaderManager().restartLoader(0, null,
							ActivityCarSelect.this);
				}
			} else {
				// A response that parses to no Pozice list is reported like a network failure.
				onVolleyError(null, type);
			}
			break;
		case seznamVozidel:
			// The list is stored by SaveTask; onSaveTaskEnd then requests the default row.
			new SaveTask(getContentResolver(), this,
					SaveTask.SaveTaskType.vozidla).execute(json);
			break;
		case vychoziVozidlo:
			DialogHelper.INSTANCE.dismissProgressDialog();
			CallVychoziVozidloIDResult vchvozR = NetworkUtils.INSTANCE
					.parse(json, CallVychoziVozidloIDResult.class);
			// The refresh time is saved under the key "time" in shared settings.
			final long timeStamp = new Date().getTime();
			SharedSettingsHelper.INSTANCE.saveValueLong("time", timeStamp);
			list.onRefreshComplete();
			// After a refresh the position download restarts from the first page, and the root
			// view is hidden for 900 ms before being shown again.
			startLoadingLocations();
			final RelativeLayout root = (RelativeLayout) findViewById(R.id.carSelect);
			root.setVisibility(View.INVISIBLE);
			root.postDelayed(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout) findViewById(R.id.carSelect))
							.setVisibility(View.VISIBLE);
				}
			}, 900L);
			break;
		default:
			break;

		}
	}

	@Override
	public void onRefresh() {
        // Stop old positions download
        NetworkUtils.INSTANCE.stopAllPositions();
        // Hide keyboard
		EditText searchET = (EditText) findViewById(R.id.searchInput);
        hideKeyboard();
		// Prevent loader from refreshing
		mRefresh = false;
		searchET.setText(null);
		searchET.clearFocus();
		// Get new list of vehicles
		Vozidlo.getSeznamVozidel(getSupportFragmentManager(),
				ActivityCarSelect.this);
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		switch (type) {
		case vozidla:
			if (!(Boolean) result) {
				Rtns.ShowAlertDialog(R.string.error,
						R.string.cannotloadVehicleList, this);
				return;
			}
			Vozidlo.getVychoziVozidlo(ActivityCarSelect.this);
			break;
		case updateVozidel:
			DialogHelper.INSTANCE.dismissProgressDialog();
			setResult(ZobrazeniMapy.ViceVozidel.ordinal());
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {

	}

	@Override
	public void onChatClick() {
		throw new RuntimeException();
	}

	@Override
	public void onHeaderLeftBtnClick() {
	}

	@Override
	public void onHeaderSmallBtnClick() {
	}

	@Override
	public void onHeaderRightBtnClick() {
		// On the UI thread: rightTask shows the progress dialog, starts SaveTask and reads
		// selected, which row taps change.
		if (!rightTask()) {
			Toast.makeText(ActivityCarSelect.this,
					R.string.no_object_selected, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns false when nothing is checked, which the caller turns into a toast. Otherwise it
	 * writes every entry of selected to the provider and hands both selected and the starting
	 * snapshot to SaveTask.
	 */
	private boolean rightTask() {
		// The outer loop only looks for the first checked entry; once one is found, the inner loop
		// writes every entry, checked or not.
		int size = selected.size();
		for (int index = 0; index < size; index++) {
			if (selected.valueAt(index)) {
				DialogHelper.INSTANCE.changeMessage(R.string.performingAction, getSupportFragmentManager());
				int keyAt;
				boolean valueAt;
				for (int i = 0; i < selected.size(); i++) {
					keyAt = selected.keyAt(i);
					valueAt = selected.valueAt(i);
					VozidloMeta.setSelectedByDatabaseID(getContentResolver(),
							keyAt, valueAt);
				}
				// True only when the provider counts more than one selected row after the writes.
				hasSelected = VozidloMeta.getSelectedVehiclesCount(
						getContentResolver()) > 1;
				new SaveTask(getContentResolver(), this,
						SaveTask.SaveTaskType.updateVozidel).execute(selected, original);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the previous select-all header before adding a new one, so repeated loader 0
	 * deliveries leave a single header.
	 */
	private void addSelectAll() {
		if (headerView != null) {
			list.removeHeaderView(headerView);
		}

		try {
			headerView = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.item_car_select_all, list, false);
		} catch (Throwable e) {
			if (headerView != null) {
				headerView.setVisibility(View.GONE);
			} else {
				throw new AssertionError("Object cannot be null");
			}
			headerView = (RelativeLayout) LayoutInflater.from(ActivityCarSelect.this)
					.inflate(R.layout.item_car_select_all, list, false);
			e.printStackTrace();
		}

		// Compares the provider's selected count with the full list's row count, for example 5
		// rows with 5 selected show the filled check and 5 rows with 4 selected show the outline.
		boolean selectedAll = (VozidloMeta.getSelectedVehiclesCount(getContentResolver()) == adapter.getCursor().getCount());

		setSelectIcon(headerView, selectedAll);
		// The tag carries this state to onItemClick, which flips it on tap.
		headerView.setTag(selectedAll);
		list.addHeaderView(headerView);
	}
}
