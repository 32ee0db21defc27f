/*
 * Builds the app's single navigation graph on one NavHostController, mapping string routes to
 * screens and wiring each screen's callbacks to push, pop or replace back stack entries. The
 * launch path runs splash, then agreement or resource loading, then main, and each step removes
 * itself so Back never returns to it. Route arguments arrive URL-encoded in path segments and are
 * decoded with Uri.decode before use, while AppRoutes builds the matching routes for callers. One
 * remembered AppPreferences instance is read by the splash and agreement callbacks and written
 * when the user agrees. Every transition slides horizontally with the shared tween.
 */
package com.selbevex.bavoice.ui.navigation

import android.net.Uri
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.UserImportAcademy
import com.selbevex.bavoice.ui.screens.AboutUsScreen
import com.selbevex.bavoice.ui.screens.AgreementScreen
import com.selbevex.bavoice.ui.screens.AnnouncementHistoryScreen
import com.selbevex.bavoice.ui.screens.AppVersionScreen
import com.selbevex.bavoice.ui.screens.AuditLogScreen
import com.selbevex.bavoice.ui.screens.CrashLogScreen
import com.selbevex.bavoice.ui.screens.DeveloperDebugScreen
import com.selbevex.bavoice.ui.screens.InAppWebPageScreen
import com.selbevex.bavoice.ui.screens.MainScreen
import com.selbevex.bavoice.ui.screens.QqVoicePathBrowserScreen
import com.selbevex.bavoice.ui.screens.QqVoiceSettingsScreen
import com.selbevex.bavoice.ui.screens.ResourceLoadingScreen
import com.selbevex.bavoice.ui.screens.ResourcePackMakeScreen
import com.selbevex.bavoice.ui.screens.SettingsScreen
import com.selbevex.bavoice.ui.screens.SplashScreen
import com.selbevex.bavoice.ui.screens.StudentListScreen
import com.selbevex.bavoice.ui.screens.StudentPackageLoadingScreen
import com.selbevex.bavoice.ui.screens.StudentSearchScreen
import com.selbevex.bavoice.ui.screens.StudentVoiceScreen
import com.selbevex.bavoice.ui.screens.ThemeColorSettingsScreen
import com.selbevex.bavoice.ui.screens.UserResourcePackUploadScreen

/**
 * Shared spec for all four transitions, lasting 280 ms. It is typed IntOffset because horizontal
 * slides animate pixel offsets.
 */
private val appNavTween = tween<IntOffset>(280)

/**
 * 根导航图：启动页 → 协议 / 资源加载 → 主页，以及设置、学生列表、学生包下载与语音等子页面。
 */
