/*
 * Renders the app settings screen in one of two visual styles. SettingsScreen reads every option
 * from AppPreferences into local Compose state once, then wraps SettingsScreenContent in either
 * the Miuix Scaffold or the Material 3 Scaffold, depending on the current UI style.
 * SettingsScreenContent keeps no state of its own. Each user change comes back through a callback
 * that updates the local state and writes the preference, in that order. A lifecycle observer
 * re-reads the overlay permission on each resume, and the font-size slider keeps an index position
 * separate from the scale factor it writes.
 */
package com.selbevex.bavoice.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PictureInPictureAlt
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppThemeMode
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.overlay.FloatingVoiceOverlayHelper
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.home.HomeUiTokens
import com.selbevex.bavoice.ui.settings.SettingsMiuixList
import com.selbevex.bavoice.ui.settings.SettingsSegmentedColumn
import com.selbevex.bavoice.ui.settings.SettingsSegmentedDropdownItem
import com.selbevex.bavoice.ui.settings.SettingsSegmentedListItem
import com.selbevex.bavoice.ui.settings.SettingsSegmentedPanelSlot
import com.selbevex.bavoice.ui.settings.SettingsSegmentedSwitchItem
import com.selbevex.bavoice.ui.theme.LocalHomePalette
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.Scaffold

