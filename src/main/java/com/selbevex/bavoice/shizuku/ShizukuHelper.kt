package com.selbevex.bavoice.shizuku

import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

object ShizukuHelper {
    enum class RuntimeState { NotRunning, PermissionDenied, Ready }

    /** 未收到 Shizuku binder（未安装、未启动）时为 NotRunning。 */
    fun runtimeState(): RuntimeState {
        if (!runCatching { Shizuku.pingBinder() }.getOrDefault(false)) return RuntimeState.NotRunning
        return if (hasPermission()) RuntimeState.Ready else RuntimeState.PermissionDenied
    }

    fun hasPermission(): Boolean = runCatching {
        Shizuku.pingBinder() && !Shizuku.isPreV11() &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)
}
