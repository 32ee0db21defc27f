/*
 * Shows a theme settings screen that pairs a miniature app mock-up with controls for key color,
 * light or dark mode, palette style, color spec version, predictive back and page scale. All
 * values shown come from one snapshot read from AppPreferences. Each control writes its change to
 * preferences first and then calls reload, which rebuilds the snapshot so the screen redraws from
 * the stored values. The preview card and every color button each build their own materialkolor
 * scheme from the same key color, dark flag, style and spec version. A key color of 0 feeds the
 * device's dynamic scheme colors in as inputs instead of a seed color.
 */
package com.selbevex.bavoice.ui.screens

import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuOpen
import androidx.compose.material.icons.filled.Brightness1
import androidx.compose.material.icons.filled.Brightness3
import androidx.compose.material.icons.filled.Brightness4
import androidx.compose.material.icons.filled.Brightness7
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DesignServices
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle
import com.selbevex.bavoice.ui.components.material.TonalCard
import com.selbevex.bavoice.ui.settings.SettingsSegmentedColumn
import com.selbevex.bavoice.ui.settings.SettingsSegmentedDropdownItem
import com.selbevex.bavoice.ui.settings.SettingsSegmentedSwitchItem
import com.selbevex.bavoice.ui.theme.ColorMode
import com.selbevex.bavoice.ui.theme.keyColorOptions
import com.selbevex.bavoice.util.PredictiveBackHelper
import com.materialkolor.PaletteStyle
import com.materialkolor.dynamiccolor.ColorSpec
import com.materialkolor.rememberDynamicColorScheme

/**
 * Top-level settings screen; onBack is only wired to the top bar back button. The screen keeps no
 * setting in its own state apart from the snapshot and the slider position. Any new control should
 * follow the same write-then-reload order, or the UI keeps showing the old snapshot, since nothing
 * here observes preferences directly.
 */
