/*
 * Robolectric tests of likes, favourites, offer reports and user blocks, run through the app's
 * Compose screens and by calling the repositories directly, with results checked against
 * StandIn.server's table rows. UI tests start the activity with StandIn.startApp, find nodes by
 * their French text or content description, and poll conditions with compose.waitFor. The report
 * dialog and the confirmations that end in a toast cannot use the rule's idle-based finders, so
 * live(), waitLive() and tapAndHold() read the window manager and the test environment by
 * reflection. Repository tests run inside runBlocking and compare each returned status, ending
 * with Error once the server is stopped.
 */
package com.elmetra

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.remote.BlockUserResult
import com.elmetra.remote.BlockedUserRepository
import com.elmetra.remote.OfferReportRepository
import com.elmetra.remote.OfferReportResult
import com.elmetra.remote.SupabaseTest
import com.elmetra.ui.theme.screens.submitOfferReport
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoritesReportBlockTest {

    /**
     * Order -2 is below JUnit's default -1, so this rule is applied outside the compose rule and
     * wraps its whole lifetime.
     */
    @get:Rule(order = -2)
    val dispatcher = StandIn.composeDispatcherRestart

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Server id of the offer titled flatTitle; the assertions expect it to be owned by seller, who
     * becomes blocked_id after blocking from its details.
     */
    private val flat = "0ffe0000-0000-4000-8000-000000000004"
    private val flatTitle = "Recherche appartement deux pièces"
    private val seller = "5e11e400-0000-4000-8000-000000000001"
    /**
     * No seeded row carries this id, so the repositories answer OfferNotFound or UserNotFound for
     * it.
     */
    private val unknown = "00000000-0000-4000-8000-00000000dead"

    @Before
    fun setUp() { StandIn.fresh() }

    /**
     * A missing key or a JSON null gives null; numbers come back as their text, which is why like
     * counts are compared with "1" and "0".
     */
    private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    /**
     * toList takes a snapshot, so later server writes do not change a list already being asserted
     * on.
     */
    private fun rows(table: String) = StandIn.server.rows(table).toList()
    /**
     * single throws unless exactly one offer row has that id.
     */
    private fun likesOf(offer: String) = rows("offers").single { it.s("id") == offer }.s("favorites_count")
    /**
     * Restricts the match to the heart whose parent node has the flat's title, so hearts on other
     * cards are ignored.
     */
    private fun heart(desc: String) = hasContentDescription(desc) and hasParent(hasText(flatTitle))
    private fun tapHeart(desc: String) = compose.onNode(heart(desc)).performClick()
    /**
     * The description flips between the add and remove labels, so waiting on it shows the UI has
     * taken in the new like state.
     */
    private fun waitHeart(desc: String) = compose.waitFor(desc) { compose.onAllNodes(heart(desc)).fetchSemanticsNodes().isNotEmpty() }

    private fun openDetails() {
        compose.click(flatTitle)
        compose.waitForText("Détails de l'offre")
    }

    private fun scrollClick(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    // Under Robolectric's legacy text metrics a dialog with a text field re-measures forever, so Compose
    // never idles while the report dialog is open: read and tap the live windows directly.
    private fun live(text: String): Pair<View, SemanticsNode>? {
        // WindowManagerGlobal's mViews holds the root view of every window the window manager has
        // added, the dialog's included, which is reached here without waiting for Compose to idle.
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<*>
        // Walks each view tree and keeps the Compose roots (ViewRootForTest) without descending
        // into them.
        fun roots(v: View): List<View> = if (v is ViewRootForTest) listOf(v)
            else (v as? ViewGroup)?.let { vg -> (0 until vg.childCount).flatMap { roots(vg.getChildAt(it)) } }.orEmpty()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Returns the first view and node whose Text entries or EditableText equal text exactly,
        // or null, so callers can poll it.
        return views.filterIsInstance<View>().flatMap(::roots)
            .flatMap { v -> all((v as ViewRootForTest).semanticsOwner.rootSemanticsNode).map { v to it } }
            .firstOrNull { (_, n) -> (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).any { it.text == text } }
    }

    /**
     * Idling the main looper on every poll lets posted work, such as the dialog or menu appearing,
     * happen before cond is checked.
     */
    private fun waitLive(what: String, cond: () -> Boolean) = compose.waitFor(what) {
        shadowOf(Looper.getMainLooper()).idle()
        cond()
    }

    private fun tap(target: Pair<View, SemanticsNode>) {
        // boundsInRoot is relative to the same root view that receives the events, so its centre
        // needs no window offset.
        val c = target.second.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        // Down and up share one timestamp, giving a zero-length tap at that point.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            target.first.dispatchTouchEvent(MotionEvent.obtain(t, t, a, c.x, c.y, 0))
    }

    /**
     * The second lookup is the one returned; its !! relies on the node still being present right
     * after the wait ends.
     */
    private fun find(text: String) = waitLive(text) { live(text) != null }.let { live(text)!! }
    private fun tapLive(text: String) = tap(find(text))

    // The rule's unconfined dispatcher resumes app coroutines on the thread that answered their network
    // call, where a toast fails (a device resumes them on main): hold them as a frame does, run them here.
    private fun tapAndHold(text: String, done: () -> Boolean) {
        // The compose rule's private environment, then its frameClock, then the clock's
        // continuation interceptor are read by reflection; a field of another name makes this
        // throw.
        val env = compose.javaClass.getDeclaredField("environment").apply { isAccessible = true }.get(compose)
        val clock = Class.forName("androidx.compose.ui.test.AndroidComposeUiTestEnvironment")
            .getDeclaredField("frameClock").apply { isAccessible = true }.get(env)!!
        val i = clock.javaClass.getMethod("getContinuationInterceptor").invoke(clock)!!
        // Private, hence made accessible; each call yields one held task or null, as the loop
        // below expects.
        val next = i.javaClass.getDeclaredMethod("nextTrampolinedTask").apply { isAccessible = true }
        // Found before the hold starts, since find idles the main looper and polls through the
        // rule.
        val target = find(text)
        // Wall-clock deadline of 15 seconds, checked on each pass; when exceeded, check throws
        // with the button's text in its message.
        val end = System.currentTimeMillis() + 15_000
        i.javaClass.getMethod("runWithoutResumingCoroutines", Function0::class.java).invoke(i, {
            tap(target)
            while (!done()) {
                check(System.currentTimeMillis() < end) { "Attendu en vain après $text" }
                // Each pass resumes at most one held task on this thread, or sleeps 1 ms when none
                // is queued, then tests done() again.
                next.invoke(i)?.let { it.javaClass.getMethod("resume").apply { isAccessible = true }.invoke(it) } ?: Thread.sleep(1)
            }
        })
    }

    /**
     * Opens the report dialog, picks reason from its menu, sends, and returns only after the
     * expected toast and the dialog's closing.
     */
    private fun report(reason: String, toast: String) {
        scrollClick("Signaler l'annonce")
        waitLive("dialogue") { live("Choisissez le motif du signalement.") != null }
        // Envoyer starts disabled while no reason is chosen.
        assertTrue(SemanticsProperties.Disabled in find("Envoyer").second.config)
        // The menu is tapped again only while the reason is not showing, and advancing the compose
        // clock 300 ms per pass lets the menu open without real time passing.
        waitLive("menu des motifs") {
            if (live(reason) == null) tapLive("Sélectionner un motif")
            compose.mainClock.advanceTimeBy(300)
            live(reason) != null
        }
        tapLive(reason)
        // Envoyer must become enabled once a reason is chosen.
        waitLive("motif choisi") { SemanticsProperties.Disabled !in live("Envoyer")!!.second.config }
        tapAndHold("Envoyer") { ShadowToast.getTextOfLatestToast() == toast }
        compose.waitGone("Choisissez le motif du signalement.")
    }

    @Test
    fun heartOnHomeCardLikesAndUnlikesOnTheServer() {
        // Signed in once home shows, so that no reload of home's offers is in flight during the like.
        val app = StandIn.startApp()
        compose.waitForText(flatTitle)
        val me = StandIn.signUp("someone@x.example")

        tapHeart("Ajouter aux favoris")
        // The like is stored as one offer_likes row tying this user to the flat's id.
        compose.waitFor("like") { rows("offer_likes").any { it.s("user_id") == me && it.s("offer_id") == flat } }
        waitHeart("Retirer des favoris")
        // The server's favorites_count for the flat goes from 0 to 1.
        assertEquals("1", likesOf(flat))

        // Going to the details and back must keep the heart in its liked state.
        openDetails()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText(flatTitle)
        waitHeart("Retirer des favoris")

        // Signed out at the start, then signed in again: home's reload marks the liked offer.
        runBlocking { AuthManager.logout() }
        // The activity is closed and a new one is started, so home is built again from scratch.
        app.close()
        val again = StandIn.startApp()
        compose.waitForText(flatTitle)
        // Signed out, the liked offer shows the empty heart.
        waitHeart("Ajouter aux favoris")
        StandIn.signIn("someone@x.example", "secret1")
        compose.click("Favoris")
        compose.waitForText("Mes favoris")
        again.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitHeart("Retirer des favoris")

        tapHeart("Retirer des favoris")
        // Unliking removes the row and brings favorites_count back to "0".
        compose.waitFor("unlike") { rows("offer_likes").isEmpty() }
        waitHeart("Ajouter aux favoris")
        assertEquals("0", likesOf(flat))
    }

    @Test
    fun favouritesScreenListsLikedOffersOrSaysThereAreNone() {
        StandIn.signUp("someone@x.example")
        val app = StandIn.startApp()
        compose.waitForText(flatTitle)
        compose.click("Favoris")
        // With no likes the favourites screen shows its empty message.
        compose.waitForText("Aucun favori pour le moment.")

        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText(flatTitle)
        tapHeart("Ajouter aux favoris")
        compose.waitFor("like") { rows("offer_likes").size == 1 }
        compose.click("Favoris")
        compose.waitForText("Mes favoris")
        compose.waitForText(flatTitle)
        waitHeart("Retirer des favoris")
        // Only the liked offer is listed: another seeded offer and the empty message are both
        // absent.
        assertTrue(compose.onAllNodesWithText("Chiots à donner").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Aucun favori pour le moment.").fetchSemanticsNodes().isEmpty())

        // Details open from the favourites screen as well.
        openDetails()
        compose.waitForText("Signaler l'annonce")
    }

    @Test
    fun reportFromDetailsIsStoredOnceAndClosesTheDialog() {
        val me = StandIn.signUp("someone@x.example")
        StandIn.startApp()
        openDetails()

        report("Arnaque", "Signalement envoyé. Merci.")
        // single also proves that exactly one report row was written.
        val stored = rows("offer_reports").single()
        assertEquals(listOf(flat, me, "Arnaque"), listOf(stored.s("offer_id"), stored.s("reporter_id"), stored.s("reason")))

        // A second report of the same offer by the same user is refused even with another reason,
        // and no row is added.
        report("Spam", "Vous avez déjà signalé cette annonce.")
        assertEquals(1, rows("offer_reports").size)
    }

    @Test
    fun blockingTheSellerHidesTheirOffersAndGoesBack() {
        val me = StandIn.signUp("someone@x.example")
        StandIn.startApp()
        openDetails()

        scrollClick("Bloquer cet utilisateur")
        compose.waitForText("Bloquer cet utilisateur ?")
        // The confirmation ends in a toast, so it needs tapAndHold like the report's Envoyer.
        tapAndHold("Confirmer") { ShadowToast.getTextOfLatestToast() == "Utilisateur bloqué." }
        // Blocking closes the details, and home no longer lists the seller's flat.
        compose.waitGone("Détails de l'offre")
        compose.waitForText("Aucune annonce trouvée")
        assertTrue(compose.onAllNodesWithText(flatTitle).fetchSemanticsNodes().isEmpty())
        val row = rows("blocked_users").single()
        // The row records this user as blocker_id and seller as blocked_id.
        assertEquals(listOf(me, seller), listOf(row.s("blocker_id"), row.s("blocked_id")))
    }

    @Test
    fun heartSignedOutOpensTheProfileWithoutALike() {
        StandIn.startApp()
        compose.waitForText(flatTitle)
        // Signed out, the heart opens the sign-in screen and writes no like.
        tapHeart("Ajouter aux favoris")
        compose.waitForText("Connexion à Elmetra")
        assertTrue(rows("offer_likes").isEmpty())
    }

    @Test
    fun unblockUserRemovesTheBlockOnlyOnce() = runBlocking {
        StandIn.signUp("someone@x.example")
        // unblockUser returns true only when a block existed; a second call and a blank id both
        // give false.
        assertEquals(BlockUserResult.Success, BlockedUserRepository.blockUser(seller))
        assertTrue(BlockedUserRepository.unblockUser(seller))
        assertTrue(rows("blocked_users").isEmpty())
        assertFalse(BlockedUserRepository.unblockUser(seller))
        assertFalse(BlockedUserRepository.unblockUser(" "))
    }

    @Test
    fun localFavouritesSurviveAReloadAndHidingDropsTheUsersOffers() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        fun offer(id: Int, user: String) = Offer(id, "s$id", user, "t$id", "1", "l", "d", "w", false)
        val a = offer(1, seller); val b = offer(2, "other"); val c = offer(3, seller)
        OfferRepository.offers.addAll(listOf(a, b, c))
        OfferRepository.loadFavorites(ctx)

        // a is toggled once and b twice, so only a stays a favourite.
        listOf(a, b, b).forEach { OfferRepository.toggleFavorite(ctx, it) }
        assertTrue(OfferRepository.isFavorite(a))
        assertFalse(OfferRepository.isFavorite(b))
        assertEquals(listOf(a), OfferRepository.getFavorites())
        val prefs = ctx.getSharedPreferences("elmetra", Context.MODE_PRIVATE)
        // Favourites are persisted as their ids in text, so a gives the set containing "1".
        assertEquals(setOf("1"), prefs.getStringSet("favorites", null))

        // Rewriting the stored set and reloading replaces the in-memory favourites: b and c come
        // back, in the order of offers.
        prefs.edit().putStringSet("favorites", setOf("2", "3")).commit()
        OfferRepository.loadFavorites(ctx)
        assertEquals(listOf(b, c), OfferRepository.getFavorites())

        OfferRepository.selectedOffer = c
        // Hiding seller removes a and c, clears selectedOffer because it was c, and drops c from
        // the favourites.
        OfferRepository.hideOffersFromUser(seller)
        assertEquals(listOf(b), OfferRepository.offers.toList())
        assertNull(OfferRepository.selectedOffer)
        assertEquals(listOf(b), OfferRepository.getFavorites())
    }

    @Test
    fun supabaseTestInsertsItsSampleOffer() {
        StandIn.signUp("someone@x.example")
        // The insert is polled, since it may land after test() returns; the four seeded rows plus
        // the sample make 5.
        SupabaseTest.test()
        compose.waitFor("offre de test") { rows("offers").any { it.s("title") == "Téléphone Samsung" && it.s("description") == "Téléphone de test" } }
        assertEquals(5, rows("offers").size)
    }

    @Test
    fun reportStatusesLocalChecksAndToasts() = runBlocking {
        val r = OfferReportRepository
        // Signed out, a blank id gives OfferNotFound and the lower-case "spam" gives
        // InvalidReason, so both local checks run before the sign-in check, and reasons match
        // case-sensitively.
        assertEquals(OfferReportResult.NotAuthenticated, r.reportOffer(flat, "Spam", null))
        assertEquals(OfferReportResult.OfferNotFound, r.reportOffer(" ", "Spam", null))
        assertEquals(OfferReportResult.InvalidReason, r.reportOffer(flat, "spam", null))

        StandIn.signUp("someone@x.example")
        assertEquals(OfferReportResult.OfferNotFound, r.reportOffer(unknown, "Spam", null))
        // A comment of only spaces is stored as null.
        assertEquals(OfferReportResult.Success, r.reportOffer(flat, "Spam", "   "))
        assertNull(rows("offer_reports").single().s("comment"))
        // A repeat report is refused whatever its reason and comment.
        assertEquals(OfferReportResult.AlreadyReported, r.reportOffer(flat, "Autre", "x"))

        AuthManager.logout()
        StandIn.signIn(StandIn.SELLER_EMAIL, StandIn.SELLER_PASSWORD)
        // The flat's own seller gets OwnOffer.
        assertEquals(OfferReportResult.OwnOffer, r.reportOffer(flat, "Spam", null))
        val sending = mutableListOf<Boolean>()
        var closed = false
        val offer = Offer(1, flat, seller, flatTitle, "1", "l", "d", "w", false)
        // On OwnOffer, submitOfferReport reports sending true then false, shows the matching toast
        // and never calls the close callback; the row count stays at 1.
        submitOfferReport(offer, "Spam", "", ApplicationProvider.getApplicationContext(), { sending += it }, { closed = true })
        assertEquals("Vous ne pouvez pas signaler votre propre annonce.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, false), sending)
        assertFalse(closed)
        assertEquals(1, rows("offer_reports").size)

        AuthManager.logout()
        // With the server stopped, both the auth check and the server call cannot succeed, and the
        // result is an Error.
        StandIn.server.stop()
        assertTrue(r.reportOffer(flat, "Spam", null) is OfferReportResult.Error)
    }

    @Test
    fun blockStatusesAndLocalCheck() = runBlocking {
        val b = BlockedUserRepository
        assertEquals(BlockUserResult.NotAuthenticated, b.blockUser(seller))
        // An empty id gives UserNotFound even while signed out, so that check runs before the
        // sign-in check.
        assertEquals(BlockUserResult.UserNotFound, b.blockUser(""))

        val me = StandIn.signUp("someone@x.example")
        assertEquals(BlockUserResult.Success, b.blockUser(seller))
        assertEquals(BlockUserResult.AlreadyBlocked, b.blockUser(seller))
        // Blocking one's own id gives OwnAccount, and across all these calls only one row is
        // written.
        assertEquals(BlockUserResult.OwnAccount, b.blockUser(me))
        assertEquals(BlockUserResult.UserNotFound, b.blockUser(unknown))
        assertEquals(1, rows("blocked_users").size)

        AuthManager.logout()
        StandIn.server.stop()
        assertTrue(b.blockUser(seller) is BlockUserResult.Error)
    }
}
