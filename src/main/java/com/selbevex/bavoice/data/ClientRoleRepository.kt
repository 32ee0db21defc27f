/*
 * Fetches a paged list of client roles over HTTP and saves each accepted raw JSON body to a file
 * cache for that page and page size. loadRoles runs on the IO dispatcher and falls back to the
 * cached body when the request or its parsing fails. readCachedRoles reads that cache without any
 * network call. Both pass through mapRoles, so fresh and cached roles are filtered and ordered the
 * same way.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.ClientRoleDto
import com.selbevex.bavoice.data.model.ClientRoleListResponse
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class ClientRoleRepository(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()

    /**
     * The file name includes both page and pageSize, so page 1 with size 50 and page 1 with size
     * 20 never share a cache entry.
     */
    private fun listCache(page: Int, pageSize: Int) =
        ApiJsonCache(appContext, "client_roles_p${page}_s${pageSize}.json")

    private fun listUrl(page: Int, pageSize: Int): String {
        return "https://api.roles-service.example/api/app/roles?page=$page&page_size=$pageSize"
    }

    fun readCachedRoles(page: Int = 1, pageSize: Int = 50): List<ClientRoleDto> {
        val cache = listCache(page, pageSize)
        // A missing, unparseable or ok=false cache gives an empty list rather than an error.
        val raw = cache.readText() ?: return emptyList()
        val parsed = runCatching { gson.fromJson(raw, ClientRoleListResponse::class.java) }.getOrNull()
        return if (parsed != null && parsed.ok) mapRoles(parsed) else emptyList()
    }

    suspend fun loadRoles(page: Int = 1, pageSize: Int = 50): Result<List<ClientRoleDto>> =
        withContext(Dispatchers.IO) {
            val cache = listCache(page, pageSize)
            val result = try {
                val req = Request.Builder().url(listUrl(page, pageSize)).get().build()
                // The raw body string is kept alongside the parsed object so the exact response
                // text is what gets cached.
                val (body, parsed) = OkHttpProvider.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        error("HTTP ${resp.code}")
                    }
                    val body = resp.body?.string().orEmpty()
                    val parsed = gson.fromJson(body, ClientRoleListResponse::class.java)
                    if (!parsed.ok) {
                        error("ok=false")
                    }
                    body to parsed
                }
                // Writing only after HTTP success and ok=true means a failed response never
                // overwrites a good cache.
                cache.writeText(body)
                Result.success(parsed)
            } catch (err: Exception) {
                // Falls back to the cached response when the request fails
                val cachedRaw = cache.readText()
                val cached = cachedRaw?.let {
                    runCatching { gson.fromJson(it, ClientRoleListResponse::class.java) }.getOrNull()
                }
                // When the cache cannot be used, the original request error is returned, not a
                // cache parsing error.
                if (cached?.ok == true) Result.success(cached) else Result.failure(err)
            }
            result.map { parsed -> mapRoles(parsed) }
        }

    private fun mapRoles(parsed: ClientRoleListResponse): List<ClientRoleDto> {
        val items = parsed.data.orEmpty()
        return items
            .asSequence()
            .filter { it.hidden == null || it.hidden == 0 }
            .sortedWith(
                compareBy<ClientRoleDto> { it.sortOrder ?: Int.MAX_VALUE }
                    .thenBy { it.id ?: Int.MAX_VALUE },
            )
            .toList()
    }
}
