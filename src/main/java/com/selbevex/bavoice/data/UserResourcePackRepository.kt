/*
 * Wraps the server's user resource-pack endpoints as suspend calls that each switch to
 * Dispatchers.IO and return a Kotlin Result instead of throwing. Each call builds a request and
 * reads the whole body as text. A non-2xx status becomes an exception through failFromBody;
 * otherwise the text is parsed with the shared Gson, and the call fails when the reply's ok flag
 * is false. The plain JSON calls run on the shared OkHttp client, while the three multipart calls
 * first copy each content Uri into a temp file in cacheDir, send it on uploadClient through a
 * cancellable await, and delete the temp files afterwards. Coroutine cancellation in those
 * multipart calls is rethrown rather than wrapped into a failure.
 */
package com.selbevex.bavoice.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.ResourcePackDetailDto
import com.selbevex.bavoice.data.model.ResourcePackMyListResponse
import com.selbevex.bavoice.data.model.ResourcePackOkMessageResponse
import com.selbevex.bavoice.data.model.ResourcePackReadResponse
import com.selbevex.bavoice.data.model.ResourcePackUpdateResponse
import com.selbevex.bavoice.data.model.ResourcePackUploadResponse
import com.selbevex.bavoice.network.OkHttpProvider
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 此处专司「用户自建资源包」业务。
 * Multipart 上传使用读写超时较长的 OkHttp（[uploadClient]）。
 */
class UserResourcePackRepository(private val appContext: Context) {

    private val gson = Gson()

    /** 上传专用：基于共享客户端，放宽读写与连接超时。 */
    private val uploadClient = OkHttpProvider.client
        .newBuilder()
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(10, TimeUnit.MINUTES)
        .connectTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The path is appended to the fixed host as given, so callers build any query string
     * themselves; only Int values are interpolated here.
     */
    private fun base(path: String): String = "https://api.voicepack.example" + path

