/*
 * Exercises UserProfileViewModel and UserResourcePacksViewModel against a test server: registering
 * with a mailed code, a cooldown that outlives the instance, profile, avatar and real-name edits,
 * sign-out after an expired session, and submitting, delisting and deleting packs. setUp adds the
 * user carol for each test. await runs the main looper so the view models' coroutines go on, and
 * the server's own records are read directly to confirm that changes reached it.
 */
package com.selbevex.bavoice.profile

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.solidPng
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.profile.UserProfileViewModel
import com.selbevex.bavoice.ui.profile.UserResourcePacksViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account jobs of page 3 through its view models, against the local server. */
@RunWith(RobolectricTestRunner::class)
class UserProfileViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: LocalServer
    private lateinit var user: LocalServer.User

    @Before
    fun setUp() {
        server = startTestServer(app)
        user = server.addUser("carol", "pw123456", "carol@example.com", nickname = "卡罗")
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the main looper (viewModelScope) until [done] holds; requests run on the IO threads meanwhile. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Logs in as carol and returns only once the user is loaded.
     */
    private fun signedIn(): UserProfileViewModel = UserProfileViewModel(app).apply {
        login("carol", "pw123456")
        await { user.value != null }
    }

    @Test
    fun registerWithTheMailedCodeThenLoginAndTheCooldownSurvivesARestart() {
        val vm = UserProfileViewModel(app)
        vm.sendRegisterEmailCode("dave@example.com")
        await { vm.registerEmailCooldownSeconds.value > 0 }
        // A fresh instance sees the cooldown too, so it is stored, not held in memory.
        assertTrue(UserProfileViewModel(app).registerEmailCooldownSeconds.value > 0)
        // Uses the code the server mailed; !! fails if none was sent.
        vm.registerByEmailCode("dave", "pw123456", "dave@example.com", server.emailCode("dave@example.com")!!, null, null)
        await { vm.registeredUsernameHint.value == "dave" }
        vm.login("dave", "pw123456")
        await { vm.user.value?.username == "dave" }
    }

    @Test
    fun profileEditAvatarAndRealNameRoundTripThroughTheServer() {
        val vm = signedIn()
        vm.updateProfile("carol2@example.com", null, null, "123456")
        // qq is the field waited on, and the email change is then checked in the server's record.
        await { vm.user.value?.qq == "123456" }
        assertEquals("carol2@example.com", user.email)

        val png = File(app.cacheDir, "a.png").apply { writeBytes(solidPng(0x3366CC)) }
        vm.uploadAvatar(Uri.fromFile(png))
        await { vm.user.value?.avatar != null }

        vm.verifyRealname("张三", "110101199003071234")
        // Asserted with no await: the ID that differs only in its last digit is rejected at once,
        // before any request.
        assertEquals("身份证号格式或校验位错误", vm.toast.value)
        vm.verifyRealname("张三", "110101199003071233")
        await { vm.user.value?.realnameVerified == true }
        assertEquals("张三", user.realnameName)
    }

    @Test
    fun anExpiredSessionSignsOutOnTheNextStart() {
        signedIn()
        // A new instance checks the stored session at start, and after the expiry it clears both
        // the user and the token.
        server.expireSessions()
        val restarted = UserProfileViewModel(app)
        await { restarted.user.value == null }
        assertNull(AppPreferences(app).userSessionToken)
    }

    @Test
    fun myPacksSubmitDelistAndDeleteChangeTheServer() {
        signedIn()
        // The draft is added unapproved and then rejected with a reason, while the listed pack is
        // approved by default.
        val pending = server.addPack(user, "草稿", "draft", ByteArray(8), approved = false)
        server.review(pending, false, "音质差")
        val listed = server.addPack(user, "上架", "listed", ByteArray(8))
        val vm = UserResourcePacksViewModel(app)
        vm.refresh()
        await { vm.state.value.items.size == 2 }
        vm.submitReview(pending.id)
        // Submitting for review sets the draft's status on the server to pending.
        await { pending.reviewStatus == "pending" }
        vm.delist(listed.id)
        await { listed.storeListed == 0 }
        vm.delete(listed.id)
        await { vm.state.value.items.size == 1 }
        // After the delete only the draft remains.
        assertNotNull(vm.state.value.items.single { it.id == pending.id })
    }
}