/**
 * Holds all settings state for both styles. The two Scaffold branches below pass an identical set
 * of arguments and callbacks, so any change to the wiring, such as a new option or a different
 * permission flow, has to be made in both. When onBack is null, the top bar shows a spacer instead
 * of a back button.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    /** 非空时 [AppLiquidTopBar] 左侧为返回按钮 */
    onBack: (() -> Unit)? = null,
    onOpenThemeColorSettings: () -> Unit = {},
    onAboutUsClick: () -> Unit = {},
    onVersionUpdateClick: () -> Unit = {},
    onOpenUserAgreement: () -> Unit = {},
    onOpenCrashLogs: () -> Unit = {},
    onQqVoiceClick: () -> Unit = {},
    /** 列表底部额外留白（悬浮底栏占位） */
    bottomOverlayPadding: Dp = 0.dp,
) {
    val context = LocalContext.current
    // Remembered without keys, so one AppPreferences instance serves every recomposition of this
    // screen while it stays in composition.
    val preferences = remember { AppPreferences(context) }
    // Each of these states is seeded from AppPreferences only on first composition. Later writes
    // to the preferences from elsewhere are not picked up here until the screen leaves composition
    // and is recreated.
    var uiStyle by remember { mutableStateOf(preferences.uiStyle) }
    var themeMode by remember { mutableStateOf(preferences.themeMode) }
    var smoothCorner by remember { mutableStateOf(preferences.themeEnableSmoothCorner) }
    var oledBlack by remember { mutableStateOf(preferences.themeUseOledBlackInDark) }
    var floatingBottomBar by remember { mutableStateOf(preferences.floatingBottomBarEnabled) }
    var floatingBottomBarBlur by remember { mutableStateOf(preferences.floatingBottomBarBlurEnabled) }
    var floatingOverlayEnabled by remember { mutableStateOf(preferences.floatingVoiceOverlayEnabled) }
    // Overlay permission is granted in system settings outside the app, so this value is only a
    // snapshot. The ON_RESUME observer below refreshes it when the user comes back.
    var canDrawOverlay by remember { mutableStateOf(FloatingVoiceOverlayHelper.canDrawOverlays(context)) }
    var uiFontScaleFactor by remember { mutableStateOf(preferences.uiFontScaleFactor) }
    // The result callback starts the overlay only when the permission was granted, the toggle is
    // still on and the overlay permission holds at that moment. It calls canDrawOverlays again
    // instead of reading the possibly stale canDrawOverlay state. A denial does nothing here, and
    // the toggle handler may already have started the overlay before the result arrives.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && floatingOverlayEnabled && FloatingVoiceOverlayHelper.canDrawOverlays(context)) {
            FloatingVoiceOverlayHelper.start(context)
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner disposes the old observer and registers a fresh
    // one. The observer reads floatingOverlayEnabled through its delegated state, so it always
    // sees the current toggle value without the effect restarting.
    DisposableEffect(lifecycleOwner) {
        /* 回到前台时刷新悬浮窗权限；已开启且有权限则启动悬浮窗 */
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A LifecycleRegistry replays events up to the current state to a newly added
                // observer. If the screen is already resumed when it is composed, this branch runs
                // right away, so an enabled and permitted overlay is started on entry as well as
                // on each return.
                canDrawOverlay = FloatingVoiceOverlayHelper.canDrawOverlays(context)
                if (floatingOverlayEnabled && canDrawOverlay) {
                    FloatingVoiceOverlayHelper.start(context)
                }
            }
        }
        // The observer is removed in onDispose, so it does not keep firing, and starting the
        // overlay, after the screen leaves composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /* 字号档位滑块：位置为档位下标，随字号变化同步 */
    val fontScaleSteps = AppPreferences.FONT_SCALE_STEPS
    // The slider works in index space, where its range 0..fontScaleMaxIdx covers the positions of
    // FONT_SCALE_STEPS. For a five-entry array, this is 4f.
    val fontScaleMaxIdx = (fontScaleSteps.size - 1).toFloat()
    // The slider position is an index, stored separately from the factor it selects. The slider
    // needs a Float to drive its thumb, and the factor is looked up from that index.
    var fontSliderPos by remember { mutableFloatStateOf(AppPreferences.fontScaleStepIndex(uiFontScaleFactor).toFloat()) }
    // Resyncs the thumb whenever the factor changes, including changes made through the Miuix
    // list. That list writes uiFontScaleFactor but never the slider position, so without this step
    // switching back to the standard style would show an old thumb position.
    LaunchedEffect(uiFontScaleFactor) {
        fontSliderPos = AppPreferences.fontScaleStepIndex(uiFontScaleFactor).toFloat()
    }

    // Every remembered state sits above this branch. Picking a different style in the list
    // therefore swaps the Scaffold on the next recomposition without losing any values.
    if (uiStyle == AppUiStyle.Miuix) {
        // The Miuix Scaffold is imported under the plain name and gets an explicit background
        // container color. The Material 3 branch below uses its default container color.
        Scaffold(
          modifier = modifier.fillMaxSize(),
          topBar = {
              AppLiquidTopBar(
                  navigationIcon = {
                      if (onBack != null) {
                          AppTopBarBackButton(
                              onClick = onBack,
                              contentDescription = stringResource(R.string.cd_back),
                          )
                      } else {
                          // Reserves a fixed 44 dp navigation slot when onBack is null, so the
                          // title still has something to its left.
                          Spacer(Modifier.size(44.dp))
                      }
                  },
                  title = {
                      Text(
                              stringResource(R.string.settings_title),
                              style = MaterialTheme.typography.titleSmall,
                          )
                  },
              )
          },
          containerColor = MaterialTheme.colorScheme.background,
      ) { innerPadding ->
          Box(Modifier.fillMaxSize()) {
              // All state stays hoisted in SettingsScreen, and the content receives values plus
              // setter callbacks. The two-step pattern in each setter, updating the local state
              // and then the preference, keeps the UI and the stored value in agreement.
              SettingsScreenContent(
                  bottomOverlayPadding = bottomOverlayPadding,
                  uiStyle = uiStyle,
                  themeMode = themeMode,
                  smoothCorner = smoothCorner,
                  oledBlack = oledBlack,
                  floatingBottomBar = floatingBottomBar,
                  floatingBottomBarBlur = floatingBottomBarBlur,
                  floatingOverlayEnabled = floatingOverlayEnabled,
                  canDrawOverlay = canDrawOverlay,
                  onOpenThemeColorSettings = onOpenThemeColorSettings,
                  onAboutUsClick = onAboutUsClick,
                  onVersionUpdateClick = onVersionUpdateClick,
                  onOpenUserAgreement = onOpenUserAgreement,
                  onOpenCrashLogs = onOpenCrashLogs,
                  onQqVoiceClick = onQqVoiceClick,
                  uiFontScaleFactor = uiFontScaleFactor,
                  fontScaleMaxIdx = fontScaleMaxIdx,
                  fontScaleSteps = fontScaleSteps,
                  fontSliderPos = fontSliderPos,
                  onFontSliderPosChange = { next ->
                      fontSliderPos = next
                  },
                  onUiStyleChange = { next ->
                      uiStyle = next
                      preferences.uiStyle = next
                  },
                  onThemeModeChange = { next ->
                      themeMode = next
                      preferences.themeMode = next
                  },
                  onSmoothCornerChange = { next ->
                      smoothCorner = next
                      preferences.themeEnableSmoothCorner = next
                  },
                  onOledBlackChange = { next ->
                      oledBlack = next
                      preferences.themeUseOledBlackInDark = next
                  },
                  onFloatingBottomBarChange = { next ->
                      floatingBottomBar = next
                      preferences.floatingBottomBarEnabled = next
                  },
                  onFloatingBottomBarBlurChange = { next ->
                      floatingBottomBarBlur = next
                      preferences.floatingBottomBarBlurEnabled = next
                  },
                  onFloatingVoiceOverlayChange = { next ->
                      floatingOverlayEnabled = next
                      preferences.floatingVoiceOverlayEnabled = next
                      if (next) {
                          // POST_NOTIFICATIONS is a runtime permission only from Android 13
                          // (TIRAMISU), hence the SDK check alongside the helper's own test. The
                          // launch returns immediately, and the code below does not wait for the
                          // user's answer.
                          if (FloatingVoiceOverlayHelper.needsNotificationPermission() &&
                              Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                          ) {
                              notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                          }
                          // Without overlay permission nothing starts here. The permission row
                          // then appears, because the overlay is enabled and canDrawOverlay is
                          // false, and the ON_RESUME observer starts the overlay once the user
                          // returns with the permission granted.
                          if (FloatingVoiceOverlayHelper.canDrawOverlays(context)) {
                              FloatingVoiceOverlayHelper.start(context)
                          }
                      } else {
                          // Turning the toggle off stops the overlay whatever the permission state
                          // is.
                          FloatingVoiceOverlayHelper.stop(context)
                      }
                  },
                  onOpenOverlayPermissionSettings = {
                      FloatingVoiceOverlayHelper.openOverlayPermissionSettings(context)
                  },
                  onUiFontScaleFactorChange = { next ->
                      uiFontScaleFactor = next
                      preferences.uiFontScaleFactor = next
                  },
                  innerPadding = innerPadding,
              )
          }
        }
    } else {
          // Fully qualified to tell it apart from the Miuix Scaffold, which is imported under the
          // same simple name. This branch serves AppUiStyle.Standard.
          androidx.compose.material3.Scaffold(
            modifier = modifier.fillMaxSize(),
            topBar = {
              AppLiquidTopBar(
                navigationIcon = {
                  if (onBack != null) {
                    AppTopBarBackButton(
                      onClick = onBack,
                      contentDescription = stringResource(R.string.cd_back),
                    )
                  } else {
                    Spacer(Modifier.size(44.dp))
                  }
                },
                title = {
                  Text(
                    stringResource(R.string.settings_title),
                    style = MaterialTheme.typography.titleSmall,
                  )
                },
              )
            },
          ) { innerPadding ->
              SettingsScreenContent(
                  bottomOverlayPadding = bottomOverlayPadding,
                  uiStyle = uiStyle,
                  themeMode = themeMode,
                  smoothCorner = smoothCorner,
                  oledBlack = oledBlack,
                  floatingBottomBar = floatingBottomBar,
                  floatingBottomBarBlur = floatingBottomBarBlur,
                  floatingOverlayEnabled = floatingOverlayEnabled,
                  canDrawOverlay = canDrawOverlay,
                  onOpenThemeColorSettings = onOpenThemeColorSettings,
                  onAboutUsClick = onAboutUsClick,
                  onVersionUpdateClick = onVersionUpdateClick,
                  onOpenUserAgreement = onOpenUserAgreement,
                  onOpenCrashLogs = onOpenCrashLogs,
                  onQqVoiceClick = onQqVoiceClick,
                  uiFontScaleFactor = uiFontScaleFactor,
                  fontScaleMaxIdx = fontScaleMaxIdx,
                  fontScaleSteps = fontScaleSteps,
                  fontSliderPos = fontSliderPos,
                  onFontSliderPosChange = { next ->
                      fontSliderPos = next
                  },
                  onUiStyleChange = { next ->
                      uiStyle = next
                      preferences.uiStyle = next
                  },
                  onThemeModeChange = { next ->
                      themeMode = next
                      preferences.themeMode = next
                  },
                  onSmoothCornerChange = { next ->
                      smoothCorner = next
                      preferences.themeEnableSmoothCorner = next
                  },
                  onOledBlackChange = { next ->
                      oledBlack = next
                      preferences.themeUseOledBlackInDark = next
                  },
                  onFloatingBottomBarChange = { next ->
                      floatingBottomBar = next
                      preferences.floatingBottomBarEnabled = next
                  },
                  onFloatingBottomBarBlurChange = { next ->
                      floatingBottomBarBlur = next
                      preferences.floatingBottomBarBlurEnabled = next
                  },
                  onFloatingVoiceOverlayChange = { next ->
                      floatingOverlayEnabled = next
                      preferences.floatingVoiceOverlayEnabled = next
                      if (next) {
                          // Mirrors the Miuix branch's toggle logic step for step. Keep the order
                          // of permission request, start and stop the same in both places.
                          if (FloatingVoiceOverlayHelper.needsNotificationPermission() &&
                              Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                          ) {
                              notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                          }
                          if (FloatingVoiceOverlayHelper.canDrawOverlays(context)) {
                              FloatingVoiceOverlayHelper.start(context)
                          }
                      } else {
                          FloatingVoiceOverlayHelper.stop(context)
                      }
                  },
                  onOpenOverlayPermissionSettings = {
                      FloatingVoiceOverlayHelper.openOverlayPermissionSettings(context)
                  },
                  onUiFontScaleFactorChange = { next ->
                      uiFontScaleFactor = next
                      preferences.uiFontScaleFactor = next
                  },
                  innerPadding = innerPadding,
              )
          }
    }
}

