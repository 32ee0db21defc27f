/*
 * Wraps the authentication HTTP API: email codes for registration and password reset,
 * registration, login, profile update, avatar upload, real-name verification and fetching the
 * current user. Each public call switches to Dispatchers.IO, runs a blocking OkHttp call on the
 * shared OkHttpProvider client, and returns a Result instead of throwing. Request bodies are
 * Gson-encoded maps with null values dropped. Responses are parsed into model classes whose ok
 * flag, and for some calls a user or token, must be present, or the call fails with the server
 * message or the raw body. Non-2xx responses are turned into messages by resolveAuthApiException,
 * or by resolveAuthErrorMessage for the current-user fetch.
 */
package com.selbevex.bavoice.data

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.AuthActionResult
import com.selbevex.bavoice.data.model.AuthCodeSendResult
import com.selbevex.bavoice.data.model.AuthLoginResult
import com.selbevex.bavoice.data.model.AuthMeResult
import com.selbevex.bavoice.data.model.AuthProfileResult
import com.selbevex.bavoice.data.model.AuthUser
import com.selbevex.bavoice.data.model.RealnameVerifyResult
import com.selbevex.bavoice.network.OkHttpProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.selbevex.bavoice.data.model.AuthRegisterResult

class UserAuthRepository {
    /**
     * One Gson instance is shared by every request encoder and response parser in this class.
     */
    private val gson = Gson()

    private val loginUrl = "https://api.auth-service.example/api/auth/userLogin"
    private val registerSendEmailCodeUrl = "https://api.auth-service.example/api/auth/register/email-code/send"
    private val registerByEmailCodeUrl = "https://api.auth-service.example/api/auth/register/by-email-code"
    private val forgotPasswordSendCodeUrl = "https://api.auth-service.example/api/auth/password/forgot/send-code"
    private val forgotPasswordResetUrl = "https://api.auth-service.example/api/auth/password/forgot/reset"
    private val updateProfileUrl = "https://api.auth-service.example/api/auth/updateProfile"
    private val avatarUploadUrl = "https://api.auth-service.example/api/auth/avatarUpload"
    private val realnameVerifyUrl = "https://api.auth-service.example/api/auth/realname/verify"
    private val meUrl = "https://api.auth-service.example/api/auth/me"

