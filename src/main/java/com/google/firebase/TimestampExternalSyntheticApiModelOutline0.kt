/*
 * Wraps Android platform constructors and one field assignment in static methods of a single
 * object, each passing its arguments straight through. No state is shared and no call order is
 * required. @JvmStatic lets Java callers use them without going through INSTANCE.
 */
package com.google.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.graphics.Region
import android.media.session.MediaSessionManager
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import dalvik.system.DelegateLastClassLoader

// Outlined calls to API-level-specific constructors and fields.
object TimestampExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newDecoratedMediaCustomViewStyle(): Notification.DecoratedMediaCustomViewStyle {
        return Notification.DecoratedMediaCustomViewStyle()
    }

    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        // The importance value is passed on as given, with no check here.
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun newRemoteUserInfo(packageName: String, pid: Int, uid: Int): MediaSessionManager.RemoteUserInfo {
        return MediaSessionManager.RemoteUserInfo(packageName, pid, uid)
    }

    @JvmStatic
    fun newTouchDelegateInfo(
        targetMap: Map<Region, View>
    ): AccessibilityNodeInfo.TouchDelegateInfo {
        // The caller's map is handed to the platform constructor as it is.
        return AccessibilityNodeInfo.TouchDelegateInfo(targetMap)
    }

    @JvmStatic
    fun newDelegateLastClassLoader(classPath: String, parent: ClassLoader): DelegateLastClassLoader {
        return DelegateLastClassLoader(classPath, parent)
    }

    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun setContentMimeTypes(editorInfo: EditorInfo, contentMimeTypes: Array<String>?) {
        // A null array is allowed and is assigned as null.
        editorInfo.contentMimeTypes = contentMimeTypes
    }
}
