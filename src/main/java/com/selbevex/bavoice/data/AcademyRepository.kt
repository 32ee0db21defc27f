/*
 * Keeps the academy list as a JSON file in app-private storage and refreshes it from the server
 * only when needed. A sync first fetches the remote list version and compares it with the version
 * inside the cached response. It downloads the full list only when the versions differ or the
 * cache has no entries. A download is checked for ok before its raw body overwrites the cache.
 * Failures fall back to a non-empty cache as Unchanged.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.AcademyDto
import com.selbevex.bavoice.data.model.AcademyListResponse
import com.selbevex.bavoice.data.model.AcademyListVersionResponse
import com.selbevex.bavoice.network.OkHttpProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * listVersion vs 本地版本 → 一致且有缓存则不拉 list；不同或无缓存则拉 list 并写缓存。
 */
class AcademyRepository(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()
    /**
     * Holds the server body exactly as received, so the cached version number is read from the
     * same file as the list.
     */
    private val cacheFile = File(appContext.filesDir, CACHE_FILE_NAME)

    private fun listVersionUrl(): String = "https://api.app.example/api/app/academies/listVersion"

    private fun listUrl(): String =
        "https://api.app.example/api/app/academies?page=1&page_size=100&order=asc"

    private fun readCachedResponse(): AcademyListResponse? {
        if (!cacheFile.exists()) return null
        // An unreadable or unparsable cache gives null and counts as no cache, which forces a full
        // download.
        return runCatching { gson.fromJson(cacheFile.readText(), AcademyListResponse::class.java) }.getOrNull()
    }

    private fun saveListBody(rawJson: String) {
        cacheFile.writeText(rawJson)
    }

    private fun fetchRemoteListVersion(): Int {
        val req = Request.Builder().url(listVersionUrl()).get().build()
        val body = OkHttpProvider.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("listVersion HTTP ${resp.code}")
            }
            resp.body?.string()
        }.orEmpty()
        val parsed = gson.fromJson(body, AcademyListVersionResponse::class.java)
        if (!parsed.ok) {
            throw IllegalStateException("listVersion ok=false")
        }
        return parsed.academyListVersion
    }

    private fun fetchAndSaveFullList(): List<AcademyDto> {
        val req = Request.Builder().url(listUrl()).get().build()
        val text = OkHttpProvider.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("list HTTP ${resp.code}")
            }
            resp.body?.string().orEmpty()
        }
        val parsed = gson.fromJson(text, AcademyListResponse::class.java)
        if (!parsed.ok) {
            throw IllegalStateException("list ok=false")
        }
        // The cache is written only after the ok check, so a rejected response never replaces an
        // earlier good cache.
        saveListBody(text)
        return parsed.list ?: emptyList()
    }

    suspend fun syncAcademyListIfNeeded(): AcademyListSyncResult = withContext(Dispatchers.IO) {
        try {
            val remoteVersion = fetchRemoteListVersion()
            val localResp = readCachedResponse()
            // A missing cache, or one with ok false, gives null, which never equals the Int remote
            // version. For example, remote 7 and cached 7 with three entries returns Unchanged,
            // while cached 7 with an empty list downloads again.
            val localVersion = if (localResp?.ok == true) localResp.academyListVersion else null
            val localList = localResp?.list.orEmpty()
            val versionSame = localVersion == remoteVersion
            val hasCachedList = localList.isNotEmpty()
            if (versionSame && hasCachedList) {
                return@withContext AcademyListSyncResult.Unchanged
            }
            val list = fetchAndSaveFullList()
            AcademyListSyncResult.Updated(list)
        } catch (e: Exception) {
            // Any exception, from the network or from parsing, is hidden when a usable cached list
            // exists.
            if (readCachedAcademyList().isNotEmpty()) {
                AcademyListSyncResult.Unchanged
            } else {
                AcademyListSyncResult.Failed(e)
            }
        }
    }

    /**
     * 仅在同步动作完成后返回结果。
     */
    suspend fun loadAcademyList(): Result<List<AcademyDto>> = withContext(Dispatchers.IO) {
        when (val sync = syncAcademyListIfNeeded()) {
            is AcademyListSyncResult.Updated -> Result.success(sync.list)
            is AcademyListSyncResult.Unchanged -> Result.success(readCachedAcademyList())
            is AcademyListSyncResult.Failed -> Result.failure(sync.cause)
        }
    }

    fun readCachedAcademyList(): List<AcademyDto> {
        // A cached response whose ok is false is treated as an empty list.
        val cached = readCachedResponse()?.takeIf { it.ok }
        return cached?.list ?: emptyList()
    }

    companion object {
        private const val CACHE_FILE_NAME = "academy_list_cache.json"
    }
}