    /**
     * Runs the blocking call inside withContext(Dispatchers.IO), and runCatching turns network,
     * HTTP and parse errors into Result.failure.
     */
    suspend fun sendRegisterEmailCode(email: String): Result<AuthCodeSendResult> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val endpoint = registerSendEmailCodeUrl
            val jsonBody = mapOf("email" to email)
                .filterValues { it != null }
                .let { gson.toJson(it) }
            val request = Request.Builder()
                .url(endpoint)
                .method("POST", jsonBody.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            // The body is read before the status check so that an error response's body can be
            // turned into an AuthApiException; use closes the response on both paths.
            val resultBodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(body, response.code)
                }
                body
            }

            // A 2xx response can still fail here: if the parsed ok flag is false, the server
            // message is used, or the whole raw body when that message is null or blank.
            val result = gson.fromJson(resultBodyString, AuthCodeSendResult::class.java)
            if (!result.ok) {
                throw IllegalStateException(result.message?.takeIf { it.isNotBlank() } ?: resultBodyString)
            }
            result
        }
    }

    /**
     * Only reorders the arguments into registerByEmailCodeRequest, which takes email and code
     * first; blank nickname or qq values are left out of the payload there.
     */
    suspend fun registerByEmailCode(
        username: String,
        password: String,
        email: String,
        emailCode: String,
        nickname: String?,
        qq: String?
    ): Result<AuthUser> = registerByEmailCodeRequest(email, emailCode, username, password, nickname, qq)

    /**
     * Same flow as sendRegisterEmailCode against the forgot-password endpoint; an AuthApiException
     * from a non-2xx reply may carry code and resendAfter for the caller.
     */
    suspend fun sendForgotPasswordEmailCode(email: String): Result<AuthCodeSendResult> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val endpoint = forgotPasswordSendCodeUrl
            val jsonBody = mapOf("email" to email)
                .filterValues { it != null }
                .let { gson.toJson(it) }
            val request = Request.Builder()
                .url(endpoint)
                .method("POST", jsonBody.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            val resultBodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(body, response.code)
                }
                body
            }

            val result = gson.fromJson(resultBodyString, AuthCodeSendResult::class.java)
            if (!result.ok) {
                throw IllegalStateException(result.message?.takeIf { it.isNotBlank() } ?: resultBodyString)
            }
            result
        }
    }

    /**
     * Succeeds with a display string rather than a model: the server message when non-blank,
     * otherwise a fixed Chinese confirmation text.
     */
    suspend fun resetPasswordByEmailCode(
        email: String,
        emailCode: String,
        newPassword: String
    ): Result<String> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val endpoint = forgotPasswordResetUrl
            val jsonBody = mapOf(
                "email" to email,
                "email_code" to emailCode,
                "new_password" to newPassword
            ).filterValues { it != null }
                .let { gson.toJson(it) }

            val request = Request.Builder()
                .url(endpoint)
                .method("POST", jsonBody.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            val resultBodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(body, response.code)
                }
                body
            }

            // The reset reply is parsed as AuthActionResult, so only its ok flag and message are
            // used.
            val result = gson.fromJson(resultBodyString, AuthActionResult::class.java)
            if (!result.ok) {
                throw IllegalStateException(result.message?.takeIf { it.isNotBlank() } ?: resultBodyString)
            }
            // For example, a reply with ok true and an empty message yields the fixed text, while
            // ok true with message "done" yields "done".
            result.message?.takeIf { it.isNotBlank() } ?: "密码已重置，请重新登录"
        }
    }

    /**
     * On success returns the session token paired with the user; this class does not store the
     * token itself.
     */
    suspend fun login(username: String, password: String): Result<Pair<String, AuthUser>> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val endpoint = loginUrl
            val jsonBody = mapOf(
                "username" to username,
                "password" to password
            ).filterValues { it != null }
                .let { gson.toJson(it) }

            val request = Request.Builder()
                .url(endpoint)
                .method("POST", jsonBody.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            val bodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(body, response.code)
                }
                body
            }

            val result = gson.fromJson(bodyString, AuthLoginResult::class.java)
            val token = result.token
            val user = result.user
            // All three must hold: ok true, a non-blank token and a non-null user. For example, ok
            // true with an empty token still fails, using the server message or else the raw body.
            if (!result.ok || token.isNullOrBlank() || user == null) {
                throw IllegalStateException(result.message?.takeIf { it.isNotBlank() } ?: bodyString)
            }
            token to user
        }
    }

    /**
     * Nulls are removed by putJson before encoding, so only the fields passed as non-null reach
     * the server; an empty string is not null and is sent as-is.
     */
    suspend fun updateProfile(
        email: String?,
        nickname: String?,
        avatar: String?,
        qq: String?
    ): Result<AuthUser> = withContext(Dispatchers.IO) {
        // putJson blocks, so the surrounding withContext keeps it off the caller's thread; the
        // lambda runs inside putJson's runCatching, so its throw becomes Result.failure.
        return@withContext putJson(
            url = updateProfileUrl,
            body = mapOf(
                "email" to email,
                "nickname" to nickname,
                "avatar" to avatar,
                "qq" to qq
            )
        ) { body ->
            val result = gson.fromJson(body, AuthLoginResult::class.java)
            if (!result.ok || result.user == null) {
                throw IllegalStateException(result.message?.takeIf { it.isNotBlank() } ?: body)
            }
            result.user
        }
    }

    suspend fun uploadAvatar(context: Context, uri: Uri): Result<AuthUser> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val contentResolver = context.contentResolver
            // getType can return null for URIs the resolver cannot type; null and blank both fall
            // back to image/jpeg.
            val mimeType = contentResolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }
            // Takes the last path segment, keeps what follows its last '/' and drops the last
            // extension. For example, "photo.png" becomes "photo" and is sent as "photo.jpg" with
            // the resolved MIME type as the part's content type.
            val fileName = uri.lastPathSegment
                ?.substringAfterLast('/')
                ?.substringBeforeLast('.')
                .orEmpty()
                .ifBlank {
                    // Used only when no usable name remains. The name is "avatar_" plus the
                    // current time in yyyyMMdd_HHmmss form, formatted with Locale.CHINA so the
                    // digits do not vary with the device locale.
                    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
                    "avatar_${timestamp.format(Date())}"
                }
            // Reads the whole file into memory. A null stream from the resolver ends the call with
            // an IllegalStateException through error(), which runCatching turns into a failure.
            val fileBytes = contentResolver.openInputStream(uri)?.use { input ->
                input.readBytes()
            } ?: error("无法读取头像文件")

            // A single multipart form part named "file" carries the image bytes.
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    "$fileName.jpg",
                    fileBytes.toRequestBody(mimeType.toMediaType())
                )
                .build()

            val request = Request.Builder()
                .url(avatarUploadUrl)
                .post(requestBody)
                .build()

            // Unlike the JSON calls, parsing happens inside use, and the user is returned directly
            // from the block.
            OkHttpProvider.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(body, response.code)
                }
                val result = gson.fromJson(body, AuthLoginResult::class.java)
                if (!result.ok || result.user == null) {
                    throw IllegalStateException(result.message?.takeIf { it.isNotBlank() } ?: body)
                }
                result.user
            }
        }
    }

    /**
     * The name and ID number are posted as JSON; the parsed RealnameVerifyResult is returned whole
     * once its ok flag is true.
     */
    suspend fun verifyRealname(name: String, idNo: String): Result<RealnameVerifyResult> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val endpoint = realnameVerifyUrl
            val jsonBody = mapOf(
                "name" to name,
                "idNo" to idNo
            ).filterValues { it != null }
                .let { gson.toJson(it) }

            val request = Request.Builder()
                .url(endpoint)
                .method("POST", jsonBody.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            val resultBodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(body, response.code)
                }
                body
            }

            val result = gson.fromJson(resultBodyString, RealnameVerifyResult::class.java)
            if (!result.ok) {
                throw IllegalStateException(result.message?.takeIf { it.isNotBlank() } ?: resultBodyString)
            }
            result
        }
    }

    /**
     * A GET with no body; any session credential must come from the shared OkHttp client, since
     * none is added here.
     */
    suspend fun fetchCurrentUser(): Result<AuthUser> = withContext(Dispatchers.IO) {
        return@withContext runCatching {
            val endpoint = meUrl
            val request = Request.Builder()
                .url(endpoint)
                .get()
                .build()

            val resultBodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Throws a plain IllegalStateException with a mapped message, not an
                    // AuthApiException, so callers get no error code or resend delay from this
                    // call.
                    throw IllegalStateException(resolveAuthErrorMessage(body, response.code))
                }
                body
            }

            val result = gson.fromJson(resultBodyString, AuthMeResult::class.java)
            if (!result.ok || result.user == null) {
                // A missing user counts as failure even when ok is true; the fallback is a fixed
                // text, not the raw body.
                throw IllegalStateException(result.message?.takeIf { it.isNotBlank() } ?: "获取用户信息失败")
            }
            result.user
        }
    }

    /**
     * A generic helper for any HTTP method. It is not suspend and blocks, so it must be called
     * from a background context. The request is built outside runCatching, so an invalid URL
     * throws instead of returning a failure.
     */
    private fun <T> sendJson(
        method: String,
        url: String,
        body: Map<String, Any?>,
        parse: (String) -> T
    ): Result<T> {
        val endpoint = url
        val jsonBody = body.filterValues { it != null }.let { gson.toJson(it) }
        val request = Request.Builder()
            .url(endpoint)
            .method(method, jsonBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return runCatching {
            val resultBodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(responseBody, response.code)
                }
                responseBody
            }
            parse(resultBodyString)
        }
    }

    /**
     * Same pattern as sendJson with PUT fixed. The parse lambda's exceptions become
     * Result.failure, and non-2xx replies become AuthApiException.
     */
    private fun <T> putJson(
        url: String,
        body: Map<String, Any?>,
        parse: (String) -> T
    ): Result<T> {
        val endpoint = url
        val jsonBody = body.filterValues { it != null }.let { gson.toJson(it) }
        val request = Request.Builder()
            .url(endpoint)
            .method("PUT", jsonBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return runCatching {
            val resultBodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(bodyString, response.code)
                }
                bodyString
            }
            parse(resultBodyString)
        }
    }

    /**
     * Extends IllegalStateException, so callers that catch or check for IllegalStateException also
     * see it. code and resendAfter are null unless the error body carried them, and httpCode is
     * always set by resolveAuthApiException.
     */
    class AuthApiException(
        override val message: String,
        val code: String? = null,
        val resendAfter: Int? = null,
        val httpCode: Int? = null
    ) : IllegalStateException(message)

    // Maps known token/account error codes to user-facing messages, falling back to the server message or HTTP status.
    private fun resolveAuthErrorMessage(raw: String, httpCode: Int): String {
        /**
         * Any parse error yields null, and so does an empty body, which Gson reads as null; both
         * cases fall through to "HTTP <status>".
         */
        val directResult = runCatching {
            gson.fromJson(raw, AuthProfileResult::class.java)
        }.getOrNull()
        /**
         * Trimmed and compared ignoring case, so " token_expired " matches TOKEN_EXPIRED.
         */
        val finalCode = directResult?.code?.trim().orEmpty()
        val finalMessage = directResult?.message?.trim().orEmpty()

        /**
         * Known codes take priority over the server's own message. For example, code TOKEN_INVALID
         * with message "bad" gives the fixed re-login text, not "bad".
         */
        return when {
            finalCode.equals("TOKEN_MISSING", ignoreCase = true) -> "请先登录"
            finalCode.equals("TOKEN_INVALID", ignoreCase = true) ||
                finalCode.equals("TOKEN_EXPIRED", ignoreCase = true) -> "登录已失效，请重新登录"
            finalCode.equals("ACCOUNT_NOT_FOUND", ignoreCase = true) -> "账号不存在，请重新登录"
            finalCode.equals("ACCOUNT_DISABLED", ignoreCase = true) -> "账号已禁用"
            finalMessage.isNotEmpty() -> finalMessage
            else -> "HTTP $httpCode"
        }
    }

    // Tries the code-send shape first (carries code/resendAfter), then the profile shape for a message.
    private fun resolveAuthApiException(raw: String, httpCode: Int): AuthApiException {
        // The code-send model is tried first because it carries code and resendAfter, which end up
        // on the exception.
        val directResult = runCatching {
            gson.fromJson(raw, AuthCodeSendResult::class.java)
        }.getOrNull()
        // If the first shape has no non-blank message, the body is parsed again as
        // AuthProfileResult just for its message. A failure of that parse also counts as no
        // message.
        val directMessage = directResult?.message?.takeIf { it.isNotBlank() }
            ?: runCatching {
                gson.fromJson(raw, AuthProfileResult::class.java).message
            }.getOrNull()?.takeIf { it.isNotBlank() }

        // For example, a 429 reply whose parsed body has resendAfter 60 and a blank message gives
        // an exception with message "HTTP 429", resendAfter 60 and httpCode 429.
        return AuthApiException(
            message = directMessage ?: "HTTP $httpCode",
            code = directResult?.code,
            resendAfter = directResult?.resendAfter,
            httpCode = httpCode
        )
    }

    /**
     * POST variant of the same helper. It blocks and is called from registerByEmailCodeRequest
     * inside withContext(Dispatchers.IO).
     */
    private fun <T> postJson(
        url: String,
        body: Map<String, Any?>,
        parse: (String) -> T
    ): Result<T> {
        val endpoint = url
        val jsonBody = body.filterValues { it != null }.let { gson.toJson(it) }
        val request = Request.Builder()
            .url(endpoint)
            .method("POST", jsonBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return runCatching {
            val resultBodyString = OkHttpProvider.client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw resolveAuthApiException(responseBody, response.code)
                }
                responseBody
            }
            parse(resultBodyString)
        }
    }

    private suspend fun registerByEmailCodeRequest(
        email: String,
        emailCode: String,
        username: String,
        password: String,
        nickname: String?,
        qq: String?
    ): Result<AuthUser> = withContext(Dispatchers.IO) {
        // buildMap infers Map<String, String> from the puts. Optional fields are added only when
        // non-null and non-blank, so "" for nickname or qq is omitted rather than sent.
        val payload =
            buildMap {
                put("email", email)
                put("email_code", emailCode)
                put("username", username)
                put("password", password)
                put("ckid", "YOUR_CKID")
                nickname?.takeIf { it.isNotBlank() }?.let { put("nickname", it) }
                qq?.takeIf { it.isNotBlank() }?.let { put("qq", it) }
            }
        // The result is parsed as AuthRegisterResult. error() inside the lambda throws
        // IllegalStateException, which postJson's runCatching returns as a failure.
        postJson(registerByEmailCodeUrl, payload) { raw ->
            val parsed = gson.fromJson(raw, AuthRegisterResult::class.java)
            if (parsed.ok && parsed.user != null) {
                parsed.user
            } else {
                error(parsed.message?.takeIf { it.isNotBlank() } ?: raw)
            }
        }
    }

    /**
     * Unlike updateProfile, this builds the map without nulls itself and parses the reply as
     * AuthProfileResult.
     */
    private suspend fun updateProfileRequest(
        email: String?,
        nickname: String?,
        avatar: String?,
        qq: String?
    ): Result<AuthUser> = withContext(Dispatchers.IO) {
        val payload =
            buildMap<String, String?> {
                email?.let { put("email", it) }
                nickname?.let { put("nickname", it) }
                avatar?.let { put("avatar", it) }
                qq?.let { put("qq", it) }
            }
        putJson(updateProfileUrl, payload) { raw ->
            val parsed = gson.fromJson(raw, AuthProfileResult::class.java)
            if (parsed.ok && parsed.user != null) {
                parsed.user
            } else {
                error(parsed.message?.takeIf { it.isNotBlank() } ?: raw)
            }
        }
    }

    private suspend fun uploadAvatarRequest(
        context: Context,
        uri: Uri
    ): Result<AuthUser> = withContext(Dispatchers.IO) {
        // The token only gates the call: if it is absent or blank, a failure returns before the
        // file is read or any request is sent. The token is not added to the request here.
        val appCtx = context.applicationContext
        // Uploading requires a signed-in business user session
        AppPreferences(appCtx)
            .userSessionToken
            ?.takeIf { it.isNotBlank() }
            ?: return@withContext Result.failure(IllegalStateException("请先使用业务用户账号登录后再上传头像"))

        val resolver = context.contentResolver
        val bytes =
            resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext Result.failure(IllegalStateException("无法读取图片"))
        // Unlike uploadAvatar, a blank but non-null MIME type is kept as-is and not replaced with
        // image/jpeg.
        val mime = resolver.getType(uri) ?: "image/jpeg"
        // The MIME type picks the part's filename extension. Any type not listed, for example
        // image/heic, is named avatar.jpg while keeping its own content type.
        val ext =
            when (mime) {
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                "image/vnd.microsoft.icon",
                "image/x-icon" -> "ico"
                else -> "jpg"
            }
        val body = bytes.toRequestBody(mime.toMediaType())
        val multipart =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "avatar.$ext", body)
                .build()

        val request =
            Request.Builder()
                .url(avatarUploadUrl)
                .post(multipart)
                .build()

        OkHttpProvider.client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Parsed before the status check, so an error reply's message can be used; a parse
            // failure is kept in the Result, not thrown.
            val parsed = kotlin.runCatching { gson.fromJson(raw, AuthProfileResult::class.java) }
            if (!response.isSuccessful) {
                // On non-2xx the server message wins; otherwise the failure text is the status
                // code followed by the raw body.
                return@use Result.failure<AuthUser>(
                    IllegalStateException(
                        parsed.getOrNull()?.message?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code} $raw"
                    )
                )
            }
            // A 2xx reply that Gson cannot parse returns a format-error failure that includes the
            // raw body.
            val profile =
                parsed.getOrElse {
                    return@use Result.failure<AuthUser>(IllegalStateException("头像上传返回格式异常：$raw"))
                }
            if (profile.ok && profile.user != null) {
                Result.success(profile.user!!)
            } else {
                Result.failure<AuthUser>(
                    IllegalStateException(profile.message?.takeIf { it.isNotBlank() } ?: raw)
                )
            }
        }
    }

    companion object {
        /**
         * Content type shared by all JSON request bodies; UTF-8 is stated explicitly.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