    /**
     * Requests one page by number and size as query parameters and returns the decoded list
     * response whole.
     */
    suspend fun listMy(page: Int = 1, pageSize: Int = 20): Result<ResourcePackMyListResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url(base("/api/resource-packs?page=$page&page_size=$pageSize"))
                    .get()
                    .build()
                // The body text is read inside use, so the response is closed before parsing
                // whether or not the status check throws.
                val raw = OkHttpProvider.client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) throw failFromBody(text, resp.code)
                    text
                }
                // A body Gson cannot map, including an empty one that yields null, fails inside
                // runCatching. A false ok flag fails with the server's message, or "ok=false" when
                // that message is null or blank.
                val body = gson.fromJson(raw, ResourcePackMyListResponse::class.java)
                if (!body.ok) error(body.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                body
            }
        }

    /**
     * Sends an empty JSON object with PUT; only the ok flag and message of the reply matter,
     * checked by execOkMessage.
     */
    suspend fun submitReview(packId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(base("/api/resource-packs/$packId/submit-review"))
                .put("{}".toRequestBody(JSON_MEDIA_TYPE))
                .build()
            execOkMessage(req)
        }
    }

    /**
     * Delisting is a PUT of {"store_listed":0} to the pack itself; the update reply is only
     * checked for ok, and its data is not returned.
     */
    suspend fun delist(packId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = gson.toJson(mapOf("store_listed" to 0))
            val req = Request.Builder()
                .url(base("/api/resource-packs/$packId"))
                .put(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()
            val raw = OkHttpProvider.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw failFromBody(text, resp.code)
                text
            }
            val body = gson.fromJson(raw, ResourcePackUpdateResponse::class.java)
            if (!body.ok) error(body.message?.takeIf { it.isNotBlank() } ?: "ok=false")
        }
    }

    /**
     * Deletes with a bodyless DELETE and reports success only when the reply's ok flag is true.
     */
    suspend fun delete(packId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(base("/api/resource-packs/$packId"))
                .delete()
                .build()
            execOkMessage(req)
        }
    }

    suspend fun readOne(packId: Int): Result<ResourcePackDetailDto> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(base("/api/resource-packs/$packId"))
                .get()
                .build()
            val raw = OkHttpProvider.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw failFromBody(text, resp.code)
                text
            }
            val body = gson.fromJson(raw, ResourcePackReadResponse::class.java)
            if (!body.ok) error(body.message?.takeIf { it.isNotBlank() } ?: "ok=false")
            // A reply with ok true but no data still fails, with a not-found message.
            body.data ?: error("资源包不存在")
        }
    }

    /**
     * Builds a partial update in which null arguments are left out and a blank packName is also
     * left out, but packCode and introduction are sent even when empty. For example, updateMeta(5,
     * "  ", "", null) sends {"pack_code":""}.
     */
    suspend fun updateMeta(
        packId: Int,
        packName: String?,
        packCode: String?,
        introduction: String?,
    ): Result<ResourcePackDetailDto> = withContext(Dispatchers.IO) {
        runCatching {
            val map = mutableMapOf<String, Any?>()
            packName?.let { if (it.isNotBlank()) map["pack_name"] = it }
            packCode?.let { map["pack_code"] = it }
            if (introduction != null) map["introduction"] = introduction
            val payload = gson.toJson(map)
            val req = Request.Builder()
                .url(base("/api/resource-packs/$packId"))
                .put(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()
            val raw = OkHttpProvider.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw failFromBody(text, resp.code)
                text
            }
            val body = gson.fromJson(raw, ResourcePackUpdateResponse::class.java)
            if (!body.ok) error(body.message?.takeIf { it.isNotBlank() } ?: "ok=false")
            // The updated pack from the reply is returned, and a reply without data fails.
            body.data ?: error("缺少资源包")
        }
    }

    /** 更新资源包元数据：仅发送非空字段。 */
    private suspend fun updateMeta(
        packName: String?,
        packCode: String?,
        introduction: String?,
        packId: Int,
    ): Result<ResourcePackDetailDto?> = withContext(Dispatchers.IO) {
        runCatching {
            val map = mutableMapOf<String, String>()
            packName?.let { map["pack_name"] = it }
            packCode?.let { map["pack_code"] = it }
            introduction?.let { map["introduction"] = it }
            val url = base("/api/resource-packs/$packId")
            val body = gson.toJson(map).toRequestBody(JSON_MEDIA_TYPE)
            val req = Request.Builder().url(url).put(body).build()
            val text = OkHttpProvider.client.newCall(req).execute().use { r ->
                val t = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw failFromBody(t, r.code)
                t
            }
            val parsed = gson.fromJson(text, ResourcePackUpdateResponse::class.java)
            if (!parsed.ok) throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
            parsed.data
        }
    }

    /**
     * Uploads one image as the cover form part and returns the server's coverImage, which may be
     * null even on success. try/catch is used instead of runCatching so that a
     * CancellationException is rethrown, not turned into a failed Result.
     */
    suspend fun uploadCover(packId: Int, coverUri: Uri): Result<String?> = withContext(Dispatchers.IO) {
        try {
            // The temp file's extension comes from the Uri, falling back to jpg; the part's MIME
            // type comes from the content resolver, falling back to image/jpeg.
            val cf = uriToTempFile(coverUri, "upload_cover", guessExt(coverUri, "jpg"))
            try {
                val coverName = displayFilename(coverUri, "cover.jpg")
                val mb = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "cover",
                        coverName,
                        cf.asRequestBody(guessMime(coverUri, "image/jpeg").toMediaType()),
                    )
                val req = Request.Builder()
                    .url(base("/api/resource-packs/$packId/cover"))
                    .post(mb.build())
                    .build()
                val raw = uploadClient.newCall(req).await().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) throw failFromBody(text, resp.code)
                    text
                }
                val upload = gson.fromJson(raw, ResourcePackUploadResponse::class.java)
                if (!upload.ok) error(upload.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                Result.success(upload.coverImage)
            } finally {
                // The temp copy is removed whether the request succeeded, failed or was cancelled.
                cf.delete()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 以单次 multipart 上传资源包 ZIP（可附封面），成功时返回新资源包 id。
     */
    suspend fun upload(
        zipUri: Uri,
        coverUri: Uri?,
        packName: String?,
        packCode: String?,
        introduction: String?,
    ): Result<Int> = withContext(Dispatchers.IO) {
        // Cancellation is rethrown. Every other Throwable, including copy failures, HTTP errors
        // and an ok=false reply, becomes Result.failure.
        try {
            val zf = uriToTempFile(zipUri, "upload_pack", guessExt(zipUri, "zip"))
            // A cover that fails to copy drops the zip copy too.
            val cf = coverUri?.let { runCatching { uriToTempFile(it, "upload_cover", guessExt(it, "jpg")) }.onFailure { zf.delete() }.getOrThrow() }
            try {
                val zipName = displayFilename(zipUri, "resource_pack.zip")
                val builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        zipName,
                        zf.asRequestBody(guessMime(zipUri, "application/zip").toMediaType()),
                    )
                // Blank optional fields are left out of the form. replace differs here: it sends
                // any non-null value.
                packName?.takeIf { it.isNotBlank() }?.let { builder.addFormDataPart("pack_name", it) }
                packCode?.takeIf { it.isNotBlank() }?.let { builder.addFormDataPart("pack_code", it) }
                introduction?.takeIf { it.isNotBlank() }?.let { builder.addFormDataPart("introduction", it) }
                if (cf != null) {
                    // cf is non-null only when coverUri was given, so the !! holds here.
                    val coverName = displayFilename(coverUri!!, "cover.jpg")
                    builder.addFormDataPart(
                        "cover",
                        coverName,
                        cf.asRequestBody(guessMime(coverUri, "image/jpeg").toMediaType()),
                    )
                }
                val req = Request.Builder()
                    .url(base("/api/resource-packs/upload"))
                    .post(builder.build())
                    .build()
                // Long transfers go through uploadClient with its ten-minute read and write
                // timeouts, and await lets coroutine cancellation abort the transfer.
                val raw = uploadClient.newCall(req).await().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) throw failFromBody(text, resp.code)
                    text
                }
                val upload = gson.fromJson(raw, ResourcePackUploadResponse::class.java)
                if (!upload.ok) error(upload.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                // A success reply without an id throws inside the try, so the temp files are still
                // deleted and the caller gets a failure.
                Result.success(upload.id ?: error("无 id"))
            } finally {
                zf.delete()
                cf?.delete()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 以 multipart 整包替换 ZIP（`POST .../replace`）。
     */
    suspend fun replace(
        packId: Int,
        zipUri: Uri,
        coverUri: Uri?,
        packName: String?,
        packCode: String?,
        introduction: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val zf = uriToTempFile(zipUri, "upload_pack", guessExt(zipUri, "zip"))
            // A cover that fails to copy drops the zip copy too.
            val cf = coverUri?.let { runCatching { uriToTempFile(it, "upload_cover", guessExt(it, "jpg")) }.onFailure { zf.delete() }.getOrThrow() }
            try {
                val zipName = displayFilename(zipUri, "resource_pack.zip")
                val b = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        zipName,
                        zf.asRequestBody(guessMime(zipUri, "application/zip").toMediaType()),
                    )
                // Non-null values are sent as they are, so an empty string becomes an empty form
                // part.
                packName?.let { b.addFormDataPart("pack_name", it) }
                packCode?.let { b.addFormDataPart("pack_code", it) }
                introduction?.let { b.addFormDataPart("introduction", it) }
                if (cf != null) {
                    val coverName = displayFilename(coverUri!!, "cover.jpg")
                    b.addFormDataPart(
                        "cover",
                        coverName,
                        cf.asRequestBody(guessMime(coverUri, "image/jpeg").toMediaType()),
                    )
                }
                val req = Request.Builder()
                    .url(base("/api/resource-packs/$packId/replace"))
                    .post(b.build())
                    .build()
                val raw = uploadClient.newCall(req).await().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) throw failFromBody(text, resp.code)
                    text
                }
                // Only the ok flag of the upload-shaped reply is checked; no id or cover is
                // returned to the caller.
                val body = gson.fromJson(raw, ResourcePackUploadResponse::class.java)
                if (!body.ok) error(body.message?.takeIf { it.isNotBlank() } ?: "ok=false")
                Result.success(Unit)
            } finally {
                zf.delete()
                cf?.delete()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Runs the call synchronously on the calling IO thread while exposing it as a cancellable
     * suspension. If the coroutine is cancelled, cancel() aborts the in-flight call and execute
     * throws. The catch then skips resuming because the continuation is no longer active.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        try {
            // A response that comes back after cancellation is closed, not dropped open.
            execute().let { resp -> cont.resume(resp) { _: Throwable -> resp.close() } }
        } catch (e: Throwable) {
            if (cont.isActive) cont.resumeWithException(e)
        }
    }

    /**
     * Copies the Uri's full content into a new file in cacheDir and returns it, and the caller
     * must delete that file. A resolver that returns no stream fails with an error.
     */
    private fun uriToTempFile(uri: Uri, prefix: String, ext: String): File {
        // Normalises the extension to one leading dot: "zip" and ".zip" both give ".zip", and a
        // blank one gives ".bin".
        val suffix = "." + ext.trim('.').ifBlank { "bin" }
        val f = File.createTempFile(prefix, suffix, appContext.cacheDir)
        try {
            appContext.contentResolver.openInputStream(uri)?.use { ins ->
                f.outputStream().use { outs -> ins.copyTo(outs) }
            } ?: error("无法读取文件")
        } catch (e: Throwable) {
            // The temp file is dropped when the copy fails, so no orphan stays in cacheDir.
            f.delete()
            throw e
        }
        return f
    }

    /**
     * Takes the lowercased text after the last dot of the last path segment. For
     * "primary:Music/Pack.ZIP" that is "zip", while a segment with no dot, such as "msf:42",
     * yields the fallback.
     */
    private fun guessExt(uri: Uri, fallback: String): String {
        val last = uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase(Locale.ROOT).orEmpty()
        return last.ifBlank { fallback }
    }

    /**
     * Uses the type the content provider reports, and a null type falls back to the given default.
     */
    private fun guessMime(uri: Uri, fallback: String): String =
        appContext.contentResolver.getType(uri) ?: fallback

    /** 末段常为 SAF docId（如 primary:带中文名.zip），须优先读 [OpenableColumns.DISPLAY_NAME]。 */
    private fun displayFilename(uri: Uri, fallback: String): String {
        // Any query failure is swallowed so the name falls back to the path. The return inside the
        // inline lambdas leaves displayFilename directly with the trimmed display name.
        runCatching {
            appContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cursor.moveToFirst()) {
                    cursor.getString(idx)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
        }
        val tail = uri.lastPathSegment?.substringAfterLast('/')?.trim().orEmpty()
        // A tail containing ':' counts as a document id rather than a name. So "primary:a.zip"
        // gives the fallback, while a file Uri ending in "a.zip" gives "a.zip".
        if (tail.isNotEmpty() && !tail.contains(':')) return tail
        return fallback
    }

    /**
     * Used by submitReview and delete, it runs the request on the shared client. It returns
     * normally only for a 2xx reply whose ok flag is true; otherwise it throws, and the caller's
     * runCatching turns that into a failure.
     */
    private fun execOkMessage(req: Request) {
        val raw = OkHttpProvider.client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw failFromBody(text, resp.code)
            text
        }
        val body = gson.fromJson(raw, ResourcePackOkMessageResponse::class.java)
        if (!body.ok) error(body.message?.takeIf { it.isNotBlank() } ?: "ok=false")
    }

    /**
     * Prefers the message field of a JSON error body. When the body is not such JSON or its
     * message is blank, the text is "HTTP <code> <body>"; for example, a 502 with body "Bad
     * gateway" becomes "HTTP 502 Bad gateway".
     */
    private fun failFromBody(text: String, code: Int): Throwable {
        val msg = runCatching {
            gson.fromJson(text, ResourcePackOkMessageResponse::class.java).message
        }.getOrNull()
        return IllegalStateException(msg?.takeIf { it.isNotBlank() } ?: "HTTP $code $text")
    }

    companion object {
        /**
         * Content type for the JSON PUT bodies in this class.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
