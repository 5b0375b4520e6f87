/*
 * Reports whether the app can show notifications by combining two checks: the user-level
 * notification switch read from NotificationManager, and the POST_NOTIFICATIONS runtime permission
 * on Android 13 (API 33) and above. Both checks treat older platform versions as already allowed,
 * so both return true on very old devices.
 */
package com.mibetro.common.permission

import android.Manifest
import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object NotificationPermissionManager {

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    @JvmStatic
    val postNotificationPermission = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS
    )

    @JvmStatic
    fun areNotificationEnabled(context: Context): Boolean {
        // A missing or unexpected service yields null, and on API 24 and above that null counts as
        // notifications disabled.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            .let { if (it is NotificationManager) it else null }
        // NotificationManager.areNotificationsEnabled exists only from API 24 (N), so on earlier
        // versions notifications are assumed on.
        val areNotificationsEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            notificationManager?.areNotificationsEnabled() ?: false
        else
            true

        val arePostNotificationEnabled = arePostNotificationPermissionsGranted(context)

        return arePostNotificationEnabled && areNotificationsEnabled
    }

    private fun arePermissionsGranted(context: Context, permissions: Array<String>): Boolean =
        permissions.all {
            ContextCompat.checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }

    @JvmStatic
    fun arePostNotificationPermissionsGranted(context: Context): Boolean {
        // Before API 33, posting notifications needs no runtime grant, so it counts as allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arePermissionsGranted(context, postNotificationPermission)
        else
            true
    }

}
