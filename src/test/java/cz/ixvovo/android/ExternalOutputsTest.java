package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.provider.VozidloMeta;

public class ExternalOutputsTest extends AppTest {

	/** The phone's FCM part: hands the pushes the server kept for this device to the app's service. */
	static void deliverPushes() {
		String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("registration_id", "");
		FcmMessagingService fcm = Robolectric.buildService(FcmMessagingService.class).create().get();
		for (Map<String, String> data : server.takePushes(token)) {
			RemoteMessage.Builder m = new RemoteMessage.Builder("server@fcm");
			data.forEach(m::addData);
			fcm.onMessageReceived(m.build());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityExternalOutputs outputs(ActivityTabHost tab) {
		tab.findViewById(R.id.tile_outputs).performClick();
		Intent i = VehiclePhotoDriverTest.started(tab, ActivityExternalOutputs.class.getName());
		return Robolectric.buildActivity(ActivityExternalOutputs.class, i).setup().get();
	}

	@Test
	public void outputsAreBrowsed() {
		ActivityExternalOutputs screen = outputs(VehiclePhotoDriverTest.dashboard().get());
		assertEquals("1 / 2", VehiclePhotoDriverTest.text(screen, R.id.output_index));
		assertEquals("Nezávislé topení", VehiclePhotoDriverTest.text(screen, R.id.output_name));
		screen.findViewById(R.id.arrow_right).performClick();
		assertEquals("2 / 2", VehiclePhotoDriverTest.text(screen, R.id.output_index));
		assertEquals("Imobilizér", VehiclePhotoDriverTest.text(screen, R.id.output_name));
		screen.findViewById(R.id.arrow_right).performClick();
		assertEquals("1 / 2", VehiclePhotoDriverTest.text(screen, R.id.output_index));
		screen.findViewById(R.id.arrow_left).performClick();
		assertEquals("Imobilizér", VehiclePhotoDriverTest.text(screen, R.id.output_name));
	}
}
