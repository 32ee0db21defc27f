package com.selbevex.bavoice.qq

import android.app.AppOpsManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Grants or denies the all-files access (MANAGE_EXTERNAL_STORAGE app op) that direct mode needs. */
internal fun grantAllFilesAccess(granted: Boolean) {
    val app = ApplicationProvider.getApplicationContext<android.content.Context>()
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        "android:manage_external_storage",
        app.applicationInfo.uid,
        app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )
}

/**
 * Lays out QQ's folder tree under the emulated external storage, grants all-files access, and gives each
 * number an old and a newest voice note (ptt/<uin>/old.slk, ptt/<uin>/sub/new.slk). Returns the MobileQQ root.
 */
internal fun layOutQqTree(vararg uins: String): File {
    grantAllFilesAccess(true)
    val root = File(QqVoicePaths.mobileQqRoot)
    File(root, "notes").mkdirs()
    for (uin in uins) {
        val ptt = File(QqVoicePaths.pttDirectory(uin))
        File(ptt, "sub").mkdirs()
        File(ptt, "old.slk").apply { writeText("old") }.setLastModified(1_000_000L)
        File(ptt, "sub/new.slk").apply { writeText("new") }.setLastModified(2_000_000L)
    }
    return root
}
