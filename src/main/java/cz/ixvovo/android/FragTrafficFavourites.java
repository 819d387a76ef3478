/*
 * Shows the user's favourite roads in a pull-to-refresh list and opens a traffic map for a tapped
 * road. A refresh runs as a chain: loader 0 reads the favourite IDs, a request fetches their
 * situation, a SaveTask stores it, and loader 1 then fills the adapter with just those roads. A
 * tap starts a second chain that downloads the road's sections, then their definitions when there
 * are any, before opening ActivityCustomTrafficMap. Each chain opens a progress dialog that is
 * dismissed when the chain ends or on a network error. A delayed post shows an old-data banner
 * FragTrafficUseky.DATA_TIMEOUT after the last refresh ended.
 */
package cz.ixvovo.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.network.TrafficRequest;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.provider.OblibeneUsekyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.KomunikaceAdapter;

import eu.erikw.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragTrafficFavourites extends Fragment implements TrafficRequest.TrafficRequestListener,
		SaveTask.OnSaveTaskEndListener, LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		PullToRefreshListView.OnRefreshListener, FragHeader.HeaderInterface, View.OnClickListener {

	private PullToRefreshListView list;
	/**
	 * Old-data banner inside the list header. It is hidden when a download starts and shown again
	 * by notifyOldData.
	 */
	private View oldData;
	private KomunikaceAdapter adapter;
	/**
	 * IDs of favourite roads read by loader 0. Loader 1 and the download request both use it, so
	 * it must be filled before loader 1 is created.
	 */
	private JSONArray oblibeneIds;
	private FragHeader header;
	/**
	 * Road whose sections are being downloaded. It is kept so the map can open for it once the
	 * save tasks finish.
	 */
	private int selectedId;
	/**
	 * Starts at 1 so that only the first onResume refreshes automatically; after that it is 2.
	 */
	private int refreshCount = 1;

	/**
	 * Scrolls to the top so the header row is in view, then shows the banner.
	 */
	private final Runnable notifyOldData = new Runnable() {

		@Override
		public void run() {
			list.setSelection(0);
			oldData.setVisibility(View.VISIBLE);
		}
	};

	public static FragTrafficFavourites newInstance() {

		FragTrafficFavourites fragment = new FragTrafficFavourites();
		Bundle args = new Bundle();
		args.putString("dummy", "dummy");
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reuses the sections list layout. The old-data row is added below as a non-selectable
		// header, so taps on it reach onClick and not onItemClick.
		View view = inflater.inflate(R.layout.fragment_traffic_useky, container, false);

		final ViewGroup parent = (ViewGroup) view;
		final View header = inflater.inflate(R.layout.item_traffic_old_data, parent, false);
		header.setOnClickListener(this);
		oldData = header.findViewById(R.id.oldData);

		adapter = new KomunikaceAdapter(getActivity());
		list = (PullToRefreshListView) view.findViewById(R.id.usekyList);
		list.addHeaderView(header, null, false);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setOnRefreshListener(this);

		list.setTextPullToRefresh(getString(R.string.pullToRefresh));
		list.setTextRefreshing(getString(R.string.refreshing));
		list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));

		// The pull-to-refresh image is looked up inside the list and tinted only if it exists.
		ImageView ptrImgView = (ImageView) list.findViewById(R.id.ptr_id_image);

		if (ptrImgView != null)
			ptrImgView.setColorFilter(ContextCompat.getColor(getContext(), R.color.SubtleTextColor));

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		setupHeader();
	}

	@Override
	public void onResume() {
		super.onResume();
		final View someRoot = getView();

		// One-shot layout listener: it unregisters itself on the first layout pass and then calls
		// startTraffic on the host activity, which must be an ActivityTabHost for the cast to
		// work.
		someRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				someRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				((ActivityTabHost) getActivity()).startTraffic();
			}
		});

		// Runs once per instance. On the first resume refreshCount goes from 1 to 2, so later
		// resumes, for example after returning from the map, do not refresh again.
		while (refreshCount == 1) {
			refresh();
			refreshCount++;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Drops the favourite-ID loader while the fragment is paused.
		getLoaderManager().destroyLoader(0);
	}

	private void refresh() {
		// Clears the stored roads so the table ends up holding only the favourites downloaded in
		// this refresh. Both loaders are destroyed so loader 0 reads the IDs again instead of
		// returning cached data.
		DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
		KomunikaceMeta.deleteAll(getActivity().getContentResolver());
		getLoaderManager().destroyLoader(0);
		getLoaderManager().destroyLoader(1);
		getLoaderManager().initLoader(0, null, this);

	}

	private void endRefresh() {
		// Closes the pull indicator and restarts the stale-data timer. Any earlier post is removed
		// first, so only one is ever pending.
		list.onRefreshComplete();
		oldData.removeCallbacks(notifyOldData);
		oldData.postDelayed(notifyOldData, FragTrafficUseky.DATA_TIMEOUT);
		DialogHelper.INSTANCE.dismissProgressDialog();
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Expects the row tag to be a Komunikace; its serverId starts the section download.
		final Komunikace komunukace = (Komunikace) view.getTag();
		downloadUseky(komunukace.serverId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 0:
				return OblibeneUsekyMeta.getLoader(getActivity());
			case 1:
				// Loader 1 filters the stored roads by the ID array that loader 0 filled.
				return KomunikaceMeta.getLoader(getActivity(), oblibeneIds);
			default:
				return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case 0:
				oblibeneIds = new JSONArray();

				// Collects the komunikaceId column from every favourite row; an empty cursor
				// leaves the array empty.
				if (data.moveToFirst()) {
					do {
						oblibeneIds.put(data.getInt(data.getColumnIndex("komunikaceId")));
					} while (data.moveToNext());
				}

				// Loader 0 is stopped and abandoned after one read, so later changes to the
				// favourites table do not deliver again and restart the download.
				loader.stopLoading();
				loader.abandon();

				// With no favourites there is nothing to download, so the refresh ends at once.
				if (oblibeneIds.length() == 0)
					endRefresh();
				else
					downloadOblibeneKomunikace();
				break;

			case 1:
				// Loader 1 is the only loader that feeds the adapter.
				adapter.swapCursor(data);
				endRefresh();
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter holds only loader 1's cursor, so only a reset of loader 1 clears it.
		if (loader.getId() == 1)
			adapter.swapCursor(null);
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType saveTaskType) {
		switch (saveTaskType) {
			case komunikaceOblibene:
				// Restarted instead of only initialised, so it queries the newly saved rows with
				// the current ID array.
				getLoaderManager().destroyLoader(1);
				getLoaderManager().initLoader(1, null, this);
				break;

			case komunikaceUseky:
				// The sections task returns the section IDs. Null is treated as an error. An empty
				// array means there are no sections, so the map opens directly. Otherwise the
				// definitions of those sections are downloaded next.
				final JSONArray ids = (JSONArray) result;
				if (ids != null) {
					if (ids.length() == 0) {
						showMap(selectedId);
						DialogHelper.INSTANCE.dismissProgressDialog();
					} else {
						downloadBody(ids);
					}
				} else {
					Rtns.ShowAlertDialog(R.string.error, R.string.errorRefreshSituatuion, getActivity());
					DialogHelper.INSTANCE.dismissProgressDialog();
				}
				break;

			case bodyUseku:
				// The definitions task returns a Boolean: true opens the map for selectedId and
				// false shows an error. The dialog is closed in both cases.
				if ((Boolean) result)
					showMap(selectedId);
				else
					Rtns.ShowAlertDialog(R.string.error, R.string.errorRefreshSituatuion, getActivity());
				DialogHelper.INSTANCE.dismissProgressDialog();
				break;
		}
	}

	private void showMap(int komunikaceId) {
		final Intent intent = new Intent(getActivity(), ActivityCustomTrafficMap.class);
		intent.putExtra("komunikaceId", komunikaceId);
		startActivity(intent);
	}

	private void downloadOblibeneKomunikace() {
		// A new download is starting, so any pending stale-data post is cancelled and the banner
		// is hidden.
		oldData.removeCallbacks(notifyOldData);
		oldData.setVisibility(View.GONE);
		JSONObject obj = new JSONObject();
		try {
			// Asks for every favourite on a single page by setting the page size to the number of
			// IDs; for example, 3 IDs give PolozekNaStranku 3 at page 0.
			obj.put("KomunikaceIDs", oblibeneIds);
			obj.put("Stranka", String.valueOf(0));
			obj.put("PolozekNaStranku", oblibeneIds.length());
			obj.put("cas", String.valueOf(0));

			NetworkUtils.INSTANCE
					.makeTrafficReqeust(obj, this, TrafficRequest.TrafficRequestType.situaceOblibeneDleIDs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void downloadUseky(int komunukaceId) {
		DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
		// Saved before the request because the result only comes back through the save tasks.
		selectedId = komunukaceId;

		JSONObject obj = new JSONObject();
		try {
			obj.put("KomunikaceID", String.valueOf(komunukaceId));
			obj.put("UzivatelID", String.valueOf(0));
			obj.put("Cas", String.valueOf(0));

			NetworkUtils.INSTANCE
					.makeTrafficReqeust(obj, this, TrafficRequest.TrafficRequestType.situaceKomunikaceUseky);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void downloadBody(final JSONArray ids) {
		JSONObject obj = new JSONObject();
		try {
			// All section IDs are sent in one request.
			obj.put("UsekyID", ids);

			NetworkUtils.INSTANCE
					.makeTrafficReqeust(obj, this, TrafficRequest.TrafficRequestType.situaceUsekyDefinice);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(JSONObject json, TrafficRequest.TrafficRequestType trafficRequestType) {
		// Each response type goes to its own SaveTask type, and onSaveTaskEnd continues the
		// matching chain from there.
		switch (trafficRequestType) {
			case situaceOblibeneDleIDs:
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceOblibene)
						.execute(json);
				break;
			case situaceKomunikaceUseky:
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceUseky).execute(json);
				break;

			case situaceUsekyDefinice:
				new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.bodyUseku).execute(json);
				break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void setupHeader() {
		if (header == null) {
			header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		}
		// The header belongs to the activity, so it is set up for this screen and pointed at this
		// fragment on every start.
		header.setupForTrafficFavourites();
		header.setHeaderListener(this);
	}

	@Override
	public void onHeaderSmallBtnClick() {
		Intent intent = new Intent(getActivity(), FragTrafficFavouriteAdd.class);
		// Request code 1 is matched in onActivityResult, which refreshes the list once the add
		// screen closes.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onChatClick() {
		startActivity(new Intent(getContext(), ActivityChat.class));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Komunikace komunukace = (Komunikace) view.getTag();
		// Removes the favourite and its stored road. Returning true consumes the long press, so
		// onItemClick does not fire as well.
		OblibeneUsekyMeta.delete(komunukace.serverId, getActivity().getContentResolver());
		KomunikaceMeta.delete(komunukace.serverId, getActivity().getContentResolver());
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code triggers the refresh, including an add screen closed without a change.
		switch (requestCode) {
			case 1:
				refresh();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the header row registers this listener, so this call always comes from a tap on the
		// old-data row.
		refresh();
	}

}
