/*
 * Holds the signed-in user and drives the account actions of the profile screen: login, email-code
 * registration and password reset, profile edits, avatar upload, real-name verification and
 * logout. Each action validates input locally where it can, calls UserAuthRepository inside
 * viewModelScope, sets busy around the call, and reports the outcome through the single toast
 * flow, which the UI clears with consumeToast. The session token and the user as JSON are kept in
 * AppPreferences, and successful fetches and edits rewrite that JSON together with the user flow,
 * so a restart restores the same user. Email-code resend cooldowns are stored as epoch-millisecond
 * deadlines so their countdowns survive recreation, and manual profile refresh is throttled by a
 * tap score.
 */
package com.selbevex.bavoice.ui.profile

import android.app.Application
import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.UserAuthRepository
import com.selbevex.bavoice.data.model.AuthUser
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UserProfileViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = AppPreferences(app)
    private val gson = Gson()
    private val repo = UserAuthRepository()

    /**
     * Built from preferences during construction, so prefs must stay declared above this line
     * because property initializers run top to bottom.
     */
    private val _user = MutableStateFlow(loadUser())
    val user: StateFlow<AuthUser?> = _user.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private val _registeredUsernameHint = MutableStateFlow<String?>(null)
    val registeredUsernameHint: StateFlow<String?> = _registeredUsernameHint.asStateFlow()

    private val _registerEmailCooldownSeconds = MutableStateFlow(0)
    val registerEmailCooldownSeconds: StateFlow<Int> = _registerEmailCooldownSeconds.asStateFlow()

    private val _forgotPasswordCooldownSeconds = MutableStateFlow(0)
    val forgotPasswordCooldownSeconds: StateFlow<Int> = _forgotPasswordCooldownSeconds.asStateFlow()
    /**
     * Time of the last successful profile fetch, 0 until one succeeds; refreshCurrentUserSmart
     * measures tap intervals from it, not from the last tap.
     */
    private var lastProfileFetchAtMs: Long = 0L
    /**
     * Throttle score raised by quick refresh taps and lowered by slow ones; reaching 6 starts a
     * cooldown.
     */
    private var refreshTapScore: Int = 0
    /**
     * Refresh taps before this instant are dropped without any message.
     */
    private var cooldownUntilMs: Long = 0L

    fun consumeRegisteredUsernameHint() {
        _registeredUsernameHint.value = null
    }

    /**
     * A cached user is only restored when a non-blank token also exists, and malformed JSON yields
     * null instead of throwing, so the screen then starts signed out.
     */
    private fun loadUser(): AuthUser? {
        val json = prefs.authUserJson ?: return null
        val hasToken = !prefs.userSessionToken.isNullOrBlank()
        return if (!hasToken) null else runCatching { gson.fromJson(json, AuthUser::class.java) }.getOrNull()
    }

    /**
     * Placed after every flow it writes; if moved above them, restoreCooldowns and the sync would
     * run before those properties are initialized.
     */
    init {
        restoreCooldowns()
        syncCurrentUserSilently()
    }

    /**
     * Background refresh at startup: success replaces the cached user and resets the refresh
     * throttle, and failure shows a toast only when the session is dropped.
     */
    private fun syncCurrentUserSilently() {
        if (prefs.userSessionToken.isNullOrBlank()) return
        viewModelScope.launch {
            val result = repo.fetchCurrentUser()
            result.onSuccess { u ->
                prefs.authUserJson = gson.toJson(u)
                _user.value = u
                lastProfileFetchAtMs = System.currentTimeMillis()
                refreshTapScore = 0
                cooldownUntilMs = 0L
            }.onFailure { e ->
                val msg = e.message.orEmpty()
                // Only messages containing one of these four phrases clear the token and cached
                // user; any other failure, such as a network error, keeps the cached user and
                // shows nothing.
                if (msg.contains("请先登录") || msg.contains("登录已失效") || msg.contains("账号不存在") || msg.contains("账号已禁用")) {
                    prefs.userSessionToken = null
                    prefs.authUserJson = null
                    _user.value = null
                    _toast.value = msg.ifBlank { "登录已失效，请重新登录" }
                }
            }
        }
    }

    /**
     * 刷新当前用户信息：
     * - 冷却期内或请求进行中时忽略
     * - 快速连点累加分数，达到阈值后进入 10 秒冷却
     * - 间隔较长时衰减计数
     */
    fun refreshCurrentUserSmart() {
        if (prefs.userSessionToken.isNullOrBlank()) {
            _toast.value = "请先登录"
            return
        }
        val now = System.currentTimeMillis()
        // Cooldown and an in-flight request both make the tap a silent no-op, and the busy check
        // also covers other actions that set busy.
        if (now < cooldownUntilMs) return
        if (_busy.value) return
        val dt = now - lastProfileFetchAtMs
        // Score grows faster the closer the tap is to the last successful fetch. Example: two taps
        // 500 ms after a fetch add 3 each, reaching 6 and starting the cooldown; a tap 6 s later
        // instead subtracts 2, never going below 0.
        if (dt < 800) refreshTapScore += 3 else if (dt < 2000) refreshTapScore += 2 else if (dt < 5000) refreshTapScore += 1 else refreshTapScore = (refreshTapScore - 2).coerceAtLeast(0)
        // The tap that crosses the threshold sends no request and resets the score, so after the
        // 10 s pause counting starts fresh.
        if (refreshTapScore >= 6) {
            cooldownUntilMs = now + 10_000L
            refreshTapScore = 0
            return
        }

        // Busy is set before launching so a second tap arriving before the coroutine runs is
        // already rejected by the check above.
        _busy.value = true
        viewModelScope.launch {
            val result = repo.fetchCurrentUser()
            result.onSuccess { u ->
                prefs.authUserJson = gson.toJson(u)
                _user.value = u
                lastProfileFetchAtMs = System.currentTimeMillis()
            }.onFailure { e ->
                val msg = e.message.orEmpty()
                if (msg.contains("请先登录") || msg.contains("登录已失效") || msg.contains("账号不存在") || msg.contains("账号已禁用")) {
                    prefs.userSessionToken = null
                    prefs.authUserJson = null
                    _user.value = null
                }
                // Unlike the silent startup sync, every refresh failure produces a toast, using a
                // generic text when the message is blank.
                _toast.value = msg.ifBlank { "刷新账号信息失败" }
            }
            _busy.value = false
        }
    }

    fun consumeToast() {
        _toast.value = null
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _busy.value = true
            val result = repo.login(username, password)
            // Busy is cleared before the result is applied, so the UI may briefly show idle before
            // the user and toast update.
            _busy.value = false
            result.onSuccess { (token, authUser) ->
                prefs.userSessionToken = token
                prefs.authUserJson = gson.toJson(authUser)
                _user.value = authUser
                _toast.value = "登录成功"
            }.onFailure { e ->
                _toast.value = e.message ?: "登录失败"
            }
        }
    }

    fun sendRegisterEmailCode(email: String) {
        viewModelScope.launch {
            _busy.value = true
            val result = repo.sendRegisterEmailCode(email.trim())
            _busy.value = false
            result.onSuccess { r ->
                val sec = r.resendAfter ?: 60
                startRegisterEmailCooldown(sec)
                _toast.value = r.message ?: "验证码已发送"
            }.onFailure { e ->
                applyCooldownFromError(e, onRegister = ::startRegisterEmailCooldown, onForgot = {})
                _toast.value = e.message ?: "验证码发送失败"
            }
        }
    }

    fun registerByEmailCode(
        username: String,
        password: String,
        email: String,
        emailCode: String,
        nickname: String?,
        qq: String?
    ) {
        viewModelScope.launch {
            _busy.value = true
            val result = repo.registerByEmailCode(
                username = username,
                password = password,
                email = email,
                emailCode = emailCode,
                nickname = nickname,
                qq = qq
            )
            _busy.value = false
            result.onSuccess {
                // Registration does not sign in; the username is handed to the UI to prefill the
                // login form until consumeRegisteredUsernameHint clears it.
                _registeredUsernameHint.value = username
                _toast.value = "注册成功，请登录"
            }.onFailure { e ->
                _toast.value = e.message ?: "注册失败"
            }
        }
    }

    fun sendForgotPasswordEmailCode(email: String) {
        viewModelScope.launch {
            _busy.value = true
            val result = repo.sendForgotPasswordEmailCode(email.trim())
            _busy.value = false
            result.onSuccess { r ->
                val sec = r.resendAfter ?: 60
                startForgotPasswordCooldown(sec)
                _toast.value = r.message ?: "验证码已发送"
            }.onFailure { e ->
                applyCooldownFromError(e, onRegister = {}, onForgot = ::startForgotPasswordCooldown)
                _toast.value = e.message ?: "验证码发送失败"
            }
        }
    }

    fun resetPasswordByEmailCode(email: String, emailCode: String, newPassword: String) {
        viewModelScope.launch {
            _busy.value = true
            val result = repo.resetPasswordByEmailCode(
                email = email.trim(),
                emailCode = emailCode.trim(),
                newPassword = newPassword
            )
            _busy.value = false
            result.onSuccess { message ->
                _toast.value = message
            }.onFailure { e ->
                _toast.value = e.message ?: "重置密码失败"
            }
        }
    }

    fun updateProfile(email: String?, nickname: String?, avatar: String?, qq: String?) {
        // Trimmed blank inputs become null, which the repository call receives as a field that was
        // not provided.
        val e = email?.trim()?.ifEmpty { null }
        val n = nickname?.trim()?.ifEmpty { null }
        val a = avatar?.trim()?.ifEmpty { null }
        val q = qq?.trim()?.ifEmpty { null }
        // Checks run in a fixed order and stop at the first failure, so only one toast is shown
        // and no request is sent.
        if (e == null && n == null && a == null && q == null) {
            _toast.value = "请至少填写一项"
            return
        }
        if (e != null && !Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
            _toast.value = "邮箱格式不正确"
            return
        }
        if (n != null && n.length > 64) {
            _toast.value = "昵称不能超过64个字符"
            return
        }
        if (a != null && !isValidAvatarUrl(a)) {
            _toast.value = "头像地址需以 http(s):// 或 / 开头"
            return
        }
        // Accepts only ASCII digits, 5 to 20 of them, e.g. "12345" passes and "1234" or "12a45"
        // fails.
        if (q != null && !Regex("^\\d{5,20}$").matches(q)) {
            _toast.value = "QQ 号需为 5-20 位数字"
            return
        }
        viewModelScope.launch {
            _busy.value = true
            val result = repo.updateProfile(email = e, nickname = n, avatar = a, qq = q)
            _busy.value = false
            result.onSuccess { authUser ->
                prefs.authUserJson = gson.toJson(authUser)
                _user.value = authUser
                _toast.value = "资料已更新"
            }.onFailure { ex ->
                _toast.value = ex.message ?: "更新失败"
            }
        }
    }

    fun uploadAvatar(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            _busy.value = true
            val result = repo.uploadAvatar(app, uri)
            _busy.value = false
            result.onSuccess { authUser ->
                prefs.authUserJson = gson.toJson(authUser)
                _user.value = authUser
                _toast.value = "头像已更新"
            }.onFailure { ex ->
                _toast.value = ex.message ?: "上传失败"
            }
        }
    }

    /**
     * Sign-out is purely local: no repository call is made, only the stored token and user are
     * cleared.
     */
    fun logout() {
        prefs.userSessionToken = null
        prefs.authUserJson = null
        _user.value = null
        _toast.value = "已退出"
    }

    fun verifyRealname(name: String, idNo: String) {
        val n = name.trim()
        // Uppercasing lets a trailing lowercase x pass the check-character test.
        val id = idNo.trim().uppercase()
        if (n.isBlank() || id.isBlank()) {
            _toast.value = "请填写姓名和身份证号"
            return
        }
        if (!isValidRealname(n)) {
            _toast.value = "姓名格式不正确（2-20位中英文）"
            return
        }
        if (!isValidChineseIdNo(id)) {
            _toast.value = "身份证号格式或校验位错误"
            return
        }
        viewModelScope.launch {
            _busy.value = true
            val result = repo.verifyRealname(n, id)
            _busy.value = false
            result.onSuccess { r ->
                val authUser = r.user ?: _user.value
                if (authUser != null) {
                    prefs.authUserJson = gson.toJson(authUser)
                    _user.value = authUser
                }
                // A provider message takes priority; otherwise the text depends on the verified
                // flag.
                _toast.value = r.provider?.message
                    ?: if (r.verified) "实名认证通过" else "实名认证未通过"
            }.onFailure { e ->
                _toast.value = e.message ?: "实名认证失败"
            }
        }
    }

    private fun isValidRealname(name: String): Boolean {
        return Regex("^[A-Za-z\\u4E00-\\u9FA5]{2,20}$").matches(name)
    }

    /**
     * Requires 17 digits plus a digit or X, then compares the last character with the check table
     * entry at the weighted digit sum mod 11; for example a sum of 123 gives index 2, so the ID
     * must end in 'X'.
     */
    private fun isValidChineseIdNo(idNo: String): Boolean {
        if (!Regex("^\\d{17}[0-9X]$").matches(idNo)) return false
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val checks = charArrayOf('1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2')
        var sum = 0
        for (i in 0 until 17) sum += (idNo[i] - '0') * weights[i]
        return idNo[17] == checks[sum % 11]
    }

    private fun isValidAvatarUrl(avatar: String): Boolean {
        return when {
            avatar.startsWith("http://") -> true
            avatar.startsWith("https://") -> true
            avatar.startsWith("/") -> true
            else -> false
        }
    }

    private fun startRegisterEmailCooldown(seconds: Int) {
        startCooldown(seconds, _registerEmailCooldownSeconds) { untilMs ->
            prefs.registerEmailCooldownUntilEpochMillis = untilMs
        }
    }

    private fun startForgotPasswordCooldown(seconds: Int) {
        startCooldown(seconds, _forgotPasswordCooldownSeconds) { untilMs ->
            prefs.forgotPasswordCooldownUntilEpochMillis = untilMs
        }
    }

    private fun restoreCooldowns() {
        syncCooldownFromPrefs(_registerEmailCooldownSeconds, prefs.registerEmailCooldownUntilEpochMillis)
        syncCooldownFromPrefs(_forgotPasswordCooldownSeconds, prefs.forgotPasswordCooldownUntilEpochMillis)
    }

    /**
     * Identity comparison picks which preference to clear, so this works only for the two cooldown
     * flows of this class.
     */
    private fun syncCooldownFromPrefs(target: MutableStateFlow<Int>, untilEpochMillis: Long) {
        val remain = remainingSeconds(untilEpochMillis)
        target.value = remain
        if (remain <= 0) {
            if (target === _registerEmailCooldownSeconds) prefs.registerEmailCooldownUntilEpochMillis = 0L
            if (target === _forgotPasswordCooldownSeconds) prefs.forgotPasswordCooldownUntilEpochMillis = 0L
            return
        }
        // Ticks once per second against the stored deadline and clears the stored value when it
        // reaches zero.
        viewModelScope.launch {
            while (true) {
                val current = remainingSeconds(untilEpochMillis)
                target.value = current
                if (current <= 0) break
                delay(1000)
            }
            if (target === _registerEmailCooldownSeconds) prefs.registerEmailCooldownUntilEpochMillis = 0L
            if (target === _forgotPasswordCooldownSeconds) prefs.forgotPasswordCooldownUntilEpochMillis = 0L
        }
    }

    private fun startCooldown(
        seconds: Int,
        target: MutableStateFlow<Int>,
        setUntilEpochMillis: (Long) -> Unit
    ) {
        // Zero or negative seconds clear both the flow and the stored deadline immediately, with
        // no countdown.
        val sec = seconds.coerceAtLeast(0)
        if (sec <= 0) {
            target.value = 0
            setUntilEpochMillis(0L)
            return
        }
        // The deadline is persisted before the countdown starts so recreation mid-countdown
        // resumes from it via restoreCooldowns.
        val untilMs = System.currentTimeMillis() + sec * 1000L
        setUntilEpochMillis(untilMs)
        target.value = sec
        viewModelScope.launch {
            while (true) {
            val current = remainingSeconds(untilMs)
            target.value = current
            if (current <= 0) break
            delay(1000)
        }
            setUntilEpochMillis(0L)
        }
    }

    /**
     * Rounds up to whole seconds: 1500 ms left gives 2, 1 ms gives 1, a passed deadline gives 0,
     * and a stored 0 means no cooldown.
     */
    private fun remainingSeconds(untilEpochMillis: Long): Int {
        if (untilEpochMillis <= 0L) return 0
        val remainMs = untilEpochMillis - System.currentTimeMillis()
        return ((remainMs + 999L) / 1000L).toInt().coerceAtLeast(0)
    }

    private fun applyCooldownFromError(
        throwable: Throwable,
        onRegister: (Int) -> Unit,
        onForgot: (Int) -> Unit
    ) {
        // Errors of other types, or without a resend value, leave both cooldowns unchanged.
        val ex = throwable as? UserAuthRepository.AuthApiException ?: return
        val sec = ex.resendAfter ?: return
        // 将服务端返回的重发等待秒数交给两个回调
        onRegister(sec)
        onForgot(sec)
    }
}
