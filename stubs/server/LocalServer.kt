// Stand-in for the app's server, no part of the app: a small in-memory HTTP JSON server on 127.0.0.1
// (JDK HttpServer + Gson), started in-process by tests and by the start command (LocalServerMain).
// It answers the paths, parameters and JSON fields the app's repositories use, from its own state.
package com.selbevex.bavoice.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import kotlin.random.Random

class LocalServer {
    class Academy(val id: Int, val name: String, val code: String, val logo: String?, val introduction: String?) {
        var studentsVersion = 1
    }
    class Student(val id: Int, val academyId: Int, val name: String, val code: String, val avatar: String?,
                  val introduction: String?, val resourcePackage: String, val resourceUrl: String, val createdAt: String)
    class User(val id: Long, val username: String, var password: String, var email: String?, var nickname: String?,
               var qq: String?, val createdAt: String) {
        var avatar: String? = null
        var updatedAt = createdAt
        var realnameName: String? = null
        var realnameIdNoMasked: String? = null
        var realnameCheckedAt: String? = null
    }
    class Pack(val id: Int, val userId: Long, var name: String, var code: String, var introduction: String?,
               var cover: String?, var zip: ByteArray, var fileName: String, val createdAt: String) {
        var updatedAt = createdAt
        /** none, pending, approved or rejected. */
        var reviewStatus = "pending"
        var reviewNote: String? = null
        var storeListed = 0
        var viewCount = 0
        val likes = mutableSetOf<Long>()
    }
    class Comment(val id: Int, val packId: Int, val userId: Long, val content: String, val createdAt: String)
    class Version(val id: Int, val name: String, val code: Long, val changelog: String, val createdAt: String, val bytes: ByteArray) {
        val packageName get() = "BAVoice-$name.apk"
    }
    class Part(val fileName: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }
    private class Code(val code: String, val sentAt: Long)
    private class Fail(val status: Int, message: String, val code: String? = null, val extra: Map<String, Any?> = emptyMap()) :
        Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    val clientName = "BAVoice"
    val clientPublicId = "bavoice-client"
    var academyListVersion = 1
    /** Seconds before another e-mail code may be sent to the same address for the same purpose. */
    var resendAfterSeconds = 60
    var forceUpdateMinVersionCode = 0L
    var forceUpdateRequired = false

    val academies = mutableListOf<Academy>()
    val students = mutableListOf<Student>()
    val users = mutableMapOf<Long, User>()
    val packs = mutableListOf<Pack>()
    val comments = mutableListOf<Comment>()
    val versions = mutableListOf<Version>()
    val banners = mutableListOf<MutableMap<String, Any?>>()
    val announcements = mutableListOf<MutableMap<String, Any?>>()
    val roles = mutableListOf<MutableMap<String, Any?>>()
    val contacts = mutableListOf<MutableMap<String, Any?>>()
    /** Link sets by public id; the client's own set is the one under [clientPublicId]. */
    val linkSets = mutableMapOf<String, Pair<String, MutableList<MutableMap<String, Any?>>>>()
    /** Static files (logos, avatars, covers, student packs) by relative path. */
    val files = mutableMapOf<String, ByteArray>()
    val clientTokens = mutableSetOf<String>()
    private val sessions = mutableMapOf<String, Long>()
    private val expiredSessions = mutableSetOf<String>()
    private val codes = mutableMapOf<Pair<String, String>, Code>()
    private var nextId = 1

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    lateinit var baseUrl: String
        private set

    init {
        // The app's built-in academy for imported and self-made packs, with no students of its own.
        addAcademy("Userimport", "用户导入")
    }

