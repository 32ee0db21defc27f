/*
 * Loads a paged banner list over HTTP, saving each successful JSON body to a per-page cache file.
 * When the request or parsing fails, it falls back to that file. readCachedList reads only the
 * cache; fetchList tries the network first on the IO dispatcher. Only responses with ok set are
 * returned or stored.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.ClientBannerListResponse
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class ClientBannerRepository(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()

    /**
     * Each page and size pair gets its own file, e.g. page 2, size 20 maps to
     * client_banners_p2_s20.json.
     */
    private fun listCache(page: Int, pageSize: Int) =
        ApiJsonCache(appContext, "client_banners_p${page}_s${pageSize}.json")

    private fun listUrl(page: Int, pageSize: Int): String {
        return "https://api.example/api/app/banners?page=$page&page_size=$pageSize"
    }

    fun readCachedList(page: Int = 1, pageSize: Int = 10): ClientBannerListResponse? {
        val json = listCache(page, pageSize).readText() ?: return null
        // A corrupt cache, or one holding ok=false, yields null instead of throwing.
        return runCatching { gson.fromJson(json, ClientBannerListResponse::class.java) }.getOrNull()
            ?.takeIf { it.ok }
    }

    suspend fun fetchList(page: Int = 1, pageSize: Int = 10): Result<ClientBannerListResponse> =
        withContext(Dispatchers.IO) {
            val cache = listCache(page, pageSize)
            try {
                val request = Request.Builder()
                    .url(listUrl(page, pageSize))
                    .get()
                    .build()

                // use closes the response, and a non-2xx status throws into the catch below.
                val json = OkHttpProvider.client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    resp.body?.string().orEmpty()
                }

                val parsed = gson.fromJson(json, ClientBannerListResponse::class.java)
                if (!parsed.ok) error(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")

                // The cache is written only after the parse and ok check pass, so a failed
                // response never replaces the last good copy.
                if (parsed.ok) cache.writeText(json)
                Result.success(parsed)
            } catch (e: Exception) {
                // 请求失败时回退到本地缓存
                val cached = cache.readText()?.let {
                    runCatching { gson.fromJson(it, ClientBannerListResponse::class.java) }.getOrNull()
                }
                // With no usable cache, the caller gets the original exception.
                if (cached?.ok == true) Result.success(cached) else Result.failure(e)
            }
        }
}
