/*
 * Shows the vehicle's tracks in a pull-to-refresh list, grouped under date headers, and keeps them
 * in step with the server. A download starts from onResume, from pull-to-refresh or from a unit
 * change. The JSON reply goes to a SaveTask that writes through the content resolver, and loader 0
 * from TrasyMeta delivers cursors that are swapped into the adapter. The check flag makes onResume
 * download once per created view, and again after returning from the track detail started with
 * request code 3. A network error dismisses the progress dialog, stops the refresh spinner and
 * shows a connection alert.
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
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class OpenlayersTracksFragment extends FragmentRoot implements
		AdapterView.OnItemClickListener,
		KJPDARequest.KJPDAListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		SaveTask.OnSaveTaskEndListener,
		PullToRefreshListView.OnRefreshListener,
		FragHeader.HeaderInterface {

	/**
	 * Cursor adapter that inserts a date header before each new arrival date, so list positions
	 * differ from cursor positions.
	 */
	private	TrackAdapter adapter;
	private PullToRefreshListView list;
	private FragHeader header;
	/**
	 * Empty-view label; it is set to the no-track text in onCreateView and again on each empty
	 * load.
	 */
	TextView tv;
	/**
	 * When true, the next onResume that has a connection downloads the tracks. It is set in
	 * onCreateView and by onActivityResult for request code 3, and cleared once the request is
	 * sent.
	 */
	private boolean check;
	private boolean mRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("FragTracks", "onCreateView");
		View v = inflater.inflate(R.layout.track_list, container, false);
		list = (PullToRefreshListView) v.findViewById(android.R.id.list);
		tv = (TextView) v.findViewById(android.R.id.empty);
		tv.setText(R.string.noTrack);
		list.setEmptyView(tv);
		list.setOnItemClickListener(this);

		// nastaveni labelu "pull to refresh"
		list.setTextPullToRefresh(getString(R.string.pullToRefresh));
		list.setTextRefreshing(getString(R.string.refreshing));
		list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));
		ImageView image = (ImageView) list.findViewById(R.id.ptr_id_image);
		if (image != null) {
			image.setColorFilter(ContextCompat.getColor(getContext(), R.color.SubtleTextColor));
		}

		adapter = new TrackAdapter(getActivity());
		list.setAdapter(adapter);

		list.setOnRefreshListener(this);

		check = true;
		mRefresh = false;
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		setupHeader();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader 0 supplies the track cursor that is handled by onLoadFinished and onLoaderReset.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a wifi or mobile connection an alert is shown on every resume and check stays
		// set, so the download runs on the first resume that has a connection.
		if (haveNetworkConnection()) {
			// stahnuti dat ze serveru
			if (check) {
				getVehicle().getTrasy(getFragmentManager(), this);
				check = false;
			}
		}else{
			Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 matches the detail activity started in onItemClick, so coming back from
		// it triggers a fresh download in onResume.
		if(requestCode == 3){
			check = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(getActivity(), ActivityViewPagerTrackDetail.class);
		i.putExtra("vozidloId", getVehicle().ID);
		// The tag is the track ID stored by bindView. The position goes through
		// getRealItemPosition because the list also holds date headers.
		i.putExtra("trackId", (Integer)view.getTag());
		i.putExtra("position", adapter.getRealItemPosition(position));
        startActivityForResult(i, 3);
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
		switch (type) {
			case trasy :
				Log.d("FragTracks", "onResponse: new SaveTask");
				// Only track responses are handled; the SaveTask writes them through the content
				// resolver and reports back in onSaveTaskEnd.
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.trasy).execute(response);
				break;

			default:
				break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return  TrasyMeta.getListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Every cursor is swapped in, so an empty result clears rows already shown; the
		// empty-view text is reset as well.
		if (data.getCount() == 0) {
			tv.setText(R.string.noTrack);
		}
		adapter.swapCursor(data);
		// Stops the pull-to-refresh spinner on every load, including loads not started by a pull.
		list.onRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		// The result is cast to Boolean, so SaveTask must report a Boolean for the trasy type.
		boolean answer = (Boolean)result;
		if (answer) {
			mRefresh = false;
		}
	}

	@Override
	public void onRefresh() {
		// Sends the same request as onResume but without the network check; the spinner stops in
		// onLoadFinished or in onVolleyError.
		getVehicle().getTrasy(getFragmentManager(), this);
	}

	@Override
	public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		list.onRefreshComplete();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {
	}

	private class TrackAdapter extends CursorSectionAdapter {

		public TrackAdapter(Context context) {
			super(context);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			Trasa trasa = TrasyMeta.makeLiteTrasa(c);

			TextView tv = (TextView) v.findViewById(R.id.trackArrival);

			// A private track with an empty arrival place shows the private-route label instead.
			// For example, Soukroma true with MistoPrijezdu "" takes the else branch, while a
			// private track that has a place still shows the place.
			if(!(trasa.Soukroma & trasa.MistoPrijezdu.length() == 0)) {
				tv.setText(TextFormatter.formatTrackItemText(
						trasa.Ukoncena,
						Utils.getCorrectTime("HH:mm", trasa.Prijezd),
						trasa.MistoPrijezdu));
			} else {
				tv.setText(TextFormatter.formatTrackItemText(
						trasa.Ukoncena,
						Utils.getCorrectTime("HH:mm", trasa.Prijezd),
						getString(R.string.privateRoute)));
			}

			tv = (TextView) v.findViewById(R.id.trackDeparture);
			tv.setText(TextFormatter.formatTrackItemText(
					trasa.Ukoncena,
					Utils.getCorrectTime("HH:mm", trasa.Vyjezd),
					trasa.MistoVyjezdu));

			ImageView iv = (ImageView) v.findViewById(R.id.trackState);
			iv.setImageResource(trasa.Soukroma ? R.drawable.track_private : R.drawable.track_firm);

			tv = (TextView) v.findViewById(R.id.trackDistance);
			// The distance is the sum of both lengths with one decimal, in the default locale; for
			// example, 12.34 + 0.5 gives 12.8.
			tv.setText(String.format("%.1f", trasa.DelkaFiremni+trasa.DelkaSoukroma));

			// This is the ID that onItemClick reads back.
			v.setTag(trasa.ID);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_track_list, parent, false);
		}

		@Override
		public int getItemViewType(int position) {
			// Positions stored as section keys are date headers (type 0); every other position is
			// a track row (type 1).
			return getListSections().containsKey(position) ? 0 : 1;
		}

		@Override
		protected SortedMap<Integer, Object> initializeSections(Cursor c) {
			SortedMap<Integer, Object> sections = new TreeMap<Integer, Object>();

			if (c != null) {
				c.moveToFirst();
				int count = 0;
				for (int i = 0; i < c.getCount(); i++) {
					// Headers are keyed by the arrival date to day precision, read from column
					// prijezd.
					String time = Utils.getCorrectTime("dd.MM.yyyy", c.getString(c.getColumnIndex("prijezd")));
					// pozice sekce = pocet predchozich radku + pocet predchozich sekci
					if (!sections.containsValue(time)) {
						sections.put(i + count++, time);
					}
					c.moveToNext();
				}
			}
			return sections;
		}

		@Override
		protected boolean isSection(int pos) {
			return getItemViewType(pos) == 0;
		}

		@Override
		protected void bindSeparatorView(View v, Context context, Object o) {
			((TextView) v.findViewById(R.id.category)).setText((String) o);
		}

		@Override
		protected View newSeparatorView(Context context, Object o, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_category, parent, false);
		}
	}




	@Override
	public void onUnitChanged() {
		getVehicle().getTrasy(getFragmentManager(), this);
	};

	@Override
	public void setupHeader() {

		// The header fragment is looked up once in the activity's fragment manager and cached;
		// each start re-applies the track layout and the listener.
		if (header == null) {
			header = (FragHeader)
					getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		}
		header.setupForTracks();
		header.setHeaderListener(this);
	}

	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost)getActivity()).showSettings();
	}

	@Override
	public void onChatClick() {
		startActivity(new Intent(getContext(), ActivityChat.class));
	}


	/**
	 * Returns true when any network reported as WIFI or MOBILE is connected; other network types
	 * are ignored.
	 */
	public boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm =  (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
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


}
