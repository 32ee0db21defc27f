package com.selbevex.bavoice.data

import com.selbevex.bavoice.data.model.AuthProfileResult
import com.selbevex.bavoice.data.model.AuthUser
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun UserAuthRepository.updateProfileRequest(
  email: String?,
  nickname: String?,
  avatar: String?,
  qq: String?
): Result<AuthUser> = withContext(Dispatchers.IO) {
  val payload =
    buildMap<String, String?> {
      // A null argument leaves its field out; a blank string is still sent, unlike in
      // registration.
      email?.let { put("email", it) }
      nickname?.let { put("nickname", it) }
      avatar?.let { put("avatar", it) }
      qq?.let { put("qq", it) }
    }.filterValues { it != null }
  val request =
    Request.Builder()
      .url(updateProfileUrl)
      .method("PUT", gson.toJson(payload).toRequestBody(UserAuthRepository.JSON_MEDIA_TYPE))
      .build()
  // Any exception, a non-2xx code, or a reply lacking ok or a user yields a failed Result instead
  // of throwing.
  runCatching {
    OkHttpProvider.client.newCall(request).execute().use { response ->
      val raw = response.body?.string().orEmpty()
      if (!response.isSuccessful) {
        throw resolveAuthApiException(raw, response.code)
      }
      val parsed = gson.fromJson(raw, AuthProfileResult::class.java)
      if (parsed.ok && parsed.user != null) {
        parsed.user
      } else {
        error(parsed.message?.takeIf { it.isNotBlank() } ?: raw)
      }
    }
  }
}
