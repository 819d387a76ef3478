/*
 * Shows one track of one vehicle in two tabs: a detail fragment where the track can be edited, and
 * a graph fragment, both built from the vehicle and track ids in the launching intent. On each
 * resume it asks the server for the track's point list and hands the JSON answer to a SaveTask
 * that writes it through the content resolver. Leaving with unsaved edits, by back press or by
 * switching to the graph tab, raises a confirm dialog tagged "trackEdited", and mIsChangingTab
 * records which of the two raised it. Header buttons, dialog buttons and activity results are
 * routed to whichever fragment is found under the current tab tag.
 */
package cz.ixvovo.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.OnBeforeTabChangedListener;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.EditTrasa;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.FragmentTabHostBefore;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTrackDetail extends ActivityRoot implements KJPDARequest.KJPDAListener,
        SaveTask.OnSaveTaskEndListener, GoogleMap.OnMarkerClickListener, FragHeader.EditListener,
        DialogInterface.OnClickListener, TabHost.OnTabChangeListener, OnBeforeTabChangedListener,
        FragTrackDetail.OnSaveChangeListener {

    public FragmentTabHostBefore tabhost;
    public Vozidlo vozidlo;

    /**
     * Found only in portrait, so it stays null in landscape and every use checks for null.
     */
    private FragHeader mHeader;
    /**
     * True while a save prompt raised by a tab switch is pending; only the negative dialog button
     * clears it, and it decides whether "no" or a graph-tab save closes the activity.
     */
    private boolean mIsChangingTab;

    public interface OnTrackLoadCompleteListener {
        void onTrackLoadComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_detail);

        // The header fragment is looked up only in portrait orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mHeader = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
            if (mHeader != null) {
                mHeader.setupForEditTrack();
                mHeader.setEditListener(this);
            }
        }

        tabhost = (FragmentTabHostBefore) findViewById(android.R.id.tabhost);
        tabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabhost.setOnTabChangedListener(this);
        tabhost.setOnBeforeTabChangedListener(this);

        // Both tabs get the same argument bundle; a missing extra becomes id 0.
        Bundle args = new Bundle();
        args.putInt("vozidloId", getIntent().getIntExtra("vozidloId", 0));
        args.putInt("trackId", getIntent().getIntExtra("trackId", 0));

        // The tab tags "0" and "1" double as tab indices: beforeTabChanged tests for "1", and
        // onHeaderRightBtnClick looks up the detail fragment by "0".
        tabhost.addTab(
                tabhost.newTabSpec("0").setIndicator(createTabView(R.drawable.nav_ico_list, true)),
                FragTrackDetail.class, args);

        tabhost.addTab(
                tabhost.newTabSpec("1").setIndicator(createTabView(R.drawable.nav_ico_graph, false)),
                FragTrackGraph.class, args);

    }

    /**
     * Builds a tab indicator half the screen wide, so the two tabs fill the width; for example, a
     * 1080 px screen gives each tab 540 px. The strip under the icon is set INVISIBLE rather than
     * GONE, so it keeps its space in the layout.
     */
    private View createTabView(int icoResId, boolean isStripVisible) {

        // Passing the parent with attach false lets the layout's parameters resolve without adding
        // the view to the tab content.
        RelativeLayout tabView = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.tab_track_item,
                tabhost.getTabContentView(), false);

        float width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width / 2), KJPda.convertToDp(72.0F));
        tabView.setLayoutParams(params);

        ImageView imgTab = (ImageView) tabView.findViewById(R.id.tabImage);
        imgTab.setImageResource(icoResId);

        ImageView imgStrip = (ImageView) tabView.findViewById(R.id.tabStrip);
        imgStrip.setVisibility(isStripVisible ? View.VISIBLE : View.INVISIBLE);

        return tabView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        FragmentManager fm = getSupportFragmentManager();
        // The edit is saved only when the detail tab is current; onRestoreInstanceState reads it
        // back under the same "edit" key.
        Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
        if (fragment instanceof FragTrackDetail) {
            FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
            outState.putSerializable("edit", fTrackDetail.getEditTrasa());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // sahne body z info o trase
        JSONObject data = new JSONObject();
        try {
            // Runs on every resume, not only on first start, so the points are fetched again
            // whenever the activity returns to the foreground.
            data.put("trasa_id", getIntent().getIntExtra("trackId", 0));
            data.put("vozidlo_id", getIntent().getIntExtra("vozidloId", 0));
            NetworkUtils.INSTANCE.makeRequest(data, this, KJPDARequest.KJPDARequestType.seznamBodu);
        } catch (JSONException e) {
            // On a JSON error no request is sent; the error is only logged.
            Log.e("ActivityTrackDetail", "error json", e);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The key is present only if the detail tab was current when the state was saved.
        if (savedInstanceState.containsKey("edit")) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
            if (fragment instanceof FragTrackDetail) {
                FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
                EditTrasa edit = (EditTrasa) savedInstanceState.getSerializable("edit");
                fTrackDetail.setEditTrasa(edit);
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
        if (fragment instanceof FragTrackDetail) {
            FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
            // With unsaved edits the prompt replaces the back action; the answer arrives in
            // onClick.
            if (fTrackDetail.isItemEdited()) {
                // dotazat se na ulozeni
                DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg, R.string.warning,
                        "trackEdited", getSupportFragmentManager());
            } else {
                super.onBackPressed();
            }
        } else if (fragment instanceof FragTrackGraph) {
            // If neither fragment is found under the current tag, the press does nothing.
            super.onBackPressed();
        }
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        // The seznamBodu and trasy answers are persisted by a SaveTask, whose end is reported to
        // onSaveTaskEnd. A zmenaTrasy answer closes the activity on Status 0; any other status
        // leaves it open without a message.
        switch (type) {
            case seznamBodu:
                Log.e("ActivityTrackDetail", "bodyGrafy: " + response.toString());
                SaveTask saveTask = new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamBodu);
                saveTask.execute(response);
                break;
            case trasy:
                Log.e("ActivityTrackDetail", "onResponse: new SaveTask");
                SaveTask saveTask1 = new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.trasy);
                saveTask1.execute(response);
                break;
            case zmenaTrasy:
                CallRoot result = NetworkUtils.INSTANCE.parse(response, CallRoot.class);
                if (result.Status == 0) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
        // Dismisses the progress dialog before showing the connection error alert.
        DialogHelper.INSTANCE.dismissProgressDialog();
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
        Log.e("ActivityTrackDetail", "error", error);
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {

    }

    @Override
    public void onSaveTaskEnd(Object resultObject, SaveTask.SaveTaskType taskType) {
        // Only the end of a trasy save is acted on: it reuses the left header handler to reset the
        // header and reload the detail fragment. The end of a seznamBodu save is ignored.
        switch (taskType) {
            case trasy:
                DialogHelper.INSTANCE.dismissProgressDialog();
                onHeaderLeftBtnClick();
                break;
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {

        // Returning false lets the map apply its default marker click behaviour.
        return false;
    }

    @Override
    public void beforeTabChanged(int newTabIndex) {
        // Index 1 is the graph tab; the prompt appears only when leaving an edited detail tab.
        if (newTabIndex == 1) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
            if (fragment instanceof FragTrackDetail) {
                FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
                if (fTrackDetail.isItemEdited()) {
                    mIsChangingTab = true;
                    // dotazat se na ulozeni
                    DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg,
                            R.string.warning, "trackEdited",
                            getSupportFragmentManager());
                }
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    @Override
    public void beforeTabChanged(String newTabId) {
        // Same check as the index variant, keyed by the tab tag "1".
        if (newTabId.equals("1")) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
            if (fragment instanceof FragTrackDetail) {
                FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
                if (fTrackDetail.isItemEdited()) {
                    mIsChangingTab = true;
                    // dotazat se na ulozeni
                    DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg,
                            R.string.warning, "trackEdited",
                            getSupportFragmentManager());
                }
            }
        }
    }

    @Override
    public boolean isPossibleExitActivity() {
        // Exit is reported as not possible while a tab-switch prompt is pending.
        return !mIsChangingTab;
    }

    @Override
    public void setPossibleExitActivity(boolean isPossible) {
        // nic nedelat
    }

    @Override
    public void onHeaderLeftBtnClick() {

        if (mHeader != null) {
            // Puts the header back into its edit-track state before the current fragment is
            // reloaded.
            mHeader.setupForEditTrack();
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
        if (fragment instanceof FragTrackDetail) {
            FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
            fTrackDetail.reload();
        } else if (fragment instanceof FragTrackGraph) {
            FragTrackGraph fTrackGraph = (FragTrackGraph) fragment;
        }
    }

    /**
     * Also reached from the positive dialog button and from the left-button path, so it must cope
     * with either tab being current.
     */
    @Override
    public void onHeaderRightBtnClick() {

        if (mHeader != null) {
            mHeader.setupForEditTrack();
        }


        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
        if (fragment instanceof FragTrackDetail) {
            FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
            // On the detail tab the fragment itself performs the save.
            fTrackDetail.onHeaderRightBtnClick();
        } else if (fragment instanceof FragTrackGraph) {
            // On the graph tab with no pending tab switch there is nothing to save, so the
            // activity closes. Otherwise the prompt came from leaving the detail tab, and the
            // detail fragment, looked up by its tag "0", saves.
            if (!mIsChangingTab) {
                finish();
            } else {
                FragTrackDetail fTrackDetail = (FragTrackDetail) getSupportFragmentManager()
                        .findFragmentByTag("0");
                fTrackDetail.onHeaderRightBtnClick();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Checked before the data test, so this error shows even when the result carries no
        // extras.
        if (requestCode == 6 && resultCode == 2) {
            Rtns.ShowAlertDialog(R.string.error, R.string.routeHasNotValidPoints, this);
        }

        // Only results that carry a "data" extra are handled below.
        if (data != null && data.hasExtra("data")) {
            switch (requestCode) {
                case 2:
                    // Request 2 with RESULT_OK opens the purpose editor with an empty value; any
                    // other result code applies the Seznam item picked from the list.
                    if (resultCode == Activity.RESULT_OK) { // edit
                        FragmentManager fm = getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
                        if (fragment instanceof FragTrackDetail) {
                            FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
                            fTrackDetail.showEdit(ActivityEdit.FragEditType.ucelTrasy, "");
                        }
                    } else { // vybrat ze seznamu
                        FragmentManager fm = getSupportFragmentManager();
                        Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
                        if (fragment instanceof FragTrackDetail) {
                            FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
                            fTrackDetail.handleEditList((Seznam) data.getSerializableExtra("data"));
                        }
                    }
                    break;
                case 4:
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentByTag(tabhost.getCurrentTabTag());
                    if (fragment instanceof FragTrackDetail) {
                        // Request 4 with result code -2 reopens the purpose list with the current
                        // purpose.
                        if (resultCode == -2) {
                            FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
                            fTrackDetail.showEditList(SeznamMeta.TypSeznamu.ucelTrasy,
                                    fTrackDetail.getEditTrasa().ucel);
                        } else {
                            FragTrackDetail fTrackDetail = (FragTrackDetail) fragment;
                            // Any other result code is used as an ordinal of FragEditType; for
                            // example, code 0 selects the first constant. A code outside the
                            // enum's range throws ArrayIndexOutOfBoundsException.
                            fTrackDetail.handleEdit(ActivityEdit.FragEditType.values()[resultCode], data.getStringExtra("data"));
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive saves through the right header button. Negative closes the activity when
        // leaving, or clears the tab-switch flag so that exit is possible again. Other buttons are
        // ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onHeaderRightBtnClick();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (!mIsChangingTab) {
                    finish();
                } else {
                    mIsChangingTab = false;
                }
                break;
        }
    }
}
