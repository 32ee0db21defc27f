/*
 * Fetches one page of official contacts from the API, keeping the last good raw response on disk
 * for each page and page size. load runs the request on the IO dispatcher, caches the body only
 * after an HTTP success with ok=true, and falls back to that cache when the request or parsing
 * fails. readCached reads the same cache without any network call. Both paths go through
 * mapResult, which drops hidden entries and orders the rest.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.OfficialContactDto
import com.selbevex.bavoice.data.model.OfficialContactsListResponse
import com.selbevex.bavoice.data.model.OfficialContactsLoadResult
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class OfficialContactsRepository(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()

    /**
     * Each page and page size pair has its own file, so page 1 with size 50 and page 1 with size
     * 20 never share content.
     */
    private fun listCache(page: Int, pageSize: Int) =
        ApiJsonCache(appContext, "official_contacts_p${page}_s${pageSize}.json")

    private fun listUrl(page: Int, pageSize: Int): String {
        return "https://api.voice-app.example/api/app/officialContacts?page=$page&page_size=$pageSize"
    }

    /** 读上次成功缓存的当前分页 */
    fun readCached(page: Int = 1, pageSize: Int = 50): OfficialContactsLoadResult? {
        // A missing file, unparsable JSON or ok=false all give null, so null means nothing usable
        // is cached.
        val text = listCache(page, pageSize).readText() ?: return null
        val parsed = runCatching { gson.fromJson(text, OfficialContactsListResponse::class.java) }.getOrNull() ?: return null
        if (!parsed.ok) return null
        return mapResult(parsed)
    }

    suspend fun load(
        page: Int = 1,
        pageSize: Int = 50,
    ): Result<OfficialContactsLoadResult> =
        withContext(Dispatchers.IO) {
            val cache = listCache(page, pageSize)
            val netResult = try {
                val request =
                    Request.Builder()
                        .url(listUrl(page, pageSize))
                        .get()
                        .build()
                val parsed = OkHttpProvider.client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw IllegalStateException("HTTP ${resp.code}")
                    }
                    val body = resp.body?.string().orEmpty()
                    val parsed = gson.fromJson(body, OfficialContactsListResponse::class.java)
                    if (!parsed.ok) {
                        throw IllegalStateException("ok=false")
                    }
                    // The cache is written only after parsing succeeds with ok=true, so a failed
                    // or rejected response never replaces the last good page.
                    cache.writeText(body)
                    parsed
                }
                Result.success(parsed)
            } catch (e: Exception) {
                Result.failure(e)
            }

            if (netResult.isSuccess) {
                Result.success(mapResult(netResult.getOrThrow()))
            } else {
                // 网络失败时回退到上次成功缓存的数据
                val stale =
                    cache.readText()?.let { t ->
                        runCatching { gson.fromJson(t, OfficialContactsListResponse::class.java) }.getOrNull()
                    }
                if (stale != null && stale.ok) {
                    Result.success(mapResult(stale))
                } else {
                    // If the cache is also unusable, the caller gets the network error, not a
                    // cache error.
                    Result.failure(netResult.exceptionOrNull()!!)
                }
            }
        }

    private fun mapResult(parsed: OfficialContactsListResponse): OfficialContactsLoadResult {
        val mapped =
            (parsed.data ?: emptyList())
                .filter { (it.hidden ?: 0) == 0 }
                .sortedWith(
                    compareBy<OfficialContactDto> { it.sortOrder ?: Int.MAX_VALUE }
                        .thenBy { it.id ?: Int.MAX_VALUE },
                )
        return OfficialContactsLoadResult(
            mapped,
            parsed.client?.officialContactsPageUrl,
        )
    }
}
