/*
 * Runs as a foreground service that shows a draggable Compose panel in an overlay window above
 * other apps. onCreate posts the notification, then creates the controller, a lifecycle owner, the
 * layout params and the ComposeView, and adds the view to the WindowManager. A coroutine watches
 * the controller's panelExpanded state and toggles window focusability. The drag callback moveBy
 * shifts the shared layoutParams and reapplies them. onDestroy undoes all of this in reverse
 * order.
 */
package com.selbevex.bavoice.overlay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.selbevex.bavoice.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 前台服务：在其他应用上方显示语音面板（TYPE_APPLICATION_OVERLAY 窗口中的 ComposeView）。
 */
class FloatingVoiceOverlayService : Service() {
    /**
     * Main-thread scope for the state collector, so layoutParams is changed and applied on the UI
     * thread.
     */
    private val scope = MainScope()
    private var controller: FloatingVoiceOverlayController? = null
    private var owner: OverlayWindowOwner? = null
    private var overlayView: ComposeView? = null
    /**
     * Assigned only in showOverlay. moveBy returns early while overlayView is null, and
     * overlayView is set only after this field, so it is never read before assignment.
     */
    private lateinit var layoutParams: WindowManager.LayoutParams

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // This runs before the permission check so the startForegroundService contract is met even
        // when the service stops itself at once.
        startInForeground()
        if (!FloatingVoiceOverlayHelper.canDrawOverlays(this)) {
            stopSelf()
            return
        }
        showOverlay()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * re-checks the permission.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun startInForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.floating_overlay_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // If the package has no launch intent, an empty Intent is used so the notification is
        // still built.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            packageManager.getLaunchIntentForPackage(packageName) ?: Intent(),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.floating_overlay_notification_title))
            .setContentText(getString(R.string.floating_overlay_notification_text))
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        // The media playback foreground type matches the voice audio this panel plays.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    private fun showOverlay() {
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val controller = FloatingVoiceOverlayController(application).also { controller = it }
        val owner = OverlayWindowOwner().also { owner = it }
        // The owner is created here and resumed only after addView, so Compose starts with an
        // attached window.
        owner.onCreate()
        layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // With TOP|START gravity, x and y are offsets from the top-left corner: the panel
            // starts at the left edge, 300 px down.
            y = 300
        }
        val view = ComposeView(this).apply {
            bindOverlayOwners(owner)
            setContent {
                MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                    FloatingVoiceOverlayContent(controller, onDrag = ::moveBy)
                }
            }
        }
        overlayView = view
        windowManager.addView(view, layoutParams)
        // Moving the owner to resumed lets the composition run its effects once the view is on
        // screen.
        owner.onResume()
        // The expanded panel takes focus so its search field can receive typing; the bubble does not.
        scope.launch {
            controller.state.map { it.panelExpanded }.distinctUntilChanged().collect { expanded ->
                layoutParams.flags = if (expanded) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                // updateViewLayout throws if the view is no longer attached, so the error is
                // swallowed here.
                overlayView?.let { runCatching { windowManager.updateViewLayout(it, layoutParams) } }
            }
        }
    }

    private fun moveBy(dx: Float, dy: Float) {
        val view = overlayView ?: return
        // toInt() drops fractions on each call, so an event with dx = 0.7 moves the window 0 px.
        layoutParams.x += dx.toInt()
        layoutParams.y += dy.toInt()
        runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).updateViewLayout(view, layoutParams) }
    }

    override fun onDestroy() {
        // Cancelling the scope first stops the collector from calling updateViewLayout on a view
        // that is about to be removed.
        scope.cancel()
        overlayView?.let { runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) } }
        overlayView = null
        // The owner is destroyed after the view is removed, ending the composition's lifecycle
        // last.
        owner?.onDestroy()
        owner = null
        controller?.release()
        controller = null
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "floating_voice_overlay"
        const val NOTIFICATION_ID = 1001
    }
}

/**
 * A ComposeView hosted outside an Activity has no view-tree owners, so the overlay owner supplies
 * lifecycle, ViewModel store and saved-state registry.
 */
internal fun View.bindOverlayOwners(owner: OverlayWindowOwner) {
    setViewTreeLifecycleOwner(owner)
    setViewTreeViewModelStoreOwner(owner)
    setViewTreeSavedStateRegistryOwner(owner)
}
