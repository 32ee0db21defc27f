/*
 * Builds voice packs through ResourcePackMakeViewModel and uploads them through
 * UserResourcePackUploadViewModel, against a local server that setUp starts for each test. Every
 * input file is written into the app cache by file(). Each test then calls await, which keeps
 * running the Robolectric main looper until the view model shows its outcome: a finish dialog, an
 * error message or a cleared flag. The tests check five things: a normal pack is both imported and
 * exported; a special-table preview lands under the preview student code; form errors come in a
 * fixed order; a cloud upload can be made and cancelled; and a zip check that has been replaced by
 * a newer one cannot end the newer one's "validating" state.
 */
package com.selbevex.bavoice.store

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.StudentPackScheme
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.UserImportAcademy
import com.selbevex.bavoice.data.UserImportLocalStudentStore
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.solidPng
import com.selbevex.bavoice.stubserver.toneWav
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.profile.UserResourcePackUploadViewModel
import com.selbevex.bavoice.ui.store.ResourcePackFinishDialog
import com.selbevex.bavoice.ui.store.ResourcePackMakeViewModel
import com.selbevex.bavoice.util.StudentResourcePackZipValidator
import java.io.File
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Making a pack from files the test writes: build, import, preview, export, cloud upload and edit. */
@RunWith(RobolectricTestRunner::class)
class ResourcePackMakeTest {
    /**
     * The Robolectric application for this test, passed to both view models and to the repository.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Assigned in setUp by startTestServer, which also points OkHttpProvider at the server and
     * registers a client token with it.
     */
    private lateinit var server: LocalServer
    /**
     * Created on first use, so tests that never read local packages never build a repository.
     */
    private val packages by lazy { StudentPackageRepository(app) }

