package com.selbevex.bavoice.shizuku

import android.content.Context

/** 经 Shizuku UserService 以 shell 身份执行命令。 */
object ShizukuShell {
    class Result(val exitCode: Int, val stdout: String, val stderr: String) {
        val success: Boolean get() = exitCode == 0
    }

    fun exec(context: Context, command: String): Result = ShizukuUserShell.exec(context, command)

    fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    fun testAccess(context: Context, path: String): Boolean =
        exec(context, "ls ${shellQuote(path)} > /dev/null").success
}
