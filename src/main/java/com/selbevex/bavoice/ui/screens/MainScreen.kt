/*
 * Builds the app's main screen: a four-page horizontal pager, a bottom bar or side rail to switch
 * pages, and update dialogs driven by a view model. MainScreen owns the pager state and saves the
 * settled page so it survives recreation. It publishes the main pager state through a composition
 * local and hands everything to MainScreenLayout, which picks the navigation chrome and scaffold.
 * MainHorizontalPager renders each page and turns page callbacks into routes on the root nav
 * controller, showing a login snackbar when an upload is attempted without a stored session token.
 * The update check starts once when MainScreen enters composition, and its prompt state decides
 * which dialog, if any, is drawn over the layout.
 */
package com.selbevex.bavoice.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.ui.components.SecretPasswordDialog
import com.selbevex.bavoice.ui.components.bottombar.MainBottomBar
import com.selbevex.bavoice.ui.components.bottombar.MainNavigationRail
import com.selbevex.bavoice.ui.components.bottombar.localMainPagerState
import com.selbevex.bavoice.ui.components.bottombar.rememberMainPagerState
import com.selbevex.bavoice.ui.main.MainUpdateCheckViewModel
import com.selbevex.bavoice.ui.main.MainUpdatePrompt
import com.selbevex.bavoice.ui.navigation.AppRoutes
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Scaffold as MiuixScaffold
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue

/**
 * Root composable of the main area. It wires pager state, back handling, the update check and the
 * snackbar host into MainScreenLayout, then draws the update dialog chosen by the view model's
 * prompt state on top of that layout.
 */
