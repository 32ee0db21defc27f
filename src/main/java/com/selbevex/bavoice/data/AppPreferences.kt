/*
 * Keeps app settings, session data and feature flags in one private SharedPreferences file,
 * exposing each as a property. Each getter reads the value with a default, and each setter writes
 * it through an editor committed with apply(). Enums are stored by name and fall back to a default
 * when the stored name matches no constant. Font scale, page scale and audit retention are
 * normalized both on write and on read. Construction first runs a one-time conversion of an older
 * boolean color flag into the color preset.
 */
package com.selbevex.bavoice.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.selbevex.bavoice.qq.QqVoiceAccessMode
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec
import kotlin.math.abs

class AppPreferences(context: Context) {
    /**
     * Uses the application context so this object does not keep the caller's context reachable;
     * every property below reads and writes this single file.
     */
    private val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // Runs on every construction, before any property is read, so colorPreset already reflects
        // the conversion; the method returns early once its marker is set.
        migrateLegacyDynamicColorSwitchToPreset()
    }

    /**
     * If the boolean under KEY_DYNAMIC_COLOR is true, writes FollowWallpaper as the color preset.
     * It then records a marker in every case, so later constructions skip the whole method and
     * cannot overwrite a preset chosen since. When the boolean is false or absent, only the marker
     * is written and colorPreset keeps its Classic default.
     */
    private fun migrateLegacyDynamicColorSwitchToPreset() {
        if (sp.getBoolean(KEY_DYNAMIC_COLOR_PRESET_MIGRATED, false)) {
            return
        }
        if (sp.getBoolean(KEY_DYNAMIC_COLOR, false)) {
            sp.edit().putString(KEY_COLOR_PRESET, AppColorPreset.FollowWallpaper.name).apply()
        }
        sp.edit().putBoolean(KEY_DYNAMIC_COLOR_PRESET_MIGRATED, true).apply()
    }

    var agreedUserAgreement: Boolean
        get() = sp.getBoolean(KEY_AGREED, false)
        set(value) {
            sp.edit().putBoolean(KEY_AGREED, value).apply()
        }

    /** 可选更新推迟截止时间戳（为 0 表示未推迟） */
    var optionalUpdateSnoozeUntilEpochMillis: Long
        get() = sp.getLong(KEY_OPTIONAL_UPDATE_SNOOZE_UNTIL, 0L)
        set(value) {
            sp.edit().putLong(KEY_OPTIONAL_UPDATE_SNOOZE_UNTIL, value).apply()
        }

    /**
     * Blank stored strings read as null, so callers need only a null check. The setter writes
     * whatever it is given, and Android treats putString with null as removing the key.
     */
    var accessToken: String?
        get() = sp.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            sp.edit().putString(KEY_ACCESS_TOKEN, value).apply()
        }

    var userSessionToken: String?
        get() = sp.getString(KEY_USER_SESSION_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            sp.edit().putString(KEY_USER_SESSION_TOKEN, value).apply()
        }

    /** 缓存的登录用户 JSON */
    var authUserJson: String?
        get() = sp.getString(KEY_AUTH_USER_JSON, null)?.takeIf { it.isNotBlank() }
        set(value) {
            sp.edit().putString(KEY_AUTH_USER_JSON, value).apply()
        }

    var needsResourceLoadingScreen: Boolean
        get() = sp.getBoolean(KEY_NEEDS_RESOURCE_LOADING, false)
        set(value) {
            sp.edit().putBoolean(KEY_NEEDS_RESOURCE_LOADING, value).apply()
        }

    /**
     * valueOf throws for a name that matches no constant, and runCatching turns that into the
     * Miuix fallback, the same result as a missing key.
     */
    var uiStyle: AppUiStyle
        get() = sp.getString(KEY_UI_STYLE, null)
            ?.let { runCatching { AppUiStyle.valueOf(it) }.getOrNull() }
            ?: AppUiStyle.Miuix
        set(value) {
            sp.edit().putString(KEY_UI_STYLE, value.name).apply()
        }

    var themeMode: AppThemeMode
        get() = sp.getString(KEY_THEME_MODE, null)
            ?.let { runCatching { AppThemeMode.valueOf(it) }.getOrNull() }
            ?: AppThemeMode.System
        set(value) {
            sp.edit().putString(KEY_THEME_MODE, value.name).apply()
        }

    /**
     * Reads Classic unless a preset was stored, including FollowWallpaper written by the
     * constructor's conversion.
     */
    var colorPreset: AppColorPreset
        get() = sp.getString(KEY_COLOR_PRESET, null)
            ?.let { runCatching { AppColorPreset.valueOf(it) }.getOrNull() }
            ?: AppColorPreset.Classic
        set(value) {
            sp.edit().putString(KEY_COLOR_PRESET, value.name).apply()
        }

    /**
     * DEFAULT_CUSTOM_SEED is returned only while the key is absent.
     */
    var customSeedColorArgb: Int
        get() = sp.getInt(KEY_CUSTOM_SEED_COLOR, DEFAULT_CUSTOM_SEED)
        set(value) {
            sp.edit().putInt(KEY_CUSTOM_SEED_COLOR, value).apply()
        }

    var themePaletteStyle: PaletteStyle
        get() {
            // A missing key returns TonalSpot directly, and an unknown stored name reaches the
            // same default through runCatching; themeColorSpec below follows the same pattern.
            val stored = sp.getString(KEY_THEME_PALETTE_STYLE, null) ?: return PaletteStyle.TonalSpot
            return runCatching { PaletteStyle.valueOf(stored) }.getOrNull() ?: PaletteStyle.TonalSpot
        }
        set(value) {
            sp.edit().putString(KEY_THEME_PALETTE_STYLE, value.name).apply()
        }

    var themeColorSpec: ColorSpec.SpecVersion
        get() {
            val stored = sp.getString(KEY_THEME_COLOR_SPEC, null) ?: return ColorSpec.SpecVersion.Default
            return runCatching { ColorSpec.SpecVersion.valueOf(stored) }.getOrNull() ?: ColorSpec.SpecVersion.Default
        }
        set(value) {
            sp.edit().putString(KEY_THEME_COLOR_SPEC, value.name).apply()
        }

    var themeEnableSmoothCorner: Boolean
        get() = sp.getBoolean(KEY_THEME_SMOOTH_CORNER, true)
        set(value) {
            sp.edit().putBoolean(KEY_THEME_SMOOTH_CORNER, value).apply()
        }

    var themeUseOledBlackInDark: Boolean
        get() = sp.getBoolean(KEY_THEME_OLED_BLACK_DARK, false)
        set(value) {
            sp.edit().putBoolean(KEY_THEME_OLED_BLACK_DARK, value).apply()
        }

    /**
     * Reads the four theme properties independently, each with its own default, so with no keys
     * stored the result equals AppThemeEngineSettings.Default.
     */
    fun readThemeEngineSettings(): AppThemeEngineSettings =
        AppThemeEngineSettings(
            paletteStyle = themePaletteStyle,
            colorSpec = themeColorSpec,
            enableSmoothCorner = themeEnableSmoothCorner,
            useOledBlackInDark = themeUseOledBlackInDark,
        )

    var floatingBottomBarEnabled: Boolean
        get() = sp.getBoolean(KEY_FLOATING_BOTTOM_BAR, true)
        set(value) {
            sp.edit().putBoolean(KEY_FLOATING_BOTTOM_BAR, value).apply()
        }

    var floatingVoiceOverlayEnabled: Boolean
        get() = sp.getBoolean(KEY_FLOATING_VOICE_OVERLAY, false)
        set(value) {
            sp.edit().putBoolean(KEY_FLOATING_VOICE_OVERLAY, value).apply()
        }

    var floatingBottomBarBlurEnabled: Boolean
        get() = sp.getBoolean(KEY_FLOATING_BOTTOM_BAR_BLUR, false)
        set(value) {
            sp.edit().putBoolean(KEY_FLOATING_BOTTOM_BAR_BLUR, value).apply()
        }

    /** 界面文字缩放；读写时吸附到 [FONT_SCALE_STEPS] 中最近的档位。 */
    var uiFontScaleFactor: Float
        get() = snapFontScaleToStep(sp.getFloat(KEY_UI_FONT_SCALE, DEFAULT_UI_FONT_SCALE))
        set(value) {
            // Snapping on write keeps only step values on disk, so 0.95 is stored as 0.92.
            // Snapping again on read normalizes any value that was not written through this
            // setter.
            sp.edit().putFloat(KEY_UI_FONT_SCALE, snapFontScaleToStep(value)).apply()
        }

    var themePageScale: Float
        get() = sp.getFloat(KEY_THEME_PAGE_SCALE, 1f).coerceIn(0.8f, 1.1f)
        set(value) {
            // Clamped to 0.8–1.1 on write and again on read, so 1.5 is stored as 1.1 and a stored
            // 0.5 reads as 0.8.
            sp.edit().putFloat(KEY_THEME_PAGE_SCALE, value.coerceIn(0.8f, 1.1f)).apply()
        }

    /** 系统预测性返回开关：默认关闭。 */
    var enablePredictiveBack: Boolean
        get() = sp.getBoolean(KEY_ENABLE_PREDICTIVE_BACK, false)
        set(value) {
            sp.edit().putBoolean(KEY_ENABLE_PREDICTIVE_BACK, value).apply()
        }

    /** 审计日志保留天数：默认 30 天，范围 1~365。 */
    var auditLogRetentionDays: Int
        get() = sp.getInt(KEY_AUDIT_LOG_RETENTION_DAYS, DEFAULT_AUDIT_LOG_RETENTION_DAYS).coerceIn(
            MIN_AUDIT_LOG_RETENTION_DAYS,
            MAX_AUDIT_LOG_RETENTION_DAYS
        )
        set(value) {
            // For example, 0 becomes 1 and 400 becomes 365. The getter repeats the clamp for
            // values that were not written through here.
            val clamped = value.coerceIn(MIN_AUDIT_LOG_RETENTION_DAYS, MAX_AUDIT_LOG_RETENTION_DAYS)
            sp.edit().putInt(KEY_AUDIT_LOG_RETENTION_DAYS, clamped).apply()
        }

    /** 注册验证码倒计时结束时间。 */
    var registerEmailCooldownUntilEpochMillis: Long
        get() = sp.getLong(KEY_REGISTER_EMAIL_COOLDOWN_UNTIL, 0L)
        set(value) {
            // Epoch milliseconds. The default 0 lies in the past, so an unset key reads as a
            // cooldown that has already ended; the forgot-password field below works the same way.
            sp.edit().putLong(KEY_REGISTER_EMAIL_COOLDOWN_UNTIL, value).apply()
        }

    /** 找回密码验证码倒计时结束时间。 */
    var forgotPasswordCooldownUntilEpochMillis: Long
        get() = sp.getLong(KEY_FORGOT_PASSWORD_COOLDOWN_UNTIL, 0L)
        set(value) {
            sp.edit().putLong(KEY_FORGOT_PASSWORD_COOLDOWN_UNTIL, value).apply()
        }

    /**
     * A missing key passes null to QqVoiceAccessMode.fromStored, which decides the result; the
     * setter stores the constant's name.
     */
    var qqVoiceAccessMode: QqVoiceAccessMode
        get() = QqVoiceAccessMode.fromStored(sp.getString(KEY_QQ_VOICE_ACCESS_MODE, null))
        set(value) {
            sp.edit().putString(KEY_QQ_VOICE_ACCESS_MODE, value.name).apply()
        }

    /** 是否自动应用接入方式推荐 */
    var qqVoiceAutoApplyAccessRecommendation: Boolean
        get() = sp.getBoolean(KEY_QQ_VOICE_AUTO_APPLY_RECOMMENDATION, true)
        set(value) {
            sp.edit().putBoolean(KEY_QQ_VOICE_AUTO_APPLY_RECOMMENDATION, value).apply()
        }

    var qqVoiceSafTreeUri: Uri?
        get() = sp.getString(KEY_QQ_VOICE_SAF_TREE_URI, null)?.let(Uri::parse)
        set(value) {
            // A null value removes the key, so the getter returns null. Otherwise the URI's string
            // form is stored, and Uri.parse rebuilds it on read.
            if (value == null) {
                sp.edit().remove(KEY_QQ_VOICE_SAF_TREE_URI).apply()
            } else {
                sp.edit().putString(KEY_QQ_VOICE_SAF_TREE_URI, value.toString()).apply()
            }
        }

    var qqVoiceUin: String?
        get() = sp.getString(KEY_QQ_VOICE_UIN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            // Null, empty or whitespace-only input removes the key. Other input is trimmed first,
            // so "  123 " is stored as "123".
            if (value.isNullOrBlank()) {
                sp.edit().remove(KEY_QQ_VOICE_UIN).apply()
            } else {
                sp.edit().putString(KEY_QQ_VOICE_UIN, value.trim()).apply()
            }
        }

    var qqVoiceReplaceEnabled: Boolean
        get() = sp.getBoolean(KEY_QQ_VOICE_REPLACE_ENABLED, false)
        set(value) {
            sp.edit().putBoolean(KEY_QQ_VOICE_REPLACE_ENABLED, value).apply()
            // Turning replacement off also clears floatingQqVoiceReplaceActive, so the floating
            // active flag does not stay set after a disable through this setter. Turning it on
            // leaves that flag as it is. The two keys are written in separate apply() calls.
            if (!value) floatingQqVoiceReplaceActive = false
        }

    /** 悬浮窗内 QQ 语音替换是否处于激活状态。 */
    var floatingQqVoiceReplaceActive: Boolean
        get() = sp.getBoolean(KEY_FLOATING_QQ_VOICE_REPLACE_ACTIVE, false)
        set(value) {
            sp.edit().putBoolean(KEY_FLOATING_QQ_VOICE_REPLACE_ACTIVE, value).apply()
        }

    companion object {
        // 字体缩放预设档位：从 0.80 到 1.08，默认 0.88。
        val FONT_SCALE_STEPS = floatArrayOf(0.80f, 0.85f, 0.88f, 0.92f, 1.00f, 1.08f)

        /**
         * Linear scan that keeps the step with the smallest absolute distance; because the
         * comparison is strict, a tie keeps the earlier, smaller step. For example, 0.95 is 0.03
         * from 0.92 and 0.05 from 1.00, giving 0.92. Values outside the range snap to the nearest
         * end, so 2.0 gives 1.08. NaN never compares smaller and yields 0.80.
         */
        fun snapFontScaleToStep(value: Float): Float {
            var best = FONT_SCALE_STEPS[0]
            var d = abs(value - best)
            for (i in 1 until FONT_SCALE_STEPS.size) {
                val s = FONT_SCALE_STEPS[i]
                val nd = abs(value - s)
                if (nd < d) {
                    d = nd
                    best = s
                }
            }
            return best
        }

        /**
         * For example, 0.95 snaps to 0.92, giving index 3. The snapped value is always one of the
         * array's own elements, so the epsilon match finds it; 2 is the index of 0.88.
         */
        fun fontScaleStepIndex(value: Float): Int {
            val snapped = snapFontScaleToStep(value)
            return FONT_SCALE_STEPS.indexOfFirst { abs(it - snapped) < 0.0001f }.takeIf { it >= 0 } ?: 2
        }

        /**
         * Renaming any of these strings leaves values stored under the old key unread, and the
         * getters then return their defaults.
         */
        private const val PREFS_NAME = "bavoice_prefs"
        private const val KEY_AGREED = "agreed_user_agreement"
        private const val KEY_OPTIONAL_UPDATE_SNOOZE_UNTIL = "optional_update_snooze_until_ms"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_USER_SESSION_TOKEN = "user_session_token"
        private const val KEY_AUTH_USER_JSON = "auth_user_json"
        private const val KEY_NEEDS_RESOURCE_LOADING = "needs_resource_loading_screen"
        private const val KEY_UI_STYLE = "app_ui_style"
        private const val KEY_THEME_MODE = "app_theme_mode"
        /**
         * Read only by the constructor's conversion; no property writes it.
         */
        private const val KEY_DYNAMIC_COLOR = "app_use_dynamic_color"
        private const val KEY_DYNAMIC_COLOR_PRESET_MIGRATED = "app_dynamic_color_migrated_to_preset"
        private const val KEY_COLOR_PRESET = "app_color_preset"
        private const val KEY_CUSTOM_SEED_COLOR = "app_custom_seed_color_argb"
        private const val KEY_THEME_PALETTE_STYLE = "app_theme_palette_style"
        private const val KEY_THEME_COLOR_SPEC = "app_theme_color_spec"
        private const val KEY_THEME_SMOOTH_CORNER = "app_theme_enable_smooth_corner"
        private const val KEY_THEME_OLED_BLACK_DARK = "app_theme_oled_black_in_dark"
        private const val KEY_FLOATING_BOTTOM_BAR = "app_floating_bottom_bar"
        private const val KEY_FLOATING_VOICE_OVERLAY = "app_floating_voice_overlay"
        private const val KEY_FLOATING_BOTTOM_BAR_BLUR = "app_floating_bottom_bar_blur"
        private const val KEY_UI_FONT_SCALE = "app_ui_font_scale_factor"
        private const val KEY_THEME_PAGE_SCALE = "app_theme_page_scale"
        private const val KEY_ENABLE_PREDICTIVE_BACK = "app_enable_predictive_back"
        private const val KEY_AUDIT_LOG_RETENTION_DAYS = "audit_log_retention_days"
        private const val KEY_REGISTER_EMAIL_COOLDOWN_UNTIL = "register_email_cooldown_until_ms"
        private const val KEY_FORGOT_PASSWORD_COOLDOWN_UNTIL = "forgot_password_cooldown_until_ms"
        private const val KEY_QQ_VOICE_ACCESS_MODE = "qq_voice_access_mode"
        private const val KEY_QQ_VOICE_AUTO_APPLY_RECOMMENDATION = "qq_voice_auto_apply_recommendation"
        private const val KEY_QQ_VOICE_SAF_TREE_URI = "qq_voice_saf_tree_uri"
        private const val KEY_QQ_VOICE_UIN = "qq_voice_uin"
        private const val KEY_QQ_VOICE_REPLACE_ENABLED = "qq_voice_replace_enabled"
        private const val KEY_FLOATING_QQ_VOICE_REPLACE_ACTIVE = "floating_qq_voice_replace_active"
        /**
         * The hex literal exceeds Int.MAX_VALUE, so Kotlin types it as Long, and toInt() keeps the
         * same 32 bits as a negative Int.
         */
        private const val DEFAULT_CUSTOM_SEED = 0xFF6650A4.toInt()
        /**
         * Equals FONT_SCALE_STEPS[2], the index that fontScaleStepIndex falls back to.
         */
        private const val DEFAULT_UI_FONT_SCALE = 0.88f
        private const val DEFAULT_AUDIT_LOG_RETENTION_DAYS = 30
        private const val MIN_AUDIT_LOG_RETENTION_DAYS = 1
        private const val MAX_AUDIT_LOG_RETENTION_DAYS = 365
    }
}
