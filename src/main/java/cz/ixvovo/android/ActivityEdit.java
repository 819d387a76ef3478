/*
 * Lets the user edit one value, chosen by the FragEditType passed in the launching intent. Text
 * and number fields go back to the caller through setResult, while odometer and fuel-tank values
 * are validated and sent to the server through the selected vehicle. onCreate picks the layout,
 * input type and hint, and fuel screens then load the tank states in two chained requests answered
 * in the KJPDA onResponse. The header's right button or the Enter key submits the value. Static
 * fields outlive each launch and remember the last vehicle id, the last values and whether the
 * screen was left with Back, so a reopened screen can offer the previous value as its hint.
 */
package cz.ixvovo.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;

import java.text.DecimalFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley's Response listeners serve only the reverse geocoding of the place field, while
 * KJPDAListener receives the vehicle requests (tank states, odometer and tank saves); the
 * GoogleApiClient callbacks are empty.
 */
@SuppressWarnings("WeakerAccess")
public class ActivityEdit extends FragmentActivity implements FragHeader.EditListener, View.OnKeyListener,
        View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener, KJPDARequest.KJPDAListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    private final static String TAG = "ActivityEdit";
    /**
     * Vehicle id recorded when the odometer screen was last saved or left with Back; it is
     * compared with idVozidlaSoucasneT to decide whether predchoziTachometr still belongs to the
     * same vehicle.
     */
    private static int idVozidlaPredchoziT = 0;
    /**
     * Same as the odometer id above, but for the tank screen and the remembered tank states.
     */
    private static int idVozidlaPredchoziN = 0;
    /**
     * Vehicle id from the current intent's "id" extra (1 if absent); it is static so handleEdit
     * and onBackPressed can copy it into the previous id.
     */
    private static int idVozidlaSoucasneT = 0;
    private static int idVozidlaSoucasneN = 0;
    /**
     * Tank states remembered between launches in display form with the locale separator; they
     * start as an empty string until first set.
     */
    private static String predchoziNadrzPrimarni = "";
    private static String predchoziNadrzSekundarni = "";
    private static String predchoziTachometr = "";
    /**
     * True when the last odometer or tank screen was closed with Back, and false after a value
     * passes validation in handleEdit; only when it is true does onCreate consider
     * predchoziTachometr for the odometer hint.
     */
    private static boolean zpet = false;
    /**
     * Decimal separator of the default locale, e.g. ',' in a Czech locale; values are shown with
     * it and converted back to '.' before parsing.
     */
    private final char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    private FragHeader header;
    private EditText edit;
    private EditText editDecimal;
    private EditText editDecimalSecondary;
    private FragEditType type;
    /**
     * Value passed by the caller; it is used as the hint and returned unchanged when the user
     * submits an empty text field.
     */
    private String value;
    /**
     * Tank descriptions parsed from the stavNadrze response; they stay null until that response
     * arrives or when the vehicle reports no such tank.
     */
    private Vozidlo.Nadrz nadrzPrimarni;
    private Vozidlo.Nadrz nadrzSekundarni;
    /**
     * These start from the intent extras and are replaced first by the current tank state, then by
     * the last-trip state as the two requests answer; they serve as hints and as fallbacks for
     * empty fields.
     */
    private String stavNadrzePrimarni; // Stav primární nádrže
    private String stavNadrzeSekundarni; // Stav sekundární nádrže
    /**
     * Set just before a tank save is sent and cleared when its response or a validation failure
     * comes back; onResponse finishes the screen only when both are false, so with two tanks it
     * waits for both saves.
     */
    private boolean editPrimarni = false;
    private boolean editSekundarni = false;
    /**
     * Built only for the place field; it is connected in onResume and disconnected in onPause, and
     * nothing reacts to its callbacks.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply type, because switching on a null enum throws
        // NullPointerException.
        type = (FragEditType) this.getIntent().getSerializableExtra("type");
        value = this.getIntent().getStringExtra("value");
        stavNadrzePrimarni = this.getIntent().getStringExtra("stavNadrzePrimarni");
        stavNadrzeSekundarni = this.getIntent().getStringExtra("stavNadrzeSekundarni");

        Log.d(TAG, value + " / " + this.getIntent().getStringExtra("value2"));

        // Only the fuel layout has the secondary decimal field, so editDecimalSecondary can be
        // null for other types; that is why its key listener is attached behind a null check.
        setContentView((type == FragEditType.nadrz) ? R.layout.fragment_edit_fuel : R.layout.fragment_edit);

        // Reuses a header fragment that already exists and adds a new one only otherwise, so a
        // recreated activity does not get a second header.
        FragmentManager manager = getSupportFragmentManager();
        header = (FragHeader) manager.findFragmentById(R.id.header);
        if (header == null) {
            header = FragHeader.newInstance();
            manager.beginTransaction().replace(R.id.header, header).commit();
        }

        editDecimal = (EditText) findViewById(R.id.fragEditDecimalNumber);
        editDecimalSecondary = (EditText) findViewById(R.id.fragEditDecimalNumberSecondary);
        edit = (EditText) findViewById(R.id.fragEditValue);

        // Odometer and tank values are typed into the decimal fields and everything else into the
        // plain text field; only the fields in use get the Enter key listener.
        if (type != FragEditType.tachometr && type != FragEditType.nadrz) {
            edit.setOnKeyListener(this);
        } else {
            editDecimal.setOnKeyListener(this);
            if (editDecimalSecondary != null) {
                editDecimalSecondary.setOnKeyListener(this);
            }
        }

        final TextView title = (TextView) findViewById(R.id.fragEditTitle);
        final TextView info = (TextView) findViewById(R.id.fragEditInfo);
        final TextView myPositionButton = (TextView) findViewById(R.id.myPositionBtn);

        switch (type) {
            case zakazky:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editJobsInfo);
                title.setText(R.string.jobs);
                break;
            case poznamky:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editNoteInfo);
                title.setText(R.string.note);
                break;
            case ucelTrasy:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                // The counter starts at 200, and the LengthFilter below caps input at the same
                // number; the watcher recomputes the remainder on each change, so 35 typed
                // characters show 165.
                info.setText(getString(R.string.zbyva_znaku, "200"));
                title.setText(R.string.editNewTrackInfo);

                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(200);
                edit.setFilters(FilterArray);

                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String zbyva = String.valueOf(200 - edit.length());
                        info.setText(getString(R.string.zbyva_znaku, zbyva));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                });
                break;
            case tachometr:
                // Falls back to vehicle id 1 when the intent has no "id"; a vehicle different from
                // the last one resets the remembered odometer to the passed value.
                idVozidlaSoucasneT = this.getIntent().getIntExtra("id", 1);

                if (idVozidlaPredchoziT != idVozidlaSoucasneT)
                    predchoziTachometr = value;

                edit.setVisibility(View.GONE);
                editDecimal.setVisibility(View.VISIBLE);
                final Vozidlo vozidlo = VozidloMeta.getVybraneVozidlo();
                // The selected vehicle decides whether the value is labelled as an odometer
                // reading or as engine hours.
                info.setText(vozidlo.MaTachometr ? R.string.editTachoInfo : R.string.editMotohodInfo);
                title.setText(vozidlo.MaTachometr ? R.string.tachometer : R.string.motohours);
                break;
            case nadrz:
                // A vehicle different from last time discards the remembered tank states and
                // starts from the passed ones.
                idVozidlaSoucasneN = this.getIntent().getIntExtra("id", 1);

                if (idVozidlaPredchoziN != idVozidlaSoucasneN) {
                    predchoziNadrzPrimarni = stavNadrzePrimarni;
                    predchoziNadrzSekundarni = stavNadrzeSekundarni;
                }

                edit.setVisibility(View.GONE);
                editDecimal.setVisibility(View.VISIBLE);

                InputFilter FilterInput;

                // Limits the plain text field to numbers from 0 to 99999 through
                // InputFilterMinMax.
                FilterInput = new InputFilterMinMax(99999);
                FilterArray = new InputFilter[1];
                FilterArray[0] = FilterInput;
                edit.setFilters(FilterArray);

                // Starts the request chain: the stavNadrze answer fills the tank fields and
                // requests the last-trip state, and that answer sets titles, icons and hints.
                VozidloMeta.getVybraneVozidlo().getStavNadrze(getSupportFragmentManager(), this);

                // nadrzPrimarni and nadrzSekundarni are assigned only in onResponse, so these
                // blocks show anything only if that answer has already arrived; the same setup is
                // repeated when the last-trip state comes in.
                if (nadrzPrimarni != null) {
                    ImageView iconPrimary = ((ImageView) findViewById(R.id.iconPrimary));
                    iconPrimary.setImageDrawable(nadrzPrimarni.getIcon(this, false));
                    ((TextView)findViewById(R.id.fragEditTitle))
                            .setText(R.string.stav_nadrze_posledni_trasa_nadpis);
                    ((TextView)findViewById(R.id.fragEditInfo))
                            .setText(getString(R.string.editFuelInfo, nadrzPrimarni.Jednotka));
                }
                if (nadrzSekundarni != null) {
                    findViewById(R.id.headerPrimary).setVisibility(View.VISIBLE);
                    findViewById(R.id.dividerPrimary).setVisibility(View.VISIBLE);
                    editDecimalSecondary.setVisibility(View.VISIBLE);

                    ImageView iconSecondary = ((ImageView) findViewById(R.id.iconSecondary));
                    iconSecondary.setImageDrawable(nadrzSekundarni.getIcon(this, false));
                    ((TextView)findViewById(R.id.fragEditTitleSekundarni))
                            .setText(R.string.stav_nadrze_posledni_trasa_nadpis);
                    ((TextView)findViewById(R.id.fragEditInfoSekundarni))
                            .setText(getString(R.string.editFuelInfo, nadrzSekundarni.Jednotka));
                }

                break;
            case nazevVydaje:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editCostNameInfo);
                title.setText(R.string.enterName);
                break;
            case misto:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editCostPlaceInfo);
                title.setText(R.string.place);

                myPositionButton.setVisibility(View.VISIBLE);
                myPositionButton.setOnClickListener(this);

                // Client for the location API; the position button itself reads the location
                // through FusedLocationProviderClient in onClick.
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                break;
            case popis:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editCostDescriptionInfo);
                title.setText(R.string.description);
                break;
            case sazbaDPH:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostDPHValueInfo);
                title.setText(R.string.vatPercent);
                break;
            case castkaZaklad:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostAmountBasicInfo);
                title.setText(R.string.price);
                break;
            case castkaCelkova:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostAmountTotalInfo);
                title.setText(R.string.total);
                break;
            case castkaDPH:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostAmountVatInfo);
                title.setText(R.string.vat);
                break;
            case cenaLitr:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostPriceLitreInfo);
                title.setText(R.string.pricePerLitre);
                break;
            case litru:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostLitresInfo);
                title.setText(R.string.litres);
                break;
        }

        // The default hint is "0" + separator + "0" when the caller passed no value; otherwise the
        // hint is the value with '.' swapped for the separator, so "1234.5" becomes "1234,5" under
        // a comma locale.
        String valueDecimal = "0" + separator + "0";
        if (value != null)
            valueDecimal = value.replace('.', separator);

        // After a save or a first launch (zpet false) the hint is the passed value; after leaving
        // with Back on the same vehicle, the remembered odometer is shown instead if it differs
        // from the passed value.
        if (type == FragEditType.tachometr) {
            if (!zpet) {
                editDecimal.setHint(valueDecimal);
            } else {
                if (idVozidlaPredchoziT == idVozidlaSoucasneT) {
                    if (predchoziTachometr != null && !predchoziTachometr.equals(valueDecimal)) {
                        predchoziTachometr = predchoziTachometr.replace('.', separator);
                        editDecimal.setHint(predchoziTachometr);
                    } else {
                        editDecimal.setHint(valueDecimal);
                    }
                } else {
                    editDecimal.setHint(valueDecimal);
                }
            }

            editDecimal.requestFocus();
            // The keyboard request is posted 50 ms later so it runs after the focused field is
            // attached to the window; the same pattern follows for the other fields.
            editDecimal.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editDecimal, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
        } else if (type == FragEditType.nadrz) {
            // At most one remembered tank value is used. For the same vehicle, a differing primary
            // state goes to the primary hint; otherwise a differing secondary state goes to the
            // secondary hint; otherwise both hints show the passed states. The last-trip answer
            // later replaces these hints.
            if (idVozidlaPredchoziN == idVozidlaSoucasneN
                    && !predchoziNadrzPrimarni.equals(stavNadrzePrimarni)) {
                predchoziNadrzPrimarni = predchoziNadrzPrimarni.replace('.', separator);
                editDecimal.setHint(predchoziNadrzPrimarni);
            } else if (idVozidlaPredchoziN == idVozidlaSoucasneN
                    && predchoziNadrzSekundarni != null
                    && stavNadrzeSekundarni != null
                    && !predchoziNadrzSekundarni.equals(stavNadrzeSekundarni)) {
                predchoziNadrzSekundarni = predchoziNadrzSekundarni.replace('.', separator);
                editDecimalSecondary.setHint(predchoziNadrzSekundarni);
            } else {
                editDecimal.setHint(stavNadrzePrimarni);
                editDecimalSecondary.setHint(stavNadrzeSekundarni);
            }

            editDecimal.requestFocus();
            editDecimal.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editDecimal, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);

        } else {
            edit.setHint(valueDecimal);
            edit.requestFocus();
            edit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applied on each start; registering this activity routes header button clicks to
        // onHeaderLeftBtnClick and onHeaderRightBtnClick.
        header.setupForEdit();
        header.setEditListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.UpravaUdaju.toString(), null);
        Log.d("FAScreen", "UpravaUdaju");

        // Only the place screen has a client, and connect here is paired with disconnect in
        // onPause.
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();

        // Hides the keyboard from the same field that onCreate focused, chosen by the same type
        // test.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (type != FragEditType.tachometr && type != FragEditType.nadrz)
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        else
            imm.hideSoftInputFromWindow(editDecimal.getWindowToken(), 0);
    }

    /**
     * The left header button does nothing here; Back is handled in onBackPressed.
     */
    @Override
    public void onHeaderLeftBtnClick() {
    }

    /**
     * Odometer and tank values go to handleEdit for a server save, and the screen closes only
     * after the server answers Ok; an empty decimal field sends nothing and leaves the screen
     * open. Other types return their text at once and finish, falling back to the passed value
     * when the field is empty.
     */
    @Override
    public void onHeaderRightBtnClick() {
        String data;
        if (type == FragEditType.tachometr) {
            // data falls back to value, but handleEdit runs only when the field is non-empty, so
            // that fallback does not reach it.
            data = (editDecimal.getText().length() == 0) ? value : editDecimal.getText().toString();
            if (editDecimal.getText().length() > 0) {
                handleEdit(type, data);
            }
        } else if (type == FragEditType.nadrz) {
            String dataPrimarni = (editDecimal.getText().length() == 0) ? stavNadrzePrimarni : editDecimal.getText().toString();
            if (editDecimal.getText().length() > 0) {
                // The flag is raised before the request so that onResponse keeps the screen open
                // until this save has answered.
                editPrimarni = true;
                handleEdit(FragEditType.nadrzPrimarni, dataPrimarni);
            }

            // The secondary field is read only when the vehicle reported a secondary tank.
            if (nadrzSekundarni != null) {
                String dataSekundarni = (editDecimalSecondary.getText().length() == 0) ? stavNadrzeSekundarni : editDecimalSecondary.getText().toString();
                if (editDecimalSecondary.getText().length() > 0) {
                    editSekundarni = true;
                    handleEdit(FragEditType.nadrzSekundarni, dataSekundarni);
                }
            }
        } else {
            data = (edit.getText().length() == 0) ? value : edit.getText().toString();
            // The caller tells fields apart by the result code, which is the zero-based ordinal,
            // not the enum index; for example poznamky gives 1, while its index is 2.
            setResult(type.ordinal(), new Intent().putExtra("data", data));
            Log.d(TAG, "Activity result: " + data);

            finish();
        }
    }

    /**
     * Validates a decimal string and, for the odometer or one tank, remembers state for the next
     * launch and sends the new value through the selected vehicle; the KJPDA onResponse handles
     * the answer. The separator is turned back into '.' first, so "123,4" is checked as "123.4".
     */
    private void handleEdit(FragEditType EditType, String data) {
        if (data != null)
            data = data.replace(separator , '.');

        // Accepts 1 to 13 digits with an optional '.' and fraction digits: "123.4" and "123."
        // pass, while "-5", ".5" and "1e3" fail. On failure the matching pending flag is cleared
        // and an alert is shown, so nothing is sent.
        if (!data.matches("[0-9]{1,13}(\\.[0-9]*)?")) {
            if (EditType == FragEditType.nadrzPrimarni)
                editPrimarni = false;
            if (EditType == FragEditType.nadrzSekundarni)
                editSekundarni = false;
            Rtns.ShowAlertDialog(R.string.error, R.string.error_number_format, this);
        } else {
            switch (EditType) {
                case tachometr:
                    idVozidlaPredchoziT = idVozidlaSoucasneT;
                    // Remembers the submitted odometer in display form: "12345" becomes "12345.0"
                    // and then "12345,0". zpet is cleared so the next launch uses the passed value
                    // as the hint.
                    predchoziTachometr = Double.valueOf(data).toString();
                    predchoziTachometr = predchoziTachometr.replace('.', separator);
                    zpet = false;
                    VozidloMeta.getVybraneVozidlo().setTachometr(getSupportFragmentManager(), this, Double.valueOf(data));
                    break;
                case nadrzPrimarni:
                    idVozidlaPredchoziN = idVozidlaSoucasneN;
                    // For tanks the remembered value is the state shown before this edit, not the
                    // submitted data. Round-tripping it through Double normalizes it, so "40,50"
                    // becomes "40.5" and then "40,5".
                    predchoziNadrzPrimarni = Double.valueOf(stavNadrzePrimarni.replace(separator , '.')).toString();
                    predchoziNadrzPrimarni = predchoziNadrzPrimarni.replace('.', separator);
                    zpet = false;
                    // The last argument is true for the primary tank here and false for the
                    // secondary tank below.
                    VozidloMeta.getVybraneVozidlo().setStavNadrze(getSupportFragmentManager(), this, Double.valueOf(data), true);
                    break;
                case nadrzSekundarni:
                    idVozidlaPredchoziN = idVozidlaSoucasneN;
                    predchoziNadrzSekundarni = Double.valueOf(stavNadrzeSekundarni.replace(separator , '.')).toString();
                    predchoziNadrzSekundarni = predchoziNadrzSekundarni.replace('.', separator);
                    zpet = false;
                    VozidloMeta.getVybraneVozidlo().setStavNadrze(getSupportFragmentManager(), this, Double.valueOf(data), false);
                    break;
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Enter on key-down submits like the header's right button; returning false lets the field
        // still handle the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
            onHeaderRightBtnClick();

        return false;
    }

    /**
     * Either fine or coarse location permission is enough; without both, only the alert is shown
     * and no location is requested.
     */
    @Override
    public void onClick(View v) {
        // Získávám poslední známou polohu zařízení. V některých případech, kdy poloha ještě není
        // známa, to vrátí null a zobrazí se upozornění, že se nepodařilo polohu získat.

        // Zkontroluj oprávnění k zjištění aktuální polohy
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Pokud není udělené žádné oprávnění, tak zobrazím dialog informující o tom, že uživatel
            // nemá udělené oprávnění
            Rtns.ShowAlertDialog(R.string.error, getString(R.string.dashboard_navigate_to_vehicle_location_no_permissions), this);
            return;
        }

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                // The progress message shown here is dismissed by onResponse or onErrorResponse.
                DialogHelper.INSTANCE.changeMessage(R.string.searchingLocation, getSupportFragmentManager());

                Double lat, lon;
                lat = location.getLatitude();
                lon = location.getLongitude();

                String latString, lonString, url;

                latString = String.valueOf(lat);
                lonString = String.valueOf(lon);

                // The URL comes from a format string resource filled with latitude, then
                // longitude, as decimal strings.
                url = String.format(getResources().getString(R.string.reverseGeocodingServerURL), latString, lonString);
                // Inside the lambda, this is the enclosing activity, so both arguments are
                // ActivityEdit; the answer arrives in onResponse(JSONObject) or onErrorResponse.
                NetworkUtils.INSTANCE.makePositionRequest(url, ActivityEdit.this, this);
            } else {
                // Z nějakého důvodu nedostupná poloha
                Toast.makeText(getApplicationContext(), R.string.errorGPS, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The error argument is ignored, which lets onResponse call this with null for a missing or
     * unparsable answer.
     */
    @Override
    public void onErrorResponse(VolleyError e) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.cannotloadGPSAddress, this);
    }

    @Override
    public void onResponse(JSONObject response) {
        DialogHelper.INSTANCE.dismissProgressDialog();

        if (response == null) {
            onErrorResponse(null);
            return;
        }

        Log.d(TAG, "Position response: " + response.toString());

        try {
            String city, street, streetNo, description;
            // Expects a "response" object holding "error" and "resultitems". An empty resultitems
            // array, or a missing city, street or housenumber key, throws JSONException and ends
            // in the error alert.
            JSONObject jsonRsp = response.getJSONObject("response");
            Log.d(TAG, "Position - " + jsonRsp.toString());
            switch (jsonRsp.getInt("error")) {
                case 0:
                    JSONObject item = jsonRsp.getJSONArray("resultitems").getJSONObject(0);
                    city = item.getString("city");
                    street = item.getString("street");
                    streetNo = item.getString("housenumber");

                    // With city "A", street "B" and number "7" this gives "A - B 7"; with only a
                    // city it gives "A"; with no city it gives "B 7", and the number is kept even
                    // when the street is empty.
                    if (city.length() > 0)  // mame mesto
                        if (street.length() > 0)  // mame mesto i ulici
                            description = city + " - " + street + " " + streetNo;
                        else  // mame jenom mesto
                            description = city;
                    else  // pokud nemame mesto
                        description = street + " " + streetNo;

                    edit.setText(description);
                    break;
                // The remaining listed error codes are only logged and leave the field unchanged;
                // codes not listed do nothing.
                case -3:
                    Log.e(TAG, "Position response error: Nepodporovaná hodnota parametru cmd");
                    break;
                case -1:
                    Log.e(TAG, "Position response error: Chybný argument (hodnota parametru, chybějící parametr apod.)");
                    break;
                case -10:
                    Log.e(TAG, "Position response error: Interní chyba");
                    break;
                case -2:
                    Log.e(TAG, "Position response error: Chyba autorizace");
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onErrorResponse(null);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, and every branch calls finish itself. Back on ucelTrasy returns
        // result code -2 with data 0. For odometer and tank, the passed values are remembered
        // unless the previous exit was already Back, and zpet is set so the next launch for the
        // same vehicle can offer them as hints.
        switch (type) {
            case ucelTrasy:
                setResult(-2, new Intent().putExtra("data", 0));
                finish();
                break;
            case nadrz:
                if (!zpet) {
                    predchoziNadrzPrimarni = stavNadrzePrimarni;
                    predchoziNadrzSekundarni = stavNadrzeSekundarni;
                }
                idVozidlaPredchoziN = idVozidlaSoucasneN;
                zpet = true;
                finish();
                break;
            case tachometr:
                if (!zpet)
                    predchoziTachometr = value;
                idVozidlaPredchoziT = idVozidlaSoucasneT;
                zpet = true;
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Rejects an edit when the resulting text is not a number or falls outside 0..max, or max..0
     * when max is negative.
     */
    public class InputFilterMinMax implements InputFilter {

        private final float max;


        public InputFilterMinMax(float max) {
            this.max = max;
        }

        /**
         * This constructor parses its argument as an integer and uses it as the bound.
         */
        public InputFilterMinMax(String min) {
            this.max = Integer.parseInt(min);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            try {
                // The candidate is the whole current text with the new text appended at its end,
                // whatever the cursor position. With max 99999, typing 9 after "9999" gives 99999
                // and is accepted; another 9 gives 999999 and is rejected.
                float input = Float.parseFloat(dest.toString() + source.toString());
                // Returning null keeps the edit as typed; the empty string returned below drops
                // it, including when parsing fails.
                if (isInRange(max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        private boolean isInRange(float max, float input) {
            // With max 99999, 0 and 99999 pass while -1 and 100000 fail; with max -10, values from
            // -10 to 0 pass.
            return max > 0 ? input >= 0 && input <= max : input >= max && input <= 0;
        }

    }

    /**
     * No action is taken on connection changes.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Every answer first sets RESULT_OK. Save answers clear their pending flag and close the
     * screen on Ok when no other tank save is pending, while other statuses show an alert and keep
     * it open. The tank-state answer parses both tanks and requests the last-trip state, whose
     * answer fills labels, icons and hints.
     */
    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        setResult(Activity.RESULT_OK);

        switch (type){
            case setStavTachometru:
            case setStavNadrze:
            case setStavNadrzePrimarni:
            case setStavNadrzeSekundarni:
                // Schovám progressbar
                DialogHelper.INSTANCE.dismissProgressDialog();

                // Clearing this tank's flag before reading the status means the Ok branch finishes
                // only after both tank saves have answered; for example, if the primary answers
                // first while the secondary is still pending, the screen stays open.
                if (type == KJPDARequest.KJPDARequestType.setStavNadrzePrimarni) {
                    editPrimarni = false;
                }
                if (type == KJPDARequest.KJPDARequestType.setStavNadrzeSekundarni) {
                    editSekundarni = false;
                }
                try {
                    // Maps the numeric Status to VysledekOperace; a missing Status is only
                    // printed, and the screen stays as it is.
                    VysledekOperace vysledek = VysledekOperace.get(response.getInt("Status"));

                    switch (vysledek) {
                        case Ok:
                            if (!editPrimarni && !editSekundarni)
                                finish();
                            break;
                        case NeexistujiciTrasa:
                            Rtns.ShowAlertDialog(R.string.error, R.string.errorNotExistingTrace, this);
                            break;
                        case PrekrocenLimitZarovnani:
                            Rtns.ShowAlertDialog(R.string.error, R.string.limitError, this);
                            break;
                        case DBChyba:
                            Rtns.ShowAlertDialog(R.string.error, R.string.error_db, this);
                            break;
                        default:
                            Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case stavNadrze:
                nadrzPrimarni = Vozidlo.Nadrz.createFromJson(response.optJSONObject("NadrzPrimarni"));
                if (nadrzPrimarni != null) {
                    // The current state in display form serves as the hint and fallback until the
                    // last-trip state replaces it.
                    stavNadrzePrimarni = nadrzPrimarni.getFuelValue(separator, false);
                    TextView nadrzAktualni = (TextView) findViewById(R.id.textView_nadrzAktualniPrimarni);
                    nadrzAktualni.setText(getString(R.string.aktualni_stav_nadrze, stavNadrzePrimarni, nadrzPrimarni.Jednotka));
                }

                // A vehicle without a secondary tank (nadrzSekundarni null) gets the secondary
                // section hidden.
                nadrzSekundarni = Vozidlo.Nadrz.createFromJson(response.optJSONObject("NadrzSekundarni"));
                if (nadrzSekundarni != null) {
                    stavNadrzeSekundarni = nadrzSekundarni.getFuelValue(separator, false);
                    TextView nadrzAktualni = (TextView) findViewById(R.id.textView_nadrzAktualniSekundarni);
                    nadrzAktualni.setText(getString(R.string.aktualni_stav_nadrze, stavNadrzeSekundarni, nadrzSekundarni.Jednotka));
                    View nadrzSekundarniLayout = (View) findViewById(R.id.layout_nadrz_sekundarni);
                    nadrzSekundarniLayout.setVisibility(View.VISIBLE);
                } else {
                    View nadrzSekundarniLayout = (View) findViewById(R.id.layout_nadrz_sekundarni);
                    nadrzSekundarniLayout.setVisibility(View.GONE);
                }

                // Second step of the chain, sent only after the tank objects are known because its
                // handler reads them.
                VozidloMeta.getVybraneVozidlo().getStavNadrzePosledniTrasa(getSupportFragmentManager(), this);
                break;
            case stavNadrzePosledniTrasa:
                // Schovám progressbar
                DialogHelper.INSTANCE.dismissProgressDialog();

                if (nadrzPrimarni != null) {
                    // The states are replaced by the last-trip values, which then become the
                    // hints, the fallback for empty fields and the value that handleEdit
                    // remembers.
                    stavNadrzePrimarni = getNadrzStav(response.optJSONObject("NadrzPrimarni"));

                    TextView nadrzPosledniTrasa = (TextView) findViewById(R.id.textView_nadrzPosledniTrasaPrimarni);
                    nadrzPosledniTrasa.setText(getString(R.string.stav_nadrze_posledni_trasa, stavNadrzePrimarni, nadrzPrimarni.Jednotka));
                }

                if (nadrzSekundarni != null) {
                    stavNadrzeSekundarni = getNadrzStav(response.optJSONObject("NadrzSekundarni"));

                    TextView nadrzPosledniTrasa = (TextView) findViewById(R.id.textView_nadrzPosledniTrasaSekundarni);
                    nadrzPosledniTrasa.setText(getString(R.string.stav_nadrze_posledni_trasa, stavNadrzeSekundarni, nadrzSekundarni.Jednotka));
                }

                if (nadrzPrimarni != null) {
                    ImageView iconPrimary = ((ImageView) findViewById(R.id.iconPrimary));
                    iconPrimary.setImageDrawable(nadrzPrimarni.getIcon(this, false));
                    ((TextView)findViewById(R.id.fragEditTitle))
                            .setText(R.string.stav_nadrze_posledni_trasa_nadpis);
                    ((TextView)findViewById(R.id.fragEditInfo))
                            .setText(getString(R.string.editFuelInfo, nadrzPrimarni.Jednotka));
                }
                if (nadrzSekundarni != null) {
                    findViewById(R.id.headerPrimary).setVisibility(View.VISIBLE);
                    findViewById(R.id.dividerPrimary).setVisibility(View.VISIBLE);
                    editDecimalSecondary.setVisibility(View.VISIBLE);

                    ImageView iconSecondary = ((ImageView) findViewById(R.id.iconSecondary));
                    iconSecondary.setImageDrawable(nadrzSekundarni.getIcon(this, false));
                    ((TextView)findViewById(R.id.fragEditTitleSekundarni))
                            .setText(R.string.stav_nadrze_posledni_trasa_nadpis);
                    ((TextView)findViewById(R.id.fragEditInfoSekundarni))
                            .setText(getString(R.string.editFuelInfo, nadrzSekundarni.Jednotka));
                }

                // Overrides the hints chosen in onCreate.
                editDecimal.setHint(stavNadrzePrimarni);
                editDecimalSecondary.setHint(stavNadrzeSekundarni);
                break;
            default:
                // Schovám progressbar
                DialogHelper.INSTANCE.dismissProgressDialog();
                break;
        }
    }

    /**
     * Formats a tank's Stav with one decimal through the default locale, so 12.345 gives "12.3" or
     * "12,3"; it falls back to "0" + separator + "0" when the tank or its Stav is missing.
     */
    private String getNadrzStav(JSONObject jsonObject) {
        String valueDecimal = "0" + separator + "0";

        Vozidlo.Nadrz nadrz = Vozidlo.Nadrz.createFromJson(jsonObject);

        if (nadrz != null && nadrz.Stav != null) {
            valueDecimal = String.format("%.1f", nadrz.Stav);
            valueDecimal = valueDecimal.replace('.', separator);
        }

        return valueDecimal;
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {
        // Nic nedělám
    }

    @Override
    public void onVolleyError(VolleyError e, KJPDARequest.KJPDARequestType type) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
    }

    /**
     * Screen types passed as the "type" extra. index runs from 1 to 16, one more than the ordinal,
     * while setResult uses the ordinal. nadrzPrimarni and nadrzSekundarni are passed only to
     * handleEdit and have no branch in onCreate.
     */
    public enum FragEditType {

        zakazky(1),
        poznamky(2),
        ucelTrasy(3),
        tachometr(4),
        nadrz(5),
        nazevVydaje(6),
        misto(7),
        popis(8),
        sazbaDPH(9),
        castkaZaklad(10),
        castkaCelkova(11),
        castkaDPH(12),
        cenaLitr(13),
        litru(14),
        nadrzPrimarni(15),
        nadrzSekundarni(16);


        private final int index;

        FragEditType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

    }

}
