package com.selbevex.bavoice.qq

import android.os.Environment

/** QQ 数据目录的普通路径（Shizuku 与直接访问共用）。 */
object QqVoicePaths {
    private val uinRegex = Regex("^[0-9]{5,12}$")

    val mobileQqRoot: String
        get() = Environment.getExternalStorageDirectory().absolutePath +
            "/Android/data/com.tencent.mobileqq/Tencent/MobileQQ"

    fun looksLikeQqUin(value: String): Boolean = uinRegex.matches(value)

    fun accountDirectory(uin: String): String = "$mobileQqRoot/$uin"

    fun accountBackupDirectory(uin: String): String = "$mobileQqRoot/${uin}Backup"

    fun pttDirectory(uin: String): String = "${accountDirectory(uin)}/ptt"
}
