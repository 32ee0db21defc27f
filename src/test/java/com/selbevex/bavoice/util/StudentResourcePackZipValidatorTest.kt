/*
 * Checks StudentResourcePackZipValidator.validate against voice-pack zips built by voicePackZip,
 * running under Robolectric so a real application Context is available. Each case copies the
 * source zip with rezip, writes the bytes to a temp file and validates that file's Uri. The cases
 * are a normal pack nested one folder deep, a second pack built with different arguments, and the
 * normal pack with one entry taken out. For the first two removed entries, the result's message
 * must name the missing file exactly.
 */
package com.selbevex.bavoice.util

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.stubserver.voicePackZip
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudentResourcePackZipValidatorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each call writes the rezipped bytes to a new temp file and validates its file Uri. When top
     * is left as "", the entries keep their names and only the copy is tested.
     */
    private fun validate(zip: ByteArray, top: String = "") =
        StudentResourcePackZipValidator.validate(context, Uri.fromFile(File.createTempFile("pack", ".zip").apply { writeBytes(rezip(zip, top)) }))

    /** The same zip with every entry under [top] and without the entries named in [drop]. */
    private fun rezip(zip: ByteArray, top: String, vararg drop: String): ByteArray {
        // Drop names are matched against each entry's full name in the source zip, before top is
        // prefixed. So a name in drop must be the exact path as voicePackZip wrote it.
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zos ->
            ZipInputStream(ByteArrayInputStream(zip)).use { zis ->
                generateSequence { zis.nextEntry }.filter { it.name !in drop }.forEach {
                    // readBytes stops at the end of the current entry, because ZipInputStream
                    // reports end of stream at each entry boundary. Only the name and the bytes
                    // are carried over to the new entry.
                    zos.putNextEntry(ZipEntry(top + it.name)); zos.write(zis.readBytes()); zos.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }

    @Test
    fun acceptsNormalAndSpecialPacksAndNamesWhatIsMissing() {
        val normal = voicePackZip(0x336699, listOf("你好", "再见"))
        // Putting every entry under pack/ checks that the validator still finds the files one
        // folder down.
        val ok = validate(normal, top = "pack/")
        // The message is passed as the assertion text, so a refused pack shows its reason in the
        // failure.
        assertTrue(ok.message, ok.ok)
        assertNotNull(ok.avatarUri)
        assertTrue(validate(voicePackZip(0x336699, emptyList(), mapOf("大厅" to listOf("欢迎")))).ok)

        // With top "", dropping a root entry by name must make the message name exactly that file.
        assertEquals("缺少音频文件：voice_2.wav", validate(rezip(normal, "", "voice_2.wav")).message)
        assertEquals("缺少 Avatar.png（头像）", validate(rezip(normal, "", "Avatar.png")).message)
        // For a missing Student.png only the refusal is asserted, not the wording of the message.
        assertFalse(validate(rezip(normal, "", "Student.png")).ok)
    }
}
