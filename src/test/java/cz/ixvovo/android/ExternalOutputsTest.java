/*
 * Robolectric tests of the external outputs screen: paging through the vehicle's output units,
 * switching one on or off, and asking its state. Replies come as pushes held by the stub server,
 * and deliverPushes hands them to the app's FcmMessagingService as RemoteMessages, then idles the
 * main looper so their screen updates run before the checks. outputs opens the screen from the
 * dashboard tile and pauses and stops the dashboard's controller, so the dashboard is no longer in
 * front while the outputs screen runs. A command is only confirmed on screen after deliverPushes,
 * so each switch is followed by a wait for the server's state and then a delivery.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.provider.VozidloMeta;

public class ExternalOutputsTest extends AppTest {

	/** The phone's FCM part: hands the pushes the server kept for this device to the app's service. */
	static void deliverPushes() {
		// The token the app stored on registration selects the server's push queue; an empty
		// string is used if none was stored.
		String token = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("registration_id", "");
		FcmMessagingService fcm = Robolectric.buildService(FcmMessagingService.class).create().get();
		// Each push's data map becomes one message, delivered in the order the server returns
		// them.
		for (Map<String, String> data : server.takePushes(token)) {
			RemoteMessage.Builder m = new RemoteMessage.Builder("server@fcm");
			data.forEach(m::addData);
			fcm.onMessageReceived(m.build());
		}
		// Idling runs what the service posted to the main thread, such as screen updates, before
		// the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityExternalOutputs outputs(ActivityController<ActivityTabHost> c) {
		c.get().findViewById(R.id.tile_outputs).performClick();
		// The tile click's recorded intent for the outputs screen is picked out by class name.
		Intent i = VehiclePhotoDriverTest.started(c.get(), ActivityExternalOutputs.class.getName());
		// Pausing and stopping the dashboard first means it is no longer resumed while the outputs
		// screen is created.
		c.pause().stop();
		return Robolectric.buildActivity(ActivityExternalOutputs.class, i).setup().get();
	}

	@Test
	public void outputsAreBrowsed() {
		ActivityExternalOutputs screen = outputs(VehiclePhotoDriverTest.dashboard());
		assertEquals("1 / 2", VehiclePhotoDriverTest.text(screen, R.id.output_index));
		assertEquals("Nezávislé topení", VehiclePhotoDriverTest.text(screen, R.id.output_name));
		// Paging wraps around: right from 2 / 2 goes back to 1 / 2, and left from the first unit
		// shows the second.
		screen.findViewById(R.id.arrow_right).performClick();
		assertEquals("2 / 2", VehiclePhotoDriverTest.text(screen, R.id.output_index));
		assertEquals("Imobilizér", VehiclePhotoDriverTest.text(screen, R.id.output_name));
		screen.findViewById(R.id.arrow_right).performClick();
		assertEquals("1 / 2", VehiclePhotoDriverTest.text(screen, R.id.output_index));
		screen.findViewById(R.id.arrow_left).performClick();
		assertEquals("Imobilizér", VehiclePhotoDriverTest.text(screen, R.id.output_name));
	}

	@Test
	public void outputIsSwitchedAndAsked() {
		ActivityExternalOutputs screen = outputs(VehiclePhotoDriverTest.dashboard());
		screen.findViewById(R.id.btn_control).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The control panel is found by its "external" fragment tag after the looper ran its
		// transaction.
		FragExternalOutput control = (FragExternalOutput) screen.getSupportFragmentManager().findFragmentByTag("external");
		control.getView().findViewById(R.id.externalBtnOn).performClick();
		// The server records the command before any confirmation exists; the unit's state on
		// screen changes only after the pushes are delivered.
		waitFor(() -> server.vehicle(101).getAsJsonArray("zarizeni").get(0).getAsJsonObject().get("zapnuto").getAsBoolean());
		deliverPushes();
		assertEquals(screen.getString(R.string.extarnalUnitStateOn), VehiclePhotoDriverTest.text(screen, R.id.output_status));
		assertEquals(ExterniZarizeni.StavExternihoZarizeni.on, VozidloMeta.getVybraneVozidlo().zarizeni[0].stav);
		// asking the state brings the unit's states by push as well
		screen.findViewById(R.id.arrow_right).performClick();
		// A second of the main looper's delayed work runs after the page change, before the
		// control is opened again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.findViewById(R.id.btn_control).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((FragExternalOutput) screen.getSupportFragmentManager().findFragmentByTag("external")).getView().findViewById(R.id.externalDialogRefresh).performClick();
		// The progress dialog must close and the server must hold no pushes for this device's
		// token.
		waitFor(() -> !DialogHelper.INSTANCE.isProgressDialogShowing() && server.takePushes("fcm-token-1").size() == 0);
	}

	@Test
	public void failedCommandIsResentAfterAsking() {
		ActivityController<ActivityTabHost> c = VehiclePhotoDriverTest.dashboard();
		ActivityTabHost tab = c.get();
		// vehicle 102, whose unit the data channel does not reach, chosen by its code
		tab.findViewById(R.id.tile_login_to_vehicle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing a vehicle by code opens the code reader, whose scan result is handed back as
		// the "code" extra.
		tab.findViewById(R.id.carselectCode).performClick();
		Intent scan = VehiclePhotoDriverTest.started(tab, ActivityCodeReader.class.getName());
		shadowOf(tab).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "300102"));
		// The switch is done only when vehicle 102 is selected and its units have loaded.
		waitFor(() -> VozidloMeta.getVybraneVozidlo().ID == 102 && VozidloMeta.getVybraneVozidlo().zarizeni != null);
		tab.hideVehicleLoginFragment(true);
		ActivityExternalOutputs screen = outputs(c);
		screen.findViewById(R.id.btn_control).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((FragExternalOutput) screen.getSupportFragmentManager().findFragmentByTag("external")).getView().findViewById(R.id.externalBtnOff).performClick();
		waitFor(() -> !DialogHelper.INSTANCE.isProgressDialogShowing());
		deliverPushes();
		// The server still has the unit switched on, so the command did not go through.
		assertTrue(server.vehicle(102).getAsJsonArray("zarizeni").get(0).getAsJsonObject().get("zapnuto").getAsBoolean());
		// the user taps the notification and agrees to send the command again
		Notification n = shadowOf((NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// The dashboard gets the notification's saved intent as a new intent and comes back to the
		// front, as after a tap on the notification.
		c.newIntent(shadowOf(n.contentIntent).getSavedIntent()).restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		FragExternalDialog resend = (FragExternalDialog) tab.getSupportFragmentManager().findFragmentByTag("externalGPRSDialog");
		((AlertDialog) resend.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the user agrees, the resent command switches the unit off on the server.
		waitFor(() -> !server.vehicle(102).getAsJsonArray("zarizeni").get(0).getAsJsonObject().get("zapnuto").getAsBoolean());
		waitFor(() -> !DialogHelper.INSTANCE.isProgressDialogShowing());
	}
}
