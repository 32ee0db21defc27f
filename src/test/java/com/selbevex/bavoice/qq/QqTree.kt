package com.selbevex.bavoice.qq

import java.io.File
import org.robolectric.shadows.ShadowEnvironment

/**
 * Lays out QQ's folder tree under the emulated external storage, grants all-files access, and gives each
 * number an old and a newest voice note (ptt/<uin>/old.slk, ptt/<uin>/sub/new.slk). Returns the MobileQQ root.
 */
internal fun layOutQqTree(vararg uins: String): File {
    ShadowEnvironment.setIsExternalStorageManager(true)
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
