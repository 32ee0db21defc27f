/*
 * On Android 14 and later, sets the predictive back flag on the given ApplicationInfo by calling
 * setEnableOnBackInvokedCallback through reflection, and earlier versions or any reflection
 * failure leave it unchanged.
 */
package com.selbevex.bavoice.util

import android.content.pm.ApplicationInfo
import android.os.Build

object PredictiveBackHelper {

    fun applyToAppInfo(appInfo: ApplicationInfo, enable: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return
        }
        runCatching {
            val method = ApplicationInfo::class.java.getDeclaredMethod(
                "setEnableOnBackInvokedCallback",
                Boolean::class.javaPrimitiveType,
            )
            method.isAccessible = true
            method.invoke(appInfo, enable)
        }
    }
}
