/*
 * Shows one stored trasa as an eight-row list and lets the user edit the driver, purpose, jobs,
 * note and private flag before sending the change to the server. The vehicle and trip ids travel
 * in the fragment arguments. The first onResume starts a loader whose id equals the trip id, and
 * onLoadFinished builds trasa from the cursor and seeds the editable copy editTrasa from it. Row
 * clicks open editor activities through the host activity, and handleEditList and handleEdit write
 * returned values only into editTrasa while setting itemEdited. onHeaderRightBtnClick copies
 * editTrasa into trasa and submits it, and onResponse either closes the host activity or shows a
 * mapped error.
 */
package cz.ixvovo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.EditTrasa;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.ToggleSwitcher;

import org.json.JSONObject;

/**
 * UI zobrazení detailu trasy.
 */
public class FragTrackDetail extends FragmentRoot implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener {

    /**
     * Příznak, zda byla některá položka upravena
     */
    private boolean itemEdited;
    /**
     * Editable copy of the fields shown in rows 3–7. It is created from trasa only while it is
     * null, so reloads keep pending changes until onHeaderRightBtnClick copies them back.
     */
    private EditTrasa editTrasa;
    private ListView list;
    /**
     * Replaced in reload. Every row reads trasa or editTrasa from this fragment directly rather
     * than from adapter items.
     */
    private TrackDetailAdapter adapter;

    /**
     * Serves both as the trip id and as the loader id, so onCreateLoader and onLoadFinished
     * recognise their own loader by comparing against this value.
     */
    private int trasaId;
    private int vozidloId;
    /**
     * Last trip read from the content provider. It stays null until the first load finishes, and
     * the adapter reports zero rows while it is null, so getView never runs without it.
     */
    private Trasa trasa;
    private boolean wasEdited;

    /**
     * Host activity cast in onAttach. It stays null if the activity does not implement the
     * interface; onResponse calls it after a successful change.
     */
    private OnSaveChangeListener mActivityListener;
    /**
     * Application context captured in onAttach. onResponse uses its content resolver for the
     * SaveTask rather than the current activity.
     */
    private Context appContext;

    public interface OnTabChangeListener {
        void onTabChange(boolean back);
    }

    /**
     * Implemented by the host activity. onResponse reads and sets the exit flag after the server
     * accepts a change.
     */
    public interface OnSaveChangeListener {
        boolean isPossibleExitActivity();

        void setPossibleExitActivity(boolean isPossibleExit);
    }