@Composable
fun AppNavHost(navController: NavHostController = rememberNavController()) {
    val appContext = LocalContext.current
    // Keyed on the context, so the same AppPreferences object survives recomposition and is
    // rebuilt only if LocalContext changes.
    val prefs = remember(appContext) { AppPreferences(appContext) }
    // Forward navigation slides the new screen in from the right, with an initial offset of the
    // full width, while the old screen leaves to the left. A pop reverses both directions, so the
    // returning screen comes back from the left.
    NavHost(
        navController = navController,
        startDestination = "splash",
        enterTransition = { slideInHorizontally(animationSpec = appNavTween) { it } },
        exitTransition = { slideOutHorizontally(animationSpec = appNavTween) { -it } },
        popEnterTransition = { slideInHorizontally(animationSpec = appNavTween) { -it } },
        popExitTransition = { slideOutHorizontally(animationSpec = appNavTween) { it } },
    ) {
        composable("splash") {
            SplashScreen {
                // The order of the checks matters. An unaccepted agreement always wins. Resource
                // loading is forced either by its flag or by a missing token. For example, an
                // agreed user whose stored token is "" goes to resource_loading, not main.
                val next = when {
                    !prefs.agreedUserAgreement -> "agreement"
                    prefs.needsResourceLoadingScreen -> "resource_loading"
                    prefs.accessToken.isNullOrBlank() -> "resource_loading"
                    else -> "main"
                }
                navController.navigate(next) {
                    // Drops splash from the back stack, so Back on the next screen leaves the app
                    // instead of showing the splash again.
                    popUpTo("splash") { inclusive = true }
                }
            }
        }
        // On first run, accepting stores the flag before navigating, so the next splash skips this
        // screen. The next route repeats only the token check, not needsResourceLoadingScreen.
        composable("agreement") {
            AgreementScreen(
                onAgree = {
                    prefs.agreedUserAgreement = true
                    val next = if (prefs.accessToken.isNullOrBlank()) "resource_loading" else "main"
                    navController.navigate(next) {
                        popUpTo("agreement") { inclusive = true }
                    }
                },
            )
        }
        // Reuses AgreementScreen as a read-only viewer opened from settings. The button is
        // relabelled and only pops back, and it never touches agreedUserAgreement.
        composable("legal_user_agreement") {
            AgreementScreen(
                onAgree = { navController.popBackStack() },
                agreeStringResId = R.string.profile_legal_close,
            )
        }
        composable("legal_privacy") {
            // Same viewer as the user agreement, but its title, subtitle and body resources are
            // swapped for the privacy policy.
            AgreementScreen(
                onAgree = { navController.popBackStack() },
                agreeStringResId = R.string.profile_legal_close,
                titleStringResId = R.string.privacy_policy_title,
                subtitleStringResId = R.string.privacy_policy_subtitle,
                bodyStringResId = R.string.privacy_policy_body,
            )
        }
        composable("resource_loading") {
            ResourceLoadingScreen(
                onFinished = {
                    navController.navigate("main") {
                        // Main replaces resource_loading, so Back from main cannot reopen the
                        // loader.
                        popUpTo("resource_loading") { inclusive = true }
                    }
                },
            )
        }
        composable("main") {
            // MainScreen gets the root controller so its own content can push routes registered in
            // this graph.
            MainScreen(rootNavController = navController)
        }
        composable(
            route = "in_app_web/{title}/{url}",
            arguments = listOf(
                navArgument("title") { type = NavType.StringType },
                navArgument("url") { type = NavType.StringType },
            ),
        ) { backStackEntry ->
            val titleRaw = backStackEntry.arguments?.getString("title") ?: ""
            // Title and URL travel as single path segments, so callers must encode them. An
            // unencoded "/" inside the URL would split the route and fail to match this pattern.
            val urlRaw = backStackEntry.arguments?.getString("url") ?: ""
            val title = Uri.decode(titleRaw)
            val url = Uri.decode(urlRaw)
            InAppWebPageScreen(
                title = title.ifBlank { appContext.getString(R.string.settings_section_links) },
                url = url,
                onBack = { navController.popBackStack() },
            )
        }
        composable("about_us") {
            AboutUsScreen(onBack = { navController.popBackStack() })
        }
        composable("settings") {
            // Every settings entry navigates with launchSingleTop, so a quick double tap does not
            // stack two copies of the same destination.
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onOpenThemeColorSettings = {
                    navController.navigate("theme_color_settings") { launchSingleTop = true }
                },
                onAboutUsClick = { navController.navigate("about_us") { launchSingleTop = true } },
                onVersionUpdateClick = { navController.navigate("app_version") { launchSingleTop = true } },
                onOpenUserAgreement = {
                    navController.navigate("legal_user_agreement") { launchSingleTop = true }
                },
                onOpenCrashLogs = { navController.navigate("crash_logs") { launchSingleTop = true } },
                onQqVoiceClick = {
                    navController.navigate("qq_voice_settings") { launchSingleTop = true }
                },
            )
        }
        composable("qq_voice_settings") {
            QqVoiceSettingsScreen(onBack = { navController.popBackStack() })
        }
        composable("qq_voice_path_browser") {
            QqVoicePathBrowserScreen(onBack = { navController.popBackStack() })
        }
        composable("theme_color_settings") {
            ThemeColorSettingsScreen(onBack = { navController.popBackStack() })
        }
        composable("app_version") {
            AppVersionScreen(onBack = { navController.popBackStack() })
        }
        composable("developer_debug") {
            // The debug screen's two shortcuts push the audit log and the QQ voice path browser,
            // each as a single-top entry.
            DeveloperDebugScreen(
                onBack = { navController.popBackStack() },
                onOpenAuditLog = { navController.navigate("audit_logs") { launchSingleTop = true } },
                onOpenQqVoiceBrowser = {
                    navController.navigate("qq_voice_path_browser") { launchSingleTop = true }
                },
            )
        }
        composable("audit_logs") {
            AuditLogScreen(onBack = { navController.popBackStack() })
        }
        composable("crash_logs") {
            CrashLogScreen(onBack = { navController.popBackStack() })
        }
        composable("announcement_history") {
            AnnouncementHistoryScreen(onBack = { navController.popBackStack() })
        }
        composable("resource_pack_make") {
            ResourcePackMakeScreen(
                onBack = { navController.popBackStack() },
                onOpenLocalUserPackPreview = {
                    navController.navigate(
                        AppRoutes.studentVoice(
                            academyCode = UserImportAcademy.CODE,
                            studentCode = UserImportAcademy.PREVIEW_STUDENT_CODE,
                            displayName = appContext.getString(R.string.resource_pack_make_preview_title),
                        ),
                    ) { launchSingleTop = true }
                },
            )
        }
        composable("user_resource_pack_upload") {
            UserResourcePackUploadScreen(onBack = { navController.popBackStack() })
        }
        composable(
            route = "user_resource_pack_edit/{packId}",
            arguments = listOf(navArgument("packId") { type = NavType.IntType }),
        ) { backStackEntry ->
            val packId = backStackEntry.arguments?.getInt("packId") ?: 0
            UserResourcePackUploadScreen(
                onBack = { navController.popBackStack() },
                editPackId = packId.takeIf { it > 0 },
            )
        }
        composable("student_search") {
            // The search screen receives the controller and performs its own navigation.
            StudentSearchScreen(navController = navController)
        }
        composable(
            route = "student/{code}",
            arguments = listOf(navArgument("code") { type = NavType.StringType }),
        ) { backStackEntry ->
            val academyCode = Uri.decode(backStackEntry.arguments?.getString("code") ?: "")
            // Each click builds a new StudentPackageRepository and checks for the local download.
            // A downloaded package opens the voice screen directly. Otherwise the loading screen
            // runs first and forwards to the voice screen once the package is ready.
            StudentListScreen(
                academyCode = academyCode,
                onBack = { navController.popBackStack() },
                onStudentClick = { student ->
                    val packageRepository = StudentPackageRepository(appContext)
                    val name = student.name
                    if (packageRepository.isPackageDownloaded(academyCode, student.code)) {
                        navController.navigate(
                            AppRoutes.studentVoice(academyCode, student.code, name),
                        )
                    } else {
                        navController.navigate(
                            AppRoutes.studentPackage(academyCode, student.code, name),
                        )
                    }
                },
            )
        }
        composable(
            route = "student_package/{academy}/{student}/{displayName}",
            arguments = listOf(
                navArgument("academy") { type = NavType.StringType },
                navArgument("student") { type = NavType.StringType },
                navArgument("displayName") { type = NavType.StringType },
            ),
        ) { backStackEntry ->
            val academy = Uri.decode(backStackEntry.arguments?.getString("academy") ?: "")
            val student = Uri.decode(backStackEntry.arguments?.getString("student") ?: "")
            // All three segments are decoded separately. A display name containing "/" or spaces
            // arrives intact only if AppRoutes encoded it.
            val displayName = Uri.decode(backStackEntry.arguments?.getString("displayName") ?: "")
            StudentPackageLoadingScreen(
                academy = academy,
                student = student,
                onPackageReady = {
                    navController.navigate(
                        AppRoutes.studentVoice(academy, student, displayName),
                    ) {
                        // popUpTo is given the declared route pattern, which matches this
                        // destination's route. This removes the loading entry, so Back from the
                        // voice screen returns to the student list rather than re-running the
                        // download.
                        popUpTo("student_package/{academy}/{student}/{displayName}") { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            route = "student_voice/{academy}/{student}/{displayName}",
            arguments = listOf(
                navArgument("academy") { type = NavType.StringType },
                navArgument("student") { type = NavType.StringType },
                navArgument("displayName") { type = NavType.StringType },
            ),
        ) { backStackEntry ->
            val academy = Uri.decode(backStackEntry.arguments?.getString("academy") ?: "")
            val student = Uri.decode(backStackEntry.arguments?.getString("student") ?: "")
            // The voice screen gets the same three decoded values, whether it was reached from the
            // list, the loader or a pack preview.
            val displayName = Uri.decode(backStackEntry.arguments?.getString("displayName") ?: "")
            StudentVoiceScreen(
                academy = academy,
                student = student,
                displayName = displayName,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
