/*
 * Robolectric tests cover what the dashboard does for a vehicle: taking and sending a photo,
 * assigning the driver with a purpose, choosing the vehicle by a read code, and writing an NFC tag
 * that later registers a driver. dashboard() goes all the way from a fresh launcher through login
 * to a loaded tab host. started() finds the intent a screen fired, and each test builds the next
 * screen itself from that intent. Results go back through receiveResult, and what the app sent is
 * checked on the stub server. tag() fakes an NFC chip with a dynamic proxy, so what the app writes
 * can be read back.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.List;

import cz.ixvovo.android.common.NfcHelper;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.view.ExpandableBoxView;
import stubserver.StubServer;

public class VehiclePhotoDriverTest extends AppTest {

	/** Logs demo in from the launcher and waits for the dashboard of vehicle 101. */
	static ActivityController<ActivityTabHost> dashboard() {
		// the phone's FCM hands the app its token, which the login sends to the server
		Robolectric.buildService(FcmMessagingService.class).create().get().onNewToken("fcm-token-1");
		// Built with no intent, the tab host starts the login screen, whose intent started()
		// finds.
		ActivityController<ActivityTabHost> start = Robolectric.buildActivity(ActivityTabHost.class).setup();
		ActivityController<ActivityLogin> lc = Robolectric.buildActivity(ActivityLogin.class, started(start.get(), ActivityLogin.class.getName())).setup();
		ActivityLogin login = lc.get();
		((EditText) login.findViewById(R.id.editTextLogInEmail)).setText("demo");
		((EditText) login.findViewById(R.id.editTextLogInPassword)).setText("Demo2024");
		login.findViewById(R.id.buttonLog).performClick();
		Intent[] next = new Intent[1];
		// Once the server accepts the login, the login screen starts the tab host again.
		waitFor(() -> (next[0] = started(login, ActivityTabHost.class.getName())) != null);
		// the new task clears the screens before it
		start.pause().stop().destroy();
		lc.pause().stop().destroy();
		ActivityController<ActivityTabHost> c = Robolectric.buildActivity(ActivityTabHost.class, next[0]).setup();
		// The outputs tile turning visible marks the dashboard as loaded.
		waitFor(() -> c.get().findViewById(R.id.tile_outputs) != null && c.get().findViewById(R.id.tile_outputs).getVisibility() == View.VISIBLE);
		return c;
	}

	/** The next activity the screen started for the given class name or action, or null. */
	static Intent started(Activity a, String what) {
		// Intents come off the recorded queue one by one. Any that match neither the action nor
		// the class name are lost, so one call can skip a screen a later call would have wanted.
		for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
			// An action match serves implicit intents such as the camera, and a class-name match
			// serves the app's own screens.
			if (what.equals(r.intent.getAction()) || r.intent.getComponent() != null && what.equals(r.intent.getComponent().getClassName())) {
				return r.intent;
			}
		}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void photoIsTakenAndSent() throws Exception {
		ActivityTabHost tab = dashboard().get();
		// Permission is granted first, and the tile is then expected to start the camera at once.
		shadowOf(tab.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		tab.findViewById(R.id.tile_take_photo).performClick();
		// the camera app writes its picture to the file handed over by the FileProvider
		Intent camera = started(tab, MediaStore.ACTION_IMAGE_CAPTURE);
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
		// The camera intent carries the output URI. Its last path segment names the file in the
		// app's external Pictures folder, where the test writes what a camera would.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream o = new FileOutputStream(new File(tab.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()))) {
			o.write(jpeg);
		}
		// Data is null because a camera that writes to EXTRA_OUTPUT returns no image in its
		// result.
		shadowOf(tab).receiveResult(camera, Activity.RESULT_OK, null);
		ActivityUploadPhoto upload = Robolectric.buildActivity(ActivityUploadPhoto.class, started(tab, ActivityUploadPhoto.class.getName())).setup().get();
		// Sending stays disabled until a name is entered.
		assertFalse(upload.findViewById(R.id.btn_send).isEnabled());
		((EditText) upload.findViewById(R.id.input_name)).setText("Přední sklo");
		upload.findViewById(R.id.btn_send).performClick();
		waitFor(upload::isFinishing);
		List<byte[]> photos = server.photos(101);
		// The last photo stored for vehicle 101 must be byte for byte what the camera wrote.
		assertArrayEquals(jpeg, photos.get(photos.size() - 1));
	}

	@Test
	public void uploadWithoutPhotoTellsAndCloses() {
		// The screen gets a vehicle id but no photo file, so it reports the missing file without
		// any user action.
		ActivityUploadPhoto upload = Robolectric.buildActivity(ActivityUploadPhoto.class, new Intent().putExtra("vehicle_id", 101)).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(upload.getString(R.string.camera_file_not_found), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(upload.isFinishing());
	}

	static View purpose(ActivityTabHost tab, String text) {
		ExpandableBoxView list = tab.findViewById(R.id.purpose_list);
		// Indexes are walked from 0 until getSelectedViewById returns null. A missing purpose_list
		// ends the walk at once and gives null.
		for (int i = 0; list != null && list.getSelectedViewById(i) != null; i++) {
			if (text.equals(((TextView) list.getSelectedViewById(i)).getText().toString())) {
				return list.getSelectedViewById(i);
			}
		}
		return null;
	}

	static void done(ActivityTabHost tab) {
		tab.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(() -> tab.findViewById(R.id.vehicle_login_content).getVisibility() == View.GONE);
	}

	@Test
	public void driverLogsInWithPurpose() throws Exception {
		ActivityTabHost tab = dashboard().get();
		DashboardTest.pick(tab, "Transit");
		// Before the assignment, the track tile shows no driver for Transit.
		assertFalse(LoginTest.text(tab, R.id.tile_track).contains("Petr Svoboda"));
		tab.findViewById(R.id.tile_login_to_vehicle).performClick();
		waitFor(() -> purpose(tab, "Servis vozidla") != null);
		assertEquals("Petr Svoboda", text(tab, R.id.username));
		purpose(tab, "Servis vozidla").performClick();
		purpose(tab, "Servis vozidla").performClick();
		tab.findViewById(R.id.btn_private).performClick();
		done(tab);
		assertEquals(View.VISIBLE, tab.findViewById(android.R.id.tabcontent).getVisibility());
		// The assignment lands on vehicle 102, the one picked as Transit, with the chosen purpose
		// and the private flag.
		assertEquals("Servis vozidla", server.vehicle(102).get("ucel").getAsString());
		assertTrue(server.vehicle(102).get("soukroma").getAsBoolean());
		// the dashboard loads again and shows the driver of the running trip
		waitFor(() -> !tab.dashboardLoading && LoginTest.text(tab, R.id.tile_track).contains("Petr Svoboda"));

		// an assignment the server never answers keeps the panel open and says so
		tab.findViewById(R.id.tile_login_to_vehicle).performClick();
		waitFor(() -> purpose(tab, "Servis vozidla") != null);
		// With the server gone, the confirm button gets no answer.
		server.stop();
		tab.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(() -> LoginTest.dialogText().contains(tab.getString(R.string.error_try_again)));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.vehicle_login_content).getVisibility());
		// A new stub on the same port goes back into the shared server field, because the earlier
		// one was stopped.
		server = StubServer.start(18080);
	}

	@Test
	public void newPurposeIsAddedThenUsed() {
		ActivityTabHost tab = dashboard().get();
		tab.findViewById(R.id.tile_login_to_vehicle).performClick();
		waitFor(() -> purpose(tab, "Servis vozidla") != null);
		ExpandableBoxView list = tab.findViewById(R.id.purpose_list);
		// Integer.MAX_VALUE asks the list for its add-new entry, an EditText as the cast below
		// shows.
		View add = list.getSelectedViewById(Integer.MAX_VALUE);
		add.performClick();
		add.performClick();
		// an empty new purpose is refused before anything is sent
		tab.findViewById(R.id.rightHeaderBtn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The panel stays open, so nothing was accepted.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.vehicle_login_content).getVisibility());
		((EditText) add).setText("Školení");
		tab.findViewById(R.id.btn_business).performClick();
		done(tab);
		assertEquals("Školení", server.vehicle(101).get("ucel").getAsString());
		// The business button leaves the purpose unflagged as private.
		assertFalse(server.vehicle(101).get("soukroma").getAsBoolean());
	}

	@Test
	public void codeReaderChoosesVehicleByUnitNumber() {
		ActivityTabHost tab = dashboard().get();
		tab.findViewById(R.id.tile_login_to_vehicle).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.carselectCode).getVisibility());
		tab.findViewById(R.id.carselectCode).performClick();
		Intent scan = started(tab, ActivityCodeReader.class.getName());
		// Camera feature and permission are set before the reader is built.
		shadowOf(tab.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(tab.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityCodeReader reader = Robolectric.buildActivity(ActivityCodeReader.class, scan).setup().get();
		// the detector hands what it read to the screen's processor
		Detector.Processor<Barcode> processor = ReflectionHelpers.getField(reader, "processor");
		Barcode code = new Barcode();
		code.displayValue = "300102";
		SparseArray<Barcode> items = new SparseArray<>();
		items.put(5, code);
		processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
		// A single detection is enough for the reader to finish with its result.
		assertTrue(reader.isFinishing());
		shadowOf(tab).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		// Code 300102 selects Transit.
		waitFor(() -> text(tab, R.id.carselectUnitName).equals("Transit"));
		// a code that is no number, or no unit of the user's, changes nothing
		shadowOf(tab).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "ABC"));
		shadowOf(tab).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", "999999"));
		waitFor(() -> true);
		assertEquals("Transit", text(tab, R.id.carselectUnitName));
	}

	/** A tag held to the phone: NDEF, of the given state and size; what is written to it lands in written[0]. */
	static Tag tag(int cardState, int maxSize, NdefMessage[] written) {
		// These are the extras Ndef reads for a tag: the card state tells whether it is writable,
		// and the max length gives the room for a message.
		Bundle ndef = new Bundle();
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
		// Every call on the fake chip succeeds, returning true for booleans, 0 for ints and null
		// otherwise. For ndefWrite, the message, its second argument, is kept.
		INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (p, m, a) -> {
			if (m.getName().equals("ndefWrite")) written[0] = (NdefMessage) a[1];
			return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
		});
		// One technology, NDEF, with its extras at the same index. The id bytes only serve as the
		// tag's id.
		Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 1L, chip);
		// Robolectric leaves Ndef.connect() empty: the tag stands connected as the phone's connect() leaves it
		ReflectionHelpers.setField(tag, "mConnectedTechnology", TagTechnology.NDEF);
		return tag;
	}

	@Test
	public void tagIsWrittenThenRegistersDriver() {
		ActivityController<ActivityTabHost> c = dashboard();
		ActivityTabHost tab = c.get();
		DashboardTest.pick(tab, "Bagr JCB");
		// NFC has to exist, be declared as a feature and be switched on before the panel is
		// opened.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(tab.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(tab)).setEnabled(true);
		tab.findViewById(R.id.tile_login_to_vehicle).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		tab.findViewById(R.id.nfc_push).performClick();
		// Confirming the dialog that nfc_push opens arms tag writing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tab.tagWriteEnabled);
		// the phone's foreground dispatch hands the tag held to it to the main screen, which writes it
		NdefMessage[] written = new NdefMessage[1];
		// newIntent delivers the tag through onNewIntent on the live activity, as foreground
		// dispatch would.
		c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(Ndef.NDEF_MODE_READ_WRITE, 512, written)));
		waitFor(() -> !tab.tagWriteEnabled);
		assertEquals("OK", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The first record is a URI carrying 103, the unit id of Bagr JCB.
		assertEquals("https://localhost/registerDriver?idJednotky=103", written[0].getRecords()[0].toUri().toString());
		assertEquals("cz.sherlogtrace.KJPdaSTO", new String(written[0].getRecords()[1].getPayload()));
		// a read-only tag, or one too small for the message, is not written
		NdefMessage[] none = new NdefMessage[1];
		assertFalse(NfcHelper.writeTag(tab, tag(Ndef.NDEF_MODE_READ_ONLY, 512, none), 103));
		assertFalse(NfcHelper.writeTag(tab, tag(Ndef.NDEF_MODE_READ_WRITE, 20, none), 103));
		// none[0] stays null, so neither refused tag got an ndefWrite call.
		assertNull(none[0]);

		// the written tag read by the phone starts the launcher, which registers the driver
		Intent read = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, written[0].getRecords()[0].toUri())
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{written[0]});
		// The manifest must route this intent to the tab host, or reading the tag would open
		// nothing.
		assertTrue(tab.getPackageManager().queryIntentActivities(read, 0).stream().anyMatch(r -> r.activityInfo.name.equals(ActivityTabHost.class.getName())));
		ActivityTabHost fromTag = Robolectric.buildActivity(ActivityTabHost.class, read).setup().get();
		// Building a tab host from the tag's intent registers the logged-in driver on vehicle 103
		// and selects that vehicle.
		waitFor(() -> server.vehicle(103).get("Ridic").getAsString().equals("Petr Svoboda"));
		waitFor(() -> text(fromTag, R.id.carselectUnitName).equals("Bagr JCB"));
	}
}