    /**
     * Vytvoření instance fragmentu.
     *
     * @param vehicleId ID vozidla
     * @param trackIdID ID trasy
     * @return nová instance
     */
    public static FragTrackDetail newInstance(int vehicleId, int trackIdID) {
        FragTrackDetail f = new FragTrackDetail();

        Bundle args = new Bundle();
        // The keys "vozidloId" and "trackId" must match those read in onCreateView and in the map
        // row click.
        args.putInt("vozidloId", vehicleId);
        args.putInt("trackId", trackIdID);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
        try {
            mActivityListener = (OnSaveChangeListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.track_detail_detail, container, false);

        adapter = new TrackDetailAdapter(getActivity());

        // The inflated layout must contain a ListView with the platform id android.R.id.list.
        list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        vozidloId = getArguments().getInt("vozidloId", 0);
        trasaId = getArguments().getInt("trackId", 0);
        // Makes the next onResume start the loader once; onResume then clears it, so later resumes
        // do not reload.
        check = true;

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the adapter's fixed row order. Rows 1 and 2 are disabled in isEnabled
        // and so never arrive here.
        switch (position) {
            case 0: {
                // Private trips refuse to open the map and show a warning instead.
                if (trasa.Soukroma) {
                    Rtns.ShowAlertDialog(R.string.error, R.string.personalTripMapWarning, getActivity());
                    return;
                }
                // A resource flag chooses the branch; both open the same map screen.
                final boolean useMaps = getResources().getBoolean(R.bool.positionMaps);
                Intent openMapsIntent = null;
                if (useMaps) {
                    // OpenLayersTrackMap opens.
                    openMapsIntent = new Intent(getActivity(), OpenLayersTrackMap.class);
                } else {
                    // OpenLayersTrackMap opens here too.
                    openMapsIntent = new Intent(getActivity(), OpenLayersTrackMap.class);
                }
                openMapsIntent.putExtra("vozidloId", vozidloId);
                openMapsIntent.putExtra("trackId", getArguments().getInt("trackId", 0));
                // Started from the host activity, so request code 6 is delivered to the activity's
                // onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(openMapsIntent, 6);
                break;
            }
            case 3: {
                // Changing the driver here, and the private flag in row 7, requires a finished
                // trip (Ukoncena). The purpose, jobs and note rows have no such check.
                if (trasa.Ukoncena)
                    showEditList(SeznamMeta.TypSeznamu.ridic, editTrasa.ridicId);
                else
                    Rtns.ShowAlertDialog(R.string.error, R.string.trackNotEnded, getActivity());
                break;
            }
            case 4: {
                showEditList(SeznamMeta.TypSeznamu.ucelTrasy, editTrasa.ucel);
                break;
            }
            case 5: {
                showEdit(ActivityEdit.FragEditType.zakazky, editTrasa.zakazky);
                break;
            }
            case 6: {
                showEdit(ActivityEdit.FragEditType.poznamky, editTrasa.poznamka);
                break;
            }
            case 7: {
                if (trasa.Ukoncena) {
                    itemEdited = true;
                    // The toggle changes only editTrasa; trasa stays untouched until
                    // onHeaderRightBtnClick copies the values over.
                    editTrasa.soukroma = !editTrasa.soukroma;
                    adapter.notifyDataSetChanged();
                } else {
                    Rtns.ShowAlertDialog(R.string.error, R.string.trackNotEnded, getActivity());
                }
                break;
            }
        }
    }

    /**
     * Opens the list picker with the list type and the currently selected value, using request
     * code 2 on the host activity. For the driver row the value passed is the driver id; for
     * purpose it is the text itself.
     */
    public void showEditList(SeznamMeta.TypSeznamu typSeznamu, String id) {
        final Intent intent = new Intent(getActivity(), ActivityEditList.class);
        intent.putExtra("type", typSeznamu);
        intent.putExtra("value", id);
        getActivity().startActivityForResult(intent, 2);
    }

    /**
     * Opens the text editor for the note or jobs value with request code 4, which is delivered to
     * the host activity.
     */
    public void showEdit(ActivityEdit.FragEditType typ, String value) {
        final Intent intent = new Intent(getActivity(), ActivityEdit.class);
        intent.putExtra("value", value);
        intent.putExtra("type", typ);
        getActivity().startActivityForResult(intent, 4);
    }

    /**
     * Fixed eight-row layout: 0 places and times, 1 distances, 2 time and speeds, 3–6 driver,
     * purpose, jobs and note, 7 the private switch. Row content comes from fields of the enclosing
     * fragment, and getItem returns null.
     */
    class TrackDetailAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public TrackDetailAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (trasa == null)
                return 0;
            else
                return 8;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each group of positions uses its own layout, matching getItemViewType, so a recycled
            // convertView always contains the views its inflate method looks up.
            switch (position) {
                case 0: {
                    return inflatePosition(position, convertView, parent);
                }
                case 1:
                case 2: {
                    return inflateDistanceTimeGroup(position, convertView, parent);
                }
                case 3:
                case 4:
                case 5:
                case 6: {
                    return inflateRest(position, convertView, parent);
                }
                case 7: {
                    return inflateSwitch(position, convertView, parent);
                }
            }
            // Only reached for positions outside 0–7.
            return null;
        }

