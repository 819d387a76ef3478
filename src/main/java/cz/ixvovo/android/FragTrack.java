/*
 * Shows one track of one vehicle as two switchable tabs, a detail fragment and a graph fragment,
 * swapped into R.id.tabcontent through the child fragment manager. onCreateView reads the track
 * and vehicle IDs from the arguments, wires the header (portrait only) and the two tab buttons,
 * and sends a seznamBodu request. It then calls replaceFragments, which opens the detail tab
 * first. Network responses go to SaveTask, which writes them through the content resolver; when a
 * trasy save finishes, control goes back to the activity's left header button handler. The host
 * activity must implement the three listener types cast in onAttach.
 */
package cz.ixvovo.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.OnBeforeTabChangedListener;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.view.FragHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class FragTrack extends Fragment
        implements KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener,
        GoogleMap.OnMarkerClickListener, FragHeader.EditListener,
        DialogInterface.OnClickListener, TabHost.OnTabChangeListener,
        OnBeforeTabChangedListener {
    public Vozidlo vozidlo;

    /**
     * Header button clicks received here are forwarded to this listener, which is the host
     * activity.
     */
    FragHeader.EditListener mHeaderListener;

    private FragTrackDetail mFragTrackDetail;
    private FragTrackGraph mFragTrackGraph;

    public ImageButton mButtonTrackDetail;
    public ImageButton mButtonTrackGraph;

    private FragHeader mHeader;

    /**
     * Checked by the dialog's negative button: while true, that button only clears it instead of
     * closing the activity.
     */
    private boolean mIsChangingTab;
    FragTrackDetail.OnSaveChangeListener mActivityListener;
    FragTrackDetail.OnTabChangeListener mTabChangeListener;

    private int mVozidloID;
    private int mTrackID;

    /**
     * Static, so its value is shared by every instance: true after the detail tab is shown, false
     * after the graph tab is shown.
     */
    private static boolean detailSended = false;

    /**
     * The IDs go into the arguments bundle so they survive fragment recreation; onCreateView reads
     * them back and falls back to 0 if a key is absent.
     */
    public static FragTrack newInstance(int trasaID, int vozidloID) {
        FragTrack f = new FragTrack();
        Bundle args = new Bundle();
        args.putInt("trackId", trasaID);
        args.putInt("vozidloId", vozidloID);
        f.setArguments(args);
        return f;
    }

    public interface OnGetHeader {
        FragHeader getHeader();
    }

    public interface OnSaveChangeListener {
        void setPossibleExitActivity();

        boolean isPossibleExitActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the activity does not implement that interface,
        // so attaching to any other activity fails here.
        mHeaderListener = (FragHeader.EditListener) activity;
        mActivityListener = (FragTrackDetail.OnSaveChangeListener) activity;
        mTabChangeListener = (FragTrackDetail.OnTabChangeListener) activity;
    }

    /**
     * True while the detail tab is showing. It starts false, so the first replaceFragments call
     * opens the detail tab.
     */
    private boolean mIsTabTrack;

    public boolean isTabTrack() {
        return mIsTabTrack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout_ attributes on the layout's root are not resolved
        // against the container.
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.track_detail, null);

        mVozidloID = getArguments().getInt("vozidloId", 0);
        mTrackID = getArguments().getInt("trackId", 0);
        Log.e("FragTrack.java", "vozidlo ID: " + mVozidloID + ", track ID: " + mTrackID);

        // The header is only looked up in portrait; in landscape mHeader stays null and header
        // clicks never reach this fragment.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // get header
            mHeader = (FragHeader) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
            if (mHeader != null) {
                mHeader.setupForEditTrack();
                mHeader.setEditListener(this);
            }
        }
        mButtonTrackDetail = (ImageButton) view.findViewById(R.id.button_track_detail);
        mButtonTrackGraph = (ImageButton) view.findViewById(R.id.button_track_graph);

        // Acts only when the graph is showing: replaceFragments flips to detail, then the activity
        // is told the detail tab (true) is active.
        mButtonTrackDetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!mIsTabTrack) {
                    replaceFragments();
                    mTabChangeListener.onTabChange(true);
                }
            }
        });

        mButtonTrackGraph.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mIsTabTrack) {
                    // Unsaved edits in the detail tab block the switch; a warning dialog tagged
                    // "trackEdited" is shown and the detail tab stays.
                    if (mFragTrackDetail.isItemEdited()) {
                        mActivityListener.setPossibleExitActivity(false);
                        DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg, R.string.warning, "trackEdited", getActivity().getSupportFragmentManager());
                        return;
                    } else {
                        replaceFragments();
                        mTabChangeListener.onTabChange(false);
                    }
                }
            }
        });

        // JSONException can only come from the put calls, in which case no request is sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trasa_id", mTrackID);
            jsonObject.put("vozidlo_id", mVozidloID);
            NetworkUtils.INSTANCE.makeRequest(jsonObject, this, KJPDARequest.KJPDARequestType.seznamBodu);
            Log.e("FragTrackGraph", "request seznamBodu - trasa_id: " + mTrackID);
        } catch (JSONException e) {
            Log.e("ActivityTrackDetail", "error json", e);
        }

        // Because mIsTabTrack is still false, this opens the detail tab.
        replaceFragments();

        return view;
    }

    /**
     * Toggles tabs: whichever tab is showing, a new instance of the other fragment is created and
     * replaces it, so the state of the previous child is dropped. For example, with detail showing
     * (true), a new graph fragment is created and the flag becomes false. commitAllowingStateLoss
     * lets the call succeed after the state is saved, but the change may be lost if the activity
     * is restored.
     */
    public void replaceFragments() {
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        if (mIsTabTrack) {
            mFragTrackGraph = FragTrackGraph.newInstance(mTrackID);
            Log.e("replaceFragments", "mFragTrackGraph - mTrackID: " + mTrackID);
            ft.replace(R.id.tabcontent, mFragTrackGraph);
            Log.e("FragTrackGraph", "replaceFragments - mFragTrackGraph");
            mIsTabTrack = false;
            setButtonTrackGraphActive();
            detailSended = false;
        } else {
            mFragTrackDetail = FragTrackDetail.newInstance(mVozidloID, mTrackID);
            Log.e("replaceFragments", "mFragTrackDetail - mVozidloID: " + mVozidloID + ", mTrackID: " + mTrackID);
            Log.e("FragTrackGraph", "replaceFragments - mFragTrackDetail");
            ft.replace(R.id.tabcontent, mFragTrackDetail);
            mIsTabTrack = true;
            setButtonTrackDetailActive();
            if (detailSended == false) {
                detailSended = true;
            }
        }
        ft.commitAllowingStateLoss();
        Log.e("FragTrackGraph", "replaceFragments - done");
    }

    /**
     * Returns the field of the tab currently showing; each field holds the instance created by the
     * most recent switch to that tab.
     */
    public Fragment getCurrentFragDetail() {
        if (mIsTabTrack) {
            return mFragTrackDetail;
        }
        return mFragTrackGraph;
    }

    /**
     * The active tab's button is dimmed to 0.9 alpha and the other is shown at full opacity.
     */
    public void setButtonTrackDetailActive() {
        mButtonTrackDetail.setAlpha(0.9F);
        mButtonTrackGraph.setAlpha(1F);
    }
    public void setButtonTrackGraphActive() {
        mButtonTrackDetail.setAlpha(1F);
        mButtonTrackGraph.setAlpha(0.9F);
    }

    /**
     * Returning false leaves the map's default marker behaviour (centering and the info window) in
     * place.
     */
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {
    }

    @Override
    public void onHeaderLeftBtnClick() {
        mHeaderListener.onHeaderLeftBtnClick();
    }

    @Override
    public void onHeaderRightBtnClick() {
        mHeaderListener.onHeaderRightBtnClick();
    }

    /**
     * Each case re-checks getActivity() because a response can arrive after the fragment has been
     * detached; without the check, getContentResolver or finish would be called on null.
     */
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
        switch (requestType) {
            case trasy:
                Log.e("onLoadFinished", "onResponse: new SaveTask");
                if (getActivity() == null) {
                    break;
                }
                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.trasy).execute(response);
                break;
            case zmenaTrasy:
                // A Status of 0 closes the activity after the progress dialog is dismissed; any
                // other status only dismisses the dialog.
                CallRoot callRootResponse = NetworkUtils.INSTANCE.parse(response, CallRoot.class);
                DialogHelper.INSTANCE.dismissProgressDialog();
                if (callRootResponse.Status == 0 && getActivity() != null) {
                    getActivity().finish();
                }
                break;
            case seznamBodu:
                Log.e("FragTrackGraph", "onResponse seznamBodu - trasa_id: " + mTrackID);
                Log.e("onLoadFinished", "bodyGrafy: " + response.toString());
                if (getActivity() == null) {
                    break;
                }
                // The track ID is passed with the response so the saved points are tied to this
                // track.
                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamBodu).execute(response, mTrackID);
                break;
            default:
                break;
        }
    }

    /**
     * Any failed request ends the same way: the progress dialog is dismissed and a generic
     * connection error alert is shown.
     */
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType requestType) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        Log.e("ActivityTrackDetail", "error", error);
    }

    public void onTabChanged(String tabId) {
    }

    /**
     * The positive button goes to the activity's right header button handler. The negative button
     * closes the activity unless a tab change is flagged, in which case it only clears the flag.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onHeaderRightBtnClick();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (!mIsChangingTab) {
                    getActivity().finish();
                } else {
                    mIsChangingTab = false;
                }
                break;
        }
    }

    /**
     * A finished seznamBodu save needs no action here. A finished trasy save dismisses the
     * progress dialog and hands control to the activity's left header button handler.
     */
    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType saveTaskType) {
        switch (saveTaskType) {
            case seznamBodu:

                break;
            case trasy:
                DialogHelper.INSTANCE.dismissProgressDialog();
                onHeaderLeftBtnClick();
                break;
        }
    }

    public void beforeTabChanged(String tabId) {
    }

    public void beforeTabChanged(int position) {
    }
}
