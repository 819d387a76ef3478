/*
 * Runs the screen where a driver signs into a vehicle: it shows the user name, lets the driver
 * pick a business or private trip and a trip purpose, and can write an NFC tag. When the view is
 * created it requests the purpose list. SaveTask stores each network response, and onSaveTaskEnd
 * then reloads the purposes from the content resolver into the ExpandableBoxView. The header's
 * right button calls save. If a purpose was typed in, save first sends a pridatUcel request, and
 * onSaveTaskEnd feeds the new id back into save; otherwise it goes straight to a
 * priraditRidiceUcelTypTrasy SaveTask. An adapter-state broadcast receiver keeps the NFC sections
 * matched to the adapter, while tag write mode links the activity's tagWriteEnabled flag,
 * foreground dispatch and the push dialog.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.ExpandableBoxView;
import cz.ixvovo.android.view.FragHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentVehicleLogin extends FragmentRoot implements View.OnClickListener, KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener {
    /**
     * Purpose entries last loaded from the content resolver; null until the first load finishes.
     * Purpose items in the list use 0-based indexes into this array as their ids, and getUcelId
     * reads it by the selected id.
     */
    private Seznam[] seznams;
    private AlertDialog nfcPushDialog;
    /**
     * Integer.MAX_VALUE lies outside every array index, so the custom entry's id can never clash
     * with a loaded purpose's id.
     */
    private final int addPurposeItemId = Integer.MAX_VALUE; //Id of the custom item for entering a new purpose
    /**
     * Integer.MIN_VALUE is negative, so it cannot match any index id either; getUcelId maps it to
     * purpose id 0.
     */
    private final int noPurposeItemId = Integer.MIN_VALUE; //Id of the "no purpose" item

    /**
     * Registered in onStart and unregistered in onStop, so the NFC sections only react to adapter
     * changes while the fragment is started.
     */
    private final BroadcastReceiver broadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                        // A missing extra falls back to STATE_OFF, which still leads to a refresh
                        // through setupNfc.
                        int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                        switch (state) {
                            case NfcAdapter.STATE_OFF:
                            case NfcAdapter.STATE_ON:
                                setupNfc();
                                break;
                            // Transitional states are ignored so the sections change only once the
                            // adapter has settled on or off.
                            case NfcAdapter.STATE_TURNING_ON:
                            case NfcAdapter.STATE_TURNING_OFF:
                                break;
                        }
                    }
                }
            };

    public static FragmentVehicleLogin newInstance() {
        return new FragmentVehicleLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_vehicle_login, container, false);
        ((ActivityTabHost)getActivity()).showCodeReaderButton();
        result.findViewById(R.id.nfc_push).setOnClickListener(this);
        result.findViewById(R.id.nfc_activate).setOnClickListener(this);
        SharedSettingsHelper sharedSettingsHelper = SharedSettingsHelper.INSTANCE;
        // Falls back to the value stored under "userNameSave" when "jmenoUzivatele" holds an empty
        // string.
        String userName = sharedSettingsHelper.getValueString("jmenoUzivatele");
        if (userName.isEmpty()) {
            userName = sharedSettingsHelper.getValueString("userNameSave");
        }
        TextView nameTextView = ((TextView) result.findViewById(R.id.username));
        nameTextView.setText(userName);

        View buttonBusiness = result.findViewById(R.id.btn_business);
        buttonBusiness.setOnClickListener(this);

        View buttonPrivate = result.findViewById(R.id.btn_private);
        buttonPrivate.setOnClickListener(this);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The reply arrives in onResponse as seznamUceluTrasy, is stored by SaveTask, and fills
        // the purpose list in onSaveTaskEnd.
        Trasa.getSeznamUceluTrasy(getFragmentManager(), this);
        // Restores the choice that save persisted. Only the active button gets a tag here, and
        // isPrivate treats a missing tag on btn_private as business.
        if (SharedSettingsHelper.INSTANCE.getValueBoolean("private", requireContext())) {
            setButtonActive((Button) view.findViewById(R.id.btn_private));
        }
        else {
            setButtonActive((Button) view.findViewById(R.id.btn_business));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        // From API 33 the three-argument overload with a flags value is used; older versions take
        // the two-argument form.
        if(Build.VERSION.SDK_INT >= 33){
            requireActivity().registerReceiver(broadcastReceiver, filter, 4);
        }else{
            requireActivity().registerReceiver(broadcastReceiver, filter);
        }
        // Run on every start, so the header's edit listener is bound again each time this fragment
        // becomes visible.
        setupHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        KJPda.getApplication(). getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.PrihlaseniKVozidlu.toString(), null);
        Log.d("FAScreen", "PrihlaseniKVozidlu");
        // Runs on every resume, so coming back from the NFC settings screen shows the adapter's
        // new state.
        setupNfc();
    }

    @Override
    public void onStop() {
        super.onStop();
        requireActivity().unregisterReceiver(broadcastReceiver);
    }

    private void setupNfc() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        // A null default adapter means the device has no NFC, so every NFC control is hidden.
        if(adapter == null) {
            hideNfcSections();
        } else {
            showNfcSections(adapter);
        }
    }

    private void hideNfcSections() {
        View view = getView();
        // Called from the receiver and onResume, possibly when no view exists; in that case
        // nothing is done.
        if(view == null) {
            return;
        }
        view.findViewById(R.id.nfc_icon).setVisibility(View.GONE);
        view.findViewById(R.id.nfc_hint).setVisibility(View.GONE);
        view.findViewById(R.id.nfc_info).setVisibility(View.GONE);
        view.findViewById(R.id.nfc_activate).setVisibility(View.GONE);
        view.findViewById(R.id.title_nfc_config).setVisibility(View.GONE);
        view.findViewById(R.id.nfc_push).setVisibility(View.GONE);
    }

    private void showNfcSections(NfcAdapter adapter) {
        View view = getView();
        if(view == null) {
            return;
        }
        view.findViewById(R.id.nfc_icon).setVisibility(View.VISIBLE);
        view.findViewById(R.id.nfc_hint).setVisibility(View.VISIBLE);
        // A disabled adapter shows the prompt and button that open the NFC settings; an enabled
        // one shows the tag-writing section instead.
        if(! adapter.isEnabled()) {
            view.findViewById(R.id.nfc_info).setVisibility(View.VISIBLE);
            view.findViewById(R.id.nfc_activate).setVisibility(View.VISIBLE);
            view.findViewById(R.id.title_nfc_config).setVisibility(View.GONE);
            view.findViewById(R.id.nfc_push).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.nfc_info).setVisibility(View.GONE);
            view.findViewById(R.id.nfc_activate).setVisibility(View.GONE);
            view.findViewById(R.id.title_nfc_config).setVisibility(View.VISIBLE);
            view.findViewById(R.id.nfc_push).setVisibility(View.VISIBLE);
        }
    }

    private void setupHeader() {
        // The header is a fragment in the activity's own fragment manager, not this fragment's,
        // and it may be missing, in which case no save button is wired.
        FragHeader fragHeader = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        if (fragHeader != null) {
            fragHeader.setupForEdit();
            fragHeader.setEditListener(new FragHeader.EditListener() {
                @Override
                public void onHeaderRightBtnClick() {
                    // The progress dialog is opened before save; it is dismissed later in
                    // onSaveTaskEnd, the error callbacks, or the empty-purpose check.
                    DialogHelper.INSTANCE.showProgressDialog(R.string.user_settings_loader_saving,getFragmentManager());
                    // Passing null makes getUcelId take the purpose from the current list
                    // selection.
                    save(null);
                }
                @Override
                public void onHeaderLeftBtnClick() {}
            });
        }
    }

    private void showNfcPushConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.driver_registration_scan_nfc_config_section_title);
        builder.setMessage(R.string.driver_registration_scan_nfc_config_dialog_confirm);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The instruction dialog appears only if foreground dispatch was actually turned
                // on.
                if(enableTagWriteMode()) {
                    showNfcPushDialog();
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    private void showNfcPushDialog() {
        // Dismissing an earlier dialog also runs its dismiss listener, which disables write mode
        // before it is enabled for the new one.
        if (nfcPushDialog != null) {
            nfcPushDialog.dismiss();
            nfcPushDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.driver_registration_scan_nfc_config_section_title);
        builder.setMessage(R.string.driver_registration_write_nfc_dialog_description);
        builder.setNegativeButton(R.string.cancel_dialog, null);
        nfcPushDialog = builder.show();
        // Any way the dialog closes (cancel, onWriteTagDone, onPause) ends tag write mode through
        // this listener.
        nfcPushDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                disableTagWriteMode();
            }
        });
    }

    private boolean enableTagWriteMode() {
        boolean result = false;
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
        if (nfc == null) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return result;
        }
        ActivityTabHost currentActivity = (ActivityTabHost)getActivity();
        if (currentActivity == null || currentActivity.isFinishing()) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return result;
        }
        // The system adds the discovered tag's extras to this intent, so it must be mutable.
        int pendingIntentFlag = PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getContext(),
                0,
                new Intent(getContext(), ActivityTabHost.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                pendingIntentFlag);
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter[] filters = new IntentFilter[]{tagDetected};
        // The activity's flag is set together with foreground dispatch, and disableTagWriteMode
        // clears it again.
        currentActivity.tagWriteEnabled = true;
        // Passing null tech lists together with the ACTION_TAG_DISCOVERED filter sends any
        // detected tag to the activity while it is in the foreground.
        nfc.enableForegroundDispatch(currentActivity, pendingIntent, filters, null);
        result = true;
        return result;
    }

    private void disableTagWriteMode() {
        ActivityTabHost currentActivity = (ActivityTabHost)getActivity();
        if (currentActivity == null) {
            return;
        }
        currentActivity.tagWriteEnabled = false;
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getContext());
        // Android allows disableForegroundDispatch only while the activity is resumed, so the call
        // is skipped otherwise; the flag is cleared either way.
        if (nfc != null && currentActivity.isResumed) {
            nfc.disableForegroundDispatch(currentActivity);
        }
    }

    /**
     * Called from outside once a tag has been written. The dialog's dismiss listener calls
     * disableTagWriteMode a second time.
     */
    public void onWriteTagDone() {
        Toast.makeText(getContext(), "OK", Toast.LENGTH_SHORT).show();
        this.disableTagWriteMode();
        if (nfcPushDialog != null) {
            nfcPushDialog.dismiss();
            nfcPushDialog = null;
        }
    }

    @Override
    public void onPause() {
        // Foreground dispatch must be released before the activity leaves the resumed state.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
        if (adapter != null) {
            adapter.disableForegroundDispatch(getActivity());
        }
        if (nfcPushDialog != null) {
            // Dismissing here also clears write mode through the dialog's listener.
            nfcPushDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nfc_activate:
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                break;
            case R.id.nfc_push:
                showNfcPushConfirmDialog();
                break;
            // The two buttons behave as an exclusive pair: the tapped one becomes active and the
            // other inactive, and their Boolean tags record the choice.
            case R.id.btn_business:
                setButtonActive((Button)v);
                setButtonInactive((Button) getView().findViewById(R.id.btn_private));
                break;
            case R.id.btn_private:
                setButtonActive((Button)v);
                setButtonInactive((Button) getView().findViewById(R.id.btn_business));
                break;
            default:
                break;
        }
    }

    private void setButtonActive(Button button){
        button.setBackgroundResource(R.drawable.bg_input);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.InputText));
        // isPrivate reads this tag to find the trip type.
        button.setTag(true);
    }

    private void setButtonInactive(Button button){
        button.setBackgroundResource(R.drawable.bcg_btn);
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.AccentTextColor));
        button.setTag(false);
    }

    @Override
    public void onResponse(JSONObject data, KJPDARequest.KJPDARequestType requestType) {
        // A response that arrives after the fragment has detached is dropped.
        Context context = getContext();
        if (context == null) {
            return;
        }
        switch (requestType) {
            case seznamUceluTrasy:
                // The SaveTask result is delivered back to onSaveTaskEnd with the same type.
                new SaveTask(context.getContentResolver(), this, SaveTask.SaveTaskType.seznamUceluTrasy).execute(data);
                break;

            case pridatUcel:
                new SaveTask(context.getContentResolver(), this, SaveTask.SaveTaskType.pridatUcel).execute(data);
                break;
        }
    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType requestType) {
        // Every network failure closes the progress dialog and shows an alert when a fragment
        // manager is available; NoConnectionError gets its own message.
        DialogHelper.INSTANCE.dismissProgressDialog();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            if (error instanceof NoConnectionError) {
                DialogHelper.INSTANCE.showAlertDialog(R.string.error_connection, R.string.error, 0, -1, null, fragmentManager);
            } else {
                DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, 0, -1, null, fragmentManager);
            }
        }
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, 0, -1, null, fragmentManager);
        }
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
        // Decides whether the result is an error. Null is an error. For pridatUcel, an Integer is
        // the new purpose id and only -1 is an error (result 42 leads to save(42)). Other types
        // treat any nonzero Integer as an error, a Boolean false is an error, and any other
        // non-null object counts as success.
        boolean error = result == null;
        if (result instanceof Integer) {
            if (type == SaveTask.SaveTaskType.pridatUcel) {
                error = (((Integer) result).intValue() == -1);
            } else {
                error = (((Integer) result).intValue() != 0);
            }
        } else if (result instanceof Boolean) {
            error = !((Boolean) result);
        }

        if (error) {
            DialogHelper.INSTANCE.dismissProgressDialog();
            DialogHelper.INSTANCE.showAlertDialog(R.string.error_try_again, R.string.error, 0, -1, null, getFragmentManager());
            return;
        }
        Context mContext = getContext();
        if (mContext != null) {
            switch (type) {
                case seznamUceluTrasy:
                    // The list comes from the content resolver rather than from the response, so
                    // it shows exactly what SaveTask stored.
                    seznams = SeznamMeta.getSeznamOf(mContext.getContentResolver(), SeznamMeta.TypSeznamu.ucelTrasy);
                    fillPurposeList(seznams);
                    break;

                case pridatUcel:
                    seznams = SeznamMeta.getSeznamOf(mContext.getContentResolver(), SeznamMeta.TypSeznamu.ucelTrasy);
                    fillPurposeList(seznams);
                    // The new purpose id goes to save, where getUcelId returns it in place of the
                    // list selection.
                    save((Integer)result);
                    break;

                // After the driver is assigned, the activity hides this fragment and is notified
                // of the change.
                case priraditRidiceUcelTypTrasy:
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        ((ActivityTabHost)activity).hideVehicleLoginFragment(true);
                        ((ActivityTabHost)activity).notifyActivity(true);
                    }
                    break;

                default:
                    break;
            }
        }
        // Also runs when the fragment has no context, so the progress dialog never stays open
        // after a successful task.
        DialogHelper.INSTANCE.dismissProgressDialog();
    }

    @Override
    public void onUnitChanged() {

    }

    /**
     * Rebuilds the list in fixed order: the "no purpose" item, then the editable entry, then one
     * item per purpose with its array index as id.
     */
    private void fillPurposeList(Seznam[] array) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        ExpandableBoxView list = (ExpandableBoxView) rootView.findViewById(R.id.purpose_list);
        if (list == null) {
            return;
        }
        list.clear();
        list.addItem(noPurposeItemId, getString(R.string.driver_registration_purpose_none));
        EditText addPurpose = getAddPurposeView();
        addPurpose.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // IME_ACTION_NONE closes the keyboard and consumes the event; other actions fall
                // through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_NONE){
                    Utils.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });
        list.addCustomItem(addPurposeItemId, addPurpose);

        // With no loaded purposes the list keeps only the two fixed items.
        if (array == null || array.length <= 0) {
            return;
        }

        for (int i = 0; i < array.length; i++) {
            list.addItem(i, array[i].Hodnota);
        }
    }

    private EditText getAddPurposeView() {
       // A new EditText is inflated with no parent each time, since fillPurposeList clears the
       // list and adds the entry again.
       return (EditText) LayoutInflater.from(getContext()).inflate(R.layout.add_purpose_item, null, false);
    }

    /**
     * ucelId is either null, so the selection is used, or the id of a purpose that was just added.
     */
    public void save(Integer ucelId) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        ExpandableBoxView purposeList = (ExpandableBoxView) rootView.findViewById(R.id.purpose_list);
        if (purposeList == null) {
            return;
        }
        // When the editable entry is selected, a typed purpose must be created on the server
        // before the driver can be assigned.
        if (purposeList.getSelectedId() == addPurposeItemId) {
            final String purpose = ((EditText)purposeList.getSelectedViewById(addPurposeItemId)).getText().toString();
            // An empty text stops the flow: the progress dialog is closed and a validation alert
            // is shown.
            if (purpose.isEmpty()) {
                DialogHelper.INSTANCE.dismissProgressDialog();
                DialogHelper.INSTANCE.showAlertDialog(R.string.driver_registration_validation_no_purpose_selected, R.string.error, 0, -1, null, getFragmentManager());
            } else {
                try {
                    // The typed text is stored under "purpose_waiting_for_id" before the request
                    // is sent.
                    SharedSettingsHelper.INSTANCE.saveValueString("purpose_waiting_for_id", purpose);
                    JSONObject data = new JSONObject();
                    data.put("ucel", purpose);
                    NetworkUtils.INSTANCE.makeRequest(data, this, KJPDARequest.KJPDARequestType.pridatUcel);
                } catch (JSONException e) {
                    onSaveTaskEnd(false, SaveTask.SaveTaskType.pridatUcel);
                    e.printStackTrace();
                }
            }
            // Assignment goes on only when onSaveTaskEnd calls save again with the new id.
            return ;
        }

        try {
            boolean privateOrBusiness = isPrivate();
            // Persisted so that onViewCreated can restore the trip type next time.
            SharedSettingsHelper.INSTANCE.saveValueBoolean("private", privateOrBusiness);
            // The confirmation dialog is shown before the save task runs, so it appears whatever
            // the task's outcome.
            showSentDialog();
            JSONObject data = new JSONObject();
            data.put("vozidlo_id", getVozidloId());
            data.put("ucel_id", getUcelId(ucelId));
            data.put("soukroma_trasa", privateOrBusiness);
            // No content resolver is passed for this task type; the request data travels in the
            // JSON object.
            new SaveTask(null, this, SaveTask.SaveTaskType.priraditRidiceUcelTypTrasy).execute(data);
        } catch (JSONException e) {
            // A JSON failure goes through onSaveTaskEnd with false, so the user sees the same
            // error alert as for a failed task.
            onSaveTaskEnd(false, SaveTask.SaveTaskType.priraditRidiceUcelTypTrasy);
            Log.e("vozidlo", "error", e);
        }
    }

    private void showSentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.settings_saved)
                .setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the vehicle held by the activity, falling back to the selected vehicle from
     * VozidloMeta; returns -1 when the host is not ActivityTabHost.
     */
    private int getVozidloId() {
        if (getActivity() instanceof ActivityTabHost) {
            if (((ActivityTabHost)getActivity()).vozidlo != null) {
                return ((ActivityTabHost)getActivity()).vozidlo.ID;
            } else {
                return VozidloMeta.getVybraneVozidlo().ID;
            }
        }
        return -1;
    }

    /**
     * Example: "no purpose" gives 0; selecting item 2 whose entry has ID "17" gives 17; an ID that
     * does not parse gives -1. An explicit eventUcelId is returned first.
     */
    private int getUcelId(Integer eventUcelId) {
        if (eventUcelId != null) {
            return eventUcelId.intValue();
        }
        View rootView = getView();
        if (rootView == null) {
            return -1;
        }
        ExpandableBoxView purposeList = (ExpandableBoxView) rootView.findViewById(R.id.purpose_list);
        int ucelId = -1;
        if (purposeList.getSelectedId() == noPurposeItemId) {
            return 0;
        }
        int index = purposeList.getSelectedId();
        // The selected id is used directly as an array index, so this relies on seznams having
        // been loaded and on a purpose item being selected.
        Seznam seznam = seznams[index];
        try {
            ucelId = Integer.parseInt(seznam.ID);
        } catch (NumberFormatException E) {
            ucelId = -1;
        }
        return ucelId;
    }

    private boolean isPrivate() {
        View rootView = getView();
        if (rootView == null) {
            return false;
        }
        View button = rootView.findViewById(R.id.btn_private);
        Object tag = button.getTag();
        // A missing tag means the private button was never set active, which is read as a business
        // trip.
        return (tag != null && ((Boolean)tag).booleanValue());
    }
}
