/*
 * Renders UserProfileScreen signed out, inside a Scaffold with a SnackbarHost, against a test
 * server, and checks that logging in without accepting the agreement shows the agreement message.
 * Texts are read from string resources through s, so the matching follows the app's own strings.
 * Input fields are found by their index among the nodes that accept text.
 */
package com.selbevex.bavoice.profile

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.screens.UserProfileScreen
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Page 3 signed out: the login and registration forms against the local server. */
@RunWith(RobolectricTestRunner::class)
class UserProfileScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = startTestServer(context)
        rule.setContent {
            val snackbar = remember { SnackbarHostState() }
            // The Scaffold's SnackbarHost shows messages posted to the same state the screen gets.
            Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
                Box(Modifier.padding(padding)) {
                    // The four empty lambdas are callbacks this test does not use.
                    UserProfileScreen(AppUiStyle.Standard, 0.dp, snackbar, {}, {}, {}, {})
                }
            }
        }
    }

    @After
    fun tearDown() = server.stop()

    private fun s(id: Int) = context.getString(id)

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Indexes follow tree order: 0 is the username field, 1 the password field.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test
    fun loginWithoutTheAgreementShowsItsMessage() {
        field(0).performTextInput("alice")
        field(1).performTextInput("secret1")
        // The login label can occur more than once, so the last match is the one clicked.
        rule.onAllNodesWithText(s(R.string.profile_login_btn)).onLast().performClick()
        waitForText(s(R.string.profile_auth_error_agreement))
    }
}
