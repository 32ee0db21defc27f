package com.selbevex.bavoice.shizuku

import android.os.Bundle
import android.os.Parcel
import rikka.shizuku.ShizukuApiConstants
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** 由 Shizuku 在 shell 身份的独立进程中创建（ShizukuUserShell 绑定）。 */
class PrivilegedShellUserService : IUserShellService.Stub() {
    override fun runCommand(command: String): Bundle {
        val out = Bundle()
        try {
            val process = ProcessBuilder("sh", "-c", command).start()
            var stderr = ""
            val errReader = thread { stderr = process.errorStream.bufferedReader().readText() }
            val stdout = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()
            errReader.join()
            out.putInt("exitCode", exitCode)
            out.putString("stdout", stdout)
            out.putString("stderr", stderr)
        } catch (e: Exception) {
            out.putInt("exitCode", -1)
            out.putString("stderr", e.message.orEmpty())
        }
        return out
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Shizuku 以此事务码通知用户服务退出（unbindUserService remove=true）。
        if (code == ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy) exitProcess(0)
        return super.onTransact(code, data, reply, flags)
    }
}
