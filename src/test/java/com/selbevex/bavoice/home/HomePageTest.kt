/*
 * Tests the home page. AcademyListScreen loads academies from a test server, reports the code of a
 * tapped academy, and keeps the list cached after the server stops. A banner tap sends an
 * ACTION_VIEW intent for its url, and the announcement card shows the newest title.
 * HomeBannerCarousel must keep turning after a finger held it. The server tests stop their server
 * in finally, so it stops even when an assertion fails; the carousel test needs no server and
 * moves the compose clock by hand.
 */
package com.selbevex.bavoice.home

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AcademyRepository
import com.selbevex.bavoice.data.model.ClientBannerDto
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.home.HomeBannerCarousel
import com.selbevex.bavoice.ui.screens.AcademyListScreen
import com.selbevex.bavoice.waitForText
import org.junit.Assert.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun academiesComeFromTheServerOpenTheirStudentsAndStayCachedWhenTheServerIsDown() {
        val server = startTestServer(app)
        var opened: String? = null
        try {
            compose.setContent { AcademyListScreen(onOpenAcademy = { opened = it }) }
            compose.waitForText("用户导入")
            // hasAnyDescendant also matches the outer scrollable ancestors, so several nodes can
            // match; onLast takes the last in tree order, the innermost list.
            compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("用户导入"))).onLast()
                .performScrollToNode(hasText("白塔学院"))
            compose.onNodeWithText("白塔学院").performClick()
            // The callback gets the academy's code, not its display name.
            assertEquals("whitetower", opened)
        } finally {
            server.stop()
        }
        // With the server stopped, the repository returns the cached list in the server's order.
        val offline = runBlocking { AcademyRepository(app).loadAcademyList() }.getOrThrow()
        assertEquals(listOf("用户导入", "晨星学园", "青岚高中", "白塔学院"), offline.map { it.name })
    }

    @Test
    fun bannerTapOpensItsUrlAndTheCardShowsTheLatestAnnouncement() {
        val server = startTestServer(app)
        server.addBanner("夏日活动", null, null, "https://example.com/summer", 0)
        try {
            compose.setContent { AcademyListScreen(onOpenAcademy = {}) }
            compose.waitForText("夏日活动")
            compose.waitForText("新学院上线")
            compose.onNodeWithText("夏日活动").performClick()
            // Robolectric records started activities instead of opening them, so the intent can be
            // read back here.
            val intent = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://example.com/summer", intent.dataString)
        } finally {
            server.stop()
        }
    }

    @Test
    fun bannersKeepTurningAfterAFingerHeldThePagerWhenATurnWasDue() {
        val titles = listOf("第一页", "第二页", "第三页")
        // With autoAdvance off, time moves only through advanceTimeBy, so each step below is
        // exact.
        compose.mainClock.autoAdvance = false
        compose.setContent { HomeBannerCarousel(items = titles.map { ClientBannerDto(title = it) }, loading = false) }
        // Presses and drags 60 px to the left in four moves, then keeps holding.
        compose.onNodeWithText("第一页").performTouchInput { down(center); repeat(4) { moveBy(Offset(-15f, 0f)) } }
        compose.mainClock.advanceTimeBy(4_100)
        compose.onNodeWithText("第一页").performTouchInput { up() }
        compose.mainClock.advanceTimeBy(1_000)
        // Takes the page shown after the release has settled; if none matches, indexOfFirst gives
        // -1 and the expected page is titles[0].
        val shown = titles.indexOfFirst { compose.onNodeWithText(it).isDisplayed() }
        compose.mainClock.advanceTimeBy(4_000)
        // The next page wraps around: if shown is 2 of 3, the expected page is (2 + 1) % 3 = 0.
        assertEquals(titles[(shown + 1) % titles.size], titles.first { compose.onNodeWithText(it).isDisplayed() })
    }
}
