/*
 * Lets the user change the account password on a screen with three password fields and a header
 * whose right button starts the save. That button opens a progress dialog and calls savePassword,
 * which checks the inputs locally and, if they pass, keeps the new password in pass and sends a
 * change request through NetworkUtils. The answer comes back through the KJPDAListener callbacks:
 * onResponse stores the password in shared settings and finishes the activity, and each failure
 * path dismisses the progress dialog and shows an error alert. pass must be set before the request
 * goes out, because onResponse reads it.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.Constants;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.view.FragHeader;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChangePassword  extends ActivityRoot implements KJPDARequest.KJPDAListener {

    /**
     * Holds the validated new password until the server confirms the change. It is written just
     * before the request is sent and cleared after a successful response has saved it.
     */
    private String pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        setupToolbar();

        // The requirement lines are filled in code so that the first one shows the minimum length
        // from Constants.
        TextView req2 = findViewById(R.id.pass_req_2);
        req2.setText("\u2022 " + getString(R.string.password_change_requirements_1, String.valueOf(Constants.PASSWORD_MIN_LENGTH)));

        TextView req3 = findViewById(R.id.pass_req_3);
        req3.setText("\u2022 " + getString(R.string.password_change_requirements_2));

        TextView req4 = findViewById(R.id.pass_req_4);
        req4.setText("\u2022 " + getString(R.string.password_change_requirements_3));

        findViewById(R.id.reveal_curr_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revealOrHidePassword((EditText)findViewById(R.id.input_curr_pass), (ImageView)v);
            }
        });

        findViewById(R.id.reveal_new_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revealOrHidePassword((EditText)findViewById(R.id.input_new_pass), (ImageView)v);
            }
        });

        findViewById(R.id.reveal_new_pass_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revealOrHidePassword((EditText)findViewById(R.id.input_new_pass_2), (ImageView)v);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.ZmenaHeslaNastaveni.toString(), null);
        Log.d("FAScreen", "ZmenaHeslaNastaveni");
    }

    /**
     * A null transformation method means the text is shown in clear, so each call switches the
     * field between masked and plain. Afterwards the cursor is put at the end of the text; an
     * empty field has no position to set.
     */
    private void revealOrHidePassword(EditText inputPassword, ImageView button) {
        if(inputPassword.getTransformationMethod() == null) {
            inputPassword.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            inputPassword.setTransformationMethod(null);
        }

        String txt = inputPassword.getText().toString();
        if(txt.length() > 0) {
            inputPassword.setSelection(txt.length());
        }
    }

    /**
     * Runs the checks in a fixed order and reports only the first failure to the listener, and
     * nothing is sent unless all of them pass. The listener's int variant leads to an alert with
     * that string resource, and the String variant leads to onError.
     */
    private void savePassword(ActivitySettings.OnSettingsSavedListener listener) {
        String currentPass = ((EditText)findViewById(R.id.input_curr_pass)).getText().toString();

        String newPass = ((EditText)findViewById(R.id.input_new_pass)).getText().toString();
        String newPass2 = ((EditText)findViewById(R.id.input_new_pass_2)).getText().toString();

        if(!newPass.equals(newPass2)) {
            listener.onSaveSettingsFailed(R.string.passwords_not_equals);
            return;
        }

        if(newPass.length() < Constants.PASSWORD_MIN_LENGTH) {
            listener.onSaveSettingsFailed(getString(R.string.length_needed, String.valueOf(Constants.PASSWORD_MIN_LENGTH)));
            return;
        }

        // isNameExcluded returns false when the password contains the stored login, ignoring case.
        // It also shows its own toast, in addition to the alert raised through the listener.
        if (!isNameExcluded(newPass)) {
            listener.onSaveSettingsFailed(R.string.name_excluded);
            return;
        }

        // at least three of the four character groups are required
        int complexity = 0;
        if(containsLowercase(newPass)) {
            complexity++;
        }

        if(containsUppercase(newPass)) {
            complexity++;
        }

        if(containsDigit(newPass)) {
            complexity++;
        }

        if(containsSpecialChar(newPass)) {
            complexity++;
        }

        // Example: "Abcdefg1" has lowercase, uppercase and digit, so complexity reaches 3 and it
        // passes. "abcdefg1" reaches only 2 and fails.
        if(complexity < 3) {
            listener.onSaveSettingsFailed(R.string.password_change_requirements_3);
            return;
        }

        // Stored before the request because onResponse has no other access to the new password.
        pass = newPass;

        passChangeRequest(currentPass, newPass, listener);
    }

    /**
     * Used with find, these lookahead patterns succeed when at least one matching character occurs
     * anywhere in the string. Only ASCII letters count.
     */
    private boolean containsLowercase(String str) {
        Pattern p = Pattern.compile("(?=.*[a-z])");
        return p.matcher(str).find();
    }

    private boolean containsUppercase(String str) {
        Pattern p = Pattern.compile("(?=.*[A-Z])");
        return p.matcher(str).find();
    }

    public boolean containsDigit(String str) {
        Pattern p = Pattern.compile("(?=.*\\d)");
        return p.matcher(str).find();
    }

    /**
     * Any character that is not an ASCII letter or digit counts as special. So a space or an
     * accented letter such as "é" raises complexity here rather than in the lowercase check.
     */
    private boolean containsSpecialChar(String str) {
        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
        return p.matcher(str).find();
    }

    /**
     * Returns true when the password does not contain the login saved under "userNameSave". Both
     * sides are lowercased, so the login "User" inside "myuser99" is rejected.
     */
    public boolean isNameExcluded(String password) {
        SharedSettingsHelper helper = SharedSettingsHelper.INSTANCE;
        String login = helper.getValueString("userNameSave");
        if (password.toLowerCase().contains(login.toLowerCase())) {
            Toast.makeText(this, R.string.name_excluded, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    private void setupToolbar() {
        Fragment header = getSupportFragmentManager().findFragmentById(R.id.header);
        if(header instanceof FragHeader) {
            FragHeader fragment = (FragHeader) header;
            fragment.setupForEdit();
            // Only the right header button saves; the left one gets an empty handler.
            fragment.setEditListener(new FragHeader.EditListener() {
                @Override
                public void onHeaderLeftBtnClick() {
                    // Do nothing
                }

                @Override
                public void onHeaderRightBtnClick() {
                    // The progress dialog opened here is relabelled by passChangeRequest and
                    // dismissed by whichever outcome path runs.
                    DialogHelper.INSTANCE.showProgressDialog(R.string.user_settings_loader_saving, getSupportFragmentManager());
                    savePassword(new ActivitySettings.OnSettingsSavedListener() {
                        @Override
                        public void onSettingsSaved(String newPassword) {
                            ActivityChangePassword.this.onSuccess();
                        }

                        @Override
                        public void onSaveSettingsFailed(int errMsgRes) {
                            DialogHelper.INSTANCE.dismissProgressDialog();
                            // A resource id of 0 falls back to the generic try-again message.
                            Rtns.ShowAlertDialog(R.string.error, errMsgRes == 0 ? R.string.error_try_again : errMsgRes, ActivityChangePassword.this);
                        }

                        @Override
                        public void onSaveSettingsFailed(String errMsg) {
                            ActivityChangePassword.this.onError(errMsg);
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a request that asks only for a password change: the password flag is true, and the
     * login and email change flags are false with empty values. The request type passed here is
     * the one onResponse filters on. If building the JSON fails, the listener gets a null message,
     * which onError turns into the generic error.
     */
    private void passChangeRequest(String currPass, String newPass, ActivitySettings.OnSettingsSavedListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.changing_password, getSupportFragmentManager());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("zmena_heslo", true);
            jsonObject.put("heslo_puvodni", currPass);
            jsonObject.put("heslo_nove", newPass);
            jsonObject.put("zmena_prihlasovaci_jmeno", false);
            jsonObject.put("prihlasovaci_jmeno", "");
            jsonObject.put("prihlasovaci_jmeno_heslo", "");
            jsonObject.put("emaily", new JSONArray());
            jsonObject.put("zmena_emaily", false);
            NetworkUtils.INSTANCE.makeRequest(jsonObject, this, KJPDARequest.KJPDARequestType.zmenaUzivatele);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onSaveSettingsFailed((String)null);
        }
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        // Responses for other request types are ignored here.
        if(type == KJPDARequest.KJPDARequestType.zmenaUzivatele) {
            DialogHelper.INSTANCE.dismissProgressDialog();
            // A null response, or a missing "Status" (read as -1), is treated like any nonzero
            // status: a failure with the generic message.
            if(response == null || response.optInt("Status", -1) != 0) {
                onError((String) null);
            } else {
                // The re-login password always follows the new one; the remembered form password
                // only when "checkedState" is true.
                SharedSettingsHelper.INSTANCE.saveValueString("passwordSave", pass);
                if(SharedSettingsHelper.INSTANCE.getValueBoolean("checkedState")) {
                    SharedSettingsHelper.INSTANCE.saveValueString("passwordSaveLogin", pass);
                }
                pass = null;
                onSuccess();
            }
        }
    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType type) {
        onError((String) null);
    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType type) {
        onError((String) null);
    }

    private void onSuccess() {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * An id of 0 becomes a null message, which the String overload replaces with the generic
     * try-again text.
     */
    private void onError(int errorMsgRes) {
        onError(errorMsgRes != 0 ? getString(errorMsgRes) : null);
    }

    private void onError(String errMsg) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, errMsg == null ? getString(R.string.error_try_again) : errMsg, this);
    }
}
