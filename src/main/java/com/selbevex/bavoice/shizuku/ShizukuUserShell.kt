/*
 * Binds the app's privileged shell user service through Shizuku and runs shell commands in it,
 * returning the exit code, stdout and stderr. ensureBound starts the bind and blocks the caller on
 * a latch until the connection callback stores the binder or the timeout passes. exec calls
 * ensureBound first, so binding happens on demand. The cached binder is held in an atomic
 * reference, and the disconnect callback, exec's failure path and unbind all clear it so that the
 * next call rebinds.
 */
package com.selbevex.bavoice.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import rikka.shizuku.Shizuku
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 通过 Shizuku UserService（[PrivilegedShellUserService]）执行 shell 命令。
 */
object ShizukuUserShell {
    private val serviceRef = AtomicReference<IUserShellService?>(null)
    /**
     * Latch for the bind in progress; the callback takes and clears it, so a late or repeated
     * connection counts down at most once.
     */
    private val bindingLatch = AtomicReference<CountDownLatch?>(null)

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            serviceRef.set(IUserShellService.Stub.asInterface(service))
            bindingLatch.getAndSet(null)?.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceRef.set(null)
        }
    }

    /**
     * Synchronized so that concurrent callers wait for one bind instead of each starting their
     * own.
     */
    @Synchronized
    fun ensureBound(context: Context, timeoutSeconds: Long = 12): Boolean {
        if (serviceRef.get() != null) return true
        if (!ShizukuHelper.hasPermission()) return false
        val appContext = context.applicationContext
        val latch = CountDownLatch(1)
        bindingLatch.set(latch)
        val args = Shizuku.UserServiceArgs(
            ComponentName(appContext.packageName, PrivilegedShellUserService::class.java.name),
        )
            .version(1)
            .daemon(false)
            .tag("bavoice_shell")
            .processNameSuffix("shell")
        Shizuku.bindUserService(args, serviceConnection)
        // Returns false on timeout, so with the default, a service that hasn't connected within 12
        // seconds makes exec report that it is not connected.
        val bound = latch.await(timeoutSeconds, TimeUnit.SECONDS)
        bindingLatch.set(null)
        return bound && serviceRef.get() != null
    }

    fun exec(context: Context, command: String): ShizukuShell.Result {
        if (!ensureBound(context)) {
            return ShizukuShell.Result(-1, "", "Shizuku UserService 未连接")
        }
        return try {
            val bundle = serviceRef.get()?.runCommand(command)
                ?: return ShizukuShell.Result(-1, "", "Shizuku UserService 不可用")
            ShizukuShell.Result(
                bundle.getInt("exitCode", -1),
                bundle.getString("stdout").orEmpty(),
                bundle.getString("stderr").orEmpty(),
            )
        } catch (e: Exception) {
            // Any failure, such as a remote exception from a dead service, drops the cached binder
            // so the next exec rebinds.
            serviceRef.set(null)
            ShizukuShell.Result(-1, "", e.message.orEmpty())
        }
    }

    fun unbind(context: Context) {
        val appContext = context.applicationContext
        val args = Shizuku.UserServiceArgs(
            ComponentName(appContext.packageName, PrivilegedShellUserService::class.java.name),
        )
            .version(1)
            .tag("bavoice_shell")
        // Uses the same component, version and tag as the bind so that Shizuku matches the
        // service, and ignores errors.
        runCatching { Shizuku.unbindUserService(args, serviceConnection, true) }
        serviceRef.set(null)
    }
}