/**
 * Stateless body of the screen apart from the scroll state. In the Miuix style it hands almost
 * everything to SettingsMiuixList. fontSliderPos, fontScaleSteps, fontScaleMaxIdx and
 * onFontSliderPosChange are used only by the standard branch's slider.
 */
@Composable
private fun SettingsScreenContent(
    bottomOverlayPadding: Dp,
    uiStyle: AppUiStyle,
    themeMode: AppThemeMode,
    smoothCorner: Boolean,
    oledBlack: Boolean,
    floatingBottomBar: Boolean,
    floatingBottomBarBlur: Boolean,
    floatingOverlayEnabled: Boolean,
    canDrawOverlay: Boolean,
    onOpenThemeColorSettings: () -> Unit,
    onAboutUsClick: () -> Unit,
    onVersionUpdateClick: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenCrashLogs: () -> Unit,
    onQqVoiceClick: () -> Unit,
    uiFontScaleFactor: Float,
    fontScaleMaxIdx: Float,
    fontScaleSteps: FloatArray,
    fontSliderPos: Float,
    onFontSliderPosChange: (Float) -> Unit,
    onUiStyleChange: (AppUiStyle) -> Unit,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onSmoothCornerChange: (Boolean) -> Unit,
    onOledBlackChange: (Boolean) -> Unit,
    onFloatingBottomBarChange: (Boolean) -> Unit,
    onFloatingBottomBarBlurChange: (Boolean) -> Unit,
    onFloatingVoiceOverlayChange: (Boolean) -> Unit,
    onOpenOverlayPermissionSettings: () -> Unit,
    onUiFontScaleFactorChange: (Float) -> Unit,
    innerPadding: PaddingValues,
) {
    // innerPadding comes before verticalScroll, so the Scaffold's bars stay outside the scroll
    // viewport. The later paddings sit inside the scrolled content and move with it. Their bottom
    // value adds bottomOverlayPadding so the last row can scroll clear of a floating bar: with 80
    // dp of overlay padding, the bottom gap is 104 dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = if (uiStyle == AppUiStyle.Miuix) {
                    // Miuix gets a fixed 12 dp side inset, while the standard style shares
                    // HomeUiTokens.padH with the home screen.
                    12.dp
                } else {
                    HomeUiTokens.padH
                },
            )
            .padding(
                top = 12.dp,
                bottom = 24.dp + bottomOverlayPadding,
            ),
    ) {
        if (uiStyle == AppUiStyle.Miuix) {
            SettingsMiuixList(
                modifier = Modifier.fillMaxWidth(),
                uiStyle = uiStyle,
                onUiStyleChange = onUiStyleChange,
                themeMode = themeMode,
                onThemeModeChange = onThemeModeChange,
                smoothCorner = smoothCorner,
                onSmoothCornerChange = onSmoothCornerChange,
                oledBlackInDark = oledBlack,
                onOledBlackChange = onOledBlackChange,
                onOpenThemeColorSettings = onOpenThemeColorSettings,
                onAboutUsClick = onAboutUsClick,
                onVersionUpdateClick = onVersionUpdateClick,
                onAgreementClick = onOpenUserAgreement,
                onOpenCrashLogs = onOpenCrashLogs,
                onQqVoiceClick = onQqVoiceClick,
                bottomSpacerExtra = bottomOverlayPadding,
                floatingBottomBarEnabled = floatingBottomBar,
                onFloatingBottomBarChange = onFloatingBottomBarChange,
                floatingBottomBarBlurEnabled = floatingBottomBarBlur,
                onFloatingBottomBarBlurChange = onFloatingBottomBarBlurChange,
                floatingVoiceOverlayEnabled = floatingOverlayEnabled,
                onFloatingVoiceOverlayChange = onFloatingVoiceOverlayChange,
                onFloatingVoiceOverlayPermissionClick = onOpenOverlayPermissionSettings,
                canDrawOverlays = canDrawOverlay,
                uiFontScaleFactor = uiFontScaleFactor,
                onUiFontScaleFactorChange = onUiFontScaleFactorChange,
            )
        } else {
            // The option order must match the index mapping here and in onItemSelected below:
            // index 0 is Standard and index 1 is Miuix.
            val uiStyleOptions = listOf(
                stringResource(R.string.settings_ui_style_standard),
                stringResource(R.string.settings_ui_style_miuix),
            )
            val currentUiStyleIndex = if (uiStyle == AppUiStyle.Standard) 0 else 1
            val themeModeOptions = listOf(
                stringResource(R.string.theme_mode_system),
                stringResource(R.string.theme_mode_light),
                stringResource(R.string.theme_mode_dark),
            )
            // This is a when expression without an else branch. Adding a value to AppThemeMode
            // therefore breaks compilation until it gets an index and an entry in
            // themeModeOptions.
            val currentThemeModeIndex = when (themeMode) {
                AppThemeMode.System -> 0
                AppThemeMode.Light -> 1
                AppThemeMode.Dark -> 2
            }
            // Chevrons on navigation rows share this tint, which is onSurfaceVariant at half
            // alpha.
            val settingsRowIconTint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)

            SettingsGroupTitle(stringResource(R.string.settings_section_appearance))
            SettingsSegmentedColumn(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                items = listOf<@Composable () -> Unit>(
                    {
                        // Index 0 maps to Standard and any other index to Miuix. Choosing Miuix
                        // makes SettingsScreen swap to the Miuix Scaffold, so this list is
                        // replaced on the next recomposition.
                        SettingsSegmentedDropdownItem(
                            icon = Icons.Outlined.Style,
                            title = stringResource(R.string.settings_ui_style),
                            items = uiStyleOptions,
                            selectedIndex = currentUiStyleIndex,
                            onItemSelected = { index ->
                                val selectedStyle = if (index == 0) AppUiStyle.Standard else AppUiStyle.Miuix
                                onUiStyleChange.invoke(selectedStyle)
                            },
                        )
                    },
                    {
                        // Index 1 gives Light and 2 gives Dark. Index 0, or any index out of
                        // range, falls back to System.
                        SettingsSegmentedDropdownItem(
                            icon = Icons.Outlined.Palette,
                            title = stringResource(R.string.settings_app_theme),
                            items = themeModeOptions,
                            selectedIndex = currentThemeModeIndex,
                            onItemSelected = { index ->
                                onThemeModeChange.invoke(
                                    when (index) {
                                        1 -> AppThemeMode.Light
                                        2 -> AppThemeMode.Dark
                                        else -> AppThemeMode.System
                                    },
                                )
                            },
                        )
                    },
                    {
                        // A navigation-only row that changes no state here. It just invokes
                        // onOpenThemeColorSettings.
                        SettingsSegmentedListItem(
                            onClick = onOpenThemeColorSettings,
                            headlineContent = { Text(stringResource(R.string.settings_theme_and_color_entry)) },
                            supportingContent = { Text(stringResource(R.string.settings_theme_and_color_summary)) },
                            leadingContent = {
                                Icon(imageVector = Icons.Outlined.ColorLens, contentDescription = null)
                            },
                            trailingContent = {
                                Icon(
                                    imageVector = Icons.Outlined.ChevronRight,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = settingsRowIconTint,
                                )
                            },
                        )
                    },
                ),
            )

            Spacer(Modifier.height(12.dp))

            SettingsGroupTitle(stringResource(R.string.settings_section_layout))
            SettingsSegmentedColumn(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                items = buildList<@Composable () -> Unit> {
                    add {
                        SettingsSegmentedSwitchItem(
                            icon = Icons.Outlined.Layers,
                            title = stringResource(R.string.settings_floating_bottom_bar),
                            summary = null,
                            checked = floatingBottomBar,
                            onCheckedChange = onFloatingBottomBarChange,
                        )
                    }
                    /* 玻璃效果开关仅在启用悬浮底栏且 Android 13+ 时显示 */
                    if (floatingBottomBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The glass row follows the floatingBottomBar state. Switching the bar off
                        // removes this row but leaves the stored blur preference unchanged.
                        add {
                            SettingsSegmentedSwitchItem(
                                icon = Icons.Outlined.WaterDrop,
                                title = stringResource(R.string.settings_floating_bottom_bar_glass),
                                summary = stringResource(R.string.settings_floating_bottom_bar_glass_summary),
                                checked = floatingBottomBarBlur,
                                onCheckedChange = onFloatingBottomBarBlurChange,
                            )
                        }
                    }
                    add {
                        // The font-size row is a custom panel instead of a switch or list item,
                        // because it needs a label, a live percentage and a full-width slider.
                        SettingsSegmentedPanelSlot {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                            ) {
                                Row(
                                    Modifier,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        imageVector = Icons.Outlined.FormatSize,
                                        contentDescription = null,
                                        modifier = Modifier.size(22.dp),
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            stringResource(R.string.settings_ui_font_scale),
                                            style = MaterialTheme.typography.titleMedium,
                                            fontWeight = FontWeight.Medium,
                                            color = LocalHomePalette.current.bavoiceText,
                                        )
                                        // Shows the factor as a rounded percentage, so 1.15
                                        // becomes 115.
                                        Text(
                                            stringResource(
                                                R.string.settings_ui_font_scale_pct,
                                                (uiFontScaleFactor * 100f).roundToInt(),
                                            ),
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                                // The slider's value is an index, and onValueChange rounds and
                                // clamps it to a valid index before writing that entry's factor.
                                // For example, 2.6 rounds to 3 and writes fontScaleSteps[3]. steps
                                // is size minus 2, the number of ticks between the ends, so a
                                // five-entry array stops at 0, 1, 2, 3 and 4. coerceAtLeast(0)
                                // covers a single-entry array. The preference is written on every
                                // value change during a drag, not only when the thumb is released.
                                Slider(
                                    value = fontSliderPos,
                                    onValueChange = { v ->
                                        onFontSliderPosChange.invoke(v)
                                        val idx = v.roundToInt().coerceIn(0, fontScaleSteps.lastIndex)
                                        onUiFontScaleFactorChange.invoke(fontScaleSteps[idx])
                                    },
                                    valueRange = 0f..fontScaleMaxIdx,
                                    steps = (fontScaleSteps.size - 2).coerceAtLeast(0),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp),
                                )
                            }
                        }
                    }
                },
            )

            Spacer(Modifier.height(12.dp))

            // A single navigation row that hands its click to onQqVoiceClick.
            SettingsGroupTitle(stringResource(R.string.settings_section_qq_voice))
            SettingsSegmentedColumn(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                items = listOf<@Composable () -> Unit>(
                    {
                        SettingsSegmentedListItem(
                            onClick = onQqVoiceClick,
                            headlineContent = { Text(stringResource(R.string.settings_qq_voice_entry)) },
                            supportingContent = { Text(stringResource(R.string.settings_qq_voice_entry_summary)) },
                            leadingContent = {
                                Icon(imageVector = Icons.Outlined.RecordVoiceOver, contentDescription = null)
                            },
                            trailingContent = {
                                Icon(
                                    imageVector = Icons.Outlined.ChevronRight,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = settingsRowIconTint,
                                )
                            },
                        )
                    },
                ),
            )

            Spacer(Modifier.height(12.dp))

            SettingsGroupTitle(stringResource(R.string.settings_section_overlay))
            SettingsSegmentedColumn(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                items = buildList<@Composable () -> Unit> {
                    // The overlay switch goes through onFloatingVoiceOverlayChange, which handles
                    // permissions and starts or stops the overlay.
                    add {
                        SettingsSegmentedSwitchItem(
                            icon = Icons.Outlined.PictureInPictureAlt,
                            title = stringResource(R.string.settings_floating_voice_overlay),
                            summary = stringResource(R.string.settings_floating_voice_overlay_summary),
                            checked = floatingOverlayEnabled,
                            onCheckedChange = onFloatingVoiceOverlayChange,
                        )
                    }
                    /* 已开启悬浮窗但缺少悬浮窗权限时，显示前往授权的入口 */
                    if (floatingOverlayEnabled && !canDrawOverlay) {
                        // The row disappears by itself once the ON_RESUME refresh sets
                        // canDrawOverlay to true after the user returns from system settings.
                        add {
                            SettingsSegmentedListItem(
                                onClick = onOpenOverlayPermissionSettings,
                                headlineContent = { Text(stringResource(R.string.settings_floating_voice_overlay_permission)) },
                                leadingContent = {
                                    Icon(imageVector = Icons.Outlined.Security, contentDescription = null)
                                },
                                trailingContent = {
                                    Icon(
                                        imageVector = Icons.Outlined.ChevronRight,
                                        contentDescription = null,
                                        modifier = Modifier.size(22.dp),
                                        tint = settingsRowIconTint,
                                    )
                                },
                            )
                        }
                    }
                },
            )

            Spacer(Modifier.height(12.dp))

            // The legal group holds one row, which opens the user agreement through
            // onOpenUserAgreement.
            SettingsGroupTitle(stringResource(R.string.settings_section_legal))
            SettingsSegmentedColumn(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                items = listOf<@Composable () -> Unit>(
                    {
                        SettingsSegmentedListItem(
                            onClick = onOpenUserAgreement,
                            headlineContent = { Text(stringResource(R.string.settings_user_agreement)) },
                            leadingContent = {
                                Icon(imageVector = Icons.Outlined.Description, contentDescription = null)
                            },
                            trailingContent = {
                                Icon(
                                    imageVector = Icons.Outlined.ChevronRight,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = settingsRowIconTint,
                                )
                            },
                        )
                    },
                ),
            )

            Spacer(Modifier.height(12.dp))

            SettingsGroupTitle(stringResource(R.string.settings_section_about))
            // The about group's rows are version update, crash logs and about us, each passing its
            // click straight to the matching callback.
            SettingsSegmentedColumn(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                items = listOf<@Composable () -> Unit>(
                    {
                        SettingsSegmentedListItem(
                            onClick = onVersionUpdateClick,
                            headlineContent = { Text(stringResource(R.string.settings_version_update)) },
                            leadingContent = {
                                Icon(imageVector = Icons.Outlined.SystemUpdate, contentDescription = null)
                            },
                            trailingContent = {
                                Icon(
                                    imageVector = Icons.Outlined.ChevronRight,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = settingsRowIconTint,
                                )
                            },
                        )
                    },
                    {
                        SettingsSegmentedListItem(
                            onClick = onOpenCrashLogs,
                            headlineContent = { Text(stringResource(R.string.settings_crash_logs)) },
                            supportingContent = { Text(stringResource(R.string.settings_crash_logs_sub)) },
                            leadingContent = {
                                Icon(imageVector = Icons.Outlined.BugReport, contentDescription = null)
                            },
                            trailingContent = {
                                Icon(
                                    imageVector = Icons.Outlined.ChevronRight,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = settingsRowIconTint,
                                )
                            },
                        )
                    },
                    {
                        SettingsSegmentedListItem(
                            onClick = onAboutUsClick,
                            headlineContent = { Text(stringResource(R.string.settings_about_us)) },
                            leadingContent = {
                                Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
                            },
                            trailingContent = {
                                Icon(
                                    imageVector = Icons.Outlined.ChevronRight,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = settingsRowIconTint,
                                )
                            },
                        )
                    },
                ),
            )
        }
    }
}

/**
 * Section header shared by every group in the standard style. Its 4 dp start padding sets the
 * title slightly in from the segmented cards below it.
 */
@Composable
private fun SettingsGroupTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
    )
}
