package cz.ixvovo.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.view.FragHeader;

/**
 * User settings: the entry to the password change and the screen shown after login, kept in prefs
 * "app_default_screen" as ActivityTabHost.showDefaultScreen reads it. A choice is saved at once.
 */
public class ActivitySettings extends ActivityRoot implements RadioGroup.OnCheckedChangeListener {

	private static final String DEFAULT_SCREEN = "app_default_screen";

	/** Values of "app_default_screen"; "" leaves the dashboard tab. Same order as SCREEN_BUTTONS. */
	private static final String[] SCREENS = {"", "Vehicles", "Map", "Routes", "Reports", "Expenses", "Chat"};
	private static final int[] SCREEN_BUTTONS = {R.id.settings_screen_dashboard, R.id.settings_screen_vehicles,
			R.id.settings_screen_map, R.id.settings_screen_routes, R.id.settings_screen_reports,
			R.id.settings_screen_expenses, R.id.settings_screen_chat};

	/**
	 * Outcome of saving a setting on the server. A resource id of 0 or a null message means no
	 * specific error.
	 */
	public interface OnSettingsSavedListener {
		void onSettingsSaved(String newPassword);

		void onSaveSettingsFailed(int errMsgRes);

		void onSaveSettingsFailed(String errMsg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Fragment header = getSupportFragmentManager().findFragmentById(R.id.header);
		if (header instanceof FragHeader) {
			((FragHeader) header).setupDefault();
		}

		findViewById(R.id.settings_change_password).setOnClickListener(
				v -> startActivity(new Intent(this, ActivityChangePassword.class)));

		RadioGroup group = findViewById(R.id.settings_default_screen);
		String screen = SharedSettingsHelper.INSTANCE.getValueString(DEFAULT_SCREEN);
		int checked = SCREEN_BUTTONS[0];
		for (int i = 0; i < SCREENS.length; i++) {
			if (SCREENS[i].equals(screen)) checked = SCREEN_BUTTONS[i];
		}
		group.check(checked);
		group.setOnCheckedChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.Nastaveni.toString(), null);
		Log.d("FAScreen", "Nastaveni");
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < SCREEN_BUTTONS.length; i++) {
			if (SCREEN_BUTTONS[i] == checkedId) {
				SharedSettingsHelper.INSTANCE.saveValueString(DEFAULT_SCREEN, SCREENS[i]);
			}
		}
	}
}
