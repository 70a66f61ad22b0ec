/*
 * Robolectric tests of publishing, editing, deleting and the seller's own-offer actions, run
 * through the Compose screens and through the screens' helper functions. Results are checked in
 * three places: StandIn.server's offer rows, the objects stored under the public storage prefix,
 * and OfferRepository.offers. Each test starts from StandIn.fresh(), signs up or signs in as the
 * seeded seller, starts MainActivity and drives forms by their French labels. Picking a picture
 * answers the app's GET_CONTENT request with a file Uri through Robolectric's activity shadow. The
 * failure cases assert that the server keeps its four seeded offer rows.
 */
package com.elmetra

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.remote.SupabaseLoader
import com.elmetra.remote.SupabaseStorage
import com.elmetra.ui.theme.screens.deleteOfferImage
import com.elmetra.ui.theme.screens.formatPriceWithCurrency
import com.elmetra.ui.theme.screens.runOfferAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublishingTest {

    /**
     * Ordered below the compose rule's default, so it wraps that rule.
     */
    @get:Rule(order = -2)
    val dispatcher = StandIn.composeDispatcherRestart

    @get:Rule
    val compose = createEmptyComposeRule()

    private val flat = "Recherche appartement deux pièces"
    private val puppies = "Chiots à donner"
    private val bike = "Recherche moto d'occasion"
    /**
     * A getter, so the server's url is read each time; an image_url minus this prefix is the
     * stored object's key.
     */
    private val publicPrefix get() = "${StandIn.server.url}/storage/v1/object/public/offers/"

    /**
     * Set by start(); pick() dereferences it, so a picture can only be picked after start().
     */
    private var app: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        StandIn.fresh()
    }

    private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    /**
     * row returns null when no title matches, while rowById throws.
     */
    private fun row(title: String) = StandIn.server.rows("offers").firstOrNull { it.s("title") == title }
    private fun rowById(id: String) = StandIn.server.rows("offers").first { it.s("id") == id }
    private fun idOf(title: String) = row(title)!!.s("id")!!
    /**
     * True when no node's text equals text exactly.
     */
    private fun absent(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    // Also runs the main looper, where the app posts its results from Dispatchers.IO.
    private fun until(what: String, condition: () -> Boolean) =
        compose.waitFor(what) { compose.waitForIdle(); condition() }

    private fun start() = StandIn.startApp().also { app = it }

    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Each call creates a new temp file holding the given bytes.
     */
    private fun picture(bytes: ByteArray = byteArrayOf(1, 2, 3, 4)) =
        File.createTempFile("pic", ".png").apply { writeBytes(bytes) }

    private fun pick(file: File) {
        lateinit var activity: MainActivity
        app!!.onActivity { activity = it }
        tap("Ajouter une photo")
        compose.waitForIdle()
        // The app must have launched a GET_CONTENT request; it is answered with RESULT_OK and the
        // file's Uri.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The button label changes once the picture is accepted.
        compose.waitForText("Changer la photo")
    }

    private fun openDetails(title: String) {
        compose.click(title)
        compose.waitForText("Détails de l'offre")
        // Waiting for the search field to go confirms home has left the screen.
        compose.waitGone("Rechercher")
    }

    /**
     * Reloads from the server into OfferRepository.offers and returns a copy, so tests can check
     * which rows the loader still accepts.
     */
    private fun loaded(): List<Offer> {
        runBlocking { SupabaseLoader.loadOffers() }
        return OfferRepository.offers.toList()
    }

    @Test
    fun publishesAnOfferWithAPicture() {
        val uid = StandIn.signUp("someone@x.example")
        start()
        compose.waitForText(flat)
        compose.click("Publier")
        compose.waitForText("Publier une annonce")
        compose.waitGone("Rechercher")
        compose.type("Titre", "Vélo VTT")
        compose.type("Localisation", "Gounghin")
        compose.type("Description", "En bon état")
        compose.type("WhatsApp", "+22670000009")
        compose.type("Prix", "30000")
        // Choosing this type is what stores "request" in the type column.
        compose.click("Je recherche")
        tap("Divers")
        compose.click("Informatique")
        // onNode fails unless exactly one toggleable node exists, and turning it on stores
        // delivery "true".
        compose.onNode(isToggleable()).performScrollTo().performClick()
        val file = picture()
        pick(file)
        tap("Publier")

        // The row is polled with until, since the app posts the result from another thread.
        until("la ligne publiée") { row("Vélo VTT") != null }
        compose.waitForText("Rechercher")
        compose.waitForText("Vélo VTT")
        val r = row("Vélo VTT")!!
        assertEquals(uid, r.s("user_id"))
        assertEquals(listOf("30000", "Gounghin", "En bon état", "+22670000009", "true", "Informatique", "request", "active"),
            listOf("price", "location", "description", "whatsapp", "delivery", "category", "type", "status").map { r.s(it) })
        val url = r.s("image_url")!!
        assertTrue(url, url.startsWith(publicPrefix))
        // The stored object must hold exactly the picked file's bytes.
        assertArrayEquals(file.readBytes(), StandIn.server.objectBytes("offers", url.removePrefix(publicPrefix)))
        // The new offer is first in the local list and carries the same owner and public url as
        // the row.
        val local = OfferRepository.offers.first()
        assertEquals(listOf("Vélo VTT", uid, url), listOf(local.title, local.userId, local.imageUri))
    }

    @Test
    fun publishingNeedsTheRequiredFieldsAndKeepsTheFormOnFailure() {
        StandIn.signUp("someone@x.example")
        start()
        compose.waitForText(flat)
        compose.click("Publier")
        compose.waitForText("Publier une annonce")
        compose.type("Titre", "Sans lieu")
        tap("Publier")
        // A title alone is refused with the required-fields message.
        compose.waitForText("Veuillez remplir tous les champs obligatoires.")

        compose.type("Localisation", "Gounghin")
        compose.type("Description", "Sans WhatsApp")
        tap("Publier")
        compose.waitForText("Veuillez remplir tous les champs obligatoires.")
        // Nothing reached the server: the four seeded rows are all there is.
        assertEquals(4, StandIn.server.rows("offers").size)

        compose.type("WhatsApp", "+22670000009")
        // A Uri to a file that does not exist makes publishing fail with a toast, while the form
        // stays open and nothing is stored.
        pick(File("/nonexistent/pic.png"))
        tap("Publier")
        until("le toast d'erreur") { ShadowToast.getTextOfLatestToast() != null }
        compose.waitForText("Publier une annonce")
        assertEquals(4, StandIn.server.rows("offers").size)
        assertTrue(OfferRepository.offers.none { it.title == "Sans lieu" })
    }

    @Test
    fun editsOwnOfferTitle() {
        StandIn.signIn(StandIn.SELLER_EMAIL, StandIn.SELLER_PASSWORD)
        start()
        compose.waitForText(flat)
        openDetails(flat)
        tap("Modifier")
        compose.waitForText("Modifier l'annonce")
        compose.onNodeWithText("Titre").performTextReplacement("Appartement trouvé")
        tap("Enregistrer")

        compose.waitGone("Modifier l'annonce")
        compose.waitForText("Appartement trouvé")
        // The edit is written to the seeded row with that id.
        assertEquals("Appartement trouvé", rowById("0ffe0000-0000-4000-8000-000000000004").s("title"))
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForText("Rechercher")
        compose.waitForText("Appartement trouvé")
        // Home shows the new title and no longer the old one.
        assertTrue(absent(flat))
    }

    @Test
    fun editRefusesBlankFieldsAndReportsAFailedSave() {
        StandIn.signIn(StandIn.SELLER_EMAIL, StandIn.SELLER_PASSWORD)
        start()
        compose.waitForText(flat)
        openDetails(flat)
        tap("Modifier")
        compose.waitForText("Modifier l'annonce")
        // A location of a single space is refused like an empty one, and the server keeps
        // "Tampouy".
        compose.onNodeWithText("Localisation").performTextReplacement(" ")
        tap("Enregistrer")
        compose.waitForText("Veuillez remplir tous les champs obligatoires.")
        assertEquals("Tampouy", row(flat)!!.s("location"))

        compose.onNodeWithText("Localisation").performTextReplacement("Zogona")
        // Removing the row on the server makes the save fail; the form stays, and the local offer
        // keeps its old location.
        StandIn.server.rows("offers").removeIf { it.s("title") == flat }
        tap("Enregistrer")
        compose.waitForText("Impossible d'enregistrer les modifications.")
        compose.waitForText("Modifier l'annonce")
        assertEquals("Tampouy", OfferRepository.offers.first { it.title == flat }.location)
    }

    @Test
    fun deletesOwnOfferFromItsDetails() {
        StandIn.signIn(StandIn.SELLER_EMAIL, StandIn.SELLER_PASSWORD)
        start()
        compose.waitForText(flat)
        val id = idOf(flat)
        openDetails(flat)
        tap("Supprimer")

        // Deleting archives the row rather than removing it.
        until("l'annonce archivée") { rowById(id).s("status") == "archived" }
        compose.waitForText("Rechercher")
        compose.waitGone(flat)
        assertTrue(OfferRepository.offers.none { it.supabaseId == id })
        // Neither the local list nor a fresh load contains the archived offer.
        assertTrue(loaded().none { it.supabaseId == id })
    }

    @Test
    fun onlyTheOwnerMayEditOrDeleteAndDeletingRemovesTheStoredPicture() {
        StandIn.signUp("someone@x.example")
        start()
        compose.waitForText(flat)
        openDetails(flat)
        // Waiting for the location first keeps the absence check from running before the details
        // are drawn.
        compose.waitForText("Tampouy", substring = true)
        assertTrue(absent("Modifier") && absent("Supprimer"))

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val (kept, gone) = listOf(picture(byteArrayOf(7)), picture(byteArrayOf(8))).map {
            runBlocking { SupabaseStorage.uploadImage(context, Uri.fromFile(it)) }
        }
        val offer = OfferRepository.offers.first { it.title == flat }
        runBlocking {
            // The object behind gone is removed, and a file Uri outside storage must neither throw
            // nor remove kept.
            deleteOfferImage(offer.copy(imageUri = gone))
            deleteOfferImage(offer.copy(imageUri = "file:///sdcard/pic.png"))
        }
        assertNull(StandIn.server.objectBytes("offers", gone.removePrefix(publicPrefix)))
        assertNotNull(StandIn.server.objectBytes("offers", kept.removePrefix(publicPrefix)))
    }

    private fun myOffers() {
        // Puts fixed counters on every offer and moves the bike offer to another owner, so the
        // seller's list leaves it out.
        StandIn.server.update("offers", { true }, "views_count" to 5, "favorites_count" to 1, "whatsapp_count" to 2)
        StandIn.server.update("offers", { it.s("title") == bike }, "user_id" to "autre-vendeur")
        // The currency is set on every profile so the price total is formatted with XOF.
        StandIn.server.update("profiles", { true }, "currency" to "XOF")
        StandIn.signIn(StandIn.SELLER_EMAIL, StandIn.SELLER_PASSWORD)
        start()
        compose.waitForText(flat)
        compose.click("Mes annonces")
        compose.waitForText("Annonces : 2")
        compose.waitGone("Rechercher")
    }

    private fun act(title: String, button: String, dialog: String) {
        compose.waitForText(title)
        // Each card has its own buttons, so the match is limited to the card whose subtree holds
        // title.
        compose.onNode(hasText(button) and hasAnyAncestor(hasText(title))).performClick()
        compose.waitForText(dialog)
    }

    @Test
    fun myOffersListsTotalsAndMarksSoldOrWithdrawn() {
        myOffers()
        // Each total is three times the per-offer counter: 15 = 3 × 5, 3 = 3 × 1 and 6 = 3 × 2;
        // the price text comes from the screen's own formatter.
        listOf("Vues : 15", "Favoris : 3", "Contacts WhatsApp : 6", formatPriceWithCurrency("75000", "XOF")).forEach(compose::waitForText)
        assertTrue(absent(bike))

        val flatId = idOf(flat)
        val puppiesId = idOf(puppies)
        act(flat, "Vendue", "Marquer comme vendue")
        compose.click("Confirmer")
        // Selling sets the status to "sold", and the card leaves the list.
        until("vendue") { rowById(flatId).s("status") == "sold" }
        compose.waitGone(flat)

        act(puppies, "Retirer", "Retirer cette annonce")
        compose.click("Confirmer")
        until("retirée") { rowById(puppiesId).s("status") == "archived" }
        compose.waitGone(puppies)
        // Withdrawing archives the second offer, leaving one in the count.
        compose.waitForText("Annonces : 1")
        // A fresh load returns neither the sold offer nor the withdrawn one.
        assertTrue(loaded().none { it.supabaseId == flatId || it.supabaseId == puppiesId })
    }

    @Test
    fun myOffersCancelAndAFailedActionKeepTheOffer() {
        myOffers()
        act(puppies, "Retirer", "Retirer cette annonce")
        compose.click("Annuler")
        compose.waitGone("Retirer cette annonce")
        compose.waitForText(puppies)
        // Cancelling closes the dialog and leaves the offer active on the server.
        assertEquals("active", row(puppies)!!.s("status"))

        val offer = OfferRepository.offers.first { it.title == puppies }
        val selected = mutableStateOf<Offer?>(offer)
        // An unknown server id makes the action fail; until keeps the main looper running until
        // the job ends.
        val job = CoroutineScope(Dispatchers.IO).launch { runOfferAction(offer.copy(supabaseId = "inconnue"), mutableStateOf("sold"), selected) }
        until("l'action") { job.isCompleted }
        // After the failure the selection, the local list and every server status are left
        // unchanged.
        assertEquals(offer, selected.value)
        assertTrue(OfferRepository.offers.any { it.title == puppies })
        assertTrue(StandIn.server.rows("offers").none { it.s("status") == "sold" })
    }
}
