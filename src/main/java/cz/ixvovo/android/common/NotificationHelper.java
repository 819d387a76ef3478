/*
 * Posts app notifications through one shared instance that is created on first use. On Android 8.0
 * and later, createNotificationChannel registers the default high-importance channel with lights
 * and vibration, and that channel must exist before displayNotification can use its id.
 * displayNotification builds an auto-cancelling notification with expandable text and posts it
 * under the given id. It adds default sound and vibration only when the "Zvuk" setting is on.
 */
package cz.ixvovo.android.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Computed when the class loads, from the application's package name, so the id is that
     * package name followed by .DEFAULT.
     */
    public static final String DEFAULT_CHANNEL_ID = KJPda.getApplication().getPackageName() + ".DEFAULT";
    public static final String DEFAULT_CHANNEL_NAME = "Default";

    public static final int DEVICES_NOTIFICATION_ID = 1;

    private static NotificationHelper instance;

    private final Context context;

    private NotificationHelper(Context context){
        this.context = context;
    }

    /**
     * The context from the first call is kept for the whole life of the instance, and contexts
     * passed in later calls are ignored.
     */
    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null){
            instance = new NotificationHelper(context);
        }

       return instance;
    }

    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);

            mNotificationManager.createNotificationChannel(channel);

            Log.d(TAG, "Notification channel created: " + DEFAULT_CHANNEL_ID + "/" +
                    DEFAULT_CHANNEL_NAME);
        }
    }

    public void displayNotification(String title, String message, String channelId, PendingIntent pendingIntent,
                                    int notificationId){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);

        mBuilder.setContentIntent(pendingIntent);
        Notification not = mBuilder.build();
        not.flags |= Notification.FLAG_AUTO_CANCEL;

        if (SharedSettingsHelper.INSTANCE.getValueBooleanTrue("Zvuk")){
            Log.d(TAG, "FCM - zvuk zapnut");
            not.defaults |= Notification.DEFAULT_SOUND;
            not.defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            notificationManager.notify(notificationId, not);
        }
    }

    /**
     * Gives the seconds since the epoch modulo Integer.MAX_VALUE. Two calls within the same second
     * return the same id, so their notifications replace each other.
     */
    public int getUniqueId() {
        return (int) ((System.currentTimeMillis() / 1000L) % Integer.MAX_VALUE);
    }
}
