/*
 * Handles the forgotten-password form. The send button checks that a user name was entered and
 * that the email fits the platform email pattern. It then shows a progress message and posts name,
 * email and device language as a heslozapomenute request. onResponse dismisses the progress and
 * picks a dialog from the integer "Status": a confirmation whose OK closes the screen, an
 * invalid-combination error, or a generic error.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity s poluma pro Email a Uzivatelske jmeno. Za tymi nasleduje tlačítko Odeslat.
 * Používáme ke zprávě DialogHelper
 */
public class ActivityPassResend extends FragmentActivity implements
		KJPDARequest.KJPDAListener, android.content.DialogInterface.OnClickListener {

	private static final String TAG = ActivityPassResend.class.getSimpleName();

	@Override
	public void onCreate(Bundle e) {
		super.onCreate(e);
		setContentView(R.layout.activity_password_resend);

		// Odeslani Requestu
		Button button = (Button) findViewById(R.id.button_send);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();

				EditText textName = (EditText) findViewById(R.id.editText_name);
				EditText textEmail = (EditText) findViewById(R.id.editText_email);

				String name = textName.getText().toString();
				String email = textEmail.getText().toString();

				// Only emptiness is tested here, so a name made of a single space passes.
				if (name.length() < 1) {
					Toast.makeText(ActivityPassResend.this,
							R.string.invalid_username, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// Each failed check shows a toast and returns before any request is made.
				if (!isValidEmail(email)) {
					Toast.makeText(ActivityPassResend.this,
							R.string.invalid_email, Toast.LENGTH_SHORT).show();
					return;
				}

				passResendRequest(name, email);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		KJPda.getApplication().getFirebaseAnalytics()
				.setCurrentScreen(ActivityPassResend.this, FAScreen.ZapomenuteHeslo.toString(), null);
		Log.d("FAScreen", "ZapomenuteHeslo");
	}

	/** Funkce na overeni validity emailu */
	public static final boolean isValidEmail(CharSequence email) {
		if (email == null) {
			return false;
		}
		// matches() needs the whole string to fit the pattern, so an address with a trailing space
		// fails.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private void passResendRequest(String name, String email) {
		DialogHelper.INSTANCE.changeMessage(R.string.sending_password_request, getSupportFragmentManager());

		try {
			JSONObject bodyObject = new JSONObject();
			// Locale.getLanguage gives the default locale's lowercase language code, such as "cs"
			// or "en", which is sent under "jazyk".
			String language = Locale.getDefault().getLanguage();

			bodyObject.put("jmeno", name);
			bodyObject.put("email", email);
			bodyObject.put("jazyk", language);

			// This activity receives the reply in onResponse or onVolleyError.
			NetworkUtils.INSTANCE.makeRequest(bodyObject, this, KJPDARequest.KJPDARequestType.heslozapomenute);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Funkce na zpracovani odpovedi z heslozapomenute
	 */
	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
		DialogHelper.INSTANCE.dismissProgressDialog();
		Log.d(TAG, "heslozapomenute response: " + response);

		switch (requestType) {
			case heslozapomenute:
				try {
					// Here the result code sits under "Status". A missing or non-integer field
					// throws JSONException, which is caught below, so only the stack trace remains
					// after the progress is gone.
					switch (VysledekOperace.get(response.getInt("Status"))) {
						case Ok: // pozadavek probehl v pohode
							new AlertDialog.Builder(this)
									.setTitle(R.string.forgotten_password)
									.setMessage(R.string.password_sent)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// OK closes the whole screen, while cancel closes
													// only the dialog and leaves the form filled in.
													finish();
												}
											}
									)
									.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											}).show();
							break;
						case NeznamaChyba: // uzivatel zadal spatne uzivatelske jmeno nebo email
							DialogHelper.INSTANCE.showAlertDialog(R.string.invalid_combination, R.string.error,
								"invalid_combination", getSupportFragmentManager());
							break;
						default: // unhandled error
							DialogHelper.INSTANCE.showAlertDialog(R.string.error_other, R.string.error,
								"error_other", getSupportFragmentManager());
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType requestType) {
		// Only the progress is dismissed; no message is shown on a network failure.
		DialogHelper.INSTANCE.dismissProgressDialog();
	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Each field's window token is used in turn to hide the keyboard.
		imm.hideSoftInputFromWindow(findViewById(R.id.editText_email).getApplicationWindowToken(), 0);
		imm.hideSoftInputFromWindow(findViewById(R.id.editText_name).getApplicationWindowToken(), 0);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
