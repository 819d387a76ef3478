/*
 * Lists roads (komunikace) near the device's last known location, or roads matching typed search
 * text, fetched in pages from a traffic web service and shown through a cursor loader over a
 * content-provider cache. Each download sends a JSON request through NetworkUtils, and onResponse
 * hands the reply to a SaveTask given the content resolver. When a save ends, onSaveTaskEnd either
 * requests the next page or, once actualPage reaches maxPage, recreates the loader that fills the
 * adapter. The cache is cleared on resume and on every refresh, so a refresh fetches pages 0
 * through maxPage again, in order. Tapping a road fetches its sections and their point definitions
 * before opening the map activity.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.StringAccentRemover;
import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.network.TrafficRequest;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.KomunikaceAdapter;

import eu.erikw.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for network replies, save completion, cursor loading, list taps,
 * pull-to-refresh and location client callbacks.
 */
public class FragTrafficUseky extends Fragment implements TrafficRequest.TrafficRequestListener,
        SaveTask.OnSaveTaskEndListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        PullToRefreshListView.OnRefreshListener, GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Runs DATA_TIMEOUT ms after a load finishes unless a new download cancels it first; it makes
     * the old-data header visible and scrolls to the top so the header is in view.
     */
    private final Runnable notifyOldData = new Runnable() {
        @Override
        public void run() {
            list.setSelection(0);
            oldData.setVisibility(View.VISIBLE);
        }
    };

    private boolean check;

    /**
     * Built in onActivityCreated with the location API, connected in onResume and disconnected in
     * onPause; its last location is the centre of the nearby query.
     */
    private GoogleApiClient mGoogleApiClient;
    private PullToRefreshListView list;

    /**
     * Delay in milliseconds before the old-data notice appears after a load.
     */
    public static final int DATA_TIMEOUT = 10000;
    private View oldData;

    /**
     * When true, nearby downloads reset the progress dialog message; cleared on resume and set
     * after the next-page row is tapped.
     */
    private boolean dialog;

    private KomunikaceAdapter adapter;

    private EditText search;

    /**
     * Selects which query refresh and paging use: text search when true, nearby roads when false.
     */
    private boolean isInSearch;

    /**
     * Zero-based page now being requested; it climbs from 0 to maxPage as each saved page triggers
     * the next request.
     */
    private int actualPage = 0;

    /**
     * Index of the last page to fetch; raised by one per next-page tap, reset to 0 when a search
     * starts or is cancelled, and lowered when a page comes back empty.
     */
    private int maxPage = 0;

    /**
     * Road id kept between the sections request and its follow-ups so the map opens for the same
     * road.
     */
    private int selectedId;

    /**
     * Page size sent as PolozekNaStranku in both list requests.
     */
    private static final int LIMIT_KOMUNIKACI = 30;

    private FragHeader header;

    /**
     * Attaches an arguments bundle holding a single string entry; nothing in this class reads it.
     */
    public static FragTrafficUseky newInstance() {
        FragTrafficUseky f = new FragTrafficUseky();
        Bundle args = new Bundle();
        args.putString("dummy", "dummy");
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("FragTrafficUseky", "onCreateView");

        View v = inflater.inflate(R.layout.fragment_traffic_useky, container, false);

        // The search row becomes the first list header, so it scrolls with the results.
        View ksearch = inflater.inflate(R.layout.item_list_search, (ViewGroup) v, false);

        View del = ksearch.findViewById(R.id.searchCancel);
        del.setVisibility(View.VISIBLE);
        // Cancelling search drops back to the nearby query and to a single page before reloading.
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isInSearch = false;

                maxPage = 0;

                refresh();
            }
        });

        search = (EditText) ksearch.findViewById(R.id.searchInput);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit restarts paging at the first page.
            @Override
            public void afterTextChanged(Editable s) {
                actualPage = 0;
            }
        });
        // Only the Done action starts a search, limited to one page; returning false leaves the
        // action unconsumed, so the editor's default handling still runs.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    isInSearch = true;

                    maxPage = 0;

                    refresh();
                }
                return false;
            }
        });

        View oldDataView = inflater.inflate(R.layout.item_traffic_old_data, (ViewGroup) v, false);
        View nextPage = inflater.inflate(R.layout.item_traffic_useky_next, (ViewGroup) v, false);

        oldData = oldDataView.findViewById(R.id.oldData);

        adapter = new KomunikaceAdapter(getActivity());

        list = (PullToRefreshListView) v.findViewById(R.id.usekyList);

        list.addHeaderView(ksearch);
        // The old-data header is added as non-selectable; the footer is the row used to ask for
        // another page.
        list.addHeaderView(oldDataView, null, false);
        list.addFooterView(nextPage);

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnRefreshListener(this);

        list.setTextPullToRefresh(getString(R.string.pullToRefresh));
        list.setTextRefreshing(getString(R.string.refreshing));
        list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));

        // The pull-to-refresh arrow image is tinted only when the list contains a view with that
        // id.
        ImageView state = (ImageView) list.findViewById(R.id.ptr_id_image);
        if (state != null) {
            state.setColorFilter(ContextCompat.getColor(getContext(), R.color.SubtleTextColor));
        }

        v.bringToFront();

        return v;
    }

    @Override
    public void onStart() {
        Log.e("FragTrafficUseky", "onStart");

        super.onStart();
        // The header fragment is looked up once in the activity and reconfigured on every start.
        if (header == null) {
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        }
        header.setupForTrafficUseky();
    }

    @Override
    public void onResume() {
        Log.e("FragTrafficUseky", "onResume");

        super.onResume();

        final View v = getView();
        v.bringToFront();

        ((ActivityTabHost) getActivity()).startTraffic();

        // The listener removes itself on the first layout pass, so it runs once per resume and
        // only logs.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Log.e("Useky", "startTraffic");
            }
        });

        // Connect the client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        // Delete old cache values
        KomunikaceMeta.deleteAll(getActivity().getContentResolver());

        // Clearing the text also fires afterTextChanged, which resets actualPage to 0.
        search.clearFocus();
        search.setText(null);

        dialog = false;
        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, this.getFragmentManager());

        // After one second the client connected above may be ready; if it is not,
        // downloadKomunikace starts another connect and shows the GPS error instead of loading.
        search.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadKomunikace();
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        Log.e("FragTrafficUseky", "onPause");

        super.onPause();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A new connection restarts paging at the first page.
        actualPage = 0;

        Log.e("FragTrafficUseky", "onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Hides the keyboard, empties the cache and restarts at page 0 with whichever query isInSearch
     * selects; the walk up to maxPage continues from onSaveTaskEnd.
     */
    private void refresh() {
        Log.e("FragTrafficUseky", "refresh");

        hideKeyboard();

        // Delete old cache values
        KomunikaceMeta.deleteAll(getActivity().getContentResolver());

        actualPage = 0;

        if (!isInSearch) {
            search.clearFocus();
            search.setText(null);

            downloadKomunikace();
        } else {
            downloadSearch(search.getText().toString());
        }
    }

    private void downloadSearch(String text) {
        Log.e("FragTrafficUseky", "downloadSearch");

        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, this.getFragmentManager());

        // Any pending old-data notice is cancelled and the notice hidden, since a new download has
        // started.
        oldData.removeCallbacks(notifyOldData);
        oldData.setVisibility(View.GONE);

        // All fields are sent as strings: the accent-free name, user id "0", the page index and
        // the page size; on a JSONException the error is only logged and no request is sent.
        JSONObject requestObj = new JSONObject();

        try {
            requestObj.put("Nazev", StringAccentRemover.removeAccents(text));
            requestObj.put("UzivatelID", String.valueOf(0));
            requestObj.put("Stranka", String.valueOf(actualPage));
            requestObj.put("PolozekNaStranku", String.valueOf(LIMIT_KOMUNIKACI));

            NetworkUtils.INSTANCE.makeTrafficReqeust(requestObj, this,
                    TrafficRequest.TrafficRequestType.aktualniSituaceHledat);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void downloadKomunikace() {
        Log.e("FragTrafficUseky", "downloadKomunikace");

        oldData.removeCallbacks(notifyOldData);
        oldData.setVisibility(View.GONE);

        // If the client is not connected, connect is started and myLocation stays null for this
        // call, which ends in the GPS toast; anything thrown by the location API is logged and
        // handled the same way.
        Location myLocation = null;
        try {
            if (mGoogleApiClient.isConnected()) {
                myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            } else {
                mGoogleApiClient.connect();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (myLocation == null) {
            Toast.makeText(getActivity(),
                    R.string.errorGPS,
                    Toast.LENGTH_SHORT)
                    .show();

            // With no location no request is made, so any paging in progress stops here and the
            // progress dialog is closed.
            DialogHelper.INSTANCE.dismissProgressDialog();

        } else {
            if (dialog) {
                DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, this.getFragmentManager());
            }

            JSONObject requestObj = new JSONObject();
            try {
                // Longitude goes in delka, latitude in sirka and the radius comes from user
                // settings; with actualPage 2 the request asks for page "2" of up to 30 roads.
                requestObj.put("delka", String.valueOf(myLocation.getLongitude()));
                requestObj.put("sirka", String.valueOf(myLocation.getLatitude()));
                requestObj.put("vzdalenost", SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser());
                requestObj.put("Stranka", String.valueOf(actualPage));
                requestObj.put("PolozekNaStranku", String.valueOf(LIMIT_KOMUNIKACI));
                NetworkUtils.INSTANCE.makeTrafficReqeust(requestObj, this,
                        TrafficRequest.TrafficRequestType.aktualniSituaceOkoli);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void downloadUseky(int id) {

        Log.e("FragTrafficUseky", "downloadUseky");

        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, this.getFragmentManager());

        // Stored before the request so onSaveTaskEnd can open the map for this road.
        this.selectedId = id;

        JSONObject requestObj = new JSONObject();

        try {
            requestObj.put("KomunikaceID", String.valueOf(id));
            requestObj.put("UzivatelID", String.valueOf(0));
            // UzivatelID and Cas are both sent as "0".
            requestObj.put("Cas", String.valueOf(0));

            NetworkUtils.INSTANCE.makeTrafficReqeust(requestObj, this,
                    TrafficRequest.TrafficRequestType.situaceKomunikaceUseky);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Asks for the point definitions of all given section ids in one request; its reply ends in
     * the bodyUseku case.
     */
    private void downloadBody(JSONArray uIDs) {
        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("UsekyID", uIDs);

            NetworkUtils.INSTANCE.makeTrafficReqeust(requestObj, this,
                    TrafficRequest.TrafficRequestType.situaceUsekyDefinice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject result, TrafficRequest.TrafficRequestType serviceType) {
        // Each reply type goes to a SaveTask of the matching type; every save result comes back
        // through onSaveTaskEnd.
        switch (serviceType) {
            case aktualniSituaceOkoli:

                try {
                    // An empty "Polozky" on a page other than the first means maxPage overshot.
                    // maxPage is lowered and this page is not saved. With maxPage 2 and page 2
                    // empty, maxPage becomes 1 and paging stops here, ending as after page 1.
                    if (result.getJSONArray("Polozky").length() == 0 && maxPage != 0) {
                        maxPage--;
                        actualPage = maxPage;
                        onSaveTaskEnd(null, SaveTask.SaveTaskType.komunikaceOkoli);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The page is saved; onSaveTaskEnd then decides whether to request the next one.
                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceOkoli)
                        .execute(result);

                break;

            case aktualniSituaceHledat:

                try {
                    // Same overshoot rule as the nearby case, except that the progress dialog is
                    // also closed here.
                    if (result.getJSONArray("Polozky").length() == 0 && maxPage != 0) {
                        maxPage--;
                        actualPage = maxPage;
                        onSaveTaskEnd(null, SaveTask.SaveTaskType.komunikaceOkoliHledat);

                        DialogHelper.INSTANCE.dismissProgressDialog();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceOkoliHledat)
                        .execute(result);

                break;

            case situaceKomunikaceUseky:

                // The road's section reply is saved; the task's result, an array of section ids,
                // decides the next step.
                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.komunikaceUseky)
                        .execute(result);

                break;

            case situaceUsekyDefinice:

                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.bodyUseku)
                        .execute(result);

                break;
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
        // Any network failure closes the progress dialog and shows a connection error; paging in
        // progress stops because no further request is made.
        DialogHelper.INSTANCE.dismissProgressDialog();

        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType restType) {
        switch (restType) {
            case komunikaceOkoli:
            case komunikaceOkoliHledat:

                // With maxPage 2, saving pages 0 and 1 each raises actualPage and requests the
                // next page; after page 2 is saved the loader is recreated so the list shows all
                // three pages.
                if (actualPage == maxPage) {
                    list.onRefreshComplete();

                    hideKeyboard();

                    // Destroying before init forces a new loader instead of reusing the finished
                    // one, so the cursor is queried again after the save.
                    getLoaderManager().destroyLoader(0);
                    getLoaderManager().initLoader(0, null, this);
                } else {
                    actualPage++;

                    if (!isInSearch) {
                        downloadKomunikace();
                    } else {
                        downloadSearch(search.getText().toString());
                    }
                }

                break;

            case komunikaceUseky:

                // A null result shows a refresh error; an empty id array means there are no
                // sections to fetch, so the map opens right away.
                if ((JSONArray) result != null) {
                    JSONArray uIDs = (JSONArray) result;
                    if (uIDs.length() == 0) {
                        showMap(this.selectedId);
                    } else {
                        downloadBody(uIDs);
                        // Returns without closing the dialog, which stays up for the bodyUseku
                        // request.
                        return;
                    }
                } else {
                    Rtns.ShowAlertDialog(R.string.error, R.string.errorRefreshSituatuion, getActivity());
                }

                DialogHelper.INSTANCE.dismissProgressDialog();

                break;
            case bodyUseku:
                // True when the point definitions were saved; either way the progress dialog is
                // closed below.
                Boolean ok = (Boolean) result;
                if (ok) {
                    showMap(this.selectedId);
                } else {
                    Rtns.ShowAlertDialog(R.string.error, R.string.errorRefreshSituatuion, getActivity());
                }

                DialogHelper.INSTANCE.dismissProgressDialog();

                break;
        }
    }

    /**
     * Opens the traffic map for one road, passing its id as komunikaceId.
     */
    private void showMap(int id) {
        Intent i = new Intent(getActivity(), ActivityCustomTrafficMap.class);
        i.putExtra("komunikaceId", id);
        startActivity(i);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.e("FragTrafficUseky", "onLoadFinished");

        adapter.swapCursor(data);

        oldData.removeCallbacks(notifyOldData);
        // Restarts the old-data timer so the notice appears DATA_TIMEOUT ms after the newest load.
        oldData.postDelayed(notifyOldData, DATA_TIMEOUT);

        list.setAdapter(adapter);

        // The progress dialog is closed 1.5 seconds after the list is filled rather than at once.
        list.postDelayed(new Runnable() {

            @Override
            public void run() {
                DialogHelper.INSTANCE.dismissProgressDialog();
            }
        }, 1500);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        Log.e("FragTrafficUseky", "onCreateLoader");

        // Called through initLoader in onSaveTaskEnd; the loader itself comes from KomunikaceMeta.
        return KomunikaceMeta.getLoader(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A row without a tag counts as a request for one more page: maxPage grows and refresh
        // reloads pages 0 through maxPage. dialog is set only after refresh returns, so the first
        // request of that reload still sees the old value while later pages see true.
        if (view.getTag() == null) {
            maxPage++;

            refresh();

            dialog = true;
        } else {
            // A tagged row starts the sections download for that road's server id.
            downloadUseky(((Komunikace) view.getTag()).serverId);
        }
    }

    private void hideKeyboard() {
        // Hide the keyboard.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    @Override
    public void onRefresh() {
        Log.e("FragTrafficUseky", "onRefresh");

        // Pull-to-refresh shows the loading message before reloading; onSaveTaskEnd calls
        // onRefreshComplete once the last page is saved.
        DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, this.getFragmentManager());

        refresh();
    }
}