@Composable
fun ThemeColorPaletteMaterialScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Created once when the screen enters composition, then reused by every change handler below,
    // so all writes go through the same instance.
    val preferences = remember { AppPreferences(context) }

    // Seeded from preferences once; after that the snapshot only changes by being replaced in
    // reload, which recomposes everything that reads it.
    var state by remember { mutableStateOf(ThemePaletteMaterialSnapshot.from(preferences)) }
    // Re-reads the stored theme settings after a change.
    val reload = remember(preferences) {
        {
            state = ThemePaletteMaterialSnapshot.from(preferences)
        }
    }
    // Unpacked from the snapshot so the preview, the color row and the dropdowns below all read
    // the same values within one composition.
    val currentColorMode = state.currentColorMode
    val keyColor = state.keyColor
    val currentPaletteStyle = state.currentPaletteStyle
    val currentColorSpec = state.currentColorSpec

    val haptic = LocalHapticFeedback.current

    // The content insets cover only the top and horizontal sides, so the column can scroll under
    // the navigation bar; the bottom inset is added back by the spacer at the end of the column.
    Scaffold(
        topBar = {
            AppLiquidTopBar(
                title = { AppTopBarTitle(stringResource(R.string.settings_theme_color_screen_title)) },
                navigationIcon = {
                    AppTopBarBackButton(
                        onClick = onBack,
                        contentDescription = stringResource(R.string.cd_back),
                    )
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing.only(
            WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
        ),
    ) { paddingValues ->
        val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues()
        // The navigation bar and caption bar bottom insets are measured here and added to the
        // final spacer, so the last card can scroll clear of the system bars even though the
        // Scaffold leaves the bottom side out.
        val captionBarPadding = WindowInsets.captionBar.asPaddingValues()
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Decides whether the preview and swatches are drawn dark. A mode for which isDark()
            // holds gives true; a mode for which isSystem() holds follows the device, so on a
            // device in dark theme it also gives true; every other mode gives false.
            val isDarkPreview = when {
                currentColorMode.isDark() -> true
                currentColorMode.isSystem() -> isSystemInDarkTheme()
                else -> false
            }

            // Gets the same key color, dark flag, style and spec version as the swatches below, so
            // the mock-up matches what the selected swatch shows.
            ThemePreviewCard(
                keyColor = keyColor,
                isDark = isDarkPreview,
                style = currentPaletteStyle,
                version = currentColorSpec,
            )
            Spacer(Modifier.height(8.dp))
            // Horizontal strip of key color choices: one dynamic-color entry first, then one entry
            // for each ARGB value in keyColorOptions.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The dynamic-color entry stands for key color 0. It passes Color.Unspecified so
                // the button builds its colors from the device scheme, and it is selected only
                // while the stored key color is 0.
                item {
                    ColorButtonMaterial(
                        color = Color.Unspecified,
                        isSelected = keyColor == 0,
                        isDark = isDarkPreview,
                        style = currentPaletteStyle,
                        version = currentColorSpec,
                        onClick = {
                            applyKeyColorToPrefs(preferences, 0)
                            reload()
                        },
                    )
                }
                // Each ARGB int is wrapped in a Color for drawing. For an 8-bit sRGB value,
                // Color(argb).toArgb() returns the same int, so both the selection check and the
                // stored value compare equal to the original option.
                items(keyColorOptions) { argb ->
                    val color = Color(argb)
                    ColorButtonMaterial(
                        color = color,
                        isSelected = color.toArgb() == keyColor,
                        isDark = isDarkPreview,
                        style = currentPaletteStyle,
                        version = currentColorSpec,
                        onClick = {
                            applyKeyColorToPrefs(preferences, color.toArgb())
                            reload()
                        },
                    )
                }
            }

            // Connected button group for the color mode, padded to line up with the cards below.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each entry pairs the modes that light up one button with that button's label and
                // icon. A button is checked when the current mode is any mode in its list, so
                // MONET_DARK lights the Dark button. Tapping a button stores only the first mode
                // in its list, so tapping Dark stores DARK.
                val themeColorModes = listOf(
                    Triple(listOf(ColorMode.SYSTEM, ColorMode.MONET_SYSTEM), stringResource(R.string.theme_mode_system), Icons.Filled.Brightness4),
                    Triple(listOf(ColorMode.LIGHT, ColorMode.MONET_LIGHT), stringResource(R.string.theme_mode_light), Icons.Filled.Brightness7),
                    Triple(listOf(ColorMode.DARK, ColorMode.MONET_DARK), stringResource(R.string.theme_mode_dark), Icons.Filled.Brightness3),
                    Triple(listOf(ColorMode.DARK_AMOLED), stringResource(R.string.settings_theme_oled_dark), Icons.Filled.Brightness1),
                )
                // With these four entries, chunked(4) yields a single row; a fifth entry would
                // start a second row holding that entry alone.
                themeColorModes.chunked(4).forEach { rowButtons ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Destructures each Triple into its mode list, its label and its icon.
                        rowButtons.forEachIndexed { index, (modes, label, icon) ->
                            val checked = currentColorMode in modes
                            // The shape follows the position in the row: with four buttons, index
                            // 0 is leading, 1 and 2 are middle, and 3 is trailing. In a one-button
                            // row, index 0 is also lastIndex, and the leading shape wins because
                            // its branch is checked first.
                            val shape = when (index) {
                                0 -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                                rowButtons.lastIndex -> ButtonGroupDefaults.connectedTrailingButtonShapes()
                                else -> ButtonGroupDefaults.connectedMiddleButtonShapes()
                            }
                            // Acts only when a button turns on; tapping the already checked button
                            // passes false, so nothing is written and that mode stays selected.
                            // The RadioButton role tells accessibility services that the buttons
                            // are mutually exclusive choices.
                            ToggleButton(
                                checked = checked,
                                onCheckedChange = { newChecked ->
                                    if (newChecked) {
                                        // Haptic feedback comes before the write so the tap is
                                        // felt at once, whatever the preference write and reload
                                        // cost.
                                        haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                                        applyColorModeToPrefs(preferences, modes.first())
                                        reload()
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .semantics { role = Role.RadioButton },
                                shapes = shape,
                            ) {
                                Icon(imageVector = icon, contentDescription = label)
                            }
                        }
                    }
                }
            }
            // Two dropdowns list the enum constant names in declaration order. If the stored value
            // is not among the entries, indexOf returns -1, and coerceAtLeast turns that into 0,
            // so the first entry is shown. A choice writes back the entry at the chosen index.
            SettingsSegmentedColumn(
                modifier = Modifier.padding(top = 4.dp),
                items = listOf(
                    {
                        // Palette style: changing it recolors both the preview and every swatch,
                        // because both take currentPaletteStyle from the reloaded snapshot.
                        SettingsSegmentedDropdownItem(
                            icon = Icons.Rounded.Style,
                            title = stringResource(R.string.settings_color_style),
                            summary = null,
                            items = PaletteStyle.entries.map { it.name },
                            selectedIndex = PaletteStyle.entries.indexOf(currentPaletteStyle).coerceAtLeast(0),
                            onItemSelected = { index ->
                                preferences.themePaletteStyle = PaletteStyle.entries[index]
                                reload()
                            },
                        )
                    },
                    {
                        // Color spec version is handled the same way: the entry at the chosen
                        // index is stored, and the next snapshot passes it to every scheme as
                        // specVersion.
                        SettingsSegmentedDropdownItem(
                            icon = Icons.Rounded.DesignServices,
                            title = stringResource(R.string.settings_color_spec),
                            summary = null,
                            items = ColorSpec.SpecVersion.entries.map { it.name },
                            selectedIndex = ColorSpec.SpecVersion.entries.indexOf(currentColorSpec).coerceAtLeast(0),
                            onItemSelected = { index ->
                                preferences.themeColorSpec = ColorSpec.SpecVersion.entries[index]
                                reload()
                            },
                        )
                    },
                ),
            )
            // The predictive back toggle is composed only on Android 14 (API 34) and later; on
            // older versions the switch is absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                SettingsSegmentedColumn(
                    modifier = Modifier.padding(top = 4.dp),
                    items = listOf(
                        {
                            // The handler stores the flag, passes it with the application info to
                            // PredictiveBackHelper, and recreates the activity so the setting is
                            // picked up. If there is no current activity, recreate is skipped and
                            // only the stored value and snapshot change.
                            SettingsSegmentedSwitchItem(
                                icon = Icons.AutoMirrored.Rounded.MenuOpen,
                                title = stringResource(R.string.settings_enable_predictive_back),
                                summary = stringResource(R.string.settings_enable_predictive_back_summary),
                                checked = state.enablePredictiveBack,
                                onCheckedChange = { newState ->
                                    preferences.enablePredictiveBack = newState
                                    PredictiveBackHelper.applyToAppInfo(
                                        context.applicationInfo,
                                        newState,
                                    )
                                    activity?.recreate()
                                    reload()
                                },
                            )
                        },
                    ),
                )
            }
            // Page scale card: the label and current percentage sit on one row, with the slider
            // below.
            TonalCard(
                modifier = Modifier.padding(top = 4.dp),
            ) {
                // The slider keeps its own float state, keyed on the stored scale. While dragging,
                // only this local value changes, so the percentage and thumb follow the finger
                // without writing to preferences each frame. When the stored scale changes after
                // reload, the key changes and the local state is reset to it.
                val pageScale = state.pageScale
                val pageScaleState = remember(pageScale) {
                    mutableFloatStateOf(state.pageScale)
                }
                Column(
                    modifier = Modifier
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.AspectRatio,
                            contentDescription = stringResource(R.string.settings_page_scale),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = stringResource(R.string.settings_page_scale),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                text = stringResource(R.string.settings_page_scale_summary),
                                color = MaterialTheme.colorScheme.outline,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Shows the live slider value as a whole percentage, truncated by toInt:
                        // 0.8 shows 80%, 1.1 shows 110%, and 0.857 shows 85%.
                        Text(
                            text = "${(pageScaleState.floatValue * 100).toInt()}%",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // A continuous slider from 0.8 to 1.1. The value is stored once, when the drag
                    // or tap ends, and reload then refreshes the snapshot and the remembered key.
                    Slider(
                        value = pageScaleState.floatValue,
                        onValueChange = {
                            pageScaleState.floatValue = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = 0.8f..1.1f,
                        onValueChangeFinished = {
                            preferences.themePageScale = pageScaleState.floatValue
                            reload()
                        },
                    )
                }
            }
            // Bottom space is 16dp plus the navigation bar and caption bar bottom insets taken
            // earlier, standing in for the inset the Scaffold leaves out.
            Spacer(
                Modifier.height(
                    16.dp +
                        navigationBarPadding.calculateBottomPadding() +
                        captionBarPadding.calculateBottomPadding(),
                ),
            )
        }
    }
}

