/*
 * Checks browsing: the start-up load and the forced-update gate, home filters, the offers list,
 * offer details with view and contact counting, and the legal and about pages. Most tests start
 * MainActivity through StandIn. Others host one screen in a bare ComponentActivity and feed it
 * offers through OfferRepository, whose offers, blockedUserIds, openOfferDetails and selectedOffer
 * the screens share. Checks wait on the texts of the semantics tree, on rows of StandIn.server and
 * on intents the app started.
 */
package com.elmetra

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.remote.AppVersionLoader
import com.elmetra.ui.theme.screens.OfferDetailsScreen
import com.elmetra.ui.theme.screens.OffersScreen
import com.elmetra.ui.theme.screens.formatPrice
import com.elmetra.ui.theme.screens.incrementOfferViews
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {

    /**
     * Wraps the compose rule, whose default order is -1.
     */
    @get:Rule(order = -2)
    val dispatcher = StandIn.composeDispatcherRestart

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Ids of two offer rows; flat is a request that the home list shows first.
     */
    private val phone = "0ffe0000-0000-4000-8000-000000000001"
    private val flat = "0ffe0000-0000-4000-8000-000000000004"

    @Before
    fun setUp() {
        StandIn.fresh()
    }

    /**
     * Price formatting may group digits with a narrow or a normal no-break space; mapping both to
     * a plain space lets tests write "20 000".
     */
    private fun String.plain() = replace('\u202F', ' ').replace('\u00A0', ' ')

    /**
     * Every text of every node, flattened into one list and compared as whole strings, not
     * substrings.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text.plain() } }

    /**
     * Waits until all shown texts are present and none of hidden is, and names both lists when it
     * times out.
     */
    private fun expect(vararg shown: String, hidden: List<String> = emptyList()) =
        compose.waitFor("${shown.toList()} sans $hidden") {
            val t = texts(); t.containsAll(shown.toList()) && hidden.none { it in t }
        }

    /**
     * Reads an integer column of the offer row with that id; first fails if no row has it.
     */
    private fun count(id: String, column: String) =
        StandIn.server.rows("offers").first { it["id"]!!.jsonPrimitive.content == id }[column]!!.jsonPrimitive.content.toInt()

    private fun search(label: String, value: String) {
        compose.waitForText(label)
        compose.onNodeWithText(label).performTextClearance()
        // An empty value stops after clearing, which removes the search filter.
        if (value.isNotEmpty()) compose.onNodeWithText(label).performTextInput(value)
    }

    private fun chip(label: String) {
        // The chips sit in the one horizontally scrollable node, which is scrolled until the chip
        // exists before the click.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performScrollToNode(hasText(label))
        compose.click(label)
    }

    private fun scrollClick(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun back(app: ActivityScenario<MainActivity>) = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Drains every intent started so far and keeps the one without an explicit component, i.e. the
     * implicit view or mail intent; single fails unless there is exactly one.
     */
    private fun startedIntent(): Intent = generateSequence { StandIn.nextIntent() }.toList().single { it.component == null }

    private fun host(content: @Composable () -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create()
        // Content is set before start and resume, so the screen composes as the activity becomes
        // visible; its pause, stop and destroy go to StandIn.closeLater.
        activity.get().setContent { content() }
        activity.start().resume().visible()
        StandIn.closeLater { activity.pause().stop().destroy() }
    }

    /**
     * Builds an offer whose supabaseId is "local-" plus the number. The category is lower case,
     * and the list is expected to show it as "Véhicules".
     */
    private fun offer(id: Int, title: String, price: String, type: String = "offer", location: String = "Ouaga", description: String = "") =
        Offer(id, "local-$id", "u", title, price, location, description, "+22600000000", false, category = "véhicules", type = type)

    /**
     * Signs in before the start so the app opens signed in; "50 annonces" shows that the seller's
     * profile has loaded.
     */
    private fun signedInProfile(): ActivityScenario<MainActivity> {
        StandIn.signIn(StandIn.SELLER_EMAIL, StandIn.SELLER_PASSWORD)
        val app = StandIn.startApp()
        compose.click("Profil")
        compose.waitForText("50 annonces")
        return app
    }

    @Test
    fun startLoadsOffersOnSaleAndGoesHomeWhenMinimumEqualsVersionCode() {
        // A sold offer must drop out of the list, and the counts must come from the row: 7 views
        // and 2 contacts.
        StandIn.server.update("offers", { it["id"]!!.jsonPrimitive.content == phone }, "status" to "sold")
        StandIn.server.update("offers", { it["id"]!!.jsonPrimitive.content == flat }, "views_count" to 7, "whatsapp_count" to 2)
        StandIn.startApp()
        compose.waitForText("Le marché moderne")
        expect("Recherche appartement deux pièces", "Rechercher", hidden = listOf("Le marché moderne"))
        // Three of the four rows remain once the sold one is left out, in this order.
        assertEquals(listOf("Recherche appartement deux pièces", "Recherche moto d'occasion", "Chiots à donner"),
            OfferRepository.offers.map { it.title })
        val o = OfferRepository.offers.first()
        assertEquals(listOf(flat, StandIn.server.userId(StandIn.SELLER_EMAIL), "Ouagadougou", "Immobilier", "request", "75000", "Tampouy"),
            listOf(o.supabaseId, o.userId, o.city, o.category, o.type, o.price, o.location))
        assertEquals(listOf(7, 2), listOf(o.viewsCount, o.whatsappCount))
    }

    @Test
    fun forcedUpdateShowsMessageAndOpensApkInsteadOfHome() {
        // A minimum of 2 blocks home, while the first test's row, whose minimum equals the version
        // code, let it through; the offers are still loaded, all four.
        StandIn.server.update("app_versions", { true }, "minimum_version_code" to 2)
        StandIn.startApp()
        val message = "Une nouvelle version d'Elmetra est disponible. Merci de mettre à jour l'application."
        expect("Mise à jour obligatoire", message, hidden = listOf("Le marché moderne"))
        assertEquals(4, OfferRepository.offers.size)
        compose.click("Mettre à jour")
        val intent = startedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://elmetra.example/download/elmetra.apk", intent.dataString)
        assertTrue("Rechercher" !in texts())
    }

    @Test
    fun inactiveVersionRowForcesNothing() {
        // An inactive row is ignored: the loader gives null, and even a minimum of 9 forces
        // nothing.
        StandIn.server.update("app_versions", { true }, "minimum_version_code" to 9, "active" to false)
        assertNull(runBlocking { AppVersionLoader.load() })
        StandIn.startApp()
        expect("Recherche appartement deux pièces", hidden = listOf("Mise à jour obligatoire"))
    }

    @Test
    fun homeListsFiltersOpensDetailsAndBottomBarScreens() {
        val app = StandIn.startApp()
        expect("Recherche appartement deux pièces", "Recherche moto d'occasion")
        search("Rechercher", "samsung")
        expect("Téléphone Samsung Galaxy A14", hidden = listOf("Recherche appartement deux pièces"))
        // "Cherche" keeps only requests; the phone is for sale, so nothing matches the search any
        // more.
        compose.click("Cherche")
        expect("Aucune annonce trouvée", hidden = listOf("Téléphone Samsung Galaxy A14"))
        compose.click("En vente")
        chip("📱 Electronique")
        compose.click("Téléphone Samsung Galaxy A14")
        expect("Détails de l'offre", "Ouaga 2000")
        back(app)
        // Each bottom-bar entry replaces home, and back brings home again.
        for ((entry, screen) in listOf("Favoris" to "Mes favoris", "Publier" to "Publier une annonce",
                "Mes annonces" to "Aucune annonce pour ce compte", "Profil" to "Connexion à Elmetra")) {
            compose.click(entry)
            expect(screen, hidden = listOf("Rechercher"))
            back(app)
            expect("Rechercher", hidden = listOf(screen))
        }
    }

    @Test
    fun homeFiltersCombineSearchTypeCategoryAndBlockedSellers() {
        StandIn.startApp()
        compose.waitForText("Recherche appartement deux pièces")
        compose.click("Cherche")
        expect("Recherche appartement deux pièces", "Recherche moto d'occasion",
            hidden = listOf("Chiots à donner", "Téléphone Samsung Galaxy A14"))
        // Search ignores case and also matches the location: "TAMPOUY" finds the flat in Tampouy
        // but not the other request.
        search("Rechercher", "TAMPOUY")
        expect("Recherche appartement deux pièces", hidden = listOf("Recherche moto d'occasion"))
        search("Rechercher", "")
        compose.click("Tout")
        chip("🌾 Elevage et Agriculture")
        expect("Chiots à donner", hidden = listOf("Recherche appartement deux pièces", "Téléphone Samsung Galaxy A14"))
        // Text from the description matches too.
        search("Rechercher", "famille sérieuse")
        expect("Chiots à donner")
        compose.click("Cherche")
        expect("Aucune annonce trouvée", hidden = listOf("Chiots à donner"))
        compose.click("Tout")
        search("Rechercher", "")
        expect("Chiots à donner")
        // Written in a mutable snapshot so the home screen sees the change; blocking the seller
        // hides every offer still listed.
        Snapshot.withMutableSnapshot { OfferRepository.blockedUserIds = setOf(StandIn.server.userId(StandIn.SELLER_EMAIL)!!) }
        expect("Aucune annonce trouvée", hidden = listOf("Chiots à donner"))
    }

    @Test
    fun offersListSearchesAndOpensDetails() {
        val bike = offer(1, "Vélo de course", "20000", location = "Ouaga 2000")
        val table = offer(2, "Table", "", location = "Bobo", description = "Table en bois massif")
        // Added inside a mutable snapshot so the list change is applied at once for the hosted
        // screen.
        Snapshot.withMutableSnapshot { OfferRepository.offers.addAll(listOf(bike, table)) }
        var opened: Offer? = null
        OfferRepository.openOfferDetails = { opened = it }
        host { OffersScreen() }
        // The blank price shows as "Gratuit" and the 20000 price as "20 000".
        expect("Toutes les annonces", "Vélo de course", "20 000", "Ouaga 2000 · Véhicules", "Table", "Gratuit")
        // Matches the table's description regardless of case.
        search("Rechercher une offre", "BOIS")
        expect("Table", hidden = listOf("Vélo de course"))
        search("Rechercher une offre", "zzz")
        expect("Aucune offre trouvée", hidden = listOf("Table"))
        search("Rechercher une offre", "ouaga")
        compose.click("Vélo de course")
        assertEquals(bike, opened)
        // The click both calls openOfferDetails and stores the offer as selectedOffer.
        assertEquals(bike, OfferRepository.selectedOffer)
    }

    @Test
    fun offerDetailsShowsTheOfferCountsAViewAndSendsSignedOutWhatsappToProfile() {
        StandIn.startApp()
        search("Rechercher", "Samsung")
        compose.click("Téléphone Samsung Galaxy A14")
        expect("Détails de l'offre", "OFFRE", "Téléphone Samsung Galaxy A14", "Electronique", "Ouagadougou", "Ouaga 2000",
            "Prix : 50 000", "Téléphone en très bon état, 64 Go, vendu avec son chargeur.")
        // This offer has no picture, so OfferImage's placeholder shows.
        compose.onNodeWithContentDescription("Pas de photo").assertExists()
        // Opening the details counts exactly one view on the row.
        compose.waitFor("une vue") { count(phone, "views_count") == 1 }
        // Signed out, the contact button reads "Chargement...", and tapping it leads to the login
        // form without counting a contact.
        scrollClick("Chargement...")
        compose.waitForText("Connexion à Elmetra")
        assertEquals(0, count(phone, "whatsapp_count"))
    }

    @Test
    fun whatsappFromConfirmedProfileCountsAContactAndOpensTheChat() {
        StandIn.signIn(StandIn.SELLER_EMAIL, StandIn.SELLER_PASSWORD)
        StandIn.startApp()
        search("Rechercher", "Samsung")
        compose.click("Téléphone Samsung Galaxy A14")
        scrollClick("Discuter avec le vendeur")
        compose.waitFor("un contact") { count(phone, "whatsapp_count") == 1 }
        val intent = startedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The chat link uses the seller's number, and its text carries the title, the unformatted
        // price and the location.
        assertTrue(intent.dataString!!.startsWith("https://wa.me/+22670000001?text="))
        val text = intent.data!!.getQueryParameter("text")!!
        assertTrue(text, "Téléphone Samsung Galaxy A14" in text && "50000" in text && "Ouaga 2000" in text)
    }

    @Test
    fun detailsPriceTextsAndBadges() {
        // Each offer is paired with the badge and price text it must show. A blank price is free
        // for either type, and a number is a price for an offer but a budget for a request. Any
        // other text is shown as an exchange.
        val offers = listOf(
            offer(1, "a", "") to listOf("OFFRE", "Gratuit"),
            offer(2, "b", "", type = "request") to listOf("DEMANDE", "Gratuit"),
            offer(3, "c", "75000", type = "request") to listOf("DEMANDE", "Budget : 75 000"),
            offer(4, "d", "50000") to listOf("OFFRE", "Prix : 50 000"),
            offer(5, "e", "Troc contre vélo") to listOf("OFFRE", "Échange : Troc contre vélo"))
        Snapshot.withMutableSnapshot { OfferRepository.offers.addAll(offers.map { it.first }) }
        // Snapshot state, so setting a new id recomposes the hosted screen with the next offer.
        val id = mutableStateOf("")
        host { OfferDetailsScreen(id.value) {} }
        for ((o, shown) in offers) {
            Snapshot.withMutableSnapshot { id.value = o.supabaseId }
            expect(o.title, *shown.toTypedArray())
        }
        // "15000 FCFA" loses its currency and gains digit grouping: "15 000".
        assertEquals("15 000", formatPrice("15000 FCFA").plain())
    }

    @Test
    fun legalPagesFromProfileAndSignUpLinkAndMissingDocument() {
        val app = signedInProfile()
        scrollClick("📜 CGU")
        expect("Conditions générales d'utilisation", "Version 1.0")
        compose.waitForText("publier des annonces exactes", substring = true)
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText("50 annonces")
        scrollClick("🔐 Confidentialité")
        expect("Politique de confidentialité")
        back(app)
        compose.waitForText("50 annonces")
        scrollClick("🚪 Déconnexion")
        scrollClick("Créer un compte")
        // The terms label on the sign-up form opens the same document.
        scrollClick("J'accepte les conditions d'utilisation")
        expect("Conditions générales d'utilisation")
        back(app)
        // Without the cgu row, the page shows its not-found text instead.
        StandIn.server.rows("legal_documents").removeIf { it["code"]!!.jsonPrimitive.content == "cgu" }
        scrollClick("Créer un compte")
        scrollClick("J'accepte les conditions d'utilisation")
        expect("Document introuvable.", hidden = listOf("Conditions générales d'utilisation"))
    }

    @Test
    fun aboutShowsVersionAndOpensSiteAndMail() {
        signedInProfile()
        scrollClick("ℹ️ À propos de Elmetra")
        expect("Elmetra", "Version 1.0")
        compose.onNodeWithContentDescription("Logo Elmetra").assertExists()
        compose.click("Site Web")
        startedIntent().let { assertEquals(Intent.ACTION_VIEW to "https://elmetra.example", it.action to it.dataString) }
        compose.click("Contact")
        startedIntent().let { assertEquals(Intent.ACTION_SENDTO to "mailto:developer@elmetra.example", it.action to it.dataString) }
        // From here on, Robolectric fails any activity start that nothing resolves, so the next
        // Contact tap finds no mail app and shows a toast.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).checkActivities(true)
        compose.click("Contact")
        assertEquals("Aucune application e-mail trouvée.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun incrementOfferViewsCountsOneViewOnTheServer() {
        incrementOfferViews(flat)
        incrementOfferViews(flat)
        incrementOfferViews("inconnue")
        // Two calls for the flat and one for an unknown id: only the flat's row changes, to 2, and
        // the unknown id changes nothing.
        assertEquals(listOf(0, 0, 0, 2), StandIn.server.rows("offers").map { it["views_count"]!!.jsonPrimitive.content.toInt() })
    }
}
