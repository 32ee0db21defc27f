/*
 * Holds the navigation route strings: constant patterns with {name} placeholders, plus builder
 * functions that fill those placeholders to make a concrete route. Each builder fills its
 * pattern's segments in the same order they appear in the pattern.
 */
package com.selbevex.bavoice.ui.navigation

import android.net.Uri

/** Centralized navigation route strings. */
object AppRoutes {
    const val SPLASH = "splash"
    const val QQ_VOICE_PATH_BROWSER = "qq_voice_path_browser"
    const val MAIN = "main"
    const val STUDENT_LIST = "student/{code}"
    /**
     * Uri.encode escapes "/", so a code such as "a/b" becomes "student/a%2Fb" and stays one path
     * segment.
     */
    fun student(code: String): String = "student/" + Uri.encode(code)
    const val STUDENT_VOICE = "student_voice/{academy}/{student}/{displayName}"
    /**
     * The three values are encoded separately, so a display name that contains "/" cannot change
     * the segment count.
     */
    fun studentVoice(academyCode: String, studentCode: String, displayName: String): String =
        "student_voice/" + Uri.encode(academyCode) + "/" + Uri.encode(studentCode) + "/" + Uri.encode(displayName)
    const val RESOURCE_PACK_MAKE = "resource_pack_make"
    const val SETTINGS = "settings"
    const val THEME_COLOR_SETTINGS = "theme_color_settings"
    const val QQ_VOICE_SETTINGS = "qq_voice_settings"
    const val ABOUT_US = "about_us"
    const val AUDIT_LOGS = "audit_logs"
    const val CRASH_LOGS = "crash_logs"
    const val APP_VERSION = "app_version"
    const val AGREEMENT = "agreement"
    const val USER_RESOURCE_PACK_EDIT = "user_resource_pack_edit/{packId}"
    /**
     * Int ids need no encoding, so the id is inserted as is; for example, 7 gives
     * "user_resource_pack_edit/7".
     */
    fun userResourcePackEdit(packId: Int) = "user_resource_pack_edit/$packId"
    const val STUDENT_PACKAGE = "student_package/{academy}/{student}/{displayName}"
    const val RESOURCE_LOADING = "resource_loading"
    /** title / url 均为 URL 编码。 */
    const val IN_APP_WEB = "in_app_web/{title}/{url}"
    /**
     * Encoding turns the URL's own slashes and "?" into escapes, so the whole URL fits the single
     * {url} segment.
     */
    fun inAppWeb(title: String, url: String): String =
        "in_app_web/" + Uri.encode(title) + "/" + Uri.encode(url)
    /** 用户资源包上传。 */
    const val USER_RESOURCE_PACK_UPLOAD = "user_resource_pack_upload"
    /**
     * Builds routes for STUDENT_PACKAGE, which has the same three-segment layout and encoding as
     * studentVoice.
     */
    fun studentPackage(academyCode: String, studentCode: String, displayName: String): String =
        "student_package/" + Uri.encode(academyCode) + "/" + Uri.encode(studentCode) + "/" +
            Uri.encode(displayName)

    /** 开发者调试。 */
    const val DEVELOPER_DEBUG = "developer_debug"

    /** 链接集合。 */
    const val LINK_SET = "link_set"

    /** 公告历史。 */
    const val ANNOUNCEMENT_HISTORY = "announcement_history"

    /** 隐私政策。 */
    const val LEGAL_PRIVACY = "legal_privacy"

    /** 用户协议。 */
    const val LEGAL_USER_AGREEMENT = "legal_user_agreement"
}