/**
 * Draws a small mock of an app screen in the candidate colors: a title bar, placeholder cards and
 * a bottom bar with a home icon. The card takes 40% of the available width and the screen's own
 * width-to-height ratio, so it has the device's shape. Defaults are used only when a caller leaves
 * style or version out.
 */
@Composable
private fun ThemePreviewCard(
    keyColor: Int,
    isDark: Boolean,
    style: PaletteStyle = PaletteStyle.TonalSpot,
    version: ColorSpec.SpecVersion = ColorSpec.SpecVersion.SPEC_2021,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Screen width over height in dp; for example, 411 by 891 gives about 0.46, so the portrait
    // card is taller than wide, while landscape gives a ratio above 1.
    val aspectRatio = configuration.screenWidthDp.toFloat() / configuration.screenHeightDp
    // Key color 0 means the system's dynamic (wallpaper) colors.
    val colors = if (keyColor == 0) {
        val dynamicScheme = if (isDark) {
            dynamicDarkColorScheme(context)
        } else {
            dynamicLightColorScheme(context)
        }
        // With no seed, materialkolor rebuilds a full scheme in the chosen style and spec from the
        // device scheme's primary, secondary, tertiary, surface, surface variant and error colors,
        // so dynamic colors still respond to the style and spec dropdowns.
        rememberDynamicColorScheme(
            seedColor = Color.Unspecified,
            isDark = isDark,
            primary = dynamicScheme.primary,
            secondary = dynamicScheme.secondary,
            tertiary = dynamicScheme.tertiary,
            neutral = dynamicScheme.surface,
            neutralVariant = dynamicScheme.surfaceVariant,
            error = dynamicScheme.error,
            style = style,
            specVersion = version,
        )
    } else {
        // With a seed, the whole scheme is derived from the single key color in the chosen style
        // and spec.
        rememberDynamicColorScheme(
            seedColor = Color(keyColor),
            isDark = isDark,
            style = style,
            specVersion = version,
        )
    }
    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The card's fill comes from the preview scheme, but its border uses the screen's own
        // theme, so the card edge stays visible against the page whatever the preview colors are.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .aspectRatio(aspectRatio),
            shape = RoundedCornerShape(20.dp),
            color = colors.background,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Mock top bar 48dp tall, showing the app name in the preview's onSurface color.
                Box(
                    modifier = Modifier
                        .height(48.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(start = 12.dp, top = 16.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.app_name),
                            color = colors.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // weight(1f) makes the body fill all height between the mock top bar and the mock
                // bottom bar, so the card keeps its aspect ratio whatever the content height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Empty placeholder blocks only show container colors: one
                        // secondaryContainer banner, then a pair and a tall block in
                        // surfaceContainerHigh.
                        TonalCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp),
                            containerColor = colors.secondaryContainer,
                            shape = RoundedCornerShape(12.dp),
                        ) {}
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            TonalCard(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(32.dp),
                                containerColor = colors.surfaceContainerHigh,
                                shape = RoundedCornerShape(12.dp),
                            ) {}
                            TonalCard(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(32.dp),
                                containerColor = colors.surfaceContainerHigh,
                                shape = RoundedCornerShape(12.dp),
                            ) {}
                        }
                        TonalCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(96.dp),
                            containerColor = colors.surfaceContainerHigh,
                            shape = RoundedCornerShape(12.dp),
                        ) {}
                    }
                }
                // Mock bottom bar in surfaceContainer with a single home icon tinted with the
                // preview's primary color.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.surfaceContainer,
                ) {
                    Row(
                        modifier = Modifier
                            .height(40.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Home,
                                contentDescription = null,
                                tint = colors.primary,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One 72dp key color tile with its own scheme built from color, isDark, style and version, so
 * every tile previews its colors in the current mode and style. The tile shows a circle split into
 * primaryContainer and tertiaryContainer halves. Over it sits a check ring when isSelected is
 * true, or a small dot when it is false.
 */
@Composable
internal fun ColorButtonMaterial(
    color: Color,
    isSelected: Boolean,
    isDark: Boolean,
    style: PaletteStyle = PaletteStyle.TonalSpot,
    version: ColorSpec.SpecVersion = ColorSpec.SpecVersion.SPEC_2021,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // An unspecified color stands for the system's dynamic (wallpaper) colors.
    val colors = if (color == Color.Unspecified) {
        val dynamicScheme = if (isDark) {
            dynamicDarkColorScheme(context)
        } else {
            dynamicLightColorScheme(context)
        }
        rememberDynamicColorScheme(
            seedColor = Color.Unspecified,
            isDark = isDark,
            primary = dynamicScheme.primary,
            secondary = dynamicScheme.secondary,
            tertiary = dynamicScheme.tertiary,
            neutral = dynamicScheme.surface,
            neutralVariant = dynamicScheme.surfaceVariant,
            error = dynamicScheme.error,
            style = style,
            specVersion = version,
        )
    } else {
        rememberDynamicColorScheme(
            seedColor = color,
            isDark = isDark,
            style = style,
            specVersion = version,
        )
    }

    // Shared rounded shape for the tile; the Surface uses it for both its clip and its click
    // ripple.
    val shape = RoundedCornerShape(20.dp)
    // Clicking plays haptic feedback first, then runs the caller's onClick, which on this screen
    // stores the key color and reloads.
    Surface(
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
            onClick()
        },
        modifier = Modifier.size(72.dp),
        shape = shape,
        color = colors.surfaceContainer,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(48.dp)) {
                // Compose measures arc angles clockwise from the 3 o'clock position, so start 180
                // with a sweep of 180 fills the top half, and start 0 with a sweep of 180 fills
                // the bottom half; useCenter makes both filled half-discs.
                drawArc(colors.primaryContainer, 180f, 180f, true)
                drawArc(colors.tertiaryContainer, 0f, 180f, true)
            }
            // The overlay grows to 1.1 times its size when selected. The scale is applied in
            // graphicsLayer, so it changes only drawing and not layout; the 56dp ring reaches
            // about 61.6dp, which still fits inside the 72dp tile.
            val scale by animateFloatAsState(if (isSelected) 1.1f else 1.0f)
            Box(modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale }, contentAlignment = Alignment.Center) {
                // Two AnimatedVisibility blocks with opposite visible flags cross-fade on each
                // selection change: the ring with check fades and scales in from 0.8 while the dot
                // fades and shrinks out, and the reverse on deselect.
                AnimatedVisibility(
                    visible = isSelected,
                    enter = fadeIn() + scaleIn(initialScale = 0.8f),
                    exit = fadeOut() + scaleOut(targetScale = 0.8f),
                ) {
                    // The 56dp ring, with a 2dp primary border, sits just outside the 48dp split
                    // circle drawn by the Canvas, because both are centered in the same Box.
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .border(2.dp, colors.primary, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A 24dp primary badge holding a 16dp check in onPrimary, so the check
                        // contrasts with the badge in both light and dark schemes.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(colors.primary, CircleShape),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = null,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(16.dp),
                                tint = colors.onPrimary,
                            )
                        }
                    }
                }
                AnimatedVisibility(
                    visible = !isSelected,
                    enter = fadeIn() + scaleIn(initialScale = 0.8f),
                    exit = fadeOut() + scaleOut(targetScale = 0.8f),
                ) {
                    // An unselected tile shows only a 20dp primary dot in the center of the split
                    // circle.
                    Box(modifier = Modifier.size(20.dp).background(colors.primary, CircleShape))
                }
            }
        }
    }
}
