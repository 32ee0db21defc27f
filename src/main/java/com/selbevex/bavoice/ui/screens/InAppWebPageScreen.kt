/*
 * Shows a web page inside the app: a top bar with back, reload and a menu, a thin progress bar,
 * and an embedded WebView filling the rest of the screen. The page state (title, URL, progress,
 * error flag, the live WebView and an epoch counter) lives in remembered Compose state. The
 * WebView's clients write to that state as pages load, and the top bar reads it for its actions.
 * Links with schemes other than web ones go to other apps through ACTION_VIEW intents, pop-up
 * windows are redirected into the main view, and a lost render process is replaced by bumping the
 * epoch key, which builds a new WebView.
 */
package com.selbevex.bavoice.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.viewinterop.AndroidView

import com.selbevex.bavoice.R
import com.selbevex.bavoice.ui.components.AppLiquidTopBar
import com.selbevex.bavoice.ui.components.AppTopBarBackButton
import com.selbevex.bavoice.ui.components.AppTopBarTitle

/**
 * The back button walks the WebView's own history first and calls onBack only when there is no
 * WebView or nothing left to go back to; the given title is only shown until the page reports its
 * own.
 */
@Composable
fun InAppWebPageScreen(
    title: String,
    url: String,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var menuOpen by remember { mutableStateOf(false) }
    var currentTitle by remember(title, url) {
        mutableStateOf(title.ifBlank { Uri.parse(url).host ?: ctx.getString(R.string.settings_section_links) })
    }
    // Tracks the latest navigation target or finished page, written by the WebView callbacks; the
    // menu actions read it and fall back to the url argument when it is blank.
    var currentUrl by remember(url) { mutableStateOf(url) }
    // Lets the top bar callbacks reach the live WebView; it is set in factory and update, and
    // cleared when the render process is lost.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // Used as the key around the AndroidView: each increment discards the current view and runs
    // factory again, and the new WebView loads the url argument rather than currentUrl.
    var webViewEpoch by remember { mutableIntStateOf(0) }
    // Holds the page load percentage from 0 to 100, as reported by onProgressChanged.
    var loadProgress by remember { mutableIntStateOf(0) }
    // Set only by main-frame load errors; cleared by the reload button and by onPageFinished.
    var lastError by remember { mutableStateOf(false) }

    // Keyed on Unit, so it is set up once, and onDispose runs when the screen leaves composition;
    // it acts on whatever WebView webViewRef holds at that moment.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef?.run {
                // Wrapped so that a failing cookie flush cannot stop the WebView from being
                // stopped and destroyed.
                runCatching {
                    CookieManager.getInstance().flush()
                }
                stopLoading()
                destroy()
            }
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            AppLiquidTopBar(
                title = { AppTopBarTitle(currentTitle) },
                navigationIcon = {
                    AppTopBarBackButton(
                        onClick = {
                            val wv = webViewRef
                            if (wv != null && wv.canGoBack()) wv.goBack() else onBack()
                        },
                        contentDescription = stringResource(R.string.cd_back),
                    )
                },
                actions = {
                    IconButton(
                        onClick = {
                            val wv = webViewRef
                            if (wv != null) {
                                // The flag is cleared before reloading, so it only reflects errors
                                // from the new load.
                                lastError = false
                                wv.reload()
                            } else {
                                // When there is no WebView, for example right after the render
                                // process was lost, bumping the epoch builds a fresh one instead
                                // of reloading.
                                webViewEpoch++
                            }
                        },
                    ) {
                        Icon(Icons.Outlined.Refresh, contentDescription = null)
                    }
                    // Only the menu button and its menu share a Box, so the menu drops from ⋮.
                    Box {
                        IconButton(
                            onClick = { menuOpen = true },
                        ) {
                            Icon(Icons.Outlined.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                        ) {
                            // Uses currentUrl, or the url argument if that is blank; runCatching
                            // keeps a missing handler app from crashing the screen.
                            DropdownMenuItem(
                                text = { Text("在外部浏览器打开") },
                                onClick = {
                                    menuOpen = false
                                    val target = currentUrl.ifBlank { url }
                                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
                                },
                            )
                            // Copies the same target as the external-open item: currentUrl, or the
                            // url argument if that is blank.
                            DropdownMenuItem(
                                text = { Text("复制链接") },
                                onClick = {
                                    menuOpen = false
                                    val target = currentUrl.ifBlank { url }
                                    clipboard.setText(AnnotatedString(target))
                                },
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The bar shows only while loading is in progress, hidden at 0 and at 100; the
            // percentage becomes a fraction, e.g. 42 gives 0.42.
            if (loadProgress in 1..99) {
                LinearProgressIndicator(progress = { loadProgress / 100f })
            }
            // Wrapping the AndroidView in key(webViewEpoch) is what makes an epoch change throw
            // away the old view and create a new WebView.
            key(webViewEpoch) {
                AndroidView(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    factory = { context ->
                        WebView(context).apply {
                            // Stored as soon as the view is created, so the top bar can use it
                            // before the first update pass.
                            webViewRef = this

                            val cookieManager = CookieManager.getInstance()
                            cookieManager.setAcceptCookie(true)
                            // Third-party cookies are enabled per WebView, so this call takes the
                            // new view as its argument.
                            cookieManager.setAcceptThirdPartyCookies(this, true)

                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            settings.loadsImagesAutomatically = true
                            settings.blockNetworkImage = false
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            settings.setSupportZoom(true)
                            // Together with setSupportMultipleWindows, this makes target=_blank
                            // links and window.open calls go through onCreateWindow below instead
                            // of loading in place.
                            settings.javaScriptCanOpenWindowsAutomatically = true
                            settings.setSupportMultipleWindows(true)
                            settings.mediaPlaybackRequiresUserGesture = false
                            settings.allowContentAccess = true
                            settings.allowFileAccess = true
                            settings.cacheMode = WebSettings.LOAD_DEFAULT
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            // 尽量接近完整浏览器 UA
                            settings.userAgentString = buildChromeLikeUserAgent(context)
                            // Pins text zoom at 100 percent, so page text is not scaled by this
                            // setting.
                            @Suppress("DEPRECATION")
                            settings.textZoom = 100

                            webViewClient = object : WebViewClient() {
                                // Every requested URL is recorded as current before the decision;
                                // returning true stops the WebView from loading it, and false lets
                                // it load in place.
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    request: WebResourceRequest?,
                                ): Boolean {
                                    // With no request or URL, the WebView is left to handle the
                                    // navigation itself.
                                    val u = request?.url ?: return false
                                    currentUrl = u.toString()
                                    // For example, "tel:123" is handed to another app and the page
                                    // stays put, while an https link loads in this view.
                                    return if (shouldOpenExternally(u)) {
                                        runCatching {
                                            ctx.startActivity(Intent(Intent.ACTION_VIEW, u))
                                        }
                                        true
                                    } else {
                                        false
                                    }
                                }

                                @Suppress("DEPRECATION")
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    requestUrl: String?,
                                ): Boolean {
                                    // This older string overload applies the same rule: a trimmed
                                    // blank string is left to the WebView, and an unparsable one
                                    // also returns false.
                                    val s = requestUrl?.trim().orEmpty()
                                    if (s.isBlank()) return false
                                    currentUrl = s
                                    val u = runCatching { Uri.parse(s) }.getOrNull() ?: return false
                                    return if (shouldOpenExternally(u)) {
                                        runCatching {
                                            ctx.startActivity(Intent(Intent.ACTION_VIEW, u))
                                        }
                                        true
                                    } else {
                                        false
                                    }
                                }

                                // Records the final URL of the finished page, which may differ
                                // from the requested one after redirects, and flushes cookies so
                                // they persist.
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    val finished = url.orEmpty()
                                    if (finished.isNotBlank()) {
                                        currentUrl = finished
                                    }
                                    // 持久化 Cookie
                                    runCatching {
                                        cookieManager.flush()
                                    }
                                    if (lastError) {
                                        // 加载完成后清除主框架加载失败标记
                                        lastError = false
                                    }
                                }

                                @Suppress("DEPRECATION")
                                override fun onReceivedError(
                                    view: WebView?,
                                    request: WebResourceRequest?,
                                    error: WebResourceError?,
                                ) {
                                    super.onReceivedError(view, request, error)
                                    // Only main-frame failures mark the page as failed; errors in
                                    // images, scripts or other subresources are ignored.
                                    if (request?.isForMainFrame == true) {
                                        lastError = true
                                    }
                                }

                                @Suppress("DEPRECATION")
                                override fun onReceivedHttpError(
                                    view: WebView?,
                                    request: WebResourceRequest?,
                                    errorResponse: WebResourceResponse?,
                                ) {
                                    super.onReceivedHttpError(view, request, errorResponse)
                                    // HTTP error statuses follow the same main-frame-only rule as
                                    // network errors.
                                    if (request?.isForMainFrame == true) {
                                        lastError = true
                                    }
                                }

                                // Returning true tells the system the app has handled the lost
                                // renderer, so the app process is not killed. The dead view is
                                // destroyed, the reference is cleared and the epoch is bumped so a
                                // new WebView is built, and a toast tells the user.
                                override fun onRenderProcessGone(
                                    view: WebView?,
                                    detail: RenderProcessGoneDetail?,
                                ): Boolean {
                                    // WebView 子进程退出/渲染进程被回收时不要让进程一起挂掉
                                    runCatching {
                                        view?.stopLoading()
                                        view?.destroy()
                                    }
                                    webViewRef = null
                                    webViewEpoch++
                                    Toast.makeText(
                                        ctx,
                                        "网页渲染进程重启中…",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                    return true
                                }
                            }
                            webChromeClient = object : WebChromeClient() {
                                // Only a non-blank page title replaces the shown title; the URL is
                                // refreshed from the view at the same time, keeping the old value
                                // if the view's URL is null or blank.
                                override fun onReceivedTitle(view: WebView?, newTitle: String?) {
                                    super.onReceivedTitle(view, newTitle)
                                    if (!newTitle.isNullOrBlank()) {
                                        currentTitle = newTitle
                                    }
                                    currentUrl = view?.url?.takeIf { it.isNotBlank() } ?: currentUrl
                                }

                                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                    super.onProgressChanged(view, newProgress)
                                    // Clamped so that out-of-range reports cannot break the
                                    // progress bar, e.g. 120 becomes 100.
                                    loadProgress = newProgress.coerceIn(0, 100)
                                }

                                // If the message does not carry a WebViewTransport, returning
                                // false refuses the new window.
                                override fun onCreateWindow(
                                    view: WebView?,
                                    isDialog: Boolean,
                                    isUserGesture: Boolean,
                                    resultMsg: Message?,
                                ): Boolean {
                                    // 某些网页点击后弹新窗口（target=_blank / window.open）。
                                    // 子 WebView 截获首个跳转地址，记录为当前 URL，并在主 WebView 中打开。
                                    val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                                    // The child WebView is never shown; it exists only to catch
                                    // the first navigation of the pop-up.
                                    val newWebView = WebView(context).apply {
                                        settings.javaScriptEnabled = true
                                        webViewClient = object : WebViewClient() {
                                            override fun shouldOverrideUrlLoading(
                                                view: WebView?,
                                                request: WebResourceRequest?,
                                            ): Boolean {
                                                // The pop-up's first URL becomes current and is
                                                // loaded in the main WebView through webViewRef.
                                                val u = request?.url?.toString().orEmpty()
                                                if (u.isNotBlank()) {
                                                    currentUrl = u
                                                    runCatching { webViewRef?.loadUrl(u) }
                                                }
                                                // The child is destroyed after its first navigation,
                                                // and returning true stops it from loading anything
                                                // itself.
                                                runCatching { view?.destroy() }
                                                return true
                                            }
                                        }
                                    }
                                    // Handing the child to the transport and sending the message
                                    // completes the page's new-window request.
                                    transport.webView = newWebView
                                    resultMsg?.sendToTarget()
                                    return true
                                }
                            }

                            // API 26+：设置渲染进程优先级
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // On API 26 and up, the renderer gets bound priority, and the
                                // second argument lets that priority drop while the view is not
                                // visible.
                                setRendererPriorityPolicy(
                                    WebView.RENDERER_PRIORITY_BOUND,
                                    /* waivedWhenNotVisible = */ true,
                                )
                            }

                            // The first load, and every load after an epoch rebuild, uses the url
                            // argument.
                            loadUrl(url)
                        }
                    },
                    update = {
                        webViewRef = it
                    },
                )
            }
        }
    }
}

/**
 * The scheme is compared in lower case, so "HTTPS" stays inside the app. http, https, data, about
 * and javascript stay in the WebView, and any other scheme opens externally, including a missing
 * scheme, which becomes "" and returns true.
 */
private fun shouldOpenExternally(uri: Uri): Boolean {
    val scheme = uri.scheme?.lowercase().orEmpty()
    if (scheme == "http" || scheme == "https") return false
    return scheme != "data" && scheme != "about" && scheme != "javascript"
}

/**
 * Starts from the system's default WebView user agent, or "Mozilla/5.0" if reading it throws.
 * Every "; wv" token is removed, e.g. "(Linux; Android 13; wv)" becomes "(Linux; Android 13)". "
 * Mobile" is appended only when no case-insensitive "Mobile" is present, so the fallback becomes
 * "Mozilla/5.0 Mobile".
 */
private fun buildChromeLikeUserAgent(ctx: Context): String {
    val default = runCatching { WebSettings.getDefaultUserAgent(ctx) }.getOrDefault("Mozilla/5.0")
    // 去掉 WebView 的 wv 标记，并确保含 Mobile 标记
    return default
        .replace("; wv", "")
        .let { if (it.contains("Mobile", ignoreCase = true)) it else (it + " Mobile") }
}
