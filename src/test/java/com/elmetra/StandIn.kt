package com.elmetra

import android.app.Application
import android.content.Intent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.remote.SupabaseManager
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import supabase.standin.SupabaseStandIn
import java.net.URI
import kotlin.coroutines.ContinuationInterceptor

/**
 * Test support: the Supabase stand-in on the port of the app's setting, served afresh from its
 * seed data for each test, with the app signed out and its shared lists emptied.
 */
object StandIn {

    const val SELLER_EMAIL = "vendeur@elmetra.example"
    const val SELLER_PASSWORD = "vendeur123"

    lateinit var server: SupabaseStandIn

    private val toClose = mutableListOf<() -> Unit>()

    /** Activities left open keep composing into the next test and stall Compose's idling. */
    fun closeLater(action: () -> Unit) {
        toClose += action
    }

    fun fresh(): SupabaseStandIn {
        toClose.forEach { runCatching(it) }
        toClose.clear()
        val port = URI(SupabaseManager.SUPABASE_URL).port
        if (!::server.isInitialized) server = SupabaseStandIn(port).start()
        runBlocking {
            SupabaseManager.client.auth.awaitInitialization()
            runCatching { AuthManager.logout() }
        }
        server.stop()
        server = SupabaseStandIn(port).start()
        OfferRepository.offers.clear()
        OfferRepository.blockedUserIds = emptySet()
        OfferRepository.selectedOffer = null
        return server
    }

    /**
     * Robolectric empties the main looper between tests, so a dispatch that Compose's main dispatcher
     * had queued there is lost and it waits for it forever: state written outside a composition is then
     * never applied and Compose never idles. This rule runs that dispatch; it must be outside the
     * Compose rule, which waits for idle before @Before.
     */
    val composeDispatcherRestart = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                restartComposeDispatcher()
                base.evaluate()
            }
        }
    }

    private fun restartComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val dispatch = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        (dispatch.get(dispatcher) as Runnable).run()
    }

    /** Creates an account on the stand-in and leaves the app signed in with it. */
    fun signUp(email: String, password: String = "secret1"): String = runBlocking {
        val profile = com.elmetra.model.UserProfile("", "", "", "", "", "", "XOF")
        check(AuthManager.signUp(profile, email, password))
        AuthManager.currentUserId()!!
    }

    fun signIn(email: String, password: String): String = runBlocking {
        check(AuthManager.signIn(email, password))
        AuthManager.currentUserId()!!
    }

    fun startApp(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { closeLater(it::close) }

    fun nextIntent(): Intent? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
}

/**
 * Waits in real time for the server's answers while the test clock moves on, so that the app's
 * own delays (the splash) pass too.
 */
fun ComposeTestRule.waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Attendu en vain : $what" }
        mainClock.advanceTimeBy(100)
        Thread.sleep(10)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor(text) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitGone(text: String) =
    waitFor("plus de $text") { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.click(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}

fun ComposeTestRule.type(label: String, value: String) {
    waitForText(label)
    onNodeWithText(label).performTextInput(value)
}
