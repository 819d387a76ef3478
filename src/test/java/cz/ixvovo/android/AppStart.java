package cz.ixvovo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command's harness (README): starts the launcher under Robolectric against the stub
 * server and prints the screen it shows. With -Duser=NAME -Dpassword=PASS it logs in on the login
 * screen as a user would and prints the screen after it.
 */
public class AppStart extends AppTest {

	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(ActivityTabHost.class).setup().get();
		screen = follow(screen);
		String user = System.getProperty("user");
		if (user != null && screen instanceof ActivityLogin) {
			((TextView) screen.findViewById(R.id.editTextLogInEmail)).setText(user);
			((TextView) screen.findViewById(R.id.editTextLogInPassword)).setText(System.getProperty("password", ""));
			screen.findViewById(R.id.buttonLog).performClick();
			Activity login = screen;
			waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			screen = follow(screen);
		}
		if (screen instanceof ActivityTabHost) {
			// printed once the dashboard's loading chain has ended
			LoginTest.settle((ActivityTabHost) screen);
		}
		print(screen);
	}

	/** Starts the activities the screen starts, as the phone would, and returns the last one. */
	private static Activity follow(Activity screen) {
		Intent next;
		while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null) {
			try {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return screen;
	}

	private static void print(Activity screen) {
		System.out.println("SCREEN " + screen.getClass().getSimpleName());
		printTexts(screen.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
