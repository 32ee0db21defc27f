/*
 * Drives ResourceStoreViewModel over real HTTP against a seeded LocalServer. Each test gets a new
 * server and client token, and a fresh ResourcePackDownloadManager singleton cleared by reflection
 * so tasks from one test do not carry into the next. Every wait goes through waitFor, which runs
 * the main looper. The tests cover paging, view counts, likes mirrored into the list, comment
 * posting and deletion, a stale session being cleared, a download imported as a user student, and
 * a half-downloaded pack resumed with a ranged request.
 */
package com.selbevex.bavoice.store

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.ResourcePackDownloadManager
import com.selbevex.bavoice.data.ResourcePackDownloadPhase
import com.selbevex.bavoice.data.ResourcePackDownloadTask
import com.selbevex.bavoice.data.ResourcePackIncompletePersistence
import com.selbevex.bavoice.data.StudentPackageRepository
import com.selbevex.bavoice.data.UserImportAcademy
import com.selbevex.bavoice.data.UserImportLocalStudentStore
import com.selbevex.bavoice.data.model.AuthUser
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample
import com.selbevex.bavoice.ui.store.ResourceStoreViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The store's view model against the local server: list, detail, likes, comments, session, download resume. */
@RunWith(RobolectricTestRunner::class)
class ResourceStoreViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AppPreferences(app)
    private val server = LocalServer().start().seedSample()
    /**
     * The first seeded user, used for sessions and as the owner of added packs.
     */
    private val sensei = server.users.values.first()
    private val pack = server.packs.first()

    @Before
    fun setUp() {
        System.setProperty(OkHttpProvider.SERVER_PROPERTY, server.baseUrl)
        OkHttpProvider.init(app)
        prefs.accessToken = "t"
        server.clientTokens += "t"
        // The manager is reset before any view model exists, so vm.downloadManager starts without
        // tasks.
        resetDownloadManager()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun listShowsTheFirstPageThenLoadsMore() {
        // The 20 added packs plus the seed make 22 in all. The first page holds 20; loadMore
        // brings in the last 2.
        repeat(20) { server.addPack(sensei, "包$it", "code$it", pack.zip) }
        val vm = ResourceStoreViewModel(app)
        waitFor { vm.state.value.items.size == 20 }
        assertTrue(vm.state.value.hasMore)
        vm.loadMore()
        waitFor { vm.state.value.items.size == 22 }
        assertFalse(vm.state.value.hasMore)
        // The seeded first pack ends up last, behind the 20 added packs.
        assertEquals(pack.id, vm.state.value.items.last().id)
    }

    @Test
    fun detailCountsAViewAndLikeToggles() {
        val vm = loggedInVmWithDetail()
        // pack is the server's own object, so opening the detail must have counted exactly one
        // view on it.
        assertEquals(1, pack.viewCount)
        assertEquals("晨星学园的日常语音。", vm.state.value.detail?.introduction)
        vm.toggleLike()
        waitFor { vm.state.value.liked }
        assertEquals(1, vm.state.value.likeCount)
        // A like has to update both the detail's count and the matching item in the list.
        assertEquals(1, vm.state.value.items.first { it.id == pack.id }.likeCount)
        vm.toggleLike()
        waitFor { !vm.state.value.liked }
        assertTrue(pack.likes.isEmpty())
    }

    @Test
    fun ownCommentIsPostedThenDeleted() {
        val vm = loggedInVmWithDetail()
        assertEquals("第一条评论。", vm.state.value.comments.single().content)
        // The surrounding spaces are trimmed before posting. The new comment comes back first in
        // the list.
        vm.postComment("  很好听  ")
        waitFor { vm.state.value.comments.size == 2 }
        assertEquals("很好听", vm.state.value.comments.first().content)
        assertEquals(2, vm.state.value.commentCount)
        vm.deleteComment(vm.state.value.comments.first().id)
        waitFor { vm.state.value.comments.size == 1 }
        assertEquals(1, vm.state.value.commentCount)
        // Only the seeded comment is left on the server.
        assertEquals(1, server.comments.size)
    }

    @Test
    fun authFailureClearsTheSession() {
        // The server does not know this session, so the detail request fails and both stored
        // values have to be cleared.
        prefs.userSessionToken = "stale"
        prefs.authUserJson = Gson().toJson(AuthUser(id = sensei.id, username = sensei.username))
        val vm = ResourceStoreViewModel(app)
        waitFor { vm.state.value.items.isNotEmpty() }
        vm.openDetail(pack.id)
        waitFor { !vm.state.value.isLoggedIn }
        assertNull(prefs.userSessionToken)
        assertNull(prefs.authUserJson)
    }

    @Test
    fun finishedDownloadIsImportedIntoUserimportAndItsStudentOpens() {
        val vm = ResourceStoreViewModel(app)
        waitFor { vm.state.value.items.isNotEmpty() }
        vm.openDetail(pack.id)
        waitFor { vm.state.value.detail != null }
        vm.startDownloadForDetail()
        // The toast appears once the download has finished and been imported. Its text comes from
        // the string resource filled with the pack name.
        waitFor { vm.toast.value != null }
        assertEquals(app.getString(R.string.resource_store_download_done_simple, pack.name), vm.toast.value)
        val entry = UserImportLocalStudentStore.read(app).single()
        // The imported entry keeps the store pack's ID.
        assertEquals(pack.id, entry.sourceStorePackId)
        assertEquals(pack.name, entry.displayName)
        val lines = StudentPackageRepository(app).loadVoiceConfig(UserImportAcademy.CODE, entry.code).getOrThrow().lines
        assertEquals("老师，早上好。", lines!!.first().text)
    }

    @Test
    fun downloadPausedMidWayResumesWithRangeToTheSameBytes() {
        // Half the pack on disk from an earlier run: the restarted app lists it as paused.
        val original = pack.zip
        // For a 1001-byte zip, half is 500 bytes.
        val half = original.size / 2
        val storeDir = File(app.getExternalFilesDir(null), "resource_store").apply { mkdirs() }
        // A new view model finds this partial file and restores the task as Paused, with
        // receivedBytes equal to half.
        ResourcePackIncompletePersistence.partialFile(storeDir, pack.id).writeBytes(original.copyOf(half))
        val vm = ResourceStoreViewModel(app)
        val restored = awaitTask(vm) { it.phase == ResourcePackDownloadPhase.Paused }
        assertEquals(half.toLong(), restored.receivedBytes)
        // Resume, then pause again while the server has not answered yet.
        synchronized(server) {
            vm.resumeDownloadTask(restored.taskId)
            awaitTask(vm) { it.phase == ResourcePackDownloadPhase.Downloading }
            // The pause is sent again on every poll until the manager reports Paused.
            waitFor {
                vm.pauseDownloadTask(restored.taskId)
                vm.downloadManager.taskForPack(pack.id)?.phase == ResourcePackDownloadPhase.Paused
            }
        }
        // The server's copy now starts differently, so only a ranged request rebuilds the original bytes.
        pack.zip = ByteArray(half) + original.copyOfRange(half, original.size)
        vm.resumeDownloadTask(restored.taskId)
        val done = awaitTask(vm) { it.phase == ResourcePackDownloadPhase.Completed }
        // The file can only match the original if its first half came from disk and the rest from
        // offset half.
        assertArrayEquals(original, done.finalFile!!.readBytes())
    }

    /**
     * Logs in as the seeded user, then opens the detail and waits until the view has been counted
     * and the comments have loaded.
     */
    private fun loggedInVmWithDetail(): ResourceStoreViewModel {
        prefs.userSessionToken = server.sessionFor(sensei)
        prefs.authUserJson = Gson().toJson(AuthUser(id = sensei.id, username = sensei.username))
        val vm = ResourceStoreViewModel(app)
        waitFor { vm.state.value.items.isNotEmpty() }
        vm.openDetail(pack.id)
        waitFor { vm.state.value.viewCount == 1 && vm.state.value.comments.isNotEmpty() }
        return vm
    }

    /**
     * Waits until the pack's task meets cond, then reads the task again and returns it.
     */
    private fun awaitTask(vm: ResourceStoreViewModel, cond: (ResourcePackDownloadTask) -> Boolean): ResourcePackDownloadTask {
        waitFor { vm.downloadManager.taskForPack(pack.id)?.let(cond) == true }
        return vm.downloadManager.taskForPack(pack.id)!!
    }
}

/** Runs the main looper until [cond] holds (10 s at most). */
internal fun waitFor(cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // idle() runs the tasks posted to the main looper; the sleep gives background threads time
        // to move on.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A new download manager for each test, as in a fresh process. */
internal fun resetDownloadManager() {
    // getDeclaredField looks only at that class's own fields, so renaming the field breaks this
    // with NoSuchFieldException.
    ResourcePackDownloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
