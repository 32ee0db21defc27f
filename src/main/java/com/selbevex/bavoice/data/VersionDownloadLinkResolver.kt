/*
 * Finds an install link for the update dialog: it picks a landing page URL, fetches its HTML, and
 * takes the first package or .apk href, made absolute against that page. Each failed step falls
 * back to the next, ending at the page URL itself, or at null when there is no page URL.
 */
package com.selbevex.bavoice.data

import com.selbevex.bavoice.data.model.ClientVersionDto
import com.selbevex.bavoice.network.OkHttpProvider
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 抓取下载落地页并解析 client_version_package.php 或 .apk 的真实 href。
 */
object VersionDownloadLinkResolver {

    private val packageLinkPattern = Regex(
        """href\s*=\s*["']([^"']*client_version_package\.php[^"']*)["']""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The query suffix is optional, so both a.apk and a.apk?v=2 match.
     */
    private val apkLinkPattern = Regex(
        """href\s*=\s*["']([^"']+\.apk(?:\?[^"']*)?)["']""",
        RegexOption.IGNORE_CASE,
    )

    suspend fun resolveForUpdateDialog(
        version: ClientVersionDto?,
        downloadsPageUrl: String?,
    ): String? = withContext(Dispatchers.IO) {
        val pageUrl = resolveVersionDownloadPageUrl(version)
            ?: resolveDownloadsPageUrl(downloadsPageUrl)
            ?: return@withContext null
        parseInstallLinkFromDownloadPage(pageUrl) ?: pageUrl
    }

    /**
     * 解析落地页中安装包链接的 href：优先 client_version_package.php，其次 .apk。
     */
    internal fun parseInstallLinkFromDownloadPage(pageUrl: String): String? {
        val html = fetchHtml(pageUrl) ?: return null
        // A package href that cannot be resolved does not stop the .apk search below.
        packageLinkPattern.find(html)?.groupValues?.getOrNull(1)?.trim()?.let {
            resolveHref(pageUrl, it)
        }?.let {
            return it
        }
        apkLinkPattern.find(html)?.groupValues?.getOrNull(1)?.trim()?.let {
            resolveHref(pageUrl, it)
        }?.let {
            return it
        }
        return null
    }

    private fun fetchHtml(url: String): String? {
        return runCatching {
            val request = Request.Builder().url(url).get().build()
            OkHttpProvider.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // Blank bodies, non-2xx responses and caught exceptions all yield null.
                response.body?.string()?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    private fun resolveHref(pageUrl: String, href: String): String? {
        if (href.startsWith("http://") || href.startsWith("https://")) {
            return href
        }
        return runCatching {
            URI(pageUrl).resolve(href).toString()
        }.getOrNull() ?: ApiConstants.absoluteUrl(href)
    }
}