    fun start(): LocalServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        executor = Executors.newCachedThreadPool().also { server.executor = it }
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        baseUrl = "http://127.0.0.1:${server.address.port}"
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
    }

    // ── operator's seeding ─────────────────────────────────────────────────────────────

    @Synchronized
    fun addAcademy(code: String, name: String, introduction: String? = null, logoPng: ByteArray? = null): Academy {
        val logo = logoPng?.let { putFile("files/academies/$code/logo.png", it) }
        academyListVersion++
        return Academy(nextId++, name, code, logo, introduction).also { academies += it }
    }

    /** Adds a student with its voice pack zip; the academy's students version and the list version change. */
    @Synchronized
    fun addStudent(academyCode: String, code: String, name: String, packZip: ByteArray, introduction: String? = null): Student {
        val a = academies.first { it.code == academyCode }
        val dir = "files/students/$academyCode"
        val avatar = zipEntry(packZip) { it.substringAfterLast('/').matches(Regex("(?i)Avatar.*\\.png")) }
            ?.let { putFile("$dir/$code/Avatar.png", it) }
        val zipPath = putFile("$dir/$code.zip", packZip)
        a.studentsVersion++
        academyListVersion++
        return Student(nextId++, a.id, name, code, avatar, introduction, "$code.zip", zipPath, now())
            .also { students += it }
    }

    @Synchronized
    fun addUser(username: String, password: String, email: String?, nickname: String? = null, qq: String? = null): User =
        User(nextId++.toLong(), username, password, email, nickname, qq, now()).also { users[it.id] = it }

    /** Logs [user] in as the app would and returns the session token. */
    @Synchronized
    fun sessionFor(user: User): String = UUID.randomUUID().toString().also { sessions[it] = user.id }

    /** Every session issued so far answers TOKEN_EXPIRED from now on. */
    @Synchronized
    fun expireSessions() {
        expiredSessions += sessions.keys
        sessions.clear()
    }

    /** The last e-mail code sent to [email] for [purpose] ("register" or "reset"); no mail is sent. */
    @Synchronized
    fun emailCode(email: String, purpose: String = "register"): String? = codes[purpose to email]?.code

    @Synchronized
    fun addPack(owner: User, name: String, code: String, zip: ByteArray, introduction: String? = null,
                coverPng: ByteArray? = null, approved: Boolean = true): Pack {
        val p = Pack(nextId++, owner.id, name, code, introduction, null, zip, "$code.zip", now())
        coverPng?.let { p.cover = putFile("files/covers/${p.id}.png", it) }
        if (approved) review(p, true, null)
        return p.also { packs += it }
    }

    /** The operator's review: approval also lists the pack in the store. */
    @Synchronized
    fun review(pack: Pack, approve: Boolean, note: String?) {
        pack.reviewStatus = if (approve) "approved" else "rejected"
        pack.reviewNote = note
        pack.storeListed = if (approve) 1 else 0
    }

    @Synchronized
    fun addComment(pack: Pack, user: User, content: String): Comment =
        Comment(nextId++, pack.id, user.id, content, now()).also { comments += it }

    @Synchronized
    fun addVersion(name: String, code: Long, changelog: String): Version =
        Version(nextId++, name, code, changelog, now(), "BAVoice $name $code".toByteArray()).also { versions += it }

    @Synchronized
    fun addBanner(title: String, subtitle: String?, imagePng: ByteArray?, targetUrl: String?, sortOrder: Int = 0) {
        val id = nextId++
        banners += linkedMapOf("id" to id, "client_id" to CLIENT_ID, "image_url" to imagePng?.let { putFile("files/banners/$id.png", it) },
            "title" to title, "subtitle" to subtitle, "target_url" to targetUrl, "hidden" to 0, "sort_order" to sortOrder,
            "created_at" to now(), "updated_at" to now())
    }

    @Synchronized
    fun addAnnouncement(title: String, content: String, author: String = "管理员") {
        announcements += linkedMapOf("id" to nextId++, "title" to title, "content" to content, "author" to author,
            "client" to clientName, "created_at" to now())
    }

    @Synchronized
    fun addLink(title: String, targetUrl: String, content: String? = null, setPublicId: String = clientPublicId, setName: String = "常用链接") {
        val set = linkSets.getOrPut(setPublicId) { setName to mutableListOf() }
        set.second += linkedMapOf("id" to nextId++, "title" to title, "content" to content, "icon" to null, "hidden" to 0,
            "redirect_mode" to "direct", "entry_urls" to mapOf("entry" to targetUrl, "direct" to targetUrl),
            "entry_url" to targetUrl, "target_url" to targetUrl)
    }

    @Synchronized
    fun addRole(fields: Map<String, Any?>, sortOrder: Int = 0) {
        roles += linkedMapOf<String, Any?>("id" to nextId++, "client_id" to CLIENT_ID, "hidden" to 0, "sort_order" to sortOrder).apply { putAll(fields) }
    }

    @Synchronized
    fun addContact(type: String, label: String, valueText: String, fields: Map<String, Any?> = emptyMap(), sortOrder: Int = 0) {
        contacts += linkedMapOf<String, Any?>("id" to nextId++, "client_id" to CLIENT_ID, "contact_type" to type, "label" to label,
            "value_text" to valueText, "hidden" to 0, "sort_order" to sortOrder, "created_at" to now(), "updated_at" to now())
            .apply { putAll(fields) }
    }

    @Synchronized
    fun putFile(path: String, bytes: ByteArray): String = path.also { files[it] = bytes }

    // ── HTTP ───────────────────────────────────────────────────────────────────────────

    private inner class Req(val ex: HttpExchange, val g: List<String> = emptyList()) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        val body: ByteArray = ex.requestBody.readBytes()
        val json: JsonObject by lazy {
            runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
        }
        val parts: Map<String, Part> by lazy { multipart() }
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun str(key: String): String? = json.get(key)?.takeUnless { it.isJsonNull }?.asString
        fun <T> page(all: List<T>): Pair<List<T>, Int> {
            val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val size = query["page_size"]?.toIntOrNull()?.coerceIn(1, 200) ?: 20
            return all.drop((page - 1) * size).take(size) to all.size
        }
        fun pagination(total: Int) = mapOf("page" to (query["page"]?.toIntOrNull() ?: 1), "size" to (query["page_size"]?.toIntOrNull() ?: 20), "total" to total)

        private fun multipart(): Map<String, Part> {
            val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
                ?: return emptyMap()
            return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
                val headEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
                val head = String(chunk.substring(0, headEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                val name = Regex("(?<!file)name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                name to Part(fileName, chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }.toMap()
        }
    }

    private val routes = mutableListOf<Triple<String, Regex, Req.() -> Reply>>()

    private fun on(method: String, path: String, handler: Req.() -> Reply) {
        routes += Triple(method, Regex(path), handler)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path
            val route = routes.firstNotNullOfOrNull { (m, rx, h) ->
                rx.matchEntire(path)?.takeIf { m == ex.requestMethod }?.let { h to it.groupValues.drop(1) }
            }
            if (route != null) {
                val req = Req(ex, route.second)
                synchronized(this) { route.first(req) }
            } else {
                val req = Req(ex)
                val file = synchronized(this) { files[path.trimStart('/')] }
                if (file == null || req.method != "GET") throw Fail(404, "资源不存在", "NOT_FOUND")
                req.download(file, contentType(path), null)
            }
        } catch (f: Fail) {
            json(f.status, linkedMapOf<String, Any?>("ok" to false, "message" to f.message, "code" to f.code).apply { putAll(f.extra) })
        } catch (e: Exception) {
            json(500, mapOf("ok" to false, "message" to (e.message ?: e.toString())))
        }
        ex.responseHeaders["Content-Type"] = reply.type
        reply.headers.forEach { (k, v) -> ex.responseHeaders[k] = v }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun json(status: Int, map: Map<String, Any?>) =
        Reply(status, gson.toJson(map).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun ok(vararg pairs: Pair<String, Any?>) =
        json(200, linkedMapOf<String, Any?>("ok" to true, "message" to "").apply { putAll(pairs) })

    /** Sends bytes whole, or from `Range: bytes=N-[M]` as 206 with Content-Range. */
    private fun Req.download(data: ByteArray, type: String, fileName: String?): Reply {
        val headers = mutableMapOf("Accept-Ranges" to "bytes")
        fileName?.let { headers["Content-Disposition"] = "attachment; filename=\"$it\"" }
        val range = header("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            ?: return Reply(200, data, type, headers)
        val from = range.groupValues[1].toLong()
        if (from >= data.size) return Reply(416, ByteArray(0), type, headers + ("Content-Range" to "bytes */${data.size}"))
        val to = (range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(data.size - 1L)
        headers["Content-Range"] = "bytes $from-$to/${data.size}"
        return Reply(206, data.copyOfRange(from.toInt(), to.toInt() + 1), type, headers)
    }

    private fun Req.client() {
        val token = header("X-Client-Token")?.trim().orEmpty()
        if (token.isEmpty()) throw Fail(401, "缺少客户端令牌", "TOKEN_MISSING")
        if (token !in clientTokens) throw Fail(401, "客户端令牌无效", "TOKEN_INVALID")
    }

    private fun Req.user(): User {
        val token = header("Authorization")?.trim()?.removePrefix("Bearer")?.trim().orEmpty()
        if (token.isEmpty()) throw Fail(401, "请先登录", "TOKEN_MISSING")
        if (token in expiredSessions) throw Fail(401, "登录已过期", "TOKEN_EXPIRED")
        return sessions[token]?.let { users[it] } ?: throw Fail(401, "登录无效", "TOKEN_INVALID")
    }

    private fun Req.userOrNull(): User? = runCatching { user() }.getOrNull()

    init {
        on("POST", "/api/app/token/exchange") {
            ok("client_bearer" to UUID.randomUUID().toString().also { clientTokens += it })
        }

        // accounts
        on("POST", "/api/auth/userLogin") {
            val u = users.values.firstOrNull { it.username == str("username")?.trim() && it.password == str("password") }
                ?: throw Fail(401, "用户名或密码错误", "BAD_CREDENTIALS")
            ok("message" to "登录成功", "token" to sessionFor(u), "user" to userJson(u))
        }
        on("POST", "/api/auth/register/email-code/send") { sendCode("register") }
        on("POST", "/api/auth/password/forgot/send-code") { sendCode("reset") }
        on("POST", "/api/auth/register/by-email-code") {
            val email = str("email")?.trim().orEmpty()
            val username = str("username")?.trim().orEmpty()
            if (username.isEmpty() || str("password").isNullOrEmpty()) throw Fail(400, "请填写用户名和密码")
            if (users.values.any { it.username == username }) throw Fail(409, "用户名已存在", "USERNAME_TAKEN")
            if (users.values.any { it.email.equals(email, true) }) throw Fail(409, "该邮箱已注册", "EMAIL_TAKEN")
            useCode("register", email, str("email_code"))
            val u = addUser(username, str("password")!!, email, str("nickname"), str("qq"))
            ok("message" to "注册成功", "user_id" to u.id, "bound_client_id" to CLIENT_ID, "user" to userJson(u))
        }
        on("POST", "/api/auth/password/forgot/reset") {
            val email = str("email")?.trim().orEmpty()
            val password = str("new_password")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "请填写新密码")
            useCode("reset", email, str("email_code"))
            val u = users.values.first { it.email.equals(email, true) }
            u.password = password
            sessions.values.removeAll { it == u.id }
            ok("message" to "密码已重置，请重新登录")
        }
        on("GET", "/api/auth/me") { ok("user" to userJson(user())) }
        on("PUT", "/api/auth/updateProfile") {
            val u = user()
            if (json.has("email")) u.email = str("email")
            if (json.has("nickname")) u.nickname = str("nickname")
            if (json.has("avatar")) u.avatar = str("avatar")
            if (json.has("qq")) u.qq = str("qq")
            u.updatedAt = now()
            ok("message" to "资料已更新", "user" to userJson(u))
        }
        on("POST", "/api/auth/avatarUpload") {
            val u = user()
            val file = parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: throw Fail(400, "请选择头像文件")
            val ext = file.fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() } ?: "jpg"
            u.avatar = putFile("files/avatars/${u.id}_${nextId++}.$ext", file.bytes)
            u.updatedAt = now()
            ok("message" to "头像已更新", "user" to userJson(u))
        }
        on("POST", "/api/auth/realname/verify") {
            val u = user()
            val name = str("name")?.trim().orEmpty()
            val idNo = str("idNo")?.trim()?.uppercase().orEmpty()
            val verified = name.isNotEmpty() && idNo.matches(Regex("\\d{17}[\\dX]"))
            if (verified) {
                u.realnameName = name
                u.realnameIdNoMasked = idNo.take(3) + "*".repeat(11) + idNo.takeLast(4)
                u.realnameCheckedAt = now()
            }
            val msg = if (verified) "实名认证通过" else "姓名或身份证号不正确"
            ok("message" to msg, "verified" to verified, "user" to userJson(u), "provider" to mapOf("message" to msg))
        }

        // academies and students
        on("GET", "/api/app/academies/listVersion") { client(); ok("academy_list_version" to academyListVersion) }
        on("GET", "/api/app/academies") {
            client()
            val (items, total) = page(ordered(academies) { it.id })
            ok("academy_list_version" to academyListVersion, "data" to items.map(::academyJson), "total" to total)
        }
        on("GET", "/api/app/academies/([^/]+)") { client(); ok("data" to academyJson(academy(g[0]))) }
        on("GET", "/api/app/academies/([^/]+)/students") {
            client()
            val a = academy(g[0])
            val (items, total) = page(ordered(students.filter { it.academyId == a.id }) { it.id })
            ok("public_id" to clientPublicId, "academy_list_version" to academyListVersion, "academy_version" to a.studentsVersion,
                "academy" to academyJson(a), "data" to items.map(::studentJson), "total" to total)
        }

        // store
        on("GET", "/api/app/store/userPacks") {
            client()
            val viewer = userOrNull()
            val (items, total) = page(packs.filter { it.storeListed == 1 && it.reviewStatus == "approved" }.sortedByDescending { it.id })
            ok("data" to items.map { packJson(it, viewer) }, "total" to total)
        }
        on("GET", "/api/app/store/userPacks/(\\d+)/download") {
            client()
            val p = packs.firstOrNull { it.id == g[0].toInt() && it.storeListed == 1 } ?: throw Fail(404, "资源包不存在", "NOT_FOUND")
            download(p.zip, "application/zip", downloadName(p))
        }
        on("POST", "/api/resource-packs/(\\d+)/view") {
            val u = user()
            val p = visiblePack(g[0], u)
            p.viewCount++
            interaction(p, u)
        }
        on("GET", "/api/resource-packs/(\\d+)/like") { val u = user(); interaction(visiblePack(g[0], u), u) }
        on("PUT", "/api/resource-packs/(\\d+)/like") { val u = user(); val p = visiblePack(g[0], u); p.likes += u.id; interaction(p, u) }
        on("DELETE", "/api/resource-packs/(\\d+)/like") { val u = user(); val p = visiblePack(g[0], u); p.likes -= u.id; interaction(p, u) }
        on("GET", "/api/resource-packs/(\\d+)/comments") {
            val p = visiblePack(g[0], user())
            val (items, total) = page(comments.filter { it.packId == p.id }.sortedByDescending { it.id })
            ok("data" to items.map(::commentJson), "total" to total)
        }
        on("POST", "/api/resource-packs/(\\d+)/comments") {
            val u = user()
            val p = visiblePack(g[0], u)
            val content = str("content")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "评论内容不能为空")
            val c = addComment(p, u, content)
            ok("message" to "评论成功", "data" to commentJson(c), "comment_count" to comments.count { it.packId == p.id })
        }
        on("DELETE", "/api/resource-packs/(\\d+)/comments/(\\d+)") {
            val u = user()
            val p = visiblePack(g[0], u)
            val c = comments.firstOrNull { it.id == g[1].toInt() && it.packId == p.id } ?: throw Fail(404, "评论不存在", "NOT_FOUND")
            if (c.userId != u.id) throw Fail(403, "只能删除自己的评论", "FORBIDDEN")
            comments -= c
            ok("message" to "已删除", "comment_count" to comments.count { it.packId == p.id })
        }

        // my packs
        on("GET", "/api/resource-packs") {
            val u = user()
            val (items, total) = page(packs.filter { it.userId == u.id }.sortedByDescending { it.id })
            ok("data" to items.map { packJson(it, u) }, "total" to total)
        }
        on("POST", "/api/resource-packs/upload") {
            val u = user()
            val zip = zipPart()
            val p = Pack(nextId++, u.id, "", "", null, null, zip.bytes, "", now())
            p.name = parts["pack_name"]?.text?.takeIf { it.isNotBlank() } ?: zip.fileName?.substringBeforeLast('.') ?: "资源包${p.id}"
            p.code = parts["pack_code"]?.text?.takeIf { it.isNotBlank() } ?: "pack${p.id}"
            p.introduction = parts["introduction"]?.text
            p.fileName = zip.fileName ?: "${p.code}.zip"
            parts["cover"]?.let { p.cover = putFile("files/covers/${p.id}_${nextId++}.png", it.bytes) }
            packs += p
            ok("message" to "上传成功，等待审核", "id" to p.id, "pack_code" to p.code, "resource_package" to p.fileName, "cover_image" to p.cover)
        }
        on("GET", "/api/resource-packs/(\\d+)") { ok("data" to packJson(ownPack(g[0], user()), null)) }
        on("PUT", "/api/resource-packs/(\\d+)") {
            val p = ownPack(g[0], user())
            str("pack_name")?.takeIf { it.isNotBlank() }?.let { p.name = it }
            str("pack_code")?.let { p.code = it }
            if (json.has("introduction")) p.introduction = str("introduction")
            if (json.has("store_listed")) {
                val listed = json.get("store_listed").asInt
                if (listed == 1 && p.reviewStatus != "approved") throw Fail(400, "资源包未通过审核")
                p.storeListed = listed
            }
            p.updatedAt = now()
            ok("message" to "已保存", "data" to packJson(p, null))
        }
        on("DELETE", "/api/resource-packs/(\\d+)") {
            val p = ownPack(g[0], user())
            packs -= p
            comments.removeAll { it.packId == p.id }
            ok("message" to "已删除")
        }
        on("PUT", "/api/resource-packs/(\\d+)/submit-review") {
            val p = ownPack(g[0], user())
            if (p.reviewStatus == "pending") throw Fail(409, "资源包正在审核中")
            p.reviewStatus = "pending"
            p.reviewNote = null
            ok("message" to "已提交审核")
        }
        on("POST", "/api/resource-packs/(\\d+)/replace") {
            val p = ownPack(g[0], user())
            val zip = zipPart()
            p.zip = zip.bytes
            zip.fileName?.let { p.fileName = it }
            parts["pack_name"]?.text?.takeIf { it.isNotBlank() }?.let { p.name = it }
            parts["pack_code"]?.text?.takeIf { it.isNotBlank() }?.let { p.code = it }
            parts["introduction"]?.let { p.introduction = it.text }
            parts["cover"]?.let { p.cover = putFile("files/covers/${p.id}_${nextId++}.png", it.bytes) }
            p.reviewStatus = "pending"
            p.storeListed = 0
            p.updatedAt = now()
            ok("message" to "已替换，等待审核", "id" to p.id, "pack_code" to p.code, "resource_package" to p.fileName, "cover_image" to p.cover)
        }
        on("POST", "/api/resource-packs/(\\d+)/cover") {
            val p = ownPack(g[0], user())
            val cover = parts["cover"]?.takeIf { it.bytes.isNotEmpty() } ?: throw Fail(400, "请选择封面")
            p.cover = putFile("files/covers/${p.id}_${nextId++}.png", cover.bytes)
            p.updatedAt = now()
            ok("message" to "封面已更新", "cover_image" to p.cover)
        }
        on("GET", "/api/resource-packs/(\\d+)/download") {
            val p = ownPack(g[0], user())
            download(p.zip, "application/zip", downloadName(p))
        }

        // content
        on("GET", "/api/app/banners") {
            client()
            val (items, total) = page(banners.sortedBy { it["sort_order"] as Int })
            ok("data" to items, "total" to total)
        }
        on("GET", "/api/app/announcements/latest") { client(); ok("data" to announcements.lastOrNull()) }
        on("GET", "/api/app/announcements") {
            client()
            val (items, total) = page(announcements.reversed())
            ok("data" to items, "pagination" to pagination(total))
        }
        on("GET", "/api/app/linkSet") { client(); linkSet(clientPublicId) }
        on("GET", "/api/app/public/linkSet") { linkSet(query["public_id"].orEmpty()) }
        on("GET", "/api/app/roles") {
            client()
            val (items, total) = page(roles)
            ok("client" to clientJson(), "default_roles" to emptyList<Any>(), "data" to items, "total" to total)
        }
        on("GET", "/api/app/officialContacts") {
            client()
            val (items, total) = page(contacts)
            ok("client" to clientJson(), "data" to items, "total" to total)
        }

        // versions
        on("GET", "/api/app/version/latest") {
            client()
            val latest = versions.maxByOrNull { it.code }
            ok(*versionInfo(), "max_version_code" to latest?.code, "latest" to latest?.let(::versionJson))
        }
        on("GET", "/api/app/versions") {
            client()
            val (items, total) = page(versions.sortedByDescending { it.code })
            ok(*versionInfo(), "versions" to items.map(::versionJson), "pagination" to pagination(total), "total" to total)
        }
        on("GET", "/downloads") {
            val shown = versions.sortedByDescending { it.code }.filter { v -> query["version"]?.let { it == v.id.toString() } ?: true }
            val links = shown.joinToString("\n") { "<li><a href=\"client_version_package.php?id=${it.id}\">${it.packageName}</a></li>" }
            Reply(200, "<html><body><h1>$clientName</h1><ul>\n$links\n</ul></body></html>".toByteArray(), "text/html; charset=utf-8")
        }
        on("GET", "/client_version_package.php") {
            val v = versions.firstOrNull { it.id.toString() == query["id"] } ?: throw Fail(404, "版本不存在", "NOT_FOUND")
            download(v.bytes, "application/vnd.android.package-archive", v.packageName)
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────────────

    private fun Req.sendCode(purpose: String): Reply {
        val email = str("email")?.trim().orEmpty()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw Fail(400, "邮箱格式不正确")
        val registered = users.values.any { it.email.equals(email, true) }
        if (purpose == "register" && registered) throw Fail(409, "该邮箱已注册", "EMAIL_TAKEN")
        if (purpose == "reset" && !registered) throw Fail(404, "该邮箱未注册", "EMAIL_NOT_FOUND")
        val wait = codes[purpose to email]?.let { resendAfterSeconds - ((System.currentTimeMillis() - it.sentAt) / 1000).toInt() } ?: 0
        if (wait > 0) throw Fail(429, "发送过于频繁，请 $wait 秒后再试", "TOO_FREQUENT", mapOf("resend_after" to wait))
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[purpose to email] = Code(code, System.currentTimeMillis())
        println("[LocalServer] mail to $email: $purpose code $code")
        return ok("message" to "验证码已发送", "expire_seconds" to CODE_TTL_SECONDS, "resend_after" to resendAfterSeconds)
    }

    private fun useCode(purpose: String, email: String, code: String?) {
        val sent = codes[purpose to email]
        if (sent == null || sent.code != code?.trim() || System.currentTimeMillis() - sent.sentAt > CODE_TTL_SECONDS * 1000L) {
            throw Fail(400, "验证码错误或已过期", "CODE_INVALID")
        }
        codes.remove(purpose to email)
    }

    private fun <T> Req.ordered(list: List<T>, key: (T) -> Int) =
        if (query["order"] == "desc") list.sortedByDescending(key) else list.sortedBy(key)

    private fun academy(code: String) = academies.firstOrNull { it.code == code } ?: throw Fail(404, "学院不存在", "NOT_FOUND")

    private fun visiblePack(id: String, u: User) =
        packs.firstOrNull { it.id == id.toInt() && (it.userId == u.id || it.storeListed == 1) } ?: throw Fail(404, "资源包不存在", "NOT_FOUND")

    private fun ownPack(id: String, u: User): Pack {
        val p = packs.firstOrNull { it.id == id.toInt() } ?: throw Fail(404, "资源包不存在", "NOT_FOUND")
        if (p.userId != u.id) throw Fail(403, "无权操作该资源包", "FORBIDDEN")
        return p
    }

    private fun Req.zipPart(): Part {
        val zip = parts["file"]?.takeIf { it.bytes.size > 4 } ?: throw Fail(400, "请选择资源包文件")
        if (zip.bytes[0] != 'P'.code.toByte() || zip.bytes[1] != 'K'.code.toByte()) throw Fail(400, "资源包必须是 zip 文件")
        return zip
    }

    private fun downloadName(p: Pack) =
        p.fileName.takeIf { n -> n.all { it.code in 33..126 && it != '"' } } ?: "pack_${p.id}.zip"

    private fun interaction(p: Pack, u: User) = ok("view_count" to p.viewCount, "like_count" to p.likes.size,
        "comment_count" to comments.count { it.packId == p.id }, "liked" to (u.id in p.likes))

    private fun Req.linkSet(publicId: String): Reply {
        val (name, links) = linkSets[publicId] ?: throw Fail(404, "链接集不存在", "NOT_FOUND")
        val (items, total) = page(links)
        return ok("client" to mapOf("name" to clientName), "link_set" to mapOf("name" to name), "links" to items, "total" to total)
    }

    private fun versionInfo(): Array<Pair<String, Any?>> {
        val info = arrayOf<Pair<String, Any?>>("force_update_min_version_code" to forceUpdateMinVersionCode,
            "force_update_required" to forceUpdateRequired, "downloads_page_url" to "downloads")
        return arrayOf("client" to mapOf(*info, "max_version_code" to versions.maxOfOrNull { it.code }),
            "initial_version_code" to versions.minOfOrNull { it.code }, *info)
    }

    private fun clientJson() = mapOf("id" to CLIENT_ID, "name" to clientName, "public_id" to clientPublicId)

    private fun academyJson(a: Academy) = linkedMapOf("id" to a.id, "name" to a.name, "code" to a.code, "logo" to a.logo,
        "introduction" to a.introduction, "students_version" to a.studentsVersion, "use_external_assets" to 0)

    private fun studentJson(s: Student) = linkedMapOf("id" to s.id, "academy_id" to s.academyId, "name" to s.name,
        "code" to s.code, "avatar" to s.avatar, "introduction" to s.introduction, "resource_package" to s.resourcePackage,
        "resource_url" to s.resourceUrl, "created_at" to s.createdAt, "updated_at" to s.createdAt)

    private fun userJson(u: User) = linkedMapOf("id" to u.id, "username" to u.username, "bound_client_id" to CLIENT_ID,
        "bound_client_name" to clientName, "email" to u.email, "nickname" to u.nickname, "avatar" to u.avatar, "qq" to u.qq,
        "realname_passed" to if (u.realnameName != null) "1" else "0", "realname_verified" to (u.realnameName != null),
        "realname_message" to (if (u.realnameName != null) "已实名" else "未实名"), "realname_checked_at" to u.realnameCheckedAt,
        "realname_name" to u.realnameName, "realname_id_no_masked" to u.realnameIdNoMasked,
        "realname_allow_reverify" to (u.realnameName == null), "created_at" to u.createdAt, "status" to "active", "updated_at" to u.updatedAt)

    private fun packJson(p: Pack, viewer: User?) = linkedMapOf("id" to p.id, "client_id" to CLIENT_ID, "user_id" to p.userId,
        "pack_name" to p.name, "pack_code" to p.code, "cover_image" to p.cover, "introduction" to p.introduction,
        "resource_package" to p.fileName, "created_at" to p.createdAt, "updated_at" to p.updatedAt, "status" to 1,
        "review_status" to p.reviewStatus, "review_note" to p.reviewNote, "store_listed" to p.storeListed,
        "view_count" to p.viewCount, "like_count" to p.likes.size, "comment_count" to comments.count { it.packId == p.id },
        "liked" to (viewer != null && viewer.id in p.likes))

    private fun commentJson(c: Comment) = users[c.userId].let { u ->
        linkedMapOf("id" to c.id, "user_id" to c.userId, "username" to u?.username, "nickname" to u?.nickname,
            "content" to c.content, "created_at" to c.createdAt)
    }

    private fun versionJson(v: Version) = linkedMapOf("id" to v.id, "version_name" to v.name, "version_code" to v.code,
        "changelog" to v.changelog, "created_at" to v.createdAt, "package_original_name" to v.packageName,
        "package_download_url" to "client_version_package.php?id=${v.id}", "download_page_url" to "downloads?version=${v.id}")

    companion object {
        const val CLIENT_ID = 1
        private const val CODE_TTL_SECONDS = 600

        private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        private fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")

        private fun contentType(path: String) = when (path.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }

        private fun zipEntry(zip: ByteArray, match: (String) -> Boolean): ByteArray? =
            ZipInputStream(zip.inputStream()).use { zis ->
                generateSequence { zis.nextEntry }.firstOrNull { !it.isDirectory && match(it.name) }?.let { zis.readBytes() }
            }
    }
}
