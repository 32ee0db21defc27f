package com.selbevex.bavoice.data

import com.selbevex.bavoice.data.model.ResourcePackDetailDto
import com.selbevex.bavoice.data.model.ResourcePackUpdateResponse
import com.selbevex.bavoice.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 更新资源包元数据：仅发送非空字段。 */
suspend fun UserResourcePackRepository.updateMeta(
    packName: String?,
    packCode: String?,
    introduction: String?,
    packId: Int,
): Result<ResourcePackDetailDto> = withContext(Dispatchers.IO) {
    runCatching {
        // Null arguments are left out of the JSON body. An empty string is still sent as a value.
        val map = mutableMapOf<String, String>()
        packName?.let { map["pack_name"] = it }
        packCode?.let { map["pack_code"] = it }
        introduction?.let { map["introduction"] = it }
        val url = base("/api/resource-packs/$packId")
        val body = gson.toJson(map).toRequestBody(UserResourcePackRepository.JSON_MEDIA_TYPE)
        val req = Request.Builder().url(url).put(body).build()
        // The body is read inside use, so the response is closed before parsing. A non-2xx status
        // throws with that body and code.
        val text = OkHttpProvider.client.newCall(req).execute().use { r ->
            val t = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw failFromBody(t, r.code)
            t
        }
        val parsed = gson.fromJson(text, ResourcePackUpdateResponse::class.java)
        // An HTTP success with ok=false still fails. A blank message is replaced by "ok=false".
        if (!parsed.ok) throw IllegalStateException(parsed.message?.takeIf { it.isNotBlank() } ?: "ok=false")
        parsed.data
    }
}
