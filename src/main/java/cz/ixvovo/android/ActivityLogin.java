/*
 * Runs the sign-in screen, starting the chain of server calls that ends in the main tab screen or
 * the password change screen. A login or demo request goes out through NetworkUtils, and every
 * reply comes back to onResponse, keyed by request type. A successful login saves the credentials,
 * wipes local data and asks for the vehicle list and the user settings. The saved vehicle list
 * triggers onSaveTaskEnd, which leads to the default vehicle reply that picks the next screen. The
 * form's toggles and credentials are kept in SharedSettingsHelper so checkFields can refill them
 * when the screen resumes.
 */
package cz.ixvovo.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPrihlaseniResult;
import cz.ixvovo.android.model.CallVychoziVozidloIDResult;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.ToggleSwitcher;
import cz.ixvovo.android.view.ToggleSwitcherStay;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends FragmentActivity implements KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener, FragHeader.HeaderInterface {

    /**
     * Settings keys: rememberSave holds the remember toggle, while userNameSave and passwordSave
     * get the credentials only after a login succeeds.
     */
    public static final String rememberSave = "checkedState";
    public static final String userNameSave = "userNameSave";
    public static final String passwordSave = "passwordSave";

    /**
     * Keys for the form prefill; saveData writes them, and they stay empty unless the remember
     * toggle was on.
     */
    public static final String userNameSaveLogin = "userNameSaveLogin";
    public static final String passwordSaveLogin = "passwordSaveLogin";
    public final String TAG = "ActivityLogin";
    public EditText etEmail;
    public EditText etPass;
    /**
     * Set by handleLogin from the server's ValidniHeslo flag and read when the default vehicle
     * reply picks the next screen.
     */
    Boolean isPassValid;
    /**
     * Credentials of the request in flight, kept so handleLogin can store exactly what was sent,
     * including demo credentials the user never typed.
     */
    private String sentName, sentPass;

    private FragHeader header;
    private ToggleSwitcher cbRemember;
    private ToggleSwitcherStay stayRemember;
    private Button login;
    private TextView demoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // finish() only marks the activity to close, so the rest of onCreate still runs and builds
        // the layout.
        if (intent.getBooleanExtra("cz.ixvovo.android.UNLOG", false)) {
            finish();
        }

        setContentView(R.layout.login);

        header = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);

        String vers = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A leading space is added before the version name shown in the version text view.
            vers = " " + pinfo.versionName;
            TextView tx = findViewById(R.id.txtVersion);
            tx.setText(vers);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "", e);
        }

        cbRemember = findViewById(R.id.rememberMe);

        stayRemember = findViewById(R.id.stayLogin);

        login = findViewById(R.id.buttonLog);
        final EditText emailEt = findViewById(R.id.editTextLogInEmail);
        final EditText passEt = findViewById(R.id.editTextLogInPassword);
        login.setOnClickListener(view -> doLogin(emailEt.getText().toString(), passEt.getText().toString()));

        demoButton = findViewById(R.id.demo_button);
        demoButton.setOnClickListener(view -> doDemo());

        // Enter on the password field submits the form like the login button.
        passEt.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        doLogin(emailEt.getText().toString(), passEt.getText().toString());
                        break;
                }
            }
            // Returning false does not consume the key, so the field still gets its normal key
            // handling.
            return false;
        });

        TextView privacyPolicy = findViewById(R.id.textview_privacy_policy);
        // OR-ing the underline flag keeps the paint flags the view already had.
        privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.setText(getString(R.string.privacyPolicy));
        privacyPolicy.setOnClickListener(e ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacyPolicyUrl)))));

        TextView forgottenPassword = findViewById(R.id.textview_forgotten_password);
        forgottenPassword.setOnClickListener(e ->
                startActivity(new Intent(this, ActivityPassResend.class)));
        askForPermissions();
    }

    /**
     * Dialog button callback whose signature fits DialogInterface.OnClickListener; it only starts
     * the certificate install.
     */
    private void onCertificateDialogConfirm(DialogInterface dialog, int whichButton) {
        installCertificate();
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.e(TAG, "onResume");
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.Prihlaseni.toString(), null);
        Log.d("FAScreen", "Prihlaseni");
        // Each return to this screen clears the Nostaylogin flag.
        SharedSettingsHelper.INSTANCE.saveValueBoolean("Nostaylogin", false);
        // Called with false, so when remember is off, text already in the fields is kept, not
        // cleared.
        checkFields(false);
    }

    /**
     * Copies the stored toggle states into the switches and refills the fields when remember is
     * on; checked=true also clears them when remember is off. If both fields end up empty, for
     * example remember off and nothing typed, both toggles are forced on, overriding the stored
     * values.
     */
    private void checkFields(boolean checked) {
        boolean remember = SharedSettingsHelper.INSTANCE.getValueBoolean(rememberSave);
        cbRemember.setChecked(remember);
        boolean stayLogged = SharedSettingsHelper.INSTANCE.getValueBoolean("savelogin");
        stayRemember.setChecked(stayLogged);
        EditText edMail = findViewById(R.id.editTextLogInEmail);
        EditText edPass = findViewById(R.id.editTextLogInPassword);
        if (remember) {
            edMail.setText(SharedSettingsHelper.INSTANCE.getValueString(userNameSaveLogin));
            edPass.setText(SharedSettingsHelper.INSTANCE.getValueString(passwordSaveLogin));
        } else {
            if (checked) {
                edMail.setText(null);
                edPass.setText(null);
            }
        }

        if (edMail.getText().toString().equals("") && edPass.getText().toString().equals("")) {
            boolean check = true;
            cbRemember.setChecked(check);
            stayRemember.setChecked(check);
        }
    }

    /**
     * Starts a login for the given credentials and shows the progress message; the reply arrives
     * in onResponse as type login. With no network it only shows the no-connection dialog and
     * sends nothing.
     */
    private void doLogin(String name, String pass) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            DialogHelper.INSTANCE.changeMessage(R.string.logingIn, getSupportFragmentManager());
            // The session id is emptied before the new login, so a new one comes only from this
            // login.
            Utils.saveSessionId("", KJPda.getApplication());
            // Toggles and prefill are saved before the request, so they persist even if the login
            // then fails.
            saveData();
            hideKeyboard();
            JSONObject requestObject = new JSONObject();
            sentName = name;
            sentPass = pass;

            try {
                requestObject.put("jmeno", name);
                requestObject.put("heslo", pass);
                // The fixed app version 4 and app type 0 go with the push token stored under
                // registration_id.
                requestObject.put("verze_aplikace", 4);
                requestObject.put("token", SharedSettingsHelper.INSTANCE.getValueString("registration_id"));
                requestObject.put("typ_aplikace", 0);
                NetworkUtils.INSTANCE.makeRequest(requestObject, this, KJPDARequest.KJPDARequestType.login);
            } catch (
                    JSONException e) {
                Log.e(TAG, "doLogin: ", e);
            }
        } else {
            DialogHelper.INSTANCE.showNoConnectionDialog(getSupportFragmentManager());
        }
    }

    /**
     * Sends an empty demo request; its reply carries demo credentials that the demo case feeds
     * into doLogin, so a demo session goes through the same login chain.
     */
    private void doDemo() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            JSONObject requestObject = new JSONObject();
            try {
                NetworkUtils.INSTANCE.makeRequest(requestObject, this, KJPDARequest.KJPDARequestType.demo);
            } catch (JSONException e) {
                Log.e(TAG, "doLogin: ", e);
            }
        } else {
            DialogHelper.INSTANCE.showNoConnectionDialog(getSupportFragmentManager());
        }
    }

    /**
     * When remember is off, both prefill keys are overwritten with empty strings, so earlier saved
     * credentials are dropped.
     */
    void saveData() {
        etPass = findViewById(R.id.editTextLogInPassword);
        etEmail = findViewById(R.id.editTextLogInEmail);
        SharedSettingsHelper.INSTANCE.saveValueString(passwordSaveLogin, cbRemember.getChecked() ? etPass.getText().toString() : "");

        SharedSettingsHelper.INSTANCE.saveValueString(userNameSaveLogin, cbRemember.getChecked() ? etEmail.getText().toString() : "");

        SharedSettingsHelper.INSTANCE.saveValueBoolean(rememberSave, cbRemember.getChecked());
        SharedSettingsHelper.INSTANCE.saveValueBoolean("savelogin", stayRemember.getChecked());
    }

    /**
     * Hides the soft keyboard using the email field's window token.
     */
    void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.findViewById(R.id.editTextLogInEmail).getApplicationWindowToken(), 0);
    }

    /**
     * The parameter is ignored; the View argument matches the signature of a layout onClick
     * handler.
     */
    @SuppressWarnings("UnusedParameters")
    public void checked(View view) {
        cbRemember.setChecked(!cbRemember.getChecked());
    }

    @SuppressWarnings("UnusedParameters")
    public void stayChecked(View view) {
        stayRemember.setChecked(!stayRemember.getChecked());
    }

    @Override
    //Volano pro jakoukoliv requestovou odpoved s nadefinovanym listenerem
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        switch (type) {
            case login:
                Log.d("FCM", "login response: " + response);
                handleLogin(response);
                break;
            case seznamVozidel:
                SaveTask saveVehicleListTask = new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.vozidla);
                saveVehicleListTask.execute(response);
                break;

            case vychoziVozidlo: {
                // The progress dialog opened in doLogin stays up through the whole chain and is
                // dismissed here.
                DialogHelper.INSTANCE.dismissProgressDialog();
                CallVychoziVozidloIDResult getVychoziVozidloIdResult = NetworkUtils.INSTANCE.parse(response, CallVychoziVozidloIDResult.class);
                // The server's vehicle is kept only if its id is positive and setVychozi succeeds;
                // for example, VozidloID 0 short-circuits the check and the first stored vehicle
                // becomes the default.
                if (!(getVychoziVozidloIdResult.VozidloID > 0 && VozidloMeta.setVychozi(getContentResolver(), getVychoziVozidloIdResult.VozidloID))) {
                    Log.d(TAG, "########## onResponse: vychoziVozidlo");
                    int vehicleId = VozidloMeta.getFirstId(getContentResolver());
                    VozidloMeta.setVychozi(getContentResolver(), vehicleId);
                }

                SharedSettingsHelper.INSTANCE.saveValueBoolean("freshlyLogged", true);
                SharedSettingsHelper.INSTANCE.saveValueBoolean("login", true);

                // A valid password opens the tab host; otherwise the password change screen opens.
                Intent i = new Intent(this, isPassValid ? ActivityTabHost.class : ActivityPassChange.class);
                if (isPassValid) {
                    // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back from the tab
                    // host does not return here.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The NFC vehicle id from this activity's own intent is passed on, with -2
                    // when it has none.
                    i.putExtra("vehicleIdFromNfc", getIntent().getIntExtra("vehicleIdFromNfc", -2));
                }
                startActivity(i);
                // Either way this screen finishes.
                finish();
                break;
            }
            case demo: {
                // The demo response carries the demo account credentials
                String u = response.optString("Jmeno");
                String p = response.optString("Heslo");
                doLogin(u, p);
                break;
            }
            case nastaveniUzivatele:
                Log.e("NastaveniUzivatele", response.toString());
                try {
                    String name = response.optString("Jmeno");
                    SharedSettingsHelper.INSTANCE.saveValueString("jmenoUzivatele", name);
                    JSONObject nastaveni = response.optJSONObject("Nastaveni");
                    if (nastaveni != null) {
                        JSONArray limityRychlosti = nastaveni.optJSONArray("limity_rychlosti");
                        if (limityRychlosti != null) {
                            // Index 0 is saved as the middle speed value and index 1 as the max; a
                            // missing array leaves the stored values unchanged.
                            SharedSettingsHelper.INSTANCE.saveSpeedMidRange((int) limityRychlosti.get(0));
                            SharedSettingsHelper.INSTANCE.saveSpeedMaxRange((int) limityRychlosti.get(1));
                        }
                        JSONArray dobaNecinnosti = nastaveni.optJSONArray("doba_necinosti_jednotky");
                        if (dobaNecinnosti != null) {
                            // Same layout for unit inactivity time: index 0 is the middle value,
                            // index 1 the max.
                            SharedSettingsHelper.INSTANCE.saveTimeInactiveMid((int) dobaNecinnosti.get(0));
                            SharedSettingsHelper.INSTANCE.saveTimeInactiveMax((int) dobaNecinnosti.get(1));
                        }
                    }
                } catch (JSONException e) {
                    Log.e("NastaveniUzivatele", "parse error", e);
                }
        }
    }

    /**
     * Parses the login reply; on OK it stores the session data and starts two more requests,
     * otherwise it closes the progress dialog and shows the translated error.
     */
    private void handleLogin(JSONObject response) {
        CallPrihlaseniResult prihlaseniResult = NetworkUtils.INSTANCE.parse(response, CallPrihlaseniResult.class);
        PrihlaseniVysledek vysledek = PrihlaseniVysledek.get(prihlaseniResult.PrihlaseniVysledek);
        if (vysledek == PrihlaseniVysledek.OK) {
            // A stored distance of 0 is replaced by the default 5000.
            if (SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser() == 0) {
                SharedSettingsHelper.INSTANCE.setTrafficDistanceForUser(5000);
            }

            // the credentials that were sent (the demo login types none), for re-login
            SharedSettingsHelper.INSTANCE.saveValueString(userNameSave, sentName);
            SharedSettingsHelper.INSTANCE.saveValueString(passwordSave, sentPass);
            SharedSettingsHelper.INSTANCE.saveValueString("Jmeno", prihlaseniResult.Jmeno);
            // Defaults to true: if ValidniHeslo is missing, getBoolean throws, the exception is
            // logged and the user goes on to the main screen.
            isPassValid = true;
            try {
                isPassValid = response.getBoolean("ValidniHeslo");
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
            Log.d(TAG, "handleLogin: isPassValid: " + isPassValid);

            // Local data is wiped before the vehicle list is fetched, so the new list replaces the
            // earlier user's data.
            Utils.wipeDB(KJPda.getApplication());
            SharedSettingsHelper.INSTANCE.saveValueBoolean("login", true);

            // Continues the login chain; the seznamVozidel case of onResponse handles the vehicle
            // list.
            Vozidlo.getSeznamVozidel(getSupportFragmentManager(), this);

            try {
                // The user settings request runs alongside the vehicle chain; its reply is handled
                // in the nastaveniUzivatele case.
                NetworkUtils.INSTANCE.makeRequest(new JSONObject(), this, KJPDARequest.KJPDARequestType.nastaveniUzivatele);
            } catch (JSONException e) {
                Log.e("NastaveniUzivatele", "Chyba", e);
            }

        } else {
            int messageId = PrihlaseniVysledek.getTranslation(prihlaseniResult.PrihlaseniVysledek);
            // A result with no translation, reported as -1, falls back to the generic error text.
            String errorMsg = getString(messageId == -1 ? R.string.error_other : messageId);
            DialogHelper.INSTANCE.dismissProgressDialog();
            Rtns.ShowAlertDialog(R.string.error, errorMsg, this);
        }
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {
    }

    @Override
    public void onStart() {

        super.onStart();
        // The header fragment may be absent from the layout, so it is set up only when found.
        if (header != null) {
            header.setHeaderListener(this);
            // With the o2Header resource flag set, the header is hidden; otherwise it shows the
            // login layout and the separate logo view is hidden.
            if (getResources().getBoolean(R.bool.o2Header)) {
                header.getView().setVisibility(View.GONE);
            } else {
                header.setupForLogin();

                View logo = findViewById(R.id.logo);
                if (logo != null) {
                    logo.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void setupHeader() {
    }

    @Override
    public void onHeaderSmallBtnClick() {
    }

    @Override
    public void onChatClick() {
        throw new RuntimeException();
    }

    @Override
    public void onSaveTaskEnd(Object success, SaveTask.SaveTaskType type) {
        if (!((boolean) success)) {
            Rtns.ShowAlertDialog(R.string.error, R.string.cannotloadVehicleList, this);
        } else {
            Date date = new Date();
            long time = date.getTime();

            // The current time in epoch milliseconds is stored under the time key once the vehicle
            // list is saved.
            SharedSettingsHelper.INSTANCE.saveValueLong("time", time);
            // Next step of the login chain; its reply comes back in the vychoziVozidlo case.
            Vozidlo.getVychoziVozidlo(this);
        }
    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void askForPermissions() {
        List<String> permissionsList = new ArrayList<>();
        List<String> permissionsNeeded = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) {
            permissionsNeeded.add("Phone");
        }
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsNeeded.add("GPS");
        }
        if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS)) {
            permissionsNeeded.add("SMS");
        }
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsNeeded.add("External storage");
        }

        if (permissionsList.size() > 0) {
            //Then show android's original permission request dialog
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission);
            return shouldShowRequestPermissionRationale(permission);
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // Code 1 is the request from askForPermissions; other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true only when the Android CA store holds a certificate whose issuer name contains
     * the DigiCert Global Root G2 name. The loop stops at the first match, and any exception from
     * loading the store leaves false.
     */
    public boolean isCertificateInstalled() {
        boolean digiCertG2Installed = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (null != keyStore) {
                // The Android CA store must be loaded with null arguments before its aliases can
                // be read.
                keyStore.load(null, null);
                Enumeration<String> aliases = keyStore.aliases();

                while (aliases.hasMoreElements() && !digiCertG2Installed) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

                    Principal principal = cert.getIssuerDN();
                    String issuer = principal.getName();

                    if (issuer.contains("DigiCert Global Root G2")) {
                        digiCertG2Installed = true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "'DigiCert Global Root G2' found: " + digiCertG2Installed);
        return digiCertG2Installed;
    }

    /**
     * Reads the raw certificate resource, parses it as X.509 and starts the system KeyChain
     * install screen with its encoded bytes and a display name, using request code 0. Read or
     * parse errors are only printed, and then no install screen opens.
     */
    private void installCertificate() {
        Log.d(TAG, "installCertificate()");
        Intent installIntent = KeyChain.createInstallIntent();

        try {
            int inputStreamLength = getResources().openRawResource(R.raw.digi_cert_global_root_g2).available();
            InputStream certificateInputStream = getResources().openRawResource(R.raw.digi_cert_global_root_g2);

            // The buffer is sized from the byte count that available() reported for the first
            // stream of the resource.
            byte[] inputStreamBuffer = new byte[inputStreamLength];
            certificateInputStream.read(inputStreamBuffer);

            javax.security.cert.X509Certificate cert = javax.security.cert.X509Certificate.getInstance(inputStreamBuffer);
            byte[] certBuffer = cert.getEncoded();

            installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, certBuffer);
            installIntent.putExtra(KeyChain.EXTRA_NAME, "DigiCert Global Root G2");
            startActivityForResult(installIntent, 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (javax.security.cert.CertificateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tints the person and lock icons with the InputText color and places them at the start of the
     * email and password fields. Each field is changed only if it is an AppCompatEditText.
     */
    private void setColoredInputIcons() {
        View view;
        Drawable drawable;

        view = findViewById(R.id.editTextLogInEmail);
        if (view instanceof AppCompatEditText) {
            drawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_person_24));
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.InputText));
            // SRC_ATOP paints the tint over only the icon's opaque pixels, so its shape is kept.
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_ATOP);
            AppCompatEditText appCompatEditText = (AppCompatEditText) view;
            appCompatEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        view = findViewById(R.id.editTextLogInPassword);
        if (view instanceof AppCompatEditText) {
            drawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_lock_24));
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getApplicationContext(), R.color.InputText));
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_ATOP);
            AppCompatEditText appCompatEditText = (AppCompatEditText) view;
            appCompatEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }
}
