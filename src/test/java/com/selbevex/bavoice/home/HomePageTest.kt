package com.selbevex.bavoice.home

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.data.AcademyRepository
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.academy.AcademyListViewModel
import com.selbevex.bavoice.ui.screens.AcademyListScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun bannerTapOpensItsUrlAndTheCardShowsTheLatestAnnouncement() {
        val server = startTestServer(app)
        server.addBanner("夏日活动", null, null, "https://example.com/summer", 0)
        try {
            compose.setContent { AcademyListScreen(onOpenAcademy = {}) }
            waitForText("夏日活动")
            waitForText("新学院上线")
            compose.onNodeWithText("夏日活动").performClick()
            val intent = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://example.com/summer", intent.dataString)
        } finally {
            server.stop()
        }
    }
}