        /**
         * Inflate switch.
         */
        private View inflateSwitch(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.item_cost_switch, parent, false);
            // editTrasa may not be loaded yet
            if (editTrasa == null)
                return convertView;
            final TextView titleView = (TextView) convertView.findViewById(R.id.costItemTitle);
            final ToggleSwitcher switcher = (ToggleSwitcher) convertView.findViewById(R.id.costItemSwitch);

            titleView.setText(R.string.privateTrace);

            // Only shows the state. The row click in onItemClick flips editTrasa.soukroma and
            // refreshes the list.
            switcher.setChecked(editTrasa.soukroma);
            return convertView;
        }

        /**
         * Inflate simple layout with title and value.
         */
        private View inflateRest(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.item_track_rest, parent, false);

            final TextView titleView = (TextView) convertView.findViewById(R.id.trackItemTitle);
            final TextView valueView = (TextView) convertView.findViewById(R.id.trackItemValue);
            final ImageView image = (ImageView) convertView.findViewById(R.id.trackItemImage);

            // Rows 3–6 share one layout, so each case sets the image visibility explicitly and a
            // recycled row does not keep the driver row's visible icon.
            if (editTrasa != null) {
                switch (position) {
                    case 3: {
                        image.setVisibility(View.VISIBLE);
                        titleView.setText(R.string.driver);
                        valueView.setText(editTrasa.ridic);
                        break;
                    }
                    case 4: {
                        image.setVisibility(View.INVISIBLE);
                        titleView.setText(R.string.purpose);
                        valueView.setText(editTrasa.ucel);
                        break;
                    }
                    case 5: {
                        image.setVisibility(View.INVISIBLE);
                        titleView.setText(R.string.jobs);
                        // A jobs value equal to the text "null" leaves the value view unchanged
                        // instead of showing that word.
                        if (!editTrasa.zakazky.equals("null"))
                            valueView.setText(editTrasa.zakazky);
                        break;
                    }
                    case 6: {
                        image.setVisibility(View.INVISIBLE);
                        titleView.setText(R.string.note);
                        valueView.setText(editTrasa.poznamka);
                        break;
                    }
                }
            }
            return convertView;
        }

        /**
         * Inflate layout with link - map.
         */
        private View inflatePosition(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_track_place, parent, false);
            }

            final TextView arrivalPlace = ((TextView) convertView.findViewById(R.id.trackItemArrival));
            final TextView departPlace = ((TextView) convertView.findViewById(R.id.trackItemDeparture));
            final boolean isPrivate = trasa.Soukroma;

            // For a private trip with an empty arrival place, the row shows the privateRoute
            // string instead of a blank.
            if (trasa.MistoPrijezdu.length() == 0 & isPrivate) {
                arrivalPlace.setText(getString(R.string.privateRoute));
            } else {
                arrivalPlace.setText(trasa.MistoPrijezdu);
            }
            departPlace.setText(trasa.MistoVyjezdu);

            final TextView arrivalDate = ((TextView) convertView.findViewById(R.id.trackItemArrivalDate));
            final TextView departDate = ((TextView) convertView.findViewById(R.id.trackItemDepartureDate));
            // Both times are formatted by Utils.getCorrectTime with a day.month.year, hour:minute
            // pattern.
            arrivalDate.setText(Utils.getCorrectTime("dd.MM.yyyy, HH:mm", trasa.Prijezd));
            departDate.setText(Utils.getCorrectTime("dd.MM.yyyy, HH:mm", trasa.Vyjezd));

            return convertView;
        }

        /**
         * Inflate layout with distance,time and max speed, with 3 title and values.
         */
        private View inflateDistanceTimeGroup(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null)
                view = mInflater.inflate(R.layout.item_track_distance_time, parent, false);
            else
                view = convertView;

            final TextView titleView1 = (TextView) view.findViewById(R.id.trackItemTitle1);
            final TextView valueView1 = (TextView) view.findViewById(R.id.trackItemValue1);
            final ImageView image = (ImageView) view.findViewById(R.id.trackItemImage);

            switch (position) {
                case 1: {
                    titleView1.setText(R.string.trackDistance);
                    // The total is company plus private distance, rounded to one decimal in the
                    // default locale. For example, 12.34 and 5.0 give "17.3", or "17,3" where the
                    // locale uses a decimal comma.
                    valueView1.setText(TextFormatter.formatTrackDetailText(getActivity(), String.format("%.1f", trasa.DelkaFiremni + trasa.DelkaSoukroma), "km"));
                    final TextView titleView2 = (TextView) view.findViewById(R.id.trackItemTitle2);
                    titleView2.setText(R.string.companyTrack);
                    final TextView valueView2 = (TextView) view.findViewById(R.id.trackItemValue2);
                    valueView2.setText(TextFormatter.formatTrackDetailText(getActivity(), String.format("%.1f", trasa.DelkaFiremni), "km"));
                    final TextView titleView3 = (TextView) view.findViewById(R.id.trackItemTitle3);
                    titleView3.setText(R.string.privateTrack);
                    final TextView valueView3 = (TextView) view.findViewById(R.id.trackItemValue3);
                    valueView3.setText(TextFormatter.formatTrackDetailText(getActivity(), String.format("%.1f", trasa.DelkaSoukroma), "km"));
                    image.setImageResource(R.drawable.ruler_ico);
                    break;
                }
                case 2: {
                    // Splits the duration in milliseconds into whole hours and leftover minutes.
                    // For example, 5,400,000 ms gives hours = 1 and minutes = (5,400,000 −
                    // 3,600,000) / 60,000 = 30, shown with the unit "hod".
                    final int hours = (int) (trasa.getDuration().getTime() / (60 * 60 * 1000));
                    final int minutes = (int) ((trasa.getDuration().getTime() - hours * (60 * 60 * 1000)) / (60 * 1000));
                    titleView1.setText(R.string.trackTime);
                    valueView1.setText(TextFormatter.formatTrackDetailText(getActivity(), TextFormatter.formatValue(hours) + ":" + TextFormatter.formatValue(minutes), "hod"));
                    final TextView titleView2 = (TextView) view.findViewById(R.id.trackItemTitle2);
                    titleView2.setText(R.string.maxSpeed);
                    final TextView valueView2 = (TextView) view.findViewById(R.id.trackItemValue2);
                    valueView2.setText(TextFormatter.formatTrackDetailText(getActivity(), "" + String.format("%d", trasa.MaxRychlost), "km/h"));
                    final TextView titleView3 = (TextView) view.findViewById(R.id.trackItemTitle3);
                    titleView3.setText(R.string.averageSpeed);
                    final TextView valueView3 = (TextView) view.findViewById(R.id.trackItemValue3);
                    // Average speed comes from getAverageSpeed, shown with one decimal; the
                    // maximum speed above is shown as a whole number.
                    valueView3.setText(TextFormatter.formatTrackDetailText(getActivity(), "" + String.format("%.1f", trasa.getAverageSpeed()), "km/h"));
                    image.setImageResource(R.drawable.clock_ico);
                    break;
                }
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns (0–3), or the list
            // could hand a row a recycled view of another layout.
            return 4;
        }

        @Override
        public boolean isEnabled(int position) {
            // The two summary rows are display only, so they are not clickable.
            if (position == 1 || position == 2)
                return false;
            else
                return true;
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0: {
                    return 0;
                }
                case 1:
                case 2: {
                    return 1;
                }
                case 3:
                case 4:
                case 5:
                case 6: {
                    return 2;
                }
                case 7: {
                    return 3;
                }
            }
            return 0;
        }

    }

    /**
     * Nastaví upravovanou trasu a obnoví seznam.
     *
     * @param edit upravovaná trasa
     */
    public void setEditTrasa(EditTrasa edit) {
        // Replaces the pending edits wholesale and redraws. The list stays empty until trasa has
        // loaded.
        editTrasa = edit;
        adapter.notifyDataSetChanged();
    }

    public EditTrasa getEditTrasa() {
        return editTrasa;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int trasaId, Bundle args) {
        // Only the loader whose id equals this trip id is created; any other id gets null.
        if (trasaId == this.trasaId) {
            android.util.Log.d("onLoadFinished", "trackId: " + this.trasaId + ", onCreateLoader");
            return TrasyMeta.getTrasaLoader(this.trasaId, getActivity());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == trasaId) {
            android.util.Log.d("onLoadFinished", "trackId: " + trasaId);
            // An empty cursor leaves trasa and editTrasa unchanged, so the list stays as it was,
            // which is empty on the first load.
            if (cursor.moveToFirst()) {
                android.util.Log.d("onLoadFinished", "trackId: " + trasaId + ", nacteno");
                trasa = TrasyMeta.makeTrasa(cursor);
                // editTrasa is seeded only when absent. A reload after edits, or after
                // setEditTrasa, therefore keeps the edited values instead of overwriting them from
                // the database.
                if (editTrasa == null) {
                    editTrasa = new EditTrasa();
                    editTrasa.poznamka = trasa.Poznamka;
                    editTrasa.ridic = trasa.Ridic;
                    editTrasa.ridicId = trasa.RidicID;
                    editTrasa.soukroma = trasa.Soukroma;
                    editTrasa.ucel = trasa.Ucel;
                    editTrasa.zakazky = trasa.Zakazky;
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public boolean isItemEdited() {
        return itemEdited;
    }

    /**
     * Applies a picked list entry: purpose takes the entry's Hodnota, and the driver takes both
     * Hodnota and ID. Other list types return early without refreshing or marking the trip edited.
     */
    public void handleEditList(Seznam seznam) {
        switch (seznam.typ) {
            case ucelTrasy: {
                editTrasa.ucel = seznam.Hodnota;
                break;
            }
            case ridic: {
                editTrasa.ridic = seznam.Hodnota;
                editTrasa.ridicId = seznam.ID;
                break;
            }
            default: {
                return;
            }
        }
        adapter.notifyDataSetChanged();
        itemEdited = true;
    }

    public void reload() {
        // A fresh adapter is set before reloading. editTrasa is kept, so pending edits survive the
        // reload.
        adapter = new TrackDetailAdapter(getActivity());
        list.setAdapter(adapter);
        reloadTrasa();
    }

    /**
     * Stores the edited text in the matching editTrasa field. itemEdited is set for any type,
     * including types with no case here.
     */
    public void handleEdit(ActivityEdit.FragEditType typ, String value) {
        switch (typ) {
            case poznamky: {
                editTrasa.poznamka = value;
                break;
            }
            case ucelTrasy: {
                editTrasa.ucel = value;
                break;
            }
            case zakazky: {
                editTrasa.zakazky = value;
                break;
            }
        }
        adapter.notifyDataSetChanged();
        itemEdited = true;
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {
    }

    @Override
    public void onUnitChanged() {
    }

    private boolean check;

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to Firebase Analytics on every resume.
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.DetailTrasy.toString(), null);
        android.util.Log.d("FAScreen", "DetailTrasy");

        // Reloads only on the first resume after onCreateView.
        if (check)
            reloadTrasa();
        check = false;
    }

    public void onHeaderRightBtnClick() {
        // Copies every editable field from editTrasa into trasa and clears itemEdited before
        // sending, so both must already be loaded. setZmenaTrasy receives this fragment as
        // listener, so the server reply arrives in onResponse with type zmenaTrasy.
        itemEdited = false;
        trasa.Ridic = editTrasa.ridic;
        trasa.RidicID = editTrasa.ridicId;
        trasa.Poznamka = editTrasa.poznamka;
        trasa.Zakazky = editTrasa.zakazky;
        trasa.Ucel = editTrasa.ucel;
        trasa.Soukroma = editTrasa.soukroma;
        trasa.setZmenaTrasy(getActivity().getSupportFragmentManager(), this, vozidloId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loader is destroyed on pause, and reloadTrasa destroys again before initLoader.
        getActivity().getSupportLoaderManager().destroyLoader(trasaId);
    }

    public void reloadTrasa() {
        // Destroying first makes initLoader create a new loader through onCreateLoader instead of
        // reusing a finished one with the same id.
        getActivity().getSupportLoaderManager().destroyLoader(trasaId);
        getActivity().getSupportLoaderManager().initLoader(trasaId, null, this);
    }

    public Trasa getTrasa() {
        return trasa;
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        switch (type) {
            case trasy: {
                // SaveTask writes a trip list reply to the content provider in the background;
                // onSaveTaskEnd closes the progress dialog when it ends.
                new SaveTask(appContext.getContentResolver(), this, SaveTask.SaveTaskType.trasy).execute(response);
                break;
            }
            case zmenaTrasy: {
                final CallRoot callRoot = NetworkUtils.INSTANCE.parse(response, CallRoot.class);
                android.util.Log.d("ChangeTrasa", "response: " + response);
                final VysledekOperace operace = VysledekOperace.get(callRoot.Status);
                // Status 0 means the change was accepted, and the host activity is closed either
                // way. When the exit flag is not yet set, the code sets it, closes the progress
                // dialog and requests the trip list again with this fragment as listener, so that
                // reply passes through the trasy case above.
                if (callRoot.Status == 0) {
                    if (mActivityListener.isPossibleExitActivity()) {
                        getActivity().finish();
                    } else {
                        getActivity().finish();
                        mActivityListener.setPossibleExitActivity(true);
                        DialogHelper.INSTANCE.dismissProgressDialog();
                        android.util.Log.d("TEST", "TEST - MK9 - Nacitam trasy - zmenaTrasy onResponse FragTrackDetail");
                        getVehicle().getTrasy(getActivity().getSupportFragmentManager(), this);
                    }
                } else {
                    // Any nonzero status is mapped through VysledekOperace to a message, with
                    // unknown results falling back to error_other. The message is shown after the
                    // recordNotSaved string.
                    String error = "";
                    switch (operace) {
                        case Neprihlasen: {
                            error = getString(R.string.userNotLogged);
                            break;
                        }
                        case NepristupneVozidlo: {
                            error = getString(R.string.vehicleNotAvailable);
                            break;
                        }
                        case NeexistujiciTrasa: {
                            error = getString(R.string.routeNotExist);
                            break;
                        }
                        case NepristupnaTrasa: {
                            error = getString(R.string.routeNotAvailable);
                            break;
                        }
                        case NeexistujiciRidic: {
                            error = getString(R.string.driverNotExist);
                            break;
                        }
                        case UzamceneVozidlo: {
                            error = getString(R.string.recordLocked);
                            break;
                        }
                        case NeukoncenaTrasa: {
                            error = getString(R.string.routeUnfinished);
                            break;
                        }
                        default: {
                            error = getString(R.string.error_other);
                            break;
                        }
                    }
                    DialogHelper.INSTANCE.dismissProgressDialog();
                    Rtns.ShowAlertDialog(R.string.error, getString(R.string.recordNotSaved) + " " + error, getActivity());
                }
                break;
            }
        }
    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
        // A failure of any request type closes the progress dialog and shows a generic connection
        // error.
        DialogHelper.INSTANCE.dismissProgressDialog();

        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

    @Override
    public void onSaveTaskEnd(Object data, SaveTask.SaveTaskType type) {
        // Only the trasy save closes the progress dialog; other types are ignored.
        switch (type) {
            case trasy: {
                DialogHelper.INSTANCE.dismissProgressDialog();
                break;
            }
        }
    }

}
