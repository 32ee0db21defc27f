/*
 * Sets up app-wide services once per process as the Application is created: crash reporting is
 * installed first, the predictive-back flag is applied only on Android 14 and newer, then the
 * audit log is started and the shared HTTP client set up.
 */
package com.selbevex.bavoice

import android.app.Application
import android.os.Build
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.util.AuditLogger
import com.selbevex.bavoice.util.CrashReporter
import com.selbevex.bavoice.util.PredictiveBackHelper

class BAVoiceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PredictiveBackHelper.applyToAppInfo(
                applicationInfo,
                AppPreferences(this).enablePredictiveBack,
            )
        }
        // The logger is initialised before the startup entry is recorded on the next line.
        AuditLogger.init(this)
        AuditLogger.record("app", "startup", success = true, detail = "application created")
        // Initialise the app-wide OkHttp client at startup.
        OkHttpProvider.init(this)
    }
}
