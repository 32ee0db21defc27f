/*
 * Keeps the floating overlay's stored on/off setting and the running service in step, and checks
 * the system permission to draw over other apps. setOverlayEnabled saves the preference first and
 * then starts or stops FloatingVoiceOverlayService. Every intent, service call and preference read
 * goes through the application context, so callers may pass any Context.
 */
package com.selbevex.bavoice.overlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.selbevex.bavoice.data.AppPreferences

object FloatingVoiceOverlayHelper {
    fun canDrawOverlays(context: Context): Boolean =
        Settings.canDrawOverlays(context.applicationContext)

    fun openOverlayPermissionSettings(context: Context) {
        val appContext = context.applicationContext
        val intent =
            Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${appContext.packageName}"),
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If startActivity throws, for example because no activity handles the settings screen,
        // the failure is dropped silently.
        runCatching { context.startActivity(intent) }
    }

    fun isOverlayEnabled(context: Context): Boolean =
        AppPreferences(context).floatingVoiceOverlayEnabled

    fun setOverlayEnabled(context: Context, enabled: Boolean) {
        AppPreferences(context).floatingVoiceOverlayEnabled = enabled
        // The preference is saved even without permission. For example, enabled = true without
        // permission stores true but calls stop().
        if (enabled && canDrawOverlays(context)) start(context) else stop(context)
    }

    /**
     * TIRAMISU is API 33, the first level where posting notifications needs a runtime permission.
     */
    fun needsNotificationPermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun start(context: Context) {
        if (!canDrawOverlays(context)) return
        val intent = Intent(context.applicationContext, FloatingVoiceOverlayService::class.java)
        // startForegroundService requires the service to call startForeground soon after it
        // starts, which onCreate does first.
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

    fun stop(context: Context) {
        val intent = Intent(context.applicationContext, FloatingVoiceOverlayService::class.java)
        context.applicationContext.stopService(intent)
    }
}
