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
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.AppPreferences
import com.selbevex.bavoice.data.AppUiStyle
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.student.startTestServer
import com.selbevex.bavoice.ui.screens.UserProfileScreen
import org.junit.After
import org.junit.Assert.assertEquals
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
            Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
                Box(Modifier.padding(padding)) {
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

    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test
    fun loginNeedsTheAgreementShowsTheServersRefusalThenSignsIn() {
        server.addUser("alice", "secret1", "alice@example.com", nickname = "爱丽丝")
        field(0).performTextInput("alice")
        field(1).performTextInput("wrong")
        rule.onAllNodesWithText(s(R.string.profile_login_btn)).onLast().performClick()
        waitForText(s(R.string.profile_auth_error_agreement))

        rule.onNode(isToggleable()).performClick()
        rule.onAllNodesWithText(s(R.string.profile_login_btn)).onLast().performClick()
        waitForText("用户名或密码错误")

        field(1).performTextReplacement("secret1")
        rule.onAllNodesWithText(s(R.string.profile_login_btn)).onLast().performClick()
        waitForText(s(R.string.profile_tab_my_resources))
        rule.onNodeWithText("爱丽丝").assertExists()
        assertEquals(false, AppPreferences(context).userSessionToken.isNullOrBlank())
    }

    @Test
    fun registerWithTheMailedCodeThenTheLoginFormHoldsTheNewName() {
        rule.onNodeWithText(s(R.string.profile_tab_register)).performClick()
        field(0).performTextInput("bob")
        field(1).performTextInput("pw123456")
        field(2).performTextInput("bob@example.com")
        rule.onNodeWithText(s(R.string.profile_send_email_code)).performClick()
        rule.waitUntil(10_000) { server.emailCode("bob@example.com") != null }
        field(3).performTextInput(server.emailCode("bob@example.com")!!)
        rule.onNode(isToggleable()).performClick()
        rule.onAllNodesWithText(s(R.string.profile_register_btn)).onLast().performClick()
        waitForText("注册成功")
        rule.onNodeWithText("bob").assertExists()
    }
}
