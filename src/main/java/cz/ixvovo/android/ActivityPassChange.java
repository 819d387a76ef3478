/*
 * Lets a signed-in user set a new password. The send button copies the first field into the
 * password field, then runs the confirmation check and four strength checks. The first check that
 * fails shows its toast and stops the click, and only a fully valid password is posted as a
 * heslozmena request. The reply arrives in onResponse, which on success stores the new password in
 * shared settings and restarts the tab host in a fresh task. A text watcher, attached only between
 * onResume and onPause, flags a mismatching confirmation while typing, and pressing back logs out
 * and returns to login.
 */
package cz.ixvovo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPassChange extends FragmentActivity implements
		KJPDARequest.KJPDAListener, android.content.DialogInterface.OnClickListener {

	private static final String TAG = ActivityPassChange.class.getSimpleName();
	private static final int MIN_LENGTH = 8;
	/**
	 * Holds the text of the first field as captured on each send click; the strength checks read
	 * it and onResponse saves it, so it must be set before any of them run.
	 */
	private String password;

	@Override
	public void onCreate(Bundle e)
	{
		super.onCreate(e);
		setContentView(R.layout.activity_password_change);

		// Request
		Button button = (Button) findViewById(R.id.button_send);

		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();

				EditText textPassword = (EditText) findViewById(R.id.editText_password);
				password = textPassword.getText().toString();

				// The checks run in this fixed order and each failing one shows its own toast and
				// returns, so a click yields at most one message; for example "abc" typed twice
				// passes the match check and fails only the length check.
				if (!passwordsEquals())
					return;

				if (!isLengthSatisfied())
					return;

				if (!isCaseSatisfied())
					return;

				if (!isDigitIncluded())
					return;

				if (!isNameExcluded())
					return;

				// Reached only when all five checks have returned true.
				passChangeRequest();
			}
		});

		// Each requirement line gets a bullet; the length line is formatted with MIN_LENGTH so its
		// wording follows the constant.
		setBullet((TextView) findViewById(R.id.text_length), getString(R.string.password_change_requirements_1, String.valueOf(MIN_LENGTH)));
		setBullet((TextView) findViewById(R.id.text_case), getString(R.string.mixed_case_requires));
		setBullet((TextView) findViewById(R.id.text_digit), getString(R.string.one_digit_requires));
		setBullet((TextView) findViewById(R.id.text_username), getString(R.string.password_change_requirements_2));

		final EditText password = (EditText) findViewById(R.id.editText_password);
		// One lock icon is wrapped and tinted, and the SRC_IN mode recolours only its opaque
		// pixels with the InputText colour; the same Drawable instance is then set as the left
		// drawable of both fields.
		final Drawable lockIcon = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_lock_24, null));
		DrawableCompat.setTint(lockIcon, getResources().getColor(R.color.InputText));
		DrawableCompat.setTintMode(lockIcon, PorterDuff.Mode.SRC_IN);
		password.setCompoundDrawablesWithIntrinsicBounds(lockIcon,null, null	,null);
		final EditText confirm = (EditText) findViewById(R.id.editText_password_confirm);
		confirm.setCompoundDrawablesWithIntrinsicBounds(lockIcon,null,null,null);
	}

	private void setBullet(TextView textView, String text) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		// The bullet has a 20 pixel gap, is drawn in white and covers the whole text; the span is
		// exclusive at both ends, so text inserted at either edge is not bulleted.
		ssb.setSpan(new BulletSpan(20, Color.WHITE), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView .setText(ssb);
	}

	@Override
	public void onResume() {
		// The watcher is added here and removed in onPause, so it is attached once per resume and
		// never stacks.
		super.onResume();

		KJPda.getApplication().getFirebaseAnalytics()
				.setCurrentScreen(ActivityPassChange.this, FAScreen.ZmenaHesla.toString(), null);
		Log.d("FAScreen", "ZmenaHesla");

		// Kontrola shody hesel
		((EditText) findViewById(R.id.editText_password_confirm)).addTextChangedListener(textWatcher);
	}

	@Override
	public void onPause() {
		super.onPause();
		((EditText) findViewById(R.id.editText_password_confirm)).removeTextChangedListener(textWatcher);
	}

	/**
	 * Runs on each change in the confirmation field. The warning appears as soon as the typed
	 * confirmation is no longer a prefix of the password: against "Abcd1234", "Abc" keeps it
	 * hidden and "Abx" shows it. INVISIBLE rather than GONE keeps the warning's layout space.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			final EditText password = (EditText) findViewById(R.id.editText_password);
			String passwordInput = password.getText().toString();

			if (!passwordInput.startsWith(s.toString())) {
				findViewById(R.id.text_not_equals).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.text_not_equals).setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Reads both fields directly instead of the password field and requires an exact,
	 * case-sensitive match.
	 */
	public boolean passwordsEquals() {
		String password_comparison = ((EditText) findViewById(R.id.editText_password)).getText().toString();
		String password_confirmation_comparison = ((EditText) findViewById(R.id.editText_password_confirm)).getText().toString();

		if (password_comparison.equals(password_confirmation_comparison)) {
			return true;
		} else {
			Toast.makeText(this, R.string.passwords_not_equals, Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	public boolean isLengthSatisfied() {
		// Counts UTF-16 chars, so a length of 8 passes and 7 fails.
		if (password.length() >= MIN_LENGTH)
			return true;

		Toast.makeText(this, getString(R.string.length_needed, MIN_LENGTH),Toast.LENGTH_SHORT).show();

		return false;
	}

	public boolean isCaseSatisfied() {
		// Both lookaheads are tried from position 0, so find() succeeds when the string holds at
		// least one ASCII lowercase and one ASCII uppercase letter, in any order: "abcdefg1"
		// fails, "aBcdefg1" passes.
		Pattern pattern = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])");
		Matcher matcher = pattern.matcher(password);

		if (matcher.find())
			return true;

		Toast.makeText(this, R.string.mixed_case_needed, Toast.LENGTH_SHORT).show();

		return false;
	}

	public boolean isDigitIncluded() {
		// Without the UNICODE_CHARACTER_CLASS flag, \d matches only 0 to 9, so one such digit
		// anywhere is enough.
		Pattern pattern = Pattern.compile("(?=.*\\d)");
		Matcher matcher = pattern.matcher(password);

		if (matcher.find())
			return true;

		Toast.makeText(this, R.string.digit_needed, Toast.LENGTH_SHORT).show();

		return false;
	}

	public boolean isNameExcluded() {
		// Rejects the password when it contains the user name stored under userNameSave, ignoring
		// case; for example, with the name "Novak", the password "xNOVAK12A" is rejected.
		String savedUsername = SharedSettingsHelper.INSTANCE.getValueString("userNameSave");

		if (password.toLowerCase().contains(savedUsername.toLowerCase())) {
			Toast.makeText(this, R.string.name_excluded, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both fields sit in the same window, so the confirmation field's token is enough to close
		// the keyboard.
		imm.hideSoftInputFromWindow(findViewById(R.id.editText_password_confirm).getApplicationWindowToken(), 0);
	}

	private void passChangeRequest() {
		// Shows the progress message that onResponse and onVolleyError dismiss later.
		DialogHelper.INSTANCE.changeMessage(R.string.changing_password, getSupportFragmentManager());

		try {
			JSONObject bodyObject = new JSONObject();
			final EditText password = (EditText) findViewById(R.id.editText_password);
			// The body sends the field's current text under "heslo", with this activity as the
			// listener for the reply.
			bodyObject.put("heslo", password.getText().toString());
			NetworkUtils.INSTANCE.makeRequest(bodyObject, this, KJPDARequest.KJPDARequestType.heslozmena);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
		// Progress is dismissed before parsing, so a reply without an integer "d" only prints the
		// stack trace and shows no dialog.
		DialogHelper.INSTANCE.dismissProgressDialog();
		Log.d(TAG, "heslozmena response: " + response);

		switch (requestType) {
			case heslozmena:
				try {
					// The result code sits under "d" and is mapped through VysledekOperace.get;
					// any result other than Ok shows the generic error dialog.
					switch (VysledekOperace.get(response.getInt("d"))) {
						case Ok:
							new AlertDialog.Builder(this)
									.setTitle(R.string.password_change_title)
									.setMessage(R.string.password_changed)
									.setCancelable(false)
									.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent intent = new Intent(ActivityPassChange.this, ActivityTabHost.class);
											// NEW_TASK together with CLEAR_TASK removes this
											// screen and everything beneath it, so back cannot
											// return here; because the dialog is not cancelable,
											// this button is the only way forward.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											finish();
										}
									}).show();

							// The re-login password is always replaced; the remembered form
							// password only when the user chose to be remembered.
							SharedSettingsHelper.INSTANCE.saveValueString("passwordSave", password);
							if (SharedSettingsHelper.INSTANCE.getValueBoolean("checkedState")) {
								SharedSettingsHelper.INSTANCE.saveValueString("passwordSaveLogin", password);
							}

							break;
						default:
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
		DialogHelper.INSTANCE.dismissProgressDialog();
		// A network failure gets the same generic error as a non-Ok result.
		DialogHelper.INSTANCE.showAlertDialog(R.string.error_other, R.string.error,
				"error_other", getSupportFragmentManager());
	}

	@Override
	public void onReauthenticateError(KJPDARequest.KJPDARequestType requestType) {}

	@Override
	public void onClick(DialogInterface dialog, int which) {}

	@Override
	public void onBackPressed() {
		// Uzivatel zrusil zmenu hesla -> ukoncime ziskanou session a vratime ho zpet do Activity Pro Prihlaseni
		SharedSettingsHelper.INSTANCE.saveValueBoolean("login", false);

		Log.d(null, "odhlaseni");
		try {
			// The local login flag is cleared first, and the logout request is sent with a null
			// listener, so its reply is not handled here.
			NetworkUtils.INSTANCE.makeRequest(new JSONObject(), null, KJPDARequest.KJPDARequestType.odhlasit);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(this, ActivityLogin.class);
		// CLEAR_TOP reuses a login activity already in the stack and finishes the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
