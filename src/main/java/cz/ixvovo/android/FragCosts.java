/*
 * Keeps a vehicle's day-grouped expense list in step with the server, while the rows themselves
 * come from the cursor of loader 0. Downloads start when the activity is created, on
 * pull-to-refresh, on a unit change and on return from the detail screen. Each reply goes to
 * onResponse, its stored result comes back to onSaveTaskEnd, and that picks the next request until
 * the last save restarts the loader. A failed request ends the chain in onVolleyError, and a false
 * save result stops the pull-to-refresh spinner. Row clicks and the header button both open the
 * detail screen with request code 1, whose return reloads everything.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallVydajVychoziHodnoty;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.provider.VydajeMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Lists the selected vehicle's expenses grouped by day. A refresh downloads expenses, then
 * currencies, fuels and service tasks. Each is saved by a SaveTask before the next request starts,
 * and the list shows each load of the table as it comes.
 */
@SuppressWarnings("ALL")
public class FragCosts extends FragmentRoot implements AdapterView.OnItemClickListener, KJPDARequest.KJPDAListener,
		LoaderManager.LoaderCallbacks<Cursor>, SaveTask.OnSaveTaskEndListener, PullToRefreshListView.OnRefreshListener, FragHeader.HeaderInterface {

	private static final String FIRST_LOADER = "firstLoader";

	private PullToRefreshListView list;
	private CostAdapter adapter;
	private Vozidlo vozidlo;
	/**
	 * When true as the expense save ends, the chain stops there and the loader restarts; each
	 * assignment here sets it to false, so the chain goes on to currencies.
	 */
	private boolean mRefresh;
	/**
	 * Id of the last clicked row; the detail screen opened from the header button also receives it
	 * as vydajId.
	 */
	private long selectedVydajId;
	/**
	 * Server defaults for a new expense, held only until the next detail intent takes them.
	 */
	private Vydaj vychoziVydaj;
	TextView tv;
	private FragHeader header;
	public boolean check_refresh;
	/**
	 * Set true just before the loader is restarted at the end of a save chain; cleared by the next
	 * delivery.
	 */
	private boolean mFirstLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("FragCosts", "onCreateView");
		View view = inflater.inflate(R.layout.track_list, container, false);
		list = (PullToRefreshListView) view.findViewById(android.R.id.list);
		tv = (TextView) view.findViewById(android.R.id.empty);
		tv.setText(R.string.noCosts);
		list.setTextPullToRefresh(getString(R.string.pullToRefresh));
		list.setTextRefreshing(getString(R.string.refreshing));
		list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));
		// The empty view shows whenever the adapter has no rows, for example after onLoadFinished
		// swaps in null.
		list.setEmptyView(tv);
		list.setOnItemClickListener(this);
		list.setOnRefreshListener(this);
		// set color of ptr image
		ImageView img = (ImageView) list.findViewById(R.id.ptr_id_image);
		// The pull-to-refresh header may not contain this image, hence the null check before
		// tinting it.
		if (img != null) {
			img.setColorFilter(ContextCompat.getColor(getContext(),R.color.SubtleTextColor));
		}

		// The adapter starts with no cursor; rows appear once loader 0 delivers.
		adapter = new CostAdapter(getActivity());
		list.setAdapter(adapter);
		check_refresh = true;

		mRefresh = false;

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared on every start.
		mFirstLoader = false;
		// The header is found in the activity's fragment manager, so it is set up for costs and
		// given this listener again on each start.
		setupHeader();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts the download chain and loader 0 together, so stored expenses show while the
		// server answers.
		getVehicle().getVydaje(getFragmentManager(), this);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		KJPda.getApplication()
				.getFirebaseAnalytics()
				.setCurrentScreen(getActivity(), FAScreen.VypisVydaju.toString(), null);
		Log.d("FAScreen", "VypisVydaju");

		// Checked on every resume, so the alert repeats each time the screen comes back while
		// offline.
		if (!haveNetworkConnection()) {
			Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request code and result, so every return from the detail screen downloads
		// again and reloads the list.
		getVehicle().getVydaje(getFragmentManager(), this);
		getLoaderManager().restartLoader(0, null, this);

		mRefresh = false;
		check_refresh = true;
	}

	@Override
	public Vozidlo getVehicle() {
		// Resolved once and cached; a later change of the selected vehicle is not seen by this
		// fragment instance.
		if (vozidlo == null)
			vozidlo = VozidloMeta.getVybraneVozidlo();
		return vozidlo;
	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {

	}

	/**
	 * True if any network of type WIFI or MOBILE is connected; other types, such as ethernet, do
	 * not count. Example: WIFI disconnected and MOBILE connected gives false || true, so true.
	 */
	public boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	@Override
	public void onRefresh() {
		// Starts the same chain as onActivityCreated; the spinner stops in onLoadFinished, in
		// onVolleyError or on a false save result.
		getVehicle().getVydaje(getFragmentManager(), this);
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		// Each case is the callback of the SaveTask started for the same type in onResponse, so
		// the cases run in request order.
		switch (type) {
			case vydaje:
				DialogHelper.INSTANCE.dismissProgressDialog();
				if (mRefresh) {
					mFirstLoader = true;
					// A chain that stops after expenses reloads the list at once, skipping the
					// other three lists.
					getLoaderManager().restartLoader(0, null, this);
					mRefresh = false;
				} else
					Vydaj.getSeznamMen(getFragmentManager(), this);
				break;
			case seznamMen:
				// The result is unboxed, so a save of this type must report a non-null Boolean;
				// false ends the chain without reloading the list.
				if ((Boolean) result)
					getVehicle().getSeznamPaliv(getFragmentManager(), this);
				else
					list.onRefreshComplete();
				break;
			case seznamPaliv:
				if ((Boolean) result)
					getVehicle().getSeznamServisnichUkonu(getFragmentManager(), this);
				else
					list.onRefreshComplete();
				break;
			case seznamServisnichUkonu:
				// Last step of the chain: the list reloads from the stored data and the progress
				// dialog closes.
				mFirstLoader = true;
				getLoaderManager().restartLoader(0, null, this);
				DialogHelper.INSTANCE.dismissProgressDialog();

				break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader id 0 is the only one used, for the first load and for every restart.
		return VydajeMeta.getListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// moveToFirst also leaves the cursor on its first row, which initializeSections reads
		// before advancing. Every delivery is swapped in, as the loader closes the cursor it replaces.
		if (!cursor.moveToFirst()) {
			// An empty result resets the empty text and drops the cursor so the empty view shows.
			tv.setText(R.string.noCosts);
			adapter.swapCursor(null);
		} else {
			adapter.swapCursor(cursor);
			mFirstLoader = false;
		}
		// Called on every delivery so the pull-to-refresh spinner stops.
		list.onRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor before the loader closes it, so the list never reads a closed
		// cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResponse(JSONObject response,	KJPDARequest.KJPDARequestType type) {
		// The four list types are stored in the background; each SaveTask reports to onSaveTaskEnd
		// with its own type.
		switch (type) {
			case vydaje:
				new SaveTask(getActivity().getContentResolver(), FragCosts.this, SaveTask.SaveTaskType.vydaje).execute(response);
				break;
			case seznamMen:
				new SaveTask(getActivity().getContentResolver(), FragCosts.this, SaveTask.SaveTaskType.seznamMen).execute(response);
				break;
			case seznamPaliv:
				new SaveTask(getActivity().getContentResolver(), FragCosts.this, SaveTask.SaveTaskType.seznamPaliv).execute(response);
				break;
			case seznamServisnichUkonu:
				new SaveTask(getActivity().getContentResolver(), FragCosts.this, SaveTask.SaveTaskType.seznamServisnichUkonu).execute(response);
				break;
			case vydajVychoziHodnoty:
				// Builds the defaults for a new expense from today's date and the parsed reply
				// fields.
				CallVydajVychoziHodnoty vychoziVyd = NetworkUtils.INSTANCE.parse(response, CallVydajVychoziHodnoty.class);
				vychoziVydaj = new Vydaj(
						new Date(),
						vychoziVyd.MenaID,
						vychoziVyd.SazbaDPH,
						vychoziVyd.Nazev,
						vychoziVyd.TypPalivaID,
						vychoziVyd.TypPalivaNazev
				);
				// Same extras as onItemClick plus the defaults, which are cleared once handed over
				// so a later row click does not carry them.
				DialogHelper.INSTANCE.dismissProgressDialog();
				Intent intent = new Intent(getActivity(), ActivityCostDetail.class);
				intent.putExtra("vydajId", selectedVydajId);
				intent.putExtra("vozidloId", getVehicle().ID);
				intent.putExtra("druhVozidla", getVehicle().Druh);
				if (vychoziVydaj != null) {
					intent.putExtra("vychoziVydaj", vychoziVydaj);
					vychoziVydaj = null;
				}
				startActivityForResult(intent, 1);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedVydajId = id;
		Intent intent = new Intent(getActivity(), ActivityCostDetail.class);
		intent.putExtra("vydajId", selectedVydajId);
		intent.putExtra("vozidloId", getVehicle().ID);
		intent.putExtra("druhVozidla", getVehicle().Druh);
		if (vychoziVydaj != null) {
			intent.putExtra("vychoziVydaj", vychoziVydaj);
			vychoziVydaj = null;
		}
		startActivityForResult(intent, 1);
	}

	@Override
	public void onUnitChanged() {
		// A unit change runs the whole download chain again.
		getVehicle().getVydaje(getFragmentManager(), this);
	}

	@Override
	public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
		// Any failed request in the chain ends it here: the dialog closes, the spinner stops and
		// an alert shows.
		DialogHelper.INSTANCE.dismissProgressDialog();
		list.onRefreshComplete();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void setupHeader() {
		// Looked up once; if no fragment has that id, the calls below throw NullPointerException,
		// which is caught and printed so the start goes on.
		if (header == null)
			header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		try {
			header.setupForCosts();
			header.setHeaderListener(this);
		} catch (NullPointerException  npe){
			npe.printStackTrace();
		}
	}

	@Override
	public void onHeaderSmallBtnClick() {
		// The reply arrives in onResponse as vydajVychoziHodnoty and opens the detail screen.
		getVehicle().getVychoziVydaj(getFragmentManager(), this);
	}

	@Override
	public void onChatClick() {
		startActivity(new Intent(getContext(), ActivityChat.class));
	}


	/**
	 * default cursor adapter extended to recount sections
	 */
	class CostAdapter extends CursorSectionAdapter {

		public CostAdapter(Context context) {
			super(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A lite Vydaj read from the current row fills the texts; the amount uses the device
			// locale's decimal mark through String.format, and the currency id is upper-cased with
			// Locale.US so locales such as Turkish do not alter letters.
			Vydaj v = VydajeMeta.makeLiteVydaj(cursor);
			((TextView) view.findViewById(R.id.costName)).setText(v.Nazev);
			((TextView) view.findViewById(R.id.costPlace)).setText(v.Misto);
			((TextView) view.findViewById(R.id.costDate)).setText(Utils.getCorrectTime("HH:mm", v.Datum));
			((TextView) view.findViewById(R.id.costMoney)).setText(String.format("%.2f", v.CastkaCelkem));
			((TextView) view.findViewById(R.id.costCurrency)).setText(v.MenaID.toUpperCase(Locale.US));
			ImageView stateView = (ImageView) view.findViewById(R.id.costState);
			// Both flags give phm_soukromy and one flag gives its own icon; neither sets
			// transparent, so a recycled view drops its old icon.
			if (v.Soukromy && v.Phm) {
				stateView.setImageResource(R.drawable.phm_soukromy);
			} else if (v.Phm) {
				stateView.setImageResource(R.drawable.phm);
			} else if (v.Soukromy) {
				stateView.setImageResource(R.drawable.soukromy);
			} else {
				stateView.setImageResource(android.R.color.transparent);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_cost_list, parent, false);

		}

		@Override
		public View getView(int position, View v, ViewGroup parent){
			View view = super.getView(position, v, parent);

			// A row's divider is hidden when the next position is a section header. Example with
			// headers at 0 and 3: the row at 2 gets INVISIBLE, while the last row stays VISIBLE
			// because getCount() is not above position + 1.
			View divider = view.findViewById(R.id.divider);
			if (divider != null) {
				if (getCount() > (position +1) && isSection(position+1))
					divider.setVisibility(View.INVISIBLE);
				else
					divider.setVisibility(View.VISIBLE);
			}

			return view;
		}

		// method must be overriden to have separated section headers with non-separated items
		@Override
		public int getItemViewType(int position) {
			// Positions that are keys of the section map are headers (type 0); every other
			// position is a row (type 1).
			return (getListSections().containsKey(position)) ? 0 : 1;
		}

		@Override
		protected boolean isSection(int position) {
			return getItemViewType(position) == 0;
		}

		// initialization of sections
		@Override
		protected SortedMap<Integer, Object> initializeSections(Cursor cursor) {
			// dataOrder counts rows read and addedSeparators counts headers placed, so a header's
			// list position is its row index plus the headers before it. Example: dates A, A, B
			// put A at 0 and B at 2 + 1 = 3, giving header A, row, row, header B, row.
			int dataOrder = 0;
			int addedSeparators = 0;
			String key;
			SortedMap<Integer, Object> sections = new TreeMap<>();
			do {
				key = Utils.getCorrectTime("dd.MM.yyyy", cursor.getString(cursor.getColumnIndex("datum")));
				// A date gets one header only, at the first row with it; a date that comes back
				// later in the cursor starts no new section.
				if (!sections.containsValue(key))
					sections.put(dataOrder + addedSeparators++, key);
				dataOrder++;
			} while (cursor.moveToNext());
			return sections;
		}

		@Override
		protected void bindSeparatorView(View view, Context context, Object section) {
			((TextView) view.findViewById(R.id.category)).setText((String) section);
		}

		@Override
		protected View newSeparatorView(Context context, Object section, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_category, parent, false);
		}
	}
}
