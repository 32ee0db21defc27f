/*
 * Renders a Miuix-styled settings screen as a column of titled cards: appearance, layout, QQ
 * voice, overlay, theme engine, legal and about. The list stores no settings itself. Each switch,
 * dropdown or slider shows a value passed in and reports changes only through its callback, so the
 * caller must feed the new value back before the control changes. The only local state is the
 * font-scale slider position, which is reset from uiFontScaleFactor whenever that parameter
 * changes. Dark mode is worked out here from themeMode and then drives both the icon tint and the
 * card borders.
 */
package com.selbevex.bavoice.ui.settings

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PictureInPictureAlt
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppThemeMode
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.theme.miuixBinaryIconTint
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.OverlayDropdownPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 设置卡片的圆角形状，暗色模式下也用于卡片细边框。 */
private val SettingsMiuixCardShape = RoundedCornerShape(20.dp)

/**
 * Wraps content in a full-width Miuix Card. In dark theme it adds a 1dp outline at 30% alpha,
 * drawn with SettingsMiuixCardShape. In light theme the bare Modifier makes then() add nothing.
 */
@Composable
private fun SettingsMiuixCard(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    val darkModeBorder =
        if (darkTheme) {
            Modifier.border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                shape = SettingsMiuixCardShape,
            )
        } else {
            Modifier
        }
    Card(modifier = Modifier.fillMaxWidth().then(darkModeBorder)) {
        content()
    }
}

/**
 * Stateless settings list. Every value comes from parameters and every change goes out through the
 * matching callback. bottomSpacerExtra sets the height of the trailing spacer after the last card.
 */