    @Before
    fun setUp() {
        server = startTestServer(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Overwrites a cache file of that name and returns its file Uri. The name matters: the audio
     * files "早上好.wav" and "晚安.wav" come back as line texts "早上好" and "晚安" in the first test.
     */
    private fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Polls done() for up to 10 s and fails with "timed out" through check. Each round idles the
     * main looper so state updates posted there are applied, then sleeps 10 ms so background work
     * can move on.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Fills every field the normal scheme needs: ID, display name, avatar, student image and two
     * audios in a fixed order. The form is returned through apply so callers can chain on it.
     */
    private fun normalForm(vm: ResourcePackMakeViewModel) = vm.apply {
        setPackId("Hoshino")
        setPackDisplayName("星野")
        setAvatarUri(file("Avatar.png", solidPng(0xFF8800)))
        setStudentImageUri(file("Student.png", solidPng(0x0088FF)))
        // The null category key adds these audios without a category, unlike the special-table
        // test, which passes its category's key.
        appendAudiosFromUris(listOf(file("早上好.wav", toneWav(440.0)), file("晚安.wav", toneWav(660.0))), null)
    }

    @Test
    fun normalPackIsImportedAndExportedAsAZipTheValidatorAccepts() {
        val vm = normalForm(ResourcePackMakeViewModel(app))
        vm.buildAndImport()
        // A non-null finish dialog marks the end of the build. With cloud upload off it must be
        // ZipReady, or the cast on the next line throws.
        await { vm.state.value.finishDialog != null }
        val zip = (vm.state.value.finishDialog as ResourcePackFinishDialog.ZipReady).zipPath
        assertTrue(StudentResourcePackZipValidator.validate(app, Uri.fromFile(File(zip))).ok)

        // single() fails if the import left no local entry or more than one.
        val entry = UserImportLocalStudentStore.read(app).single()
        assertEquals("星野", entry.displayName)
        val config = packages.loadVoiceConfig(UserImportAcademy.CODE, entry.code).getOrThrow()
        // The line order matches the order in which the URIs were appended.
        assertEquals(listOf("早上好", "晚安"), config.lines!!.map { it.text })
        val dir = packages.localPackageDirectory(UserImportAcademy.CODE, entry.code)
        // Every line's file name must resolve to an existing file in the imported package
        // directory.
        assertTrue(config.lines!!.all { packages.resolveAudioFile(dir, it.file).isFile })
    }

    @Test
    fun specialTablePreviewLandsInThePreviewPackage() {
        val vm = ResourcePackMakeViewModel(app)
        // The special-table scheme starts the form with exactly one category, which the single()
        // below depends on.
        vm.setScheme(StudentPackScheme.SpecialTable)
        vm.setAvatarUri(file("Avatar.png", solidPng(0xFF8800)))
        vm.setBackgroundUri(file("background.png", solidPng(0x112233)))
        val key = vm.state.value.form.categories.single().key
        vm.setCategoryName(key, "战斗")
        vm.appendAudiosFromUris(listOf(file("出击.wav", toneWav(500.0))), key)
        var opened = false
        vm.exportPreview { opened = true }
        // The wait also ends on an error, so a failed preview fails the assertion below instead of
        // timing out.
        await { opened || vm.state.value.errorMessage != null }
        assertEquals(null, vm.state.value.errorMessage)
        // The preview is read back as a special config (groups, not plain lines) under
        // PREVIEW_STUDENT_CODE.
        val doc = packages.loadVoiceSpecialConfig(UserImportAcademy.CODE, UserImportAcademy.PREVIEW_STUDENT_CODE).getOrThrow()
        assertEquals("战斗", doc.groups!!.single().name)
        assertEquals(listOf("出击"), doc.groups!!.single().lines!!.map { it.text })
    }

    @Test
    fun aFormMissingItsIdOrAvatarShowsTheMessage() {
        val vm = ResourcePackMakeViewModel(app)
        // On an empty form the ID message comes first; once the ID is set, the avatar message
        // follows. This shows the checks run in that order.
        vm.buildAndImport()
        await { vm.state.value.errorMessage != null }
        assertEquals("请填写资源包 ID（将作为学生代号）", vm.state.value.errorMessage)
        vm.setPackId("Ok1")
        vm.buildAndImport()
        // The wait is for the exact text, so a different message ends in a timeout rather than an
        // assertion failure.
        await { vm.state.value.errorMessage == "请选择头像（必选）" }
    }

    @Test
    fun theMakersCloudUploadPutsThePackOnTheServerAndACancelledOneLeavesThePageUsable() {
        val owner = server.addUser("maker", "pw123456", "maker@example.com")
        // A server session for the new user is stored in the preferences, so the cloud upload runs
        // as that user.
        AppPreferences(app).userSessionToken = server.sessionFor(owner)
        val vm = normalForm(ResourcePackMakeViewModel(app))
        vm.setSubmitToCloud(true)
        vm.setCloudIntroduction("两条语音")
        vm.buildAndImport()
        // The wait ends on either outcome, so a failed upload is reported by the next line, with
        // the dialog's toString as its message.
        await { vm.state.value.finishDialog.let { it is ResourcePackFinishDialog.ZipAndCloud || it is ResourcePackFinishDialog.CloudUploadFailed } }
        assertTrue(vm.state.value.finishDialog.toString(), vm.state.value.finishDialog is ResourcePackFinishDialog.ZipAndCloud)
        assertEquals("星野", server.packs.single { it.userId == owner.id }.name)

        // A second build is started, then cancelled only once isCloudUploading is true. Afterwards
        // isWorking must be false, so the page is free for another build.
        vm.buildAndImport()
        await { vm.state.value.isCloudUploading }
        vm.cancelCloudUpload()
        await { !vm.state.value.isCloudUploading }
        assertEquals(false, vm.state.value.isWorking)
    }

    @Test
    fun theUploadPageUploadsTheExportedZipThenRenamesItAndRefusesABadZip() {
        val owner = server.addUser("maker", "pw123456", "maker@example.com")
        AppPreferences(app).userSessionToken = server.sessionFor(owner)
        val vm = normalForm(ResourcePackMakeViewModel(app))
        vm.buildAndImport()
        await { vm.state.value.finishDialog != null }
        // The zip exported by the maker is reused as the upload page's input.
        val zip = Uri.fromFile(File((vm.state.value.finishDialog as ResourcePackFinishDialog.ZipReady).zipPath))

        val page = UserResourcePackUploadViewModel(app)
        page.validateZip(zip)
        // zipValidating stays true until the asynchronous check of this zip has finished.
        await { !page.zipValidating.value }
        var done = false
        page.upload(zip, null, "星野", "hoshino", "两条语音") { done = true }
        // done is set by the callback; an error also ends the wait, so the failure shows up in the
        // checks that follow.
        await { done || page.error.value != null }
        val pack = server.packs.single { it.userId == owner.id }
        assertEquals("星野", pack.name)

        done = false
        page.saveEdit(pack.id, null, null, "星野·改", pack.code, "两条语音") { done = true }
        await { done || page.error.value != null }
        // pack was read before the edit, so this passes only if the server changes that same entry
        // in place.
        assertEquals("星野·改", pack.name)

        // 16 zero bytes are not a zip, so the check has to end with an error.
        page.validateZip(file("bad.zip", ByteArray(16)))
        await { !page.zipValidating.value && page.zipValidationError.value != null }
        assertNotNull(page.zipValidationError.value)
    }

    @Test
    fun aZipPickedWhileTheLastIsStillReadStaysValidatingUntilItsOwnCheckEnds() {
        // Named pipes: each check blocks reading its zip until the test writes it.
        val (first, second) = listOf("first.zip", "second.zip").map { name ->
            File(app.cacheDir, name).also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
        }
        val page = UserResourcePackUploadViewModel(app)
        // Opening a named pipe for reading blocks until a writer opens it, so this first check
        // stays stuck.
        page.validateZip(Uri.fromFile(first))
        Thread.sleep(300) // the first check is waiting on its pipe before the second supersedes it
        page.validateZip(Uri.fromFile(second))
        // Writing to the pipe also blocks until a reader opens it, which is why the write runs on
        // a daemon thread.
        thread(isDaemon = true) { first.writeBytes(ByteArray(16)) }
        // About 20 rounds of looper and sleep give the first check time to finish and post its
        // result. The flag must stay true because the second check is still blocked.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(page.zipValidating.value)
        // Unblocking the second pipe lets the second check end; its 16 zero bytes give an error.
        thread(isDaemon = true) { second.writeBytes(ByteArray(16)) }
        await { !page.zipValidating.value }
        assertNotNull(page.zipValidationError.value)
    }
}
