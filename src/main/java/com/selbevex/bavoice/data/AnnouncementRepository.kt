/*
 * Fetches announcement JSON over the shared OkHttp client on the IO dispatcher, parses it with
 * Gson and keeps the raw body in an ApiJsonCache file for each endpoint. Both public fetches go
 * through one generic fetch that takes a lambda giving the response's ok flag and message, so a
 * body is written to the cache only after the server reports ok. The readCached methods read the
 * same files synchronously, so a screen can show stored data before a fetch returns.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.AnnouncementLatestResponse
import com.selbevex.bavoice.data.model.AnnouncementListResponse
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Latest announcement and the paged history; a successful body is cached and served when a request fails. */
class AnnouncementRepository(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()

    private val latestCache = ApiJsonCache(appContext, "announcement_latest.json")

    /**
     * Each page and page-size pair gets its own file, e.g. page 2 with size 10 is stored as
     * announcement_list_p2_s10.json, so a list fetched with another size is never read back here.
     */
    private fun listCache(page: Int, pageSize: Int) =
        ApiJsonCache(appContext, "announcement_list_p${page}_s${pageSize}.json")

    private fun latestUrl(): String = "https://api.app.example/api/app/announcements/latest"

    private fun listUrl(page: Int, pageSize: Int): String =
        "https://api.app.example/api/app/announcements?page=$page&page_size=$pageSize"

    /**
     * Returns null when the file is missing, unreadable or unparsable, or when it holds a body
     * whose ok is false.
     */
    fun readCachedLatest(): AnnouncementLatestResponse? =
        parse(latestCache.readText(), AnnouncementLatestResponse::class.java)?.takeIf { it.ok }

    fun readCachedList(page: Int = 1, pageSize: Int = 10): AnnouncementListResponse? =
        parse(listCache(page, pageSize).readText(), AnnouncementListResponse::class.java)?.takeIf { it.ok }

    suspend fun fetchLatest(): Result<AnnouncementLatestResponse> = withContext(Dispatchers.IO) {
        fetch(latestUrl(), latestCache, AnnouncementLatestResponse::class.java) { it.ok to it.message }
    }

    suspend fun fetchList(page: Int = 1, pageSize: Int = 10): Result<AnnouncementListResponse> =
        withContext(Dispatchers.IO) {
            fetch(listUrl(page, pageSize), listCache(page, pageSize), AnnouncementListResponse::class.java) {
                it.ok to it.message
            }
        }

    /**
     * Gson errors become null, so a corrupt cache file is handled the same way as an absent one.
     */
    private fun <T> parse(raw: String?, type: Class<T>): T? =
        raw?.let { runCatching { gson.fromJson(it, type) }.getOrNull() }

    /**
     * The steps run in order: HTTP status, then parse, then the ok flag, and only then the cache
     * write; any exception on the way, from the network or from parsing, drops into the fallback.
     */
    private fun <T> fetch(url: String, cache: ApiJsonCache, type: Class<T>, okOf: (T) -> Pair<Boolean, String?>): Result<T> {
        return try {
            val req = Request.Builder().url(url).get().build()
            // use closes the response before parsing, so the body is read in full into a string
            // inside the block.
            val body = OkHttpProvider.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                resp.body?.string().orEmpty()
            }
            val parsed = gson.fromJson(body, type) ?: error("empty body")
            val (ok, message) = okOf(parsed)
            // A blank or missing server message is replaced by ok=false, so the failure always
            // carries some text.
            if (!ok) error(message?.takeIf { it.isNotBlank() } ?: "ok=false")
            cache.writeText(body)
            Result.success(parsed)
        } catch (e: Exception) {
            // 请求失败时回退到本地缓存
            val cached = parse(cache.readText(), type)
            // The cached copy must pass the same okOf rule; if it is missing or not ok, the
            // original exception is returned, not a cache error.
            if (cached != null && okOf(cached).first) Result.success(cached) else Result.failure(e)
        }
    }
}
