package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class LauncherTest extends AppTest {

	@Test
	public void launcherWithoutLoginShowsLogin() {
		ActivityTabHost tabHost = Robolectric.buildActivity(ActivityTabHost.class).setup().get();
		Intent next = Shadows.shadowOf(tabHost).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.editTextLogInEmail));
		assertNotNull(login.findViewById(R.id.editTextLogInPassword));
		assertNotNull(login.findViewById(R.id.buttonLog));
	}
}
