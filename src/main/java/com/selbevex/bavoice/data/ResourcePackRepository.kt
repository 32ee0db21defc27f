/*
 * Wraps the resource-pack store's HTTP API. It lists packs with a disk-cache fallback, builds pack
 * details from that list, and handles views, likes, comments and pack downloads. Every suspend
 * method moves to Dispatchers.IO and runs a blocking OkHttp call. A non-2xx status or an ok=false
 * payload becomes an IllegalStateException that is returned inside a Result. fetchStoreList writes
 * per-page JSON cache files, and readCachedStoreList reads those same files, so both must build
 * file names through storeListCache.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.ResourcePackCommentCreateResponse
import com.selbevex.bavoice.data.model.ResourcePackCommentListResponse
import com.selbevex.bavoice.data.model.ResourcePackDetailDto
import com.selbevex.bavoice.data.model.ResourcePackInteractionResponse
import com.selbevex.bavoice.data.model.ResourcePackOkMessageResponse
import com.selbevex.bavoice.data.model.ResourcePackReadResponse
import com.selbevex.bavoice.data.model.ResourcePackStoreListResponse
import com.selbevex.bavoice.network.OkHttpProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Only the application context is kept, so a repository held beyond an Activity does not retain
 * that Activity.
 */
class ResourcePackRepository(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()
    /**
     * Built from the shared client with newBuilder, so it reuses that client's configuration but
     * has longer timeouts, so long pack transfers are not cut off.
     */
    private val downloadClient = OkHttpProvider.client.newBuilder()
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(10, TimeUnit.MINUTES)
        .connectTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * The name encodes both page and size, e.g. page 1, size 200 gives
     * resource_store_list_p1_s200.json. fetchDetail's 200-item request therefore never overwrites
     * the default 20-item cache.
     */
    private fun storeListCache(page: Int, pageSize: Int): ApiJsonCache =
        ApiJsonCache(appContext, "resource_store_list_p${page}_s${pageSize}.json")

    /**
     * 读盘：与网络层 [fetchStoreList] 使用同一 `page`/`page_size` 文件名约定，仅在 [ResourcePackStoreListResponse.ok] 为真时返回。
     */
    fun readCachedStoreList(page: Int = 1, pageSize: Int = 20): ResourcePackStoreListResponse? {
        // A missing or unreadable cache file yields null at once; malformed JSON also yields null
        // through runCatching instead of throwing.
        val raw = storeListCache(page, pageSize).readText() ?: return null
        return runCatching { gson.fromJson(raw, ResourcePackStoreListResponse::class.java) }
            .getOrNull()
            ?.takeIf { it.ok }
    }

    /**
     * The path is appended as-is, so it must start with "/" and may carry a query string, as
     * fetchComments passes.
     */
    private fun userPackUrl(path: String): String = "https://api.packstore.example/api/resource-packs$path"

    /**
     * Builds user-facing error text from an error response. An empty body gives e.g. "HTTP 500".
     * On a 401, known server codes map to fixed login prompts, and case is ignored, so
     * "token_expired" still matches. Otherwise the server message is used, e.g. a 403 with message
     * "forbidden" yields "forbidden", and the bare status code is the last resort.
     */
    private fun httpErrorUserMessage(httpCode: Int, body: String): String {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) {
            return "HTTP $httpCode"
        }
        // If the body is not JSON, parsed is null, so c and msg are empty and the result falls
        // through to "HTTP code".
        val parsed = runCatching { gson.fromJson(trimmed, ResourcePackOkMessageResponse::class.java) }.getOrNull()
        val c = parsed?.code?.trim().orEmpty()
        val msg = parsed?.message?.trim().orEmpty()
        return when {
            httpCode == 401 && c.equals("TOKEN_MISSING", ignoreCase = true) ->
                "请先登录"
            // && binds tighter than ||, so either token code matches only on a 401.
            httpCode == 401 && c.equals("TOKEN_INVALID", ignoreCase = true) ||
                httpCode == 401 && c.equals("TOKEN_EXPIRED", ignoreCase = true) ->
                "登录已失效，请重新登录"
            httpCode == 401 && c.equals("ACCOUNT_NOT_FOUND", ignoreCase = true) ->
                "账号不存在，请重新登录"
            httpCode == 401 && c.equals("ACCOUNT_DISABLED", ignoreCase = true) ->
                "账号已禁用"
            msg.isNotEmpty() -> msg
            else -> "HTTP $httpCode"
        }
    }

    private fun storeListUrl(page: Int, pageSize: Int): String =
        "https://api.packstore.example/api/app/store/userPacks?page=$page&page_size=$pageSize"

    private fun readUrl(id: Int): String =
        "https://api.packstore.example/index.php?module=resource_pack&action=read&id=$id"

    private fun downloadUrl(id: Int): String =
        "https://api.packstore.example/api/app/store/userPacks/$id/download?page=1&page_size=20"

    /**
     * 商店列表：成功写本地并返回；失败则返回磁盘缓存（与列表缓存文件名为同一 page/page_size）。
     */
    suspend fun fetchStoreList(page: Int = 1, pageSize: Int = 20): Result<ResourcePackStoreListResponse> = withContext(Dispatchers.IO) {
        // The cache is resolved before the request so that the catch block falls back to the same
        // page/size file.
        val cache = storeListCache(page, pageSize)
        try {
            val req = Request.Builder().url(storeListUrl(page, pageSize)).get().build()
            // A blocking execute is used because the call already runs on the IO dispatcher; use
            // closes the response on every path.
            OkHttpProvider.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The error path reads only the list DTO's message field, so 401 token codes
                    // are not mapped to login prompts here, unlike the interaction calls.
                    val msg = runCatching { gson.fromJson(body, ResourcePackStoreListResponse::class.java).message }.getOrNull()
                    throw IllegalStateException(msg?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code}")
                }
                // A non-JSON body makes Gson throw. An empty body makes it return null, so the
                // field access throws. Both land in the catch block below.
                val parsed = gson.fromJson(body, ResourcePackStoreListResponse::class.java)
                if (!parsed.ok) {
                    throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                }
                if (parsed.ok) {
                    // Only ok responses are persisted, so the cache never holds an error payload.
                    cache.writeText(body)
                }
                Result.success(parsed)
            }
        } catch (e: Exception) {
            // Any failure (network, HTTP status, parsing or ok=false) falls back to the cached
            // copy of the same page. The original exception is returned when that copy is absent,
            // unparseable or not ok.
            val raw = cache.readText()
            val dto = raw?.let { r -> runCatching { gson.fromJson(r, ResourcePackStoreListResponse::class.java) }.getOrNull() }
            if (dto != null && dto.ok) Result.success(dto) else Result.failure(e)
        }
    }

    /** 详情由商店列表（第 1 页，200 条）中按 id 查找后组装 */
    suspend fun fetchDetail(id: Int): Result<ResourcePackReadResponse> = withContext(Dispatchers.IO) {
        // getOrElse returns from withContext with the list error. Because fetchStoreList falls
        // back to cache, details may come from a stale cached list.
        val list = fetchStoreList(page = 1, pageSize = 200).getOrElse { err ->
            return@withContext Result.failure(err)
        }.list.orEmpty()
        // Only the first 200 store entries are searched, so a pack beyond them is reported as not
        // existing.
        val dto = list.firstOrNull { it.id == id }
        if (dto == null) {
            return@withContext Result.failure(IllegalStateException("资源包不存在"))
        }
        // Copies the list entry's fields into the detail shape; status is always set to 1 rather
        // than taken from the list.
        val itemDto = ResourcePackDetailDto(
            id = dto.id,
            clientId = dto.clientId,
            userId = dto.userId,
            packName = dto.packName,
            packCode = dto.packCode,
            coverImage = dto.coverImage,
            introduction = dto.introduction,
            resourcePackage = dto.resourcePackage,
            createdAt = dto.createdAt,
            updatedAt = dto.updatedAt,
            status = 1,
        )
        Result.success(
            ResourcePackReadResponse(ok = true, data = itemDto)
        )
    }

    /** POST /api/resource-packs/{id}/view */
    suspend fun markView(packId: Int): Result<ResourcePackInteractionResponse> = withContext(Dispatchers.IO) {
        // runCatching turns every exception here, including the HTTP and ok=false checks below,
        // into Result.failure.
        runCatching {
            val req = Request.Builder()
                .url(userPackUrl("/$packId/view"))
                .post("{}".toRequestBody(JSON_MEDIA_TYPE))
                .build()
            OkHttpProvider.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Error text goes through httpErrorUserMessage, so a 401 with a token code
                    // becomes a login prompt.
                    throw IllegalStateException(httpErrorUserMessage(resp.code, body))
                }
                val parsed = gson.fromJson(body, ResourcePackInteractionResponse::class.java)
                if (!parsed.ok) {
                    throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                }
                parsed
            }
        }
    }

    /** PUT /api/resource-packs/{id}/like */
    suspend fun like(packId: Int): Result<ResourcePackInteractionResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(userPackUrl("/$packId/like"))
                .put("{}".toRequestBody(JSON_MEDIA_TYPE))
                .build()
            OkHttpProvider.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw IllegalStateException(httpErrorUserMessage(resp.code, body))
                }
                val parsed = gson.fromJson(body, ResourcePackInteractionResponse::class.java)
                if (!parsed.ok) {
                    throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                }
                parsed
            }
        }
    }

    /** DELETE /api/resource-packs/{id}/like */
    suspend fun unlike(packId: Int): Result<ResourcePackInteractionResponse> = withContext(Dispatchers.IO) {
        runCatching {
            // DELETE on the like path removes the like added by the PUT in like.
            val req = Request.Builder().url(userPackUrl("/$packId/like")).delete().build()
            OkHttpProvider.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw IllegalStateException(httpErrorUserMessage(resp.code, body))
                }
                val parsed = gson.fromJson(body, ResourcePackInteractionResponse::class.java)
                if (!parsed.ok) {
                    throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                }
                parsed
            }
        }
    }

    /** GET /api/resource-packs/{id}/like */
    suspend fun fetchMyLikeStatus(packId: Int): Result<ResourcePackInteractionResponse> = withContext(Dispatchers.IO) {
        runCatching {
            // GET on the like path reads the current status without changing it.
            val req = Request.Builder().url(userPackUrl("/$packId/like")).get().build()
            OkHttpProvider.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw IllegalStateException(httpErrorUserMessage(resp.code, body))
                }
                val parsed = gson.fromJson(body, ResourcePackInteractionResponse::class.java)
                if (!parsed.ok) {
                    throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                }
                parsed
            }
        }
    }

    /** GET /api/resource-packs/{id}/comments */
    suspend fun fetchComments(packId: Int, page: Int = 1, pageSize: Int = 20): Result<ResourcePackCommentListResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url(userPackUrl("/$packId/comments?page=$page&page_size=$pageSize"))
                    .get()
                    .build()
                OkHttpProvider.client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        throw IllegalStateException(httpErrorUserMessage(resp.code, body))
                    }
                    val parsed = gson.fromJson(body, ResourcePackCommentListResponse::class.java)
                    if (!parsed.ok) {
                        throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                    }
                    parsed
                }
            }
        }

    /** POST /api/resource-packs/{id}/comments */
    suspend fun postComment(packId: Int, content: String): Result<ResourcePackCommentCreateResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Serialising a map through Gson JSON-escapes the text, so quotes or newlines in a
                // comment stay valid JSON.
                val bodyJson = gson.toJson(mapOf("content" to content))
                val req = Request.Builder()
                    .url(userPackUrl("/$packId/comments"))
                    .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
                    .build()
                OkHttpProvider.client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        throw IllegalStateException(httpErrorUserMessage(resp.code, body))
                    }
                    val parsed = gson.fromJson(body, ResourcePackCommentCreateResponse::class.java)
                    if (!parsed.ok) {
                        throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                    }
                    parsed
                }
            }
        }

    /** DELETE /api/resource-packs/{id}/comments/{commentId} */
    suspend fun deleteComment(packId: Int, commentId: Int): Result<ResourcePackInteractionResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url(userPackUrl("/$packId/comments/$commentId"))
                    .delete()
                    .build()
                OkHttpProvider.client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        throw IllegalStateException(httpErrorUserMessage(resp.code, body))
                    }
                    val parsed = gson.fromJson(body, ResourcePackInteractionResponse::class.java)
                    if (!parsed.ok) {
                        throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                    }
                    parsed
                }
            }
        }

    /**
     * Downloads a pack into app-specific storage and returns the written file, or a failure
     * Result.
     */
    suspend fun downloadPack(id: Int, fallbackBaseName: String): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // getExternalFilesDir returns null when external storage is unavailable, so internal
            // files storage is the fallback.
            val base = appContext.getExternalFilesDir(null) ?: appContext.filesDir
            val dir = File(base, "resource_store")
            if (!dir.isDirectory) {
                // The mkdirs result is not checked; if the directory cannot be created, opening
                // the output stream throws and runCatching returns a failure.
                dir.mkdirs()
            }
            val req = Request.Builder().url(downloadUrl(id)).get().build()
            downloadClient.newCall(req).execute().use { resp ->
                val body = resp.body ?: throw IllegalStateException("empty_body")
                if (!resp.isSuccessful) {
                    // The whole error body is read as text; its JSON message is preferred,
                    // otherwise the status code plus the raw text is shown.
                    val text = body.string()
                    val jsonErr = runCatching { gson.fromJson(text, ResourcePackReadResponse::class.java) }.getOrNull()
                    val msg = jsonErr?.message?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.code} $text"
                    throw IllegalStateException(msg)
                }
                val cdRaw = resp.header("Content-Disposition")
                val fromServer = parseContentDispositionFilename(cdRaw)
                // The server's name wins, otherwise fallbackBaseName plus ".zip" is used. Either
                // way the name is sanitised, e.g. "My:Pack" becomes "My_Pack.zip".
                val safeServer = sanitizeFileName(fromServer ?: "$fallbackBaseName.zip")
                // Prefixing the id keeps packs with the same server file name apart; an existing
                // file of that exact name is truncated and rewritten.
                val outFile = File(dir, "${id}_${safeServer}")
                // The body is streamed to disk rather than held in memory.
                FileOutputStream(outFile).use { out ->
                    body.byteStream().use { input ->
                        input.copyTo(out)
                    }
                }
                outFile
            }
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Accepts filename= or filename*=, then an optional UTF-8'' prefix or opening quote, and
         * captures up to a quote or semicolon. For example, attachment; filename="voice.zip" gives
         * voice.zip, while filename*=UTF-8''a%20b.zip gives a%20b.zip with no percent-decoding.
         */
        private val FILENAME_FROM_DISP: Pattern =
            Pattern.compile("filename\\*?=(?:UTF-8''|\")?([^\\\";]+)", Pattern.CASE_INSENSITIVE)

        private fun parseContentDispositionFilename(disposition: String?): String? {
            if (disposition.isNullOrBlank()) {
                return null
            }
            val m = FILENAME_FROM_DISP.matcher(disposition)
            // find takes the first match, so when both forms are present, whichever appears first
            // in the header is used.
            if (!m.find()) {
                return null
            }
            // A missing or blank capture yields null, which sends downloadPack to its fallback
            // name.
            val g = m.group(1)?.trim()?.trimEnd(';') ?: return null
            return g.takeIf { it.isNotBlank() }
        }

        private fun sanitizeFileName(name: String): String {
            // A blank name becomes pack.zip. Path separators and other reserved characters become
            // underscores, so e.g. "a/b:c.zip" becomes "a_b_c.zip" and stays one file inside the
            // target directory.
            val t = name.trim().ifBlank { "pack.zip" }
            return t.replace(Regex("""[\\/:*?"<>|]"""), "_")
        }
    }
}
