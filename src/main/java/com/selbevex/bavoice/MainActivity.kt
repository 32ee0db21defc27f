/*
 * Hosts the app's Compose UI and starts the floating voice overlay on resume. Appearance settings
 * are read once into Compose state, a SharedPreferences listener updates that state when a
 * matching key changes, and AppRootAppearance wraps App() with the current values, so a setting
 * changed elsewhere restyles the UI without recreating the activity.
 */
package com.selbevex.bavoice

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.navigationevent.compose.rememberNavigationEventDispatcherOwner
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.overlay.FloatingVoiceOverlayHelper
import com.selbevex.bavoice.ui.theme.AppRootAppearance

class MainActivity : ComponentActivity() {
    override fun onResume() {
        super.onResume()
        // Start the floating voice overlay when it is enabled and the overlay permission is granted.
        val preferences = AppPreferences(this)
        // This runs on every resume, so coming back after granting the permission or turning the
        // setting on starts the overlay without recreating the activity.
        if (preferences.floatingVoiceOverlayEnabled && FloatingVoiceOverlayHelper.canDrawOverlays(this)) {
            FloatingVoiceOverlayHelper.start(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Supplies a remembered navigation event dispatcher owner to every composable below.
            CompositionLocalProvider(
                LocalNavigationEventDispatcherOwner provides rememberNavigationEventDispatcherOwner(),
            ) {
                val context = this@MainActivity
                // One AppPreferences instance and one state holder per setting survive
                // recomposition; each holder is seeded once from storage and afterwards changes
                // only through the listener below.
                val preferences = remember { AppPreferences(context) }
                val uiStyle = remember { mutableStateOf(preferences.uiStyle) }
                val themeMode = remember { mutableStateOf(preferences.themeMode) }
                val colorPreset = remember { mutableStateOf(preferences.colorPreset) }
                val customSeedColorArgb = remember {
                    mutableStateOf(preferences.customSeedColorArgb)
                }
                val themeEngineSettings = remember {
                    mutableStateOf(preferences.readThemeEngineSettings())
                }
                val themePageScale = remember {
                    mutableStateOf(preferences.themePageScale)
                }
                val uiFontScaleFactor = remember {
                    mutableStateOf(preferences.uiFontScaleFactor)
                }

                // Keep the appearance state in sync with preference changes made elsewhere.
                DisposableEffect(Unit) {
                    // The listener only sees writes to the preferences file opened under this
                    // name, so a setting stored elsewhere never reaches the state holders.
                    val prefsName = "bavoice_prefs"
                    val appContext = context.applicationContext
                    val sharedPreferences = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    // Each known key rereads its value through AppPreferences; the four theme
                    // engine keys share one branch that rebuilds the whole settings object.
                    // Unknown keys and a null key match no branch and are ignored.
                    val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                        when (key) {
                            "app_ui_style" -> uiStyle.value = preferences.uiStyle
                            "app_theme_mode" -> themeMode.value = preferences.themeMode
                            "app_color_preset" -> colorPreset.value = preferences.colorPreset
                            "app_custom_seed_color_argb" -> customSeedColorArgb.value = preferences.customSeedColorArgb
                            "app_theme_page_scale" -> themePageScale.value = preferences.themePageScale
                            "app_ui_font_scale_factor" -> uiFontScaleFactor.value = preferences.uiFontScaleFactor
                            "app_theme_color_spec",
                            "app_theme_palette_style",
                            "app_theme_enable_smooth_corner",
                            "app_theme_oled_black_in_dark",
                            -> themeEngineSettings.value = preferences.readThemeEngineSettings()
                        }
                    }
                    // SharedPreferences holds listeners weakly, so the reference captured by
                    // onDispose keeps this one alive while the effect is active.
                    sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
                    // Unregistering here leaves no listener bound to this activity after the
                    // composition is gone.
                    onDispose {
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
                    }
                }

                // Reading each value here subscribes the composition, so a write from the listener
                // recomposes the themed tree.
                AppRootAppearance(
                    uiStyle = uiStyle.value,
                    themeMode = themeMode.value,
                    colorPreset = colorPreset.value,
                    customSeedColorArgb = customSeedColorArgb.value,
                    themeEngine = themeEngineSettings.value,
                    themePageScale = themePageScale.value,
                    uiFontScaleFactor = uiFontScaleFactor.value,
                ) {
                    App()
                }
            }
        }
    }
}
