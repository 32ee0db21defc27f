package com.selbevex.bavoice.shizuku

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/** Binder 接口（AIDL 的手写等价）：runCommand 返回含 exitCode/stdout/stderr 的 Bundle。 */
interface IUserShellService : IInterface {
    fun runCommand(command: String): Bundle?

    abstract class Stub : Binder(), IUserShellService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                INTERFACE_TRANSACTION -> {
                    reply?.writeString(DESCRIPTOR)
                    return true
                }
                TRANSACTION_RUN_COMMAND -> {
                    data.enforceInterface(DESCRIPTOR)
                    val result = runCommand(data.readString().orEmpty())
                    reply?.writeNoException()
                    reply?.writeBundle(result)
                    return true
                }
            }
            return super.onTransact(code, data, reply, flags)
        }

        private class Proxy(private val remote: IBinder) : IUserShellService {
            override fun asBinder(): IBinder = remote

            override fun runCommand(command: String): Bundle? {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeString(command)
                    remote.transact(TRANSACTION_RUN_COMMAND, data, reply, 0)
                    reply.readException()
                    return reply.readBundle(IUserShellService::class.java.classLoader)
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }

        companion object {
            const val DESCRIPTOR = "com.selbevex.bavoice.shizuku.IUserShellService"
            const val TRANSACTION_RUN_COMMAND = FIRST_CALL_TRANSACTION

            fun asInterface(binder: IBinder?): IUserShellService? {
                if (binder == null) return null
                val local = binder.queryLocalInterface(DESCRIPTOR)
                return local as? IUserShellService ?: Proxy(binder)
            }
        }
    }
}
