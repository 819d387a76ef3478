/*
 * Static helpers that each wrap one platform call. One builds a NotificationChannel from an id, a
 * name and an importance. Three call registerReceiver with explicit flags on the given activity
 * and return the Intent it yields, and noOp does nothing. NotificationChannel and the flags
 * overload of registerReceiver need API 26 or higher, so callers must check the SDK level first.
 */
package cz.ixvovo.android;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

public final class ActivityRoot$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence charSequence, int importance) {
        return new NotificationChannel(channelId, charSequence, importance);
    }

    public static Intent registerActivityReceiver(FragmentActivity fragmentActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return fragmentActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerRootReceiver(ActivityRoot activityRoot, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return activityRoot.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Intent registerTabHostReceiver(ActivityTabHost activityTabHost, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return activityTabHost.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static void noOp() {
    }
}
