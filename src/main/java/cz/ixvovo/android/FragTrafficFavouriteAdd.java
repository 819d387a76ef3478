/*
 * Lets the user search roads by name and mark one as a favourite. Pressing Done in the search row
 * clears the stored road table and sends a search request. A SaveTask writes the response back,
 * and when that task ends loader 0 is restarted so the adapter shows the freshly stored rows.
 * Tapping a result adds its server ID to the favourites table and deletes it from the stored
 * results. The header fragment from the layout is reused when present; otherwise a new one is
 * added.
 */
package cz.ixvovo.android;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.StringAccentRemover;
import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.network.TrafficRequest;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.provider.OblibeneUsekyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.KomunikaceAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although named like a fragment, this is an activity; FragTrafficFavourites starts it for a
 * result.
 */
public class FragTrafficFavouriteAdd extends FragmentActivity implements AdapterView.OnItemClickListener, TrafficRequest.TrafficRequestListener, SaveTask.OnSaveTaskEndListener, LoaderManager.LoaderCallbacks<Cursor> {

	private KomunikaceAdapter adapter;
	private EditText search;
	private ListView list;
	private FragHeader header;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_traffic_add_favourite);

		FragmentManager manager = getSupportFragmentManager();
		header = (FragHeader) manager.findFragmentById(R.id.header);

		// The layout's header container is still empty, so a new FragHeader is placed into
		// R.id.header.
		if (header == null) {
			header = FragHeader.newInstance();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.header, header).commit();
		}

		// The search field is inflated as a list row, so it scrolls together with the results. The
		// container is passed only for layout parameters, with attachToRoot false.
		final View root = LayoutInflater.from(this).inflate(R.layout.item_list_search,
				(ViewGroup) findViewById(R.id.container), false);
		root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		search = (EditText) root.findViewById(R.id.searchInput);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action starts a search. Returning false leaves the event
				// unconsumed, so the editor still applies its default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE){
					downloadSearch(search.getText().toString());
				}
				return false;
			}
		});

		adapter = new KomunikaceAdapter(this);
		list = (ListView) findViewById(R.id.oblibeneList);
		// Added as a non-selectable header before setAdapter, which older platform versions
		// require. Taps on the search row therefore never reach onItemClick.
		list.addHeaderView(root, null, false);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Expects the tag of each result row to be its Komunikace; the header row is already
		// excluded from clicks.
		Komunikace komunikace = (Komunikace) view.getTag();
		// Stores the favourite by server ID and removes the road from the search-result table, so
		// it stops being offered here.
		OblibeneUsekyMeta.insert(komunikace.serverId, getContentResolver());
		KomunikaceMeta.delete(komunikace.serverId, getContentResolver());
	}

	private void downloadSearch(final String query) {
		// Opens the progress dialog, which is closed in onSaveTaskEnd or onVolleyError.
		DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getSupportFragmentManager());
		// Old results are cleared before the request, so the stored table only ever holds rows
		// from the latest search.
		KomunikaceMeta.deleteAll(getContentResolver());
		JSONObject obj = new JSONObject();
		try {
			// The query is sent without accents. User ID and page are fixed at 0, and the request
			// asks for up to 100 items on that first page.
			obj.put("Nazev", StringAccentRemover.removeAccents(query));
			obj.put("UzivatelID", String.valueOf(0));
			obj.put("Stranka", String.valueOf(0));
			obj.put("PolozekNaStranku", String.valueOf(100));
			NetworkUtils.INSTANCE
					.makeTrafficReqeust(obj, this, TrafficRequest.TrafficRequestType.aktualniSituaceHledat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(JSONObject json, TrafficRequest.TrafficRequestType trafficRequestType) {
		switch (trafficRequestType) {
			case aktualniSituaceHledat:
				// Only search responses are handled. The SaveTask stores the response and reports
				// back through onSaveTaskEnd with the same type.
				new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.komunikaceOkoliHledat).execute(json);
				break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType saveTaskType) {
		switch (saveTaskType) {
			case komunikaceOkoliHledat:
				hideKeyboard();
				DialogHelper.INSTANCE.dismissProgressDialog();
				// initLoader alone would return the existing loader with its old cursor, so the
				// loader is destroyed first to force a fresh query over the newly saved rows.
				getSupportLoaderManager().destroyLoader(0);
				getSupportLoaderManager().initLoader(0, null, this);
				break;
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return KomunikaceMeta.getLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Loader 0 is the only loader here, and its cursor drives the results list.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor on reset so the adapter stops reading from it.
		adapter.swapCursor(null);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The search field's window token tells the input manager which window's soft keyboard to
		// close.
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

}
