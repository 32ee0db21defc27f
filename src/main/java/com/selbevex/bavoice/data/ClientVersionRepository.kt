/*
 * Fetches the app's latest-version record and paged version lists over HTTP, writing each accepted
 * response body to its own cache file and serving that file when the request or parsing fails.
 * Cached and live bodies pass through the same enrich step, which rejects ok=false replies and
 * fills in fields the server may have omitted. For the latest-version call, that step merges
 * update fields from several JSON locations and compares them with the caller's version code to
 * derive hasUpdate and the force-update flag. Each list page and size pair maps to a separate
 * cache file.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selbevex.bavoice.data.model.ClientVersionDto
import com.selbevex.bavoice.data.model.LatestVersionResponse
import com.selbevex.bavoice.data.model.VersionListResponse
import com.selbevex.bavoice.data.model.VersionPaginationDto
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class ClientVersionRepository(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()

    /**
     * One file, shared by readCachedLatest and fetchLatest.
     */
    private val latestCache = ApiJsonCache(appContext, "version_latest.json")

    /**
     * A new ApiJsonCache is built on each call, so page 2 with size 20 always reads and writes
     * version_list_p2_s20.json.
     */
    private fun listCache(page: Int, size: Int): ApiJsonCache =
        ApiJsonCache(appContext, "version_list_p${page}_s${size}.json")

    private fun latestUrl(): String {
        return "https://api.updates.example/api/app/version/latest?page=1&page_size=20"
    }

    private fun listUrl(page: Int, size: Int): String {
        return "https://api.updates.example/api/app/versions?page=$page&page_size=$size"
    }

    /**
     * The cache holds the raw body, so enrichment runs again with the caller's current code on
     * each read. The result is null when there is no file or when parsing throws, which includes
     * ok=false.
     */
    fun readCachedLatest(currentVersionCode: Long): LatestVersionResponse? {
        val cached = latestCache.readText() ?: return null
        return runCatching { enrichLatest(cached, currentVersionCode) }
            .getOrNull()
            ?.takeIf { it.ok }
    }

    fun readCachedVersionList(page: Int, size: Int): VersionListResponse? {
        val cached = listCache(page, size).readText() ?: return null
        return runCatching { enrichVersionList(cached, page, size) }
            .getOrNull()
            ?.takeIf { it.ok }
    }

    // On any network or parse failure, falls back to the last cached response.
    suspend fun fetchLatest(currentVersionCode: Long): Result<LatestVersionResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder().url(latestUrl()).get().build()
                // execute() blocks, which is why the call runs on Dispatchers.IO; use closes the
                // response on every path.
                OkHttpProvider.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw IllegalStateException("HTTP ${resp.code}")
                    }
                    // A missing body becomes an empty string, which fails to parse and lands in
                    // the catch below.
                    val body = resp.body?.string().orEmpty()
                    val parsed = enrichLatest(body, currentVersionCode)
                    if (parsed.ok) {
                        // Only bodies that pass enrichment are stored, and they are stored raw
                        // rather than as the enriched copy.
                        latestCache.writeText(body)
                    }
                    Result.success(parsed)
                }
            } catch (e: Exception) {
                // The cached body goes through enrichLatest, as in readCachedLatest.
                val cached = latestCache.readText()?.let { raw ->
                    runCatching { enrichLatest(raw, currentVersionCode) }.getOrNull()
                }
                // A usable cache turns the failure into a success. Otherwise the original network
                // or parse error is returned, not any error from reading the cache.
                if (cached?.ok == true) {
                    Result.success(cached)
                } else {
                    Result.failure(e)
                }
            }
        }
    }

    // On any network or parse failure, falls back to the last cached page.
    suspend fun fetchVersionList(page: Int, size: Int): Result<VersionListResponse> {
        return withContext(Dispatchers.IO) {
            // Created before the try so the catch branch reads the same page/size file that a
            // success would have written.
            val cache = listCache(page, size)
            try {
                val req = Request.Builder().url(listUrl(page, size)).get().build()
                OkHttpProvider.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw IllegalStateException("HTTP ${resp.code}")
                    }
                    val body = resp.body?.string().orEmpty()
                    val parsed = enrichVersionList(body, page, size)
                    if (parsed.ok) {
                        cache.writeText(body)
                    }
                    Result.success(parsed)
                }
            } catch (e: Exception) {
                val cached = cache.readText()?.let { raw ->
                    runCatching { enrichVersionList(raw, page, size) }.getOrNull()
                }
                if (cached?.ok == true) {
                    Result.success(cached)
                } else {
                    Result.failure(e)
                }
            }
        }
    }

    private fun parseJsonObjectOrNull(raw: String): JsonObject? {
        return runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
    }

    // Accepts numbers as well as numeric strings.
    private fun readLongFlexible(obj: JsonObject?, key: String): Long? {
        if (obj == null) return null
        val el = obj.get(key) ?: return null
        if (el.isJsonNull) return null
        val p = runCatching { el.asJsonPrimitive }.getOrNull() ?: return null
        if (p.isNumber) return runCatching { p.asLong }.getOrNull()
        // Surrounding whitespace is ignored, so " 42 " gives 42, while "4.2" gives null.
        if (p.isString) return p.asString.trim().toLongOrNull()
        return null
    }

    // Accepts booleans, yes/no style strings and non-zero numbers.
    private fun readBooleanFlexible(obj: JsonObject?, key: String): Boolean? {
        if (obj == null) return null
        val el = obj.get(key) ?: return null
        if (el.isJsonNull) return null
        val p = runCatching { el.asJsonPrimitive }.getOrNull() ?: return null
        if (p.isBoolean) return runCatching { p.asBoolean }.getOrNull()
        if (p.isString) {
            return when (p.asString.trim().lowercase()) {
                "1", "true", "yes", "y" -> true
                "0", "false", "no", "n" -> false
                else -> null
            }
        }
        // Any non-zero number counts as true, for example 2 gives true and 0 gives false.
        if (p.isNumber) return runCatching { p.asInt != 0 }.getOrNull()
        return null
    }

    private fun childObject(obj: JsonObject?, key: String): JsonObject? {
        // getAsJsonObject throws when the key holds a non-object, and runCatching turns that into
        // null, as it does when obj is null.
        return runCatching { obj?.getAsJsonObject(key) }.getOrNull()
    }

    private fun readStringFlexible(obj: JsonObject?, key: String): String? {
        if (obj == null) return null
        val el = obj.get(key) ?: return null
        if (el.isJsonNull) return null
        val p = runCatching { el.asJsonPrimitive }.getOrNull() ?: return null
        return if (p.isString) {
            p.asString
        } else {
            // Non-string primitives use their JSON text, so the number 5 gives "5" and true gives
            // "true".
            p.toString()
        }
    }

    // Fills update fields from the typed model, the nested client object or the raw JSON.
    private fun enrichLatest(body: String, currentVersionCode: Long): LatestVersionResponse {
        // The body is also parsed as a raw tree, so snake_case keys that the typed model leaves
        // null can still be read.
        val parsed = gson.fromJson(body, LatestVersionResponse::class.java)
        val root = parseJsonObjectOrNull(body)
        // Throwing here makes callers treat ok=false as a failure, which triggers the cache
        // fallback.
        if (!parsed.ok) {
            throw IllegalStateException(parsed.message ?: "ok=false")
        }
        val clientRoot = childObject(root, "client")

        // The first non-null value wins, checked in this order: typed top level, typed client, raw
        // top level, raw client object.
        val maxVersionCode =
            parsed.maxVersionCode
                ?: parsed.client?.maxVersionCode
                ?: readLongFlexible(root, "max_version_code")
                ?: readLongFlexible(clientRoot, "max_version_code")
        val forceMin =
            parsed.forceUpdateMinVersionCode
                ?: parsed.client?.forceUpdateMinVersionCode
                ?: readLongFlexible(root, "force_update_min_version_code")
                ?: readLongFlexible(clientRoot, "force_update_min_version_code")
        // Unlike the other fields, there is no typed client fallback here, only the typed top
        // level and then the two raw locations.
        val forceRequired =
            parsed.forceUpdateRequired
                ?: readBooleanFlexible(root, "force_update_required")
                ?: readBooleanFlexible(clientRoot, "force_update_required")
        val downloadsPage =
            parsed.downloadsPageUrl
                ?: parsed.client?.downloadsPageUrl
                ?: readStringFlexible(root, "downloads_page_url")
                ?: readStringFlexible(clientRoot, "downloads_page_url")
        // A version entry is built only when the server sends neither version nor latest. For
        // example, max 42 with current 40 gives "v42", while current 42 gives null.
        val latestVersion =
            parsed.version ?: parsed.latest ?: if (maxVersionCode == null || maxVersionCode <= currentVersionCode) {
                null
            } else {
                ClientVersionDto(
                    versionName = "v$maxVersionCode",
                    versionCode = maxVersionCode,
                    downloadPageUrl = downloadsPage
                )
            }

        // With a minimum of 30 and a current code of 25, the update is forced even if
        // force_update_required is false or absent.
        val forceByMin = forceMin != null && currentVersionCode < forceMin
        // This stays null when no max code is found, so null means unknown rather than no update.
        val updateAvailable = maxVersionCode?.let { it > currentVersionCode }

        return parsed.copy(
            maxVersionCode = maxVersionCode,
            forceUpdateMinVersionCode = forceMin,
            forceUpdateRequired = (forceRequired == true) || forceByMin,
            downloadsPageUrl = downloadsPage,
            latest = latestVersion,
            hasUpdate = updateAvailable,
            currentVersionCode = currentVersionCode,
        )
    }

    /**
     * When the server omits pagination, it is rebuilt from the requested page and size, with total
     * taken from the top-level field.
     */
    private fun enrichVersionList(body: String, page: Int, size: Int): VersionListResponse {
        val parsed = gson.fromJson(body, VersionListResponse::class.java)
        if (!parsed.ok) {
            throw IllegalStateException(parsed.message ?: "ok=false")
        }
        return parsed.copy(
            pagination = parsed.pagination ?: VersionPaginationDto(
                page = page,
                size = size,
                total = parsed.total,
            ),
        )
    }
}