@Composable
fun MainScreen(rootNavController: NavHostController) {
    // Saveable so the last settled page index outlives configuration changes and saved-state
    // restore; it starts at 0, the first page, on a fresh launch.
    val savedPagerTab = rememberSaveable { mutableIntStateOf(0) }
    val updateViewModel: MainUpdateCheckViewModel = viewModel()
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state.
    val mainUpdatePrompt by updateViewModel.prompt.collectAsStateWithLifecycle()
    val visibleUpdateUrl by updateViewModel.updateLaunchUrl.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on the context, so the preferences wrapper is rebuilt only when the context changes,
    // not on every recomposition.
    val appPreferences = remember(context) { AppPreferences(context) }
    val uiStyle = appPreferences.uiStyle
    // Read once here so the backdrop's draw block, the layout box and the scaffolds all paint the
    // same theme background colour.
    val bgColor = MaterialTheme.colorScheme.background

    // The page count of 4 must match the branches in MainHorizontalPager (0, 1, 2 and else). The
    // restored index is clamped to 0..3, so a stored 5 would open page 3 and a stored -1 would
    // open page 0.
    val pagerState =
        rememberPagerState(
            initialPage = savedPagerTab.intValue.coerceIn(0, 3),
        ) { 4 }

    // Wraps the pager state so the bottom bar and rail, reached through the composition local
    // below, can read and change the selected page.
    val mainPagerState = rememberMainPagerState(pagerState)

    // Only the settled page is watched, so mid-swipe offsets do not restart the effect below.
    val settledPage = mainPagerState.pagerState.settledPage
    // Reruns each time a swipe or animation comes to rest on a different page. It syncs the
    // wrapper's selected page first, then stores the clamped index for restoration.
    LaunchedEffect(settledPage) {
        mainPagerState.syncPage()
        savedPagerTab.intValue = settledPage.coerceIn(0, 3)
    }

    // The handler is enabled only off the first page. Back on pages 1 to 3 animates to page 0; on
    // page 0 it is disabled, so the press falls through to the system or the outer nav controller.
    BackHandler(mainPagerState.selectedPage != 0) {
        mainPagerState.animateToPage(0)
    }

    // Keyed on Unit, so the check starts once when MainScreen enters composition and recomposition
    // does not restart it.
    LaunchedEffect(Unit) {
        updateViewModel.runHomeUpdateCheck()
    }

    // Remembered so the same host instance serves the scaffold slot, the landscape overlay and the
    // page callbacks that show snackbars.
    val snackbarHostState = remember { SnackbarHostState() }
    // Click callbacks are not suspend functions, so they launch snackbar work in this
    // composition-bound scope, which is cancelled when MainScreen leaves composition.
    val mainScope = rememberCoroutineScope()

    // The backdrop records an opaque background rect before the content, so any blur sampled from
    // it has a solid base even where pages draw nothing.
    val backdrop = rememberLayerBackdrop {
        drawRect(bgColor)
        drawContent()
    }
    // Read from the composition local, so a rotation recomposes this screen and can switch between
    // rail and bottom bar.
    val config = LocalConfiguration.current
    // The side navigation rail is only used for the standard style in landscape
    val isLandscape =
        config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && uiStyle == AppUiStyle.Standard

    // Descendants such as MainBottomBar and MainNavigationRail take no pager argument and read the
    // pager wrapper from this local instead.
    CompositionLocalProvider(
        localMainPagerState provides mainPagerState,
    ) {
        MainScreenLayout(
            pagerState = pagerState,
            uiStyle = uiStyle,
            appPreferences = appPreferences,
            bgColor = bgColor,
            backdrop = backdrop,
            snackbarHostState = snackbarHostState,
            mainScope = mainScope,
            context = context,
            rootNavController = rootNavController,
            isLandscape = isLandscape
        )
    }

    // Drawn after the layout, so any dialog appears above the pages. The Optional and Force
    // prompts carry release details, and Hidden draws nothing.
    when (val m = mainUpdatePrompt) {
        is MainUpdatePrompt.Optional ->
            AlertDialog(
                onDismissRequest = { updateViewModel.clearPrompt() },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val url = visibleUpdateUrl
                            if (url.isNullOrBlank()) {
                                // With no usable URL the toast explains why, and the prompt is
                                // left in place.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.update_no_url),
                                    Toast.LENGTH_SHORT,
                                ).show()
                                // Returns from the click lambda only, skipping the launch attempt
                                // below.
                                return@TextButton
                            }
                            val r =
                                runCatching {
                                    // Wrapped in runCatching because startActivity throws, for
                                    // example ActivityNotFoundException, when no installed app can
                                    // handle the view intent.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                    )
                                }
                            if (r.isSuccess) {
                                // The prompt is cleared only after a successful launch, so a
                                // failed attempt keeps the dialog open for another try.
                                updateViewModel.clearPrompt()
                            }
                            if (r.isFailure) {
                                // A failed launch reuses the missing-URL message rather than a
                                // separate error text.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.update_no_url),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                    ) {
                        // Confirm starts the browser flow; it does not download anything inside
                        // the app.
                        Text(stringResource(R.string.update_dialog_update_now))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { updateViewModel.dismissOptional() }) {
                        // Later calls dismissOptional, while an outside tap or back press goes
                        // through onDismissRequest and calls clearPrompt, so the two exits reach
                        // different view-model methods.
                        Text(stringResource(R.string.update_dialog_later))
                    }
                },
                title = {
                    Text(stringResource(R.string.update_dialog_title))
                },
                text = {
                    Column(
                        modifier =
                            Modifier
                                .heightIn(max = 320.dp)
                                .verticalScroll(rememberScrollState()),
                    ) {
                        // Intro text comes first, then the version block, then the changelog. The
                        // column is capped at 320dp and scrolls, so a long changelog cannot push
                        // the buttons off screen.
                        Text(
                            stringResource(R.string.update_dialog_body_intro),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Separates the intro from the version label.
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.update_dialog_new_version_label),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Small gap between the label and the version name it introduces.
                        Spacer(Modifier.height(4.dp))
                        // A null version name renders as an empty line instead of failing.
                        Text(
                            m.latest.versionName.orEmpty(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The version code line is added only when the release carries a code.
                        m.latest.versionCode?.let {
                            Text(
                                stringResource(R.string.app_version_code_fmt, it.toString()),
                                modifier = Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The release time is shown only when the timestamp is present and not
                        // blank; an empty string is skipped like null.
                        m.latest.createdAt?.takeIf { it.isNotBlank() }?.let { ts ->
                            Text(
                                stringResource(R.string.app_version_release_time, ts),
                                modifier = Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Larger gap before the changelog section.
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.app_version_changelog_label),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // Tighter spacing ties the changelog label to its text.
                        Spacer(Modifier.height(6.dp))
                        // A null or blank changelog falls back to the placeholder string, so the
                        // section is never empty.
                        Text(
                            m.latest.changelog?.takeIf { it.isNotBlank() }
                                ?: stringResource(R.string.update_dialog_changelog_empty),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                },
            )

        is MainUpdatePrompt.Force ->
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val url = visibleUpdateUrl
                            if (url.isNullOrBlank()) {
                                // A blank or null URL only shows the toast; the else branch makes
                                // an early return unnecessary here.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.update_no_url),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            } else {
                                // This dialog has no dismiss button, ignores outside taps and back
                                // presses, and is never cleared here, so it stays up even after
                                // the browser opens. A failed launch shows the same toast as
                                // the optional prompt.
                                runCatching {
                                    // Launches the external viewer for the update page; any
                                    // exception is routed to onFailure below.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                    )
                                }.onFailure {
                                    // Same message as the missing-URL case.
                                    Toast.makeText(context, context.getString(R.string.update_no_url), Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                    ) {
                        // Same confirm label as the optional prompt.
                        Text(stringResource(R.string.update_dialog_update_now))
                    }
                },
                title = {
                    Text(stringResource(R.string.update_dialog_force_title))
                },
                text = {
                    Column(
                        Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // The forced message is always shown, whether or not release details
                        // exist.
                        Text(
                            stringResource(R.string.update_dialog_force_message),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Unlike the optional prompt, latest is nullable here. When it is present
                        // the same version block is shown with a slightly taller cap; when it is
                        // null the run branch shows a hint instead.
                        m.latest?.let { lat ->
                            Spacer(Modifier.height(14.dp))
                            Text(
                                stringResource(R.string.update_dialog_new_version_label),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // Small gap between the label and the version name.
                            Spacer(Modifier.height(4.dp))
                            // A null version name renders as an empty line.
                            Text(
                                lat.versionName.orEmpty(),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // The code line appears only for a non-null version code.
                            lat.versionCode?.let {
                                Text(
                                    stringResource(R.string.app_version_code_fmt, it.toString()),
                                    modifier = Modifier.padding(top = 4.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The timestamp is shown only when present and not blank.
                            lat.createdAt?.takeIf { it.isNotBlank() }?.let { ts ->
                                Text(
                                    stringResource(R.string.app_version_release_time, ts),
                                    modifier = Modifier.padding(top = 4.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Spacing before the changelog section.
                            Spacer(Modifier.height(12.dp))
                            Text(
                                stringResource(R.string.app_version_changelog_label),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // Keeps the label close to its text.
                            Spacer(Modifier.height(6.dp))
                            // A blank or null changelog shows the placeholder text.
                            Text(
                                lat.changelog?.takeIf { it.isNotBlank() }
                                    ?: stringResource(R.string.update_dialog_changelog_empty),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } ?: run {
                            // Fallback when the prompt carries no release details, so the dialog
                            // still explains itself.
                            Spacer(Modifier.height(12.dp))
                            Text(
                                stringResource(R.string.update_dialog_force_no_detail_hint),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                },
                properties =
                    DialogProperties(
                        dismissOnBackPress = false,
                        dismissOnClickOutside = false,
                    ),
            )

        // No prompt, so no dialog is composed.
        MainUpdatePrompt.Hidden -> Unit
    }
}

/**
 * Chooses the navigation chrome. Landscape with the standard style gets a side rail with a
 * manually placed snackbar host. Every other case gets a bottom bar inside either the Miuix or the
 * Material3 scaffold. Every path renders the same MainHorizontalPager, differing only in the
 * bottom padding it passes.
 */
@Composable
private fun MainScreenLayout(
    pagerState: PagerState,
    uiStyle: AppUiStyle,
    appPreferences: AppPreferences,
    bgColor: androidx.compose.ui.graphics.Color,
    backdrop: LayerBackdrop,
    snackbarHostState: SnackbarHostState,
    mainScope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    rootNavController: NavHostController,
    isLandscape: Boolean
) {
    // The full-size background box sits behind both layouts, so no transparent gap shows around
    // the rail or scaffold.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(bgColor)) {
        // Rail branch: there is no scaffold here, so insets and the snackbar host are handled by
        // hand below.
        if (isLandscape) {
            Row(modifier = Modifier.fillMaxSize()) {
                // The rail takes its intrinsic width at the start edge.
                MainNavigationRail()
                // Weight 1 gives the pager the width left after the rail. Consuming the start-side
                // system bar and cutout insets stops descendants that apply inset padding from
                // padding that edge again, since the rail already occupies it.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .consumeWindowInsets(
                            WindowInsets.systemBars.union(WindowInsets.displayCutout)
                                .only(WindowInsetsSides.Start)
                        )
                        .fillMaxSize()
                ) {
                    // With no bottom bar, only the navigation bar's bottom inset is passed as page
                    // padding.
                    MainHorizontalPager(
                        pagerState = pagerState,
                        backdrop = backdrop,
                        bgColor = bgColor,
                        uiStyle = uiStyle,
                        appPreferences = appPreferences,
                        snackbarHostState = snackbarHostState,
                        mainScope = mainScope,
                        context = context,
                        rootNavController = rootNavController,
                        bottomPadding = WindowInsets.navigationBars.asPaddingValues()
                            .calculateBottomPadding()
                    )
                }
            }
            // Overlaid on the box's bottom centre, lifted above the pager with zIndex 2, and
            // padded past the navigation bar plus 16dp so snackbars clear the system gestures
            // area.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .zIndex(2f)
                    .padding(WindowInsets.navigationBars.asPaddingValues())
                    .padding(bottom = 16.dp)
            )
        } else {
            // A single bottom bar slot is shared by both scaffold variants. Floating mode and blur
            // come from preferences, and the bar receives the backdrop that the pager records when
            // blur is enabled.
            val bottomBar: @Composable () -> Unit = {
                Box(modifier = Modifier.fillMaxWidth()) {
                    MainBottomBar(
                        uiStyle = uiStyle,
                        useFloatingBottomBar = appPreferences.floatingBottomBarEnabled,
                        floatingBottomBarBlurEnabled = appPreferences.floatingBottomBarBlurEnabled,
                        backdrop = backdrop,
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
            }
            // The scaffold's inner padding is reduced to its bottom value. The bar's height
            // reaches the pages as bottom padding, while top and side padding are ignored, leaving
            // each page to handle its own top area.
            val pagerContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
                MainHorizontalPager(
                    pagerState = pagerState,
                    backdrop = backdrop,
                    bgColor = bgColor,
                    uiStyle = uiStyle,
                    appPreferences = appPreferences,
                    snackbarHostState = snackbarHostState,
                    mainScope = mainScope,
                    context = context,
                    rootNavController = rootNavController,
                    bottomPadding = innerPadding.calculateBottomPadding()
                )
            }
            // The Miuix scaffold is used only for the Miuix style; all other styles fall to the
            // Material3 scaffold with identical slots.
            if (uiStyle == AppUiStyle.Miuix) {
                // Same bar, snackbar host, colour and content as the Material3 branch, so
                // switching style changes only the scaffold implementation.
                MiuixScaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = bottomBar,
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    containerColor = bgColor,
                    content = pagerContent
                )
            } else {
                // Material3 scaffold for the remaining styles, measuring the bottom bar to produce
                // innerPadding.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = bottomBar,
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    containerColor = bgColor,
                    content = pagerContent
                )
            }
        }
    }
}

/**
 * Renders the four pages and owns the title-tap counter for the hidden debug dialog. Page
 * callbacks become root nav routes, and actions that need a session token show a login snackbar
 * when none is stored. The pager box optionally records itself into the backdrop for the floating
 * bar's blur.
 */
@Composable
private fun MainHorizontalPager(
    pagerState: PagerState,
    backdrop: LayerBackdrop,
    bgColor: androidx.compose.ui.graphics.Color,
    uiStyle: AppUiStyle,
    appPreferences: AppPreferences,
    snackbarHostState: SnackbarHostState,
    mainScope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    rootNavController: NavHostController,
    bottomPadding: androidx.compose.ui.unit.Dp
) {
    // The tap counter, last tap time and dialog flag are plain remembered state, so they reset
    // when this composable leaves composition or the activity is recreated.
    val secretTapCount = remember { mutableIntStateOf(0) }
    val lastTapTime = remember { mutableLongStateOf(0L) }
    val showSecretDialog = remember { mutableStateOf(false) }

    if (showSecretDialog.value) {
        // onConfirm reports whether the input matched. On a match it closes the dialog and
        // navigates, then returns true; otherwise it returns false and leaves the dialog state
        // unchanged.
        SecretPasswordDialog(
            onDismiss = { showSecretDialog.value = false },
            onConfirm = { input ->
                val localToken = resolveLocalAccessToken(appPreferences)
                if (!localToken.isNullOrBlank() && input == localToken) {
                    // The dialog is closed before navigating, so it is not shown again when the
                    // user returns to this screen.
                    showSecretDialog.value = false
                    // launchSingleTop stops repeated confirms from stacking copies of the debug
                    // route.
                    rootNavController.navigate("developer_debug") { launchSingleTop = true }
                    true
                } else false
            },
        )
    }

    // Passing null disables the pager's overscroll effect when the floating bottom bar is on;
    // otherwise the default effect is remembered.
    val overscrollEffect = if (appPreferences.floatingBottomBarEnabled) null else rememberOverscrollEffect()

    // This box paints the background and, when both floating bar and blur are enabled, records its
    // contents into the backdrop that MainBottomBar samples.
    Box(
        Modifier
            .fillMaxSize()
            .background(bgColor)
            .then(
                if (appPreferences.floatingBottomBarEnabled && appPreferences.floatingBottomBarBlurEnabled)
                    Modifier.layerBackdrop(backdrop)
                else Modifier
            )
    ) {
        // One page beyond the viewport on each side stays composed, so a neighbouring page is
        // already built when a swipe begins.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1,
            overscrollEffect = overscrollEffect,
        ) { page ->
            when (page) {
                // Page 0: the academy list, whose open, search, settings and announcement
                // callbacks map to root routes.
                0 -> {
                    // The student route is built from the academy code through AppRoutes. Search,
                    // settings and announcements use fixed route strings with launchSingleTop.
                    AcademyListScreen(
                        onOpenAcademy = { academyCode ->
                            rootNavController.navigate(AppRoutes.student(academyCode))
                        },
                        onSearchClick = {
                            rootNavController.navigate("student_search") { launchSingleTop = true }
                        },
                        onSettingsClick = { rootNavController.navigate("settings") { launchSingleTop = true } },
                        onTitleClick = {
                            // Ten taps within two seconds of each other open the secret dialog
                            val now = System.currentTimeMillis()
                            if (now - lastTapTime.longValue > 2000) secretTapCount.intValue = 0
                            lastTapTime.longValue = now
                            secretTapCount.intValue++
                            if (secretTapCount.intValue >= 10) {
                                // Example: taps at 0, 1.5 and 3.0 seconds keep counting, while a
                                // gap over 2000ms resets the count so that tap counts as 1. On the
                                // tenth tap the count is zeroed before the dialog opens, so the
                                // next run starts fresh.
                                secretTapCount.intValue = 0
                                // Only sets the flag; the dialog itself is composed at the top of
                                // this function on the next recomposition.
                                showSecretDialog.value = true
                            }
                        },
                        onAnnouncementClick = {
                            rootNavController.navigate("announcement_history") { launchSingleTop = true }
                        },
                        bottomOverlayPadding = bottomPadding,
                    )
                }

                // Page 1: the resource store, where making a pack is open to everyone but
                // uploading needs a session token.
                1 -> {
                    // Bottom padding is passed so the store's list can scroll clear of the bottom
                    // bar.
                    ResourceStoreScreen(
                        uiStyle = uiStyle,
                        bottomContentPadding = bottomPadding,
                        onOpenResourcePackMake = {
                            rootNavController.navigate("resource_pack_make") {
                                // Prevents duplicate pack-make screens from repeated taps.
                                launchSingleTop = true
                            }
                        },
                        onOpenResourcePackUpload = {
                            if (appPreferences.userSessionToken.isNullOrBlank()) {
                                // showSnackbar suspends, so it runs in the screen-level scope
                                // rather than blocking the click handler.
                                mainScope.launch {
                                    // Shown instead of navigating when the stored session token is
                                    // null or blank.
                                    showLoginRequiredSnackbar(snackbarHostState, context)
                                }
                            } else {
                                // A non-blank token is the only check made before opening the
                                // upload route.
                                rootNavController.navigate("user_resource_pack_upload") {
                                    launchSingleTop = true
                                }
                            }
                        },
                    )
                }

                // Page 2: the link set, with the same bottom padding as the other pages.
                2 -> {
                    LinkSetScreen(
                        uiStyle = uiStyle,
                        bottomOverlayPadding = bottomPadding,
                        onOpenWebPage = { url, title ->
                            // Links open in the app's own web page route.
                            rootNavController.navigate(AppRoutes.inAppWeb(title, url)) { launchSingleTop = true }
                        },
                    )
                }

                else -> {
                    // The else branch serves page 3 and would also catch any index outside 0 to 2.
                    UserProfileScreen(
                        uiStyle = uiStyle,
                        bottomContentPadding = bottomPadding,
                        snackbarHostState = snackbarHostState,
                        onOpenUserAgreement = { rootNavController.navigate("legal_user_agreement") },
                        onOpenPrivacyPolicy = { rootNavController.navigate("legal_privacy") },
                        onAddWorkFromProfile = {
                            if (appPreferences.userSessionToken.isNullOrBlank()) {
                                // Same login gate as the store's upload action.
                                mainScope.launch {
                                    showLoginRequiredSnackbar(snackbarHostState, context)
                                }
                            } else {
                                // Same upload route as page 1, reached from the profile.
                                rootNavController.navigate("user_resource_pack_upload") {
                                    launchSingleTop = true
                                }
                            }
                        },
                        onEditWorkFromProfile = { rowId ->
                            rootNavController.navigate(AppRoutes.userResourcePackEdit(rowId)) {
                                // The edit route carries the row id from the profile list;
                                // single-top avoids stacking edits.
                                launchSingleTop = true
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Returns the trimmed inline key when it is not blank; otherwise falls back to the stored access
 * token, which may be null. The caller treats null or blank as "no token", so no input can match
 * in that case.
 */
private fun resolveLocalAccessToken(preferences: AppPreferences): String? {
    val macKey = "".trim()
    if (macKey.isNotBlank()) return macKey
    return preferences.accessToken
}

/**
 * Shows the localised login-required message and suspends until the snackbar is dismissed or
 * replaced, so callers run it inside a launched coroutine.
 */
private suspend fun showLoginRequiredSnackbar(
    snackbarHostState: SnackbarHostState,
    context: android.content.Context,
) {
    snackbarHostState.showSnackbar(context.getString(R.string.resource_store_need_login_upload))
}
