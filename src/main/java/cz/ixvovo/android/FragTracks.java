/*
 * Lists the vehicle's tracks grouped under day headers, with pull-to-refresh. Fetching runs
 * through getVehicle().getTrasy with this fragment as listener. onResponse hands the JSON to a
 * SaveTask, and the list itself always comes from a cursor loader over TrasyMeta, whose result
 * replaces the adapter cursor in onLoadFinished. A network fetch in onResume happens only while
 * the check flag is set. The flag is raised when the view is created and when the detail activity
 * opened from a row returns. A tap opens the track detail pager for the tapped track.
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
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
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

public class FragTracks extends FragmentRoot implements AdapterView.OnItemClickListener, KJPDARequest.KJPDAListener,
        LoaderManager.LoaderCallbacks<Cursor>, SaveTask.OnSaveTaskEndListener, PullToRefreshListView.OnRefreshListener,
        FragHeader.HeaderInterface {
    /**
     * The empty view shown by the list when the adapter has no rows.
     */
    TextView tv;
    private boolean mRefresh;
    private PullToRefreshListView list;
    private TrackAdapter adapter;
    private FragHeader header;
    /**
     * Gates the fetch in onResume so that an ordinary resume does not refetch; it is true after
     * onCreateView and after returning from request code 3, and is cleared once a fetch starts.
     */
    private boolean check;

    public FragTracks() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("FragTracks", "onCreateView");

        View v = inflater.inflate(R.layout.track_list, container, false);

        list = (PullToRefreshListView) v.findViewById(android.R.id.list);
        tv = (TextView) v.findViewById(android.R.id.empty);
        tv.setText(R.string.noTrack);
        list.setEmptyView(tv);
        list.setOnItemClickListener(this);
        list.setTextPullToRefresh(getString(R.string.pullToRefresh));
        list.setTextRefreshing(getString(R.string.refreshing));
        list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));

        // The pull-to-refresh icon may be absent from the list layout, so it is tinted only when
        // found.
        ImageView vPtrIcon = (ImageView) list.findViewById(R.id.ptr_id_image);
        if (vPtrIcon != null)
            vPtrIcon.setColorFilter(ContextCompat.getColor(this.getContext(),
                    R.color.SubtleTextColor));

        adapter = new TrackAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnRefreshListener(this);
        check = true;
        mRefresh = false;

        return v;
    }

    /**
     * The header is set up on every start, so the shared header is reconfigured for tracks and
     * points its listener back at this fragment whenever the tab becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        setupHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        int LOADER_ID = 0;
        // A single loader with id 0 serves the list, and onCreateLoader ignores the id.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        final FirebaseAnalytics fa = KJPda.getApplication().getFirebaseAnalytics();
        fa.setCurrentScreen(getActivity(), FAScreen.VypisTras.toString(), null);
        Log.d("FAScreen", "VypisTras");

        // Without a connected Wi-Fi or mobile network, an error dialog is shown and the flag is
        // left set, so the fetch is tried again on the next resume.
        if (haveNetworkConnection()) {
            if (check) {
                getVehicle().getTrasy(getFragmentManager(), this);
                check = false;
            }
        } else {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 3 is the detail activity started in onItemClick; coming back from it
            // forces a refetch on the next onResume.
            case 3:
                check = true;
                break;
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
        // The row's tag is the track ID stored by bindView.
        i.putExtra("trackId", (Integer) view.getTag());
        // The list position includes the day header rows from initializeSections, so the adapter
        // converts it before it is passed on.
        i.putExtra("position", adapter.getRealItemPosition(position));
        startActivityForResult(i, 3);
    }

    @Override
    public void onResponse(JSONObject jsonresult, KJPDARequest.KJPDARequestType t) {
        switch (t) {
            case trasy:
                Log.d("FragTracks", "onResponse: new SaveTask");
                // Only responses of the trasy type are handled; the JSON is written out by a
                // SaveTask that reports back through onSaveTaskEnd.
                SaveTask trasyLoader = new SaveTask(getActivity().getContentResolver(),
                        this, SaveTask.SaveTaskType.trasy);
                trasyLoader.execute(jsonresult);

                break;
        }
    }

    /**
     * A failed request closes the progress dialog, stops the refresh spinner and shows the
     * connection error.
     */
    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType t) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        list.onRefreshComplete();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType t) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return TrasyMeta.getListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new cursor replaces the old one (closed by the loader) even when it has zero rows;
        // the empty text then shows. The refresh spinner is stopped in both cases.
        if (data.getCount() == 0)
            tv.setText(R.string.noTrack);
        // Swapping a new cursor also recomputes the day sections used by getItemViewType and
        // getView.
        adapter.swapCursor(data);

        list.onRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onSaveTaskEnd(Object objects, SaveTask.SaveTaskType saveType) {
        DialogHelper.INSTANCE.dismissProgressDialog();

        // The result is unboxed as a Boolean, so the SaveTask for trasy must deliver one.
        boolean ok = (Boolean) objects;
        if (ok) {
            mRefresh = false;
        }
    }

    /**
     * Pulling the list re-requests the tracks; the spinner stops in onLoadFinished or
     * onVolleyError.
     */
    @Override
    public void onRefresh() {
        getVehicle().getTrasy(getFragmentManager(), this);
    }

    @Override
    public void setupHeader() {
        // The header fragment belongs to the activity and is looked up by id only once, then
        // cached.
        if (header == null)
            header = (FragHeader) getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.header);

        header.setupForTracks();
        header.setHeaderListener(this);
    }

    /**
     * Requires the host activity to be an ActivityTabHost.
     */
    @Override
    public void onHeaderSmallBtnClick() {
        ((ActivityTabHost) getActivity()).showSettings();
    }

    @Override
    public void onChatClick() {
        Intent i = new Intent(getContext(), ActivityChat.class);
        startActivity(i);
    }

    /**
     * A unit change refetches the tracks so the rows are rebuilt.
     */
    @Override
    public void onUnitChanged() {
        getVehicle().getTrasy(getFragmentManager(), this);
    }

    /**
     * Returns true when any reported network of type WIFI or MOBILE, compared without case, is
     * connected; other network types do not count.
     */
    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfoArray = cm.getAllNetworkInfo();
        int len = netInfoArray.length;
        for (int i = 0; i < len; i++) {
            if (netInfoArray[i].getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfoArray[i].isConnected()) haveConnectedWifi = true;
            if (netInfoArray[i].getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfoArray[i].isConnected()) haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /* ==== adapter ==== */

    @SuppressWarnings("unchecked")
    private class TrackAdapter extends CursorSectionAdapter {

        /**
         * Rows are grouped by the day of each track's "prijezd" value, and every new day gets its
         * own header row.
         */
        public TrackAdapter(Context context) {
            super(context);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void bindView(View view, Context context, Cursor cursor) {

            // Each row is built from the cursor as a lite track.
            Trasa trasa = TrasyMeta.makeLiteTrasa(cursor);

            TextView arrival = (TextView) view.findViewById(R.id.trackArrival);
            // A private track with an empty arrival place shows the private-route text; otherwise
            // the stored arrival place is shown.
            if (trasa.Soukroma & trasa.MistoPrijezdu.length() == 0) {
                arrival.setText(TextFormatter.formatTrackItemText(trasa.Ukoncena, Utils.getCorrectTime("HH:mm", trasa.Prijezd), getString(R.string.privateRoute)));
            } else {
                arrival.setText(TextFormatter.formatTrackItemText(trasa.Ukoncena, Utils.getCorrectTime("HH:mm", trasa.Prijezd), trasa.MistoPrijezdu));
            }

            ((TextView) view.findViewById(R.id.trackDeparture)).setText(TextFormatter.formatTrackItemText(trasa.Ukoncena, Utils.getCorrectTime("HH:mm", trasa.Vyjezd), trasa.MistoVyjezdu));

            ((ImageView) view.findViewById(R.id.trackState)).setImageResource(trasa.Soukroma ? R.drawable.track_private : R.drawable.track_firm);

            ((TextView) view.findViewById(R.id.trackDistance)).setText(String.format("%.1f", (trasa.DelkaFiremni + trasa.DelkaSoukroma)));

            // onItemClick reads this tag back as the track ID.
            view.setTag(trasa.ID);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getInflater().inflate(R.layout.item_track_list, parent, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // get the divider view and hide it if it is the last item in a section
            View divider = v.findViewById(R.id.divider);
            if (divider != null) {
                // Hides the divider under the last row of a day, meaning the next position is a
                // header; the count check keeps the final row from probing past the end.
                if (getCount() > position + 1 && isSection(position + 1)) {
                    // hide
                    divider.setVisibility(View.INVISIBLE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            return v;
        }

        /**
         * Type 0 is a day header and type 1 a track row, decided by whether the position is a key
         * in the section map.
         */
        @Override
        public int getItemViewType(int position) {
            if (getListSections().containsKey(position))
                return 0;
            return 1;
        }

        /**
         * Keys are positions in the combined list of headers and rows: the number of headers so
         * far plus the number of rows so far. For days A, A, B this gives keys 0 and 3, so the
         * list reads header A, row, row, header B, row.
         */
        @Override
        protected SortedMap<Integer, Object> initializeSections(Cursor source) {
            SortedMap<Integer, Object> outMap = new TreeMap<Integer, Object>();
            String lastDay = "";
            int sections = 0;
            int offsets = 0;
            if (source != null) {
                source.moveToFirst();
                for (int i = 0; i < source.getCount(); i++) {
                    // Each row's day is its "prijezd" time formatted as dd.MM.yyyy, and that text
                    // becomes the header label.
                    final String day = Utils.getCorrectTime("dd.MM.yyyy", source.getString(source.getColumnIndex("prijezd")));
                    // A day already present anywhere in the map gets no second header, so rows of
                    // one day are expected to be adjacent in the cursor.
                    if (!outMap.containsValue(day)) {
                        lastDay = day;
                        outMap.put(sections++ + offsets, lastDay);
                    }
                    offsets++;
                    source.moveToNext();
                }
            }
            return outMap;
        }

        @Override
        protected boolean isSection(int position) {
            return (getItemViewType(position) == 0);
        }

        @Override
        protected void bindSeparatorView(View v, Context context, Object item) {
            ((TextView) v.findViewById(R.id.category)).setText((String) item);
        }

        /**
         * The header rows use their own layout, and bindSeparatorView fills its category text with
         * the day string.
         */
        @Override
        protected View newSeparatorView(Context context, Object item, ViewGroup parent) {
            return getInflater().inflate(R.layout.item_category, parent, false);
        }

    }

}
