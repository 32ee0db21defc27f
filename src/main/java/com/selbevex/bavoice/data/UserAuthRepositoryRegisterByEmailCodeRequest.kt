package com.selbevex.bavoice.data

import com.selbevex.bavoice.data.model.AuthRegisterResult
import com.selbevex.bavoice.data.model.AuthUser
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun UserAuthRepository.registerByEmailCodeRequest(
  email: String,
  emailCode: String,
  username: String,
  password: String,
  nickname: String?,
  qq: String?
): Result<AuthUser> = withContext(Dispatchers.IO) {
  val payload =
    buildMap {
      put("email", email)
      put("email_code", emailCode)
      put("username", username)
      put("password", password)
      put("ckid", "YOUR_CKID")
      // Blank nickname or qq is left out rather than sent as an empty string.
      nickname?.takeIf { it.isNotBlank() }?.let { put("nickname", it) }
      qq?.takeIf { it.isNotBlank() }?.let { put("qq", it) }
    }.filterValues { it != null }
  val request =
    Request.Builder()
      .url(registerByEmailCodeUrl)
      .method("POST", gson.toJson(payload).toRequestBody(UserAuthRepository.JSON_MEDIA_TYPE))
      .build()
  // Network errors, non-2xx codes and a reply lacking ok or a user all become a failed Result.
  runCatching {
    OkHttpProvider.client.newCall(request).execute().use { response ->
      val raw = response.body?.string().orEmpty()
      if (!response.isSuccessful) {
        throw resolveAuthApiException(raw, response.code)
      }
      val parsed = gson.fromJson(raw, AuthRegisterResult::class.java)
      if (parsed.ok && parsed.user != null) {
        parsed.user
      } else {
        // Uses the raw body when the server message is missing or blank.
        error(parsed.message?.takeIf { it.isNotBlank() } ?: raw)
      }
    }
  }
}
