package com.selbevex.bavoice.data

import android.content.Context
import android.net.Uri
import com.selbevex.bavoice.data.model.AuthProfileResult
import com.selbevex.bavoice.data.model.AuthUser
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun UserAuthRepository.uploadAvatarRequest(
  context: Context,
  uri: Uri
): Result<AuthUser> = withContext(Dispatchers.IO) {
  // The session is checked before the image is read, so a signed-out user's file is never opened.
  // Read or network I/O errors are thrown, not returned as a failure.
  val appCtx = context.applicationContext
  // Uploading requires a signed-in business user session
  AppPreferences(appCtx)
    .getUserSessionToken()
    ?.takeIf { it.isNotBlank() }
    ?: return@withContext Result.failure(IllegalStateException("请先使用业务用户账号登录后再上传头像"))

  val resolver = context.contentResolver
  val bytes =
    resolver.openInputStream(uri)?.use { it.readBytes() }
      ?: return@withContext Result.failure(IllegalStateException("无法读取图片"))
  // Unknown types default to image/jpeg, and any type not listed gets the file name avatar.jpg.
  val mime = resolver.getType(uri) ?: "image/jpeg"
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
    // Parsed before the status check so an error reply's server message can be used; a parse
    // failure is kept in the Result, not thrown.
    val parsed = kotlin.runCatching { gson.fromJson(raw, AuthProfileResult::class.java) }
    if (!response.isSuccessful) {
      return@use Result.failure<AuthUser>(
        IllegalStateException(
          parsed.getOrNull()?.message?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code} $raw"
        )
      )
    }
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