@Composable
fun SettingsMiuixList(
    modifier: Modifier = Modifier,
    uiStyle: AppUiStyle,
    onUiStyleChange: (AppUiStyle) -> Unit,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    smoothCorner: Boolean,
    onSmoothCornerChange: (Boolean) -> Unit,
    oledBlackInDark: Boolean,
    onOledBlackChange: (Boolean) -> Unit,
    onAgreementClick: () -> Unit,
    onVersionUpdateClick: () -> Unit,
    onAboutUsClick: () -> Unit,
    onOpenCrashLogs: () -> Unit,
    onOpenThemeColorSettings: () -> Unit,
    onQqVoiceClick: () -> Unit,
    bottomSpacerExtra: Dp,
    floatingBottomBarEnabled: Boolean,
    onFloatingBottomBarChange: (Boolean) -> Unit,
    floatingBottomBarBlurEnabled: Boolean,
    onFloatingBottomBarBlurChange: (Boolean) -> Unit,
    floatingVoiceOverlayEnabled: Boolean,
    onFloatingVoiceOverlayChange: (Boolean) -> Unit,
    onFloatingVoiceOverlayPermissionClick: () -> Unit,
    canDrawOverlays: Boolean,
    uiFontScaleFactor: Float,
    onUiFontScaleFactorChange: (Float) -> Unit,
) {
    // Dark mode comes from the selected mode rather than from the theme already in effect. A Light
    // or Dark choice therefore sets the tint and borders directly, and System defers to the device
    // setting.
    val darkTheme = when (themeMode) {
        AppThemeMode.System -> isSystemInDarkTheme()
        AppThemeMode.Light -> false
        AppThemeMode.Dark -> true
    }
    val listIconTint = miuixBinaryIconTint(darkTheme)

    // The label order must match uiStyleIndex below and the reverse mapping in the dropdown
    // callback: index 0 is Standard, index 1 is Miuix.
    val uiStyleLabels = listOf(
        stringResource(R.string.settings_ui_style_standard),
        stringResource(R.string.settings_ui_style_miuix),
    )
    val uiStyleIndex = when (uiStyle) {
        AppUiStyle.Standard -> 0
        AppUiStyle.Miuix -> 1
    }
    val appThemeLabels = listOf(
        stringResource(R.string.theme_mode_system),
        stringResource(R.string.theme_mode_light),
        stringResource(R.string.theme_mode_dark),
    )
    // The order System, Light, Dark must match appThemeLabels and the when in the theme dropdown
    // callback, so index 2 round-trips to Dark.
    val themeIndex = when (themeMode) {
        AppThemeMode.System -> 0
        AppThemeMode.Light -> 1
        AppThemeMode.Dark -> 2
    }
    // The slider moves over step indices, not scale factors. With five factors the range is 0..4,
    // and the chosen index is looked up in this list to get the factor.
    val fontScaleSteps = AppPreferences.FONT_SCALE_STEPS
    val lastFontIdx = (fontScaleSteps.size - 1).toFloat()
    // remember keeps the raw, unrounded drag position across recompositions, so the thumb follows
    // the finger between stops. It starts at the step index that fontScaleStepIndex gives for the
    // current factor.
    val fontSliderPos = remember {
        mutableFloatStateOf(AppPreferences.fontScaleStepIndex(uiFontScaleFactor).toFloat())
    }
    // Keyed on the factor, so this runs only when the value passed in changes, for example after
    // the caller saves a new factor or restores one. It then snaps the thumb to that factor's step
    // index.
    LaunchedEffect(uiFontScaleFactor) {
        fontSliderPos.floatValue = AppPreferences.fontScaleStepIndex(uiFontScaleFactor).toFloat()
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MiuixSectionTitle(text = stringResource(R.string.settings_section_appearance))
        SettingsMiuixCard(darkTheme) {
            // Any index other than 0 maps to Miuix, so only the two labels above can be told
            // apart.
            OverlayDropdownPreference(
                title = stringResource(R.string.settings_ui_style),
                items = uiStyleLabels,
                selectedIndex = uiStyleIndex,
                onSelectedIndexChange = { i ->
                    onUiStyleChange(if (i == 0) AppUiStyle.Standard else AppUiStyle.Miuix)
                },
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.Style)
                },
            )
            OverlayDropdownPreference(
                title = stringResource(R.string.settings_app_theme),
                items = appThemeLabels,
                selectedIndex = themeIndex,
                onSelectedIndexChange = { i ->
                    onThemeModeChange(
                        when (i) {
                            // Indices 1 and 2 map to Light and Dark. Any other index, 0 included,
                            // falls back to System.
                            1 -> AppThemeMode.Light
                            2 -> AppThemeMode.Dark
                            else -> AppThemeMode.System
                        },
                    )
                },
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.Palette)
                },
            )
        }
        Spacer(Modifier.height(12.dp))

        MiuixSectionTitle(text = stringResource(R.string.settings_section_layout))
        SettingsMiuixCard(darkTheme) {
            SwitchPreference(
                title = stringResource(R.string.settings_floating_bottom_bar),
                checked = floatingBottomBarEnabled,
                onCheckedChange = onFloatingBottomBarChange,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.Layers)
                },
            )
            // The glass toggle appears only while the floating bar is on and the device runs API
            // 33 (TIRAMISU) or later. Hiding it does not call its callback, so the stored blur
            // flag keeps its last value.
            AnimatedVisibility(
                visible = floatingBottomBarEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
            ) {
                SwitchPreference(
                    title = stringResource(R.string.settings_floating_bottom_bar_glass),
                    summary = stringResource(R.string.settings_floating_bottom_bar_glass_summary),
                    checked = floatingBottomBarBlurEnabled,
                    onCheckedChange = onFloatingBottomBarBlurChange,
                    icon = {
                        ListLeadingIcon(listIconTint, Icons.Outlined.WaterDrop)
                    },
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(
                    stringResource(R.string.settings_ui_font_scale),
                    style = MiuixTheme.textStyles.main,
                    color = MiuixTheme.colorScheme.onSurface,
                )
                // Shows the factor as a whole percentage, so 1.15 becomes 115.
                Text(
                    text = stringResource(
                        R.string.settings_ui_font_scale_pct,
                        (uiFontScaleFactor * 100f).roundToInt(),
                    ),
                    style = MiuixTheme.textStyles.subtitle,
                    color = MiuixTheme.colorScheme.onBackgroundVariant,
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                )
                // Each drag stores the raw position and then sends the nearest step's factor. The
                // callback can fire many times during one drag, often with the same factor, and
                // the caller receives each call.
                Slider(
                    value = fontSliderPos.floatValue,
                    onValueChange = { v ->
                        fontSliderPos.floatValue = v
                        val idx = v.roundToInt().coerceIn(0, lastFontIdx.toInt())
                        onUiFontScaleFactorChange(fontScaleSteps[idx])
                    },
                    valueRange = 0f..lastFontIdx,
                    steps = (fontScaleSteps.size - 2).coerceAtLeast(0),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        MiuixSectionTitle(text = stringResource(R.string.settings_section_qq_voice))
        SettingsMiuixCard(darkTheme) {
            ArrowPreference(
                title = stringResource(R.string.settings_qq_voice_entry),
                summary = stringResource(R.string.settings_qq_voice_entry_summary),
                onClick = onQqVoiceClick,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.Mic)
                },
            )
        }
        Spacer(Modifier.height(12.dp))

        MiuixSectionTitle(text = stringResource(R.string.settings_section_overlay))
        SettingsMiuixCard(darkTheme) {
            SwitchPreference(
                title = stringResource(R.string.settings_floating_voice_overlay),
                summary = stringResource(R.string.settings_floating_voice_overlay_summary),
                checked = floatingVoiceOverlayEnabled,
                onCheckedChange = onFloatingVoiceOverlayChange,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.PictureInPictureAlt)
                },
            )
            // The permission row appears only while the overlay is switched on and canDrawOverlays
            // is false. Granting the permission hides the row only once the caller passes an
            // updated canDrawOverlays.
            if (floatingVoiceOverlayEnabled && !canDrawOverlays) {
                ArrowPreference(
                    title = stringResource(R.string.settings_floating_voice_overlay_permission),
                    onClick = onFloatingVoiceOverlayPermissionClick,
                    icon = {
                        ListLeadingIcon(listIconTint, Icons.Outlined.PictureInPictureAlt)
                    },
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        MiuixSectionTitle(text = stringResource(R.string.settings_section_theme_engine))
        SettingsMiuixCard(darkTheme) {
            SwitchPreference(
                title = stringResource(R.string.settings_theme_smooth_corner),
                summary = stringResource(R.string.settings_theme_smooth_corner_sub),
                checked = smoothCorner,
                onCheckedChange = onSmoothCornerChange,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.Palette)
                },
            )
            SwitchPreference(
                title = stringResource(R.string.settings_theme_oled_dark),
                summary = stringResource(R.string.settings_theme_oled_dark_sub),
                checked = oledBlackInDark,
                onCheckedChange = onOledBlackChange,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.Palette)
                },
            )
        }
        Spacer(Modifier.height(12.dp))

        MiuixSectionTitle(text = stringResource(R.string.settings_section_legal))
        SettingsMiuixCard(darkTheme) {
            ArrowPreference(
                title = stringResource(R.string.settings_user_agreement),
                onClick = onAgreementClick,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.Description)
                },
            )
        }
        Spacer(Modifier.height(12.dp))

        MiuixSectionTitle(text = stringResource(R.string.settings_section_about))
        SettingsMiuixCard(darkTheme) {
            ArrowPreference(
                title = stringResource(R.string.settings_version_update),
                onClick = onVersionUpdateClick,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.NewReleases)
                },
            )
            ArrowPreference(
                title = stringResource(R.string.settings_crash_logs),
                summary = stringResource(R.string.settings_crash_logs_sub),
                onClick = onOpenCrashLogs,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.BugReport)
                },
            )
            ArrowPreference(
                title = stringResource(R.string.settings_about_us),
                onClick = onAboutUsClick,
                icon = {
                    ListLeadingIcon(listIconTint, Icons.Outlined.People)
                },
            )
        }
        // Extra bottom space supplied by the caller, added below the last card and not covered by
        // the fixed 12dp gaps between sections.
        Spacer(Modifier.height(bottomSpacerExtra))
    }
}

/**
 * Leading icon for preference rows. It is decorative, so its contentDescription is null, and its
 * end padding keeps it away from the row title. Callers pass the tint from miuixBinaryIconTint so
 * every icon matches the resolved dark mode.
 */
@Composable
private fun ListLeadingIcon(tint: Color, imageVector: ImageVector) {
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = Modifier.padding(end = 6.dp),
        tint = tint,
    )
}

/**
 * Section heading placed above each card. It uses the same subtitle style and muted color as the
 * font-scale percentage label, with a small start inset and 8dp below the heading.
 */
@Composable
private fun MiuixSectionTitle(text: String) {
    Text(
        text = text,
        style = MiuixTheme.textStyles.subtitle,
        color = MiuixTheme.colorScheme.onBackgroundVariant,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
    )
}
