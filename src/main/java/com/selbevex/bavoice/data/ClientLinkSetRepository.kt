/*
 * Loads paged link sets from a client endpoint and from a public endpoint keyed by public id, and
 * keeps the last good JSON body of each page on disk. Both fetch methods switch to the IO
 * dispatcher and pass a URL and its matching cache to one private routine. That routine sends a
 * blocking GET and writes the body only when the response succeeds and parses with ok true. The
 * read-cached methods parse that same file with no network call.
 */
package com.selbevex.bavoice.data

import android.content.Context

import com.google.gson.Gson
import com.selbevex.bavoice.data.model.AuthProfileResult
import com.selbevex.bavoice.data.model.ClientLinkSetResponse
import com.selbevex.bavoice.network.OkHttpProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

class ClientLinkSetRepository(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()

    /**
     * Page and page size are part of the file name, so page 1 with size 20 becomes
     * link_set_client_p1_s20.json and each paging pair has its own cache.
     */
    private fun clientCache(page: Int, pageSize: Int) =
        ApiJsonCache(appContext, "link_set_client_p${page}_s${pageSize}.json")

    private fun publicCache(publicId: String, page: Int, pageSize: Int) =
        ApiJsonCache(appContext, "link_set_public_${publicId}_p${page}_s${pageSize}.json")

    private fun clientUrl(page: Int, pageSize: Int): String {
        return "https://api.linkservice.example/api/app/linkSet?page=$page&page_size=$pageSize"
    }

    private fun publicUrl(publicId: String, page: Int, pageSize: Int): String {
        return "https://api.linkservice.example/api/app/public/linkSet?public_id=$publicId&page=$page&page_size=$pageSize"
    }

    fun readCachedClientLinkSet(page: Int = 1, pageSize: Int = 20): ClientLinkSetResponse? {
        val raw = clientCache(page, pageSize).readText() ?: return null
        val parsed = runCatching { gson.fromJson(raw, ClientLinkSetResponse::class.java) }.getOrNull() ?: return null
        return parsed.takeIf { it.ok }
    }

    fun readCachedPublicLinkSet(
        publicId: String = "YOUR_PUBLIC_ID",
        page: Int = 1,
        pageSize: Int = 20,
    ): ClientLinkSetResponse? {
        val raw = publicCache(publicId, page, pageSize).readText() ?: return null
        val parsed = runCatching { gson.fromJson(raw, ClientLinkSetResponse::class.java) }.getOrNull() ?: return null
        return parsed.takeIf { it.ok }
    }

    suspend fun fetchClientLinkSet(
        page: Int = 1,
        pageSize: Int = 20,
    ): Result<ClientLinkSetResponse> =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher because fetch calls execute(), which blocks the calling
            // thread until the response arrives.
            fetch(clientUrl(page, pageSize), clientCache(page, pageSize))
        }

    suspend fun fetchPublicLinkSet(
        publicId: String = "YOUR_PUBLIC_ID",
        page: Int = 1,
        pageSize: Int = 20,
    ): Result<ClientLinkSetResponse> =
        withContext(Dispatchers.IO) {
            fetch(publicUrl(publicId, page, pageSize), publicCache(publicId, page, pageSize))
        }

    // Falls back to the cached copy when the request or parsing fails.
    private fun fetch(url: String, cache: ApiJsonCache): Result<ClientLinkSetResponse> {
        return try {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            OkHttpProvider.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Error bodies are parsed with the AuthProfileResult shape only to get its
                    // message; if that fails or is blank, the text becomes, for example, "HTTP
                    // 503".
                    val message = runCatching { gson.fromJson(body, AuthProfileResult::class.java).message }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "HTTP ${response.code}"
                    error(message)
                }

                val parsed = gson.fromJson(body, ClientLinkSetResponse::class.java)
                // A successful HTTP response with ok false is treated like an HTTP error, so it
                // neither overwrites the cache nor is returned.
                if (!parsed.ok) error(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")

                cache.writeText(body)
                Result.success(parsed)
            }
        } catch (e: Exception) {
            val cachedRaw = cache.readText()
            val cachedParsed = cachedRaw
                ?.let { runCatching { gson.fromJson(it, ClientLinkSetResponse::class.java) }.getOrNull() }
                ?.takeIf { it.ok }

            // The original exception comes back only when no usable cached copy exists, so callers
            // may get stale data reported as success.
            if (cachedParsed != null) Result.success(cachedParsed) else Result.failure(e)
        }
    }
}
