/*
 * Handles Firebase Cloud Messaging events for the app. onNewToken hands each new token to
 * NetworkUtils. onMessageReceived drops every message while the "login" setting is false.
 * Otherwise it parses the "Type" field into a NotificationType and routes report, external-device
 * or chat pushes to their handlers. Each handler updates shared settings or counters, may
 * broadcast to the running app, and posts a notification that opens ActivityTabHost with a "type"
 * extra. Device results are written to SharedSettingsHelper under the public key constants, and
 * other components read them back from there.
 */
package cz.ixvovo.android.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.ixvovo.android.ActivityTabHost;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.NotificationHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.NotificationType;
import cz.ixvovo.android.model.QueryType;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.provider.ChatMeta;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmMessagingService";

    /**
     * TYPE and KEY_TYPE are the same key, "Type". So for device pushes one value both picks the
     * handler and is parsed again as the QueryType.
     */
    private static final String KEY_DATA = "Devices";
    private static final String KEY_TYPE = "Type";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_DESCRIPTION = "Description";

    /**
     * These public strings double as SharedSettingsHelper keys in sendDevicesNotification, so
     * readers of the stored device result must use the same constants.
     */
    public static final String TYPE = "Type";
    public static final String VEHICLEID = "Unit";
    public static final String OLD_VEHICLEID = "OldUnit";
    public static final String CLOSEAPP = "Close";
    public static final String SUCCES = "Succes";
    public static final String STATUS = "Status";
    public static final String DEVICES = "ProcessDevicesMessage";
    public static final String NOSTAYLOGIN = "Nostaylogin";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.i(TAG, "New FCM token obtained");

        NetworkUtils.INSTANCE.storeRegistrationId(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "########## New FCM message received... ");

        // The login check runs before the payload is read, so pushes arriving while logged out are
        // lost without any notification.
        final boolean loggedIn = SharedSettingsHelper.INSTANCE.getValueBoolean("login", this);
        if (!loggedIn) {
            Log.i(TAG, "New FCM message: user not logged in, returning.");
            return;
        }

        final Map<String, String> data = remoteMessage.getData();

        Log.i(TAG, "########## New FCM message received: " + data);

        // -1 marks a missing or non-numeric Type. Whatever NotificationType.get returns for it,
        // any constant not matched below is only logged.
        int type = -1;

        if (data.containsKey(KEY_TYPE)) {
            try {
                type = Integer.parseInt(data.get(KEY_TYPE));
            } catch (NumberFormatException nfe) {
                type = -1;
            }
        }

        switch (NotificationType.get(type)) {
            case ReportingPanel:
                this.processReportMessage(
                        data.get(KEY_TITLE),
                        data.get(KEY_DESCRIPTION)
                );
                break;
            case ExternalDevices:
                this.processDevicesMessage(
                        data.get(KEY_DATA),
                        data.get(VEHICLEID),
                        data.get(TYPE),
                        data.get(STATUS)
                );
                break;
            case Chat:
                this.processChatMessage(
                        data.get(KEY_TITLE),
                        data.get(KEY_DESCRIPTION)
                );
                break;
            default:
                Log.e(TAG, "Unknown type of notification!");
        }
    }

    @Override
    public boolean handleIntentOnMainThread(Intent intent) {
        Log.d(TAG, "handleIntent on main thread: intent=" + intent);

        String action = intent.getAction();

        // Only notification-open intents have their extras logged. Every intent is still passed on
        // to the superclass.
        if ("com.google.firebase.messaging.NOTIFICATION_OPEN".equals(action)) {
            Bundle oExtras = intent.getExtras();

            if (oExtras != null) {
                Log.d(TAG, "extras: " + oExtras);
            } else {
                Log.d(TAG, "extras: null");
            }
        }

        return super.handleIntentOnMainThread(intent);
    }

    private void processReportMessage(final String pTitle, final String pDescription) {
        // The unread count is read, raised and stored back, e.g. 2 becomes 3, before the report
        // broadcast is sent.
        int unreadReports = SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav") + 1;
        SharedSettingsHelper.INSTANCE.saveValueInt("neprectenychZprav", unreadReports);

        final Intent receivedMessage = new Intent();
        // The action name is built from the package name, and no target package is set on this
        // broadcast.
        receivedMessage.setAction(this.getPackageName() + ".NEW_REPORT_RECEIVED");
        this.sendBroadcast(receivedMessage);

        // Html.fromHtml turns the HTML description into plain text for the notification body.
        String messageDescription = Html.fromHtml(pDescription).toString();

        // intent pro FCM notifikaci
        Intent notificationIntent = new Intent(this, ActivityTabHost.class);

        // SINGLE_TOP reuses an ActivityTabHost already on top, and the "type" extra tells it which
        // content to show.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("type", NotificationType.ReportingPanel.getValue());

        PendingIntent pendingNotificationIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE);

        // zobrazit notifikaci o nove zpravve na reporting panelu
        final int uniqueId = NotificationHelper.getInstance(this).getUniqueId();
        NotificationHelper.getInstance(this).displayNotification(pTitle, messageDescription, NotificationHelper.DEFAULT_CHANNEL_ID, pendingNotificationIntent, uniqueId);
    }

    private void processDevicesMessage(final String pDevicesData, final String pVehicleId, final String pQueryType, final String pStatus) {
        // Status must be numeric; a missing or non-numeric value throws here, whereas Type in
        // onMessageReceived falls back to -1.
        final int status = Integer.parseInt(pStatus);
        // The status code picks the branch. For example, "0" maps to Ok, "34" to
        // NedostupnaGRPSData, and a code with no constant, such as "99", maps to NeznamaChyba and
        // takes the default branch.
        switch (VysledekOperace.get(status)) {
            case Ok:
                // GPRS Data jsou dostupna - vytahni
                this.sendDevicesNotification(
                        pDevicesData,
                        Integer.parseInt(pVehicleId),
                        true,
                        QueryType.getType(Integer.parseInt(pQueryType)),
                        this.getString(R.string.notificationTitleOk),
                        this
                );

                break;
            case NedostupnaGRPSData:
                // GPRS Data nejsou dostupna
                this.sendDevicesNotification(
                        pDevicesData,
                        Integer.parseInt(pVehicleId),
                        false,
                        QueryType.getType(Integer.parseInt(pQueryType)),
                        this.getString(R.string.notificationTitleGPRSError),
                        this
                );

                break;
            default:
                // ostatni chyby
                this.sendDevicesNotification(
                        null,
                        -1,
                        false,
                        QueryType.getType(Integer.parseInt(pQueryType)),
                        this.getString(R.string.notificationTitleError),
                        this
                );
                // Only this error branch closes the progress dialog.
                DialogHelper.INSTANCE.dismissProgressDialog();
                break;
        }
    }

    private void processChatMessage(final String pTitle, final String pDescription) {
        Log.d(TAG, "CHAT PUSH processChatMessage");
        // Raises the stored unread chat count before the notification is shown.
        ChatMeta.increaseUnreadChatPushCount(this);

        // Put values to the intent:
        final Intent receivedMessage = new Intent(this, ActivityTabHost.class);
        // CLEAR_TASK with NEW_TASK starts ActivityTabHost in a fresh task, instead of reusing the
        // top instance as the other handlers do.
        receivedMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        receivedMessage.putExtra("type", NotificationType.Chat.getValue());

        // Create a pending intent:
        final PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, receivedMessage, PendingIntent.FLAG_MUTABLE);

        // Zobrazit notifikaci o nove zprave v chatu:
        final int lUniqueId = NotificationHelper.getInstance(this).getUniqueId();
        NotificationHelper.getInstance(this).displayNotification(pTitle, pDescription, NotificationHelper.DEFAULT_CHANNEL_ID, pendingNotificationIntent, lUniqueId);
    }

    private void sendDevicesNotification(final String pDevicesData,
                                         final int pVehicleId,
                                         final boolean pSucces,
                                         final QueryType pQueryType,
                                         final String pTitle,
                                         final Context context) {
        // Stored as an int: 1 for QueryType.Zapis, 0 for any other query type.
        int type = pQueryType == QueryType.Zapis ? 1:0;

        SharedSettingsHelper.INSTANCE.saveValueBoolean(CLOSEAPP, true);

        Log.d(TAG,"########## FCM - sendDevicesNotification (unit) vehicleId PUSH: "+ pVehicleId);

        // The currently saved vehicle is copied to OldUnit before Unit is overwritten, so readers
        // can compare the old and new vehicle. Reversing these writes would lose the old id.
        Integer oldVehicleId = SharedSettingsHelper.INSTANCE.getValueInt("saveVozidloID");
        Log.d(TAG,"########## FCM - sendDevicesNotification saveVozidloID: "+ oldVehicleId);

        SharedSettingsHelper.INSTANCE.saveValueInt(OLD_VEHICLEID, oldVehicleId);
        Log.d(TAG,"########## FCM - sendDevicesNotification saving OLD_VEHICLEID: "+ oldVehicleId);

        SharedSettingsHelper.INSTANCE.saveValueInt(VEHICLEID, pVehicleId);
        Log.d(TAG,"########## FCM - sendDevicesNotification saving VEHICLEID: "+ pVehicleId);

        SharedSettingsHelper.INSTANCE.saveValueBoolean(SUCCES, pSucces);
        SharedSettingsHelper.INSTANCE.saveValueInt(TYPE, type);
        // In the error branch this stores null device data, together with Unit -1 and Succes
        // false.
        SharedSettingsHelper.INSTANCE.saveValueString(DEVICES, pDevicesData);
        SharedSettingsHelper.INSTANCE.saveValueBoolean(NOSTAYLOGIN, true);

        final Intent receivedMessage = new Intent(context.getPackageName() + ".NOTIF_RECEIVED");
        // Setting the package limits this broadcast to receivers inside the app.
        receivedMessage.setPackage(this.getPackageName());
        receivedMessage.putExtra("type", NotificationType.ExternalDevices.getValue());
        // Result extras are attached only for a real vehicle id. Error broadcasts carry just
        // "type", so receivers must rely on the stored settings.
        if(pVehicleId != -1){
            receivedMessage.putExtra("unit", pVehicleId);
            receivedMessage.putExtra("succes", pSucces);
            // QueryType is put as a Serializable extra, so receivers read it back with
            // getSerializableExtra.
            receivedMessage.putExtra("queryType", pQueryType);
            receivedMessage.putExtra("devices", pDevicesData);
        }
        context.sendBroadcast(receivedMessage);

        Intent notificationIntent = new Intent(context, ActivityTabHost.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("type", NotificationType.ExternalDevices.getValue());
        if(pVehicleId != -1){
            notificationIntent.putExtra("unit", pVehicleId);
            notificationIntent.putExtra("succes", pSucces);
            notificationIntent.putExtra("queryType", pQueryType);
            notificationIntent.putExtra("devices", pDevicesData);
        }

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The fixed DEVICES_NOTIFICATION_ID makes each device result replace the previous one. The
        // generic title comes from resources, and pTitle becomes the body text.
        NotificationHelper.getInstance(this).displayNotification(context.getString(R.string.notificationTitle), pTitle, NotificationHelper.DEFAULT_CHANNEL_ID, pendingNotificationIntent, NotificationHelper.DEVICES_NOTIFICATION_ID);
    }
}
