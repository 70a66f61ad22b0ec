/*
 * Drives the account screens of MainActivity under Robolectric: sign-up and its checks, sign-in by
 * phone or email, refused sign-ins, the profile page, editing, logout and deactivation, plus
 * direct calls to AuthManager and ProfileRepository. Every test starts from StandIn.fresh() and
 * acts through the compose rule and the helpers below. It then checks the texts on screen, the
 * rows held by StandIn.server and the session in AuthManager. Tests that open the app keep its
 * scenario in app, so tearDown can close it.
 */
package com.elmetra

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.elmetra.StandIn.SELLER_EMAIL
import com.elmetra.StandIn.SELLER_PASSWORD
import com.elmetra.auth.AuthManager
import com.elmetra.data.LocationData
import com.elmetra.model.UserProfile
import com.elmetra.remote.ProfileRepository
import com.elmetra.remote.SubscriptionRepository
import com.elmetra.remote.SupabaseManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Order -2 places this rule outside the compose rule, whose default order is -1, so it wraps
     * that rule's whole setup and teardown.
     */
    @get:Rule(order = -2)
    val dispatcher = StandIn.composeDispatcherRestart

    // A standard test dispatcher resumes the screens' coroutines on the main thread, as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private var app: ActivityScenario<MainActivity>? = null

    /**
     * The profile id that signing in with SELLER_EMAIL yields, as
     * signsInByPhoneAfterTheCountryCode checks.
     */
    private val seller = "5e11e400-0000-4000-8000-000000000001"

    @Before
    fun setUp() {
        StandIn.fresh()
    }

    // A focused text field blinks its cursor on the test's dispatcher, so the rule would never idle at the end.
    @After
    fun tearDown() {
        app?.onActivity { it.window.decorView.findFocus()?.clearFocus() }
        // Lets the frames still pending after the focus change run on the test clock before the
        // activity closes.
        compose.mainClock.advanceTimeBy(1000)
        app?.close()
        // Runs what closing the activity posted to the main looper, so nothing carries over to the
        // next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * String content of a field, or null when the key is absent or holds JSON null; booleans come
     * back as text, e.g. "false".
     */
    private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    /**
     * single fails the test unless exactly one profile row has that id.
     */
    private fun profileRow(id: String) = StandIn.server.rows("profiles").single { it.s("id") == id }

    private fun openProfile() {
        app = StandIn.startApp()
        compose.click("Profil")
    }

    /**
     * Invokes the node's click action directly instead of sending a touch, so the node does not
     * need to be on screen.
     */
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * performTextInput appends, so the field is cleared first.
     */
    private fun retype(label: String, value: String) {
        compose.waitForText(label)
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    private fun loginForm(identifier: String, password: String) {
        retype("Téléphone ou Email", identifier)
        retype("Mot de passe", password)
        compose.click("Connexion")
    }

    /**
     * Going to sign-up and back removes the last error message, so the next wait for the same
     * message cannot pass on the old one.
     */
    private fun clearMessage() {
        compose.click("Créer un compte")
        compose.click("Retour à la connexion")
    }

    /**
     * Asks the auth endpoint about a token: 200 means it is still valid, and
     * logsOutOnTheServerAndShowsTheForm expects 403 once logout has revoked it.
     */
    private fun userStatus(token: String): Int {
        val c = URL(StandIn.server.url + "/auth/v1/user").openConnection() as HttpURLConnection
        c.setRequestProperty("apikey", SupabaseManager.SUPABASE_KEY)
        c.setRequestProperty("Authorization", "Bearer $token")
        return c.responseCode
    }

    @Test
    fun createsAnAccountAndShowsItsProfile() {
        openProfile()
        compose.click("Créer un compte")
        compose.type("Téléphone", "70 11 22 33")
        compose.type("Email", "awa@elmetra.example")
        compose.type("Mot de passe", "secret1")
        compose.type("Confirmer le mot de passe", "secret1")
        // onNode needs exactly one match: the terms checkbox is the only toggleable node on this
        // form.
        compose.onNode(isToggleable()).performClick()
        compose.click("Envoyer la demande")

        compose.waitForText("👤 Mon profil")
        compose.waitForText("⏳ Non vérifié")
        // "5 annonces" is what a free plan shows, in line with the plan stored on the new profile
        // row.
        compose.waitForText("5 annonces")
        val id = StandIn.server.userId("awa@elmetra.example")
        assertNotNull(id)
        assertEquals(id, AuthManager.currentUserId())
        assertEquals("free", profileRow(id!!).s("plan"))
    }

    @Test
    fun eachFormCheckAnswersAndCreatesNothing() {
        openProfile()
        compose.click("Créer un compte")
        // With nothing filled in, the terms message comes first, so the terms are checked before
        // blank fields. The later steps show the email format check, then password length, then
        // whether both passwords match.
        compose.click("Envoyer la demande")
        compose.waitForText("Vous devez accepter les Conditions d'utilisation.")
        compose.onNode(isToggleable()).performClick()
        compose.click("Envoyer la demande")
        compose.waitForText("Veuillez remplir tous les champs.")
        compose.type("Téléphone", "70112233")
        compose.type("Email", "awa.elmetra.example")
        compose.type("Mot de passe", "abc")
        compose.type("Confirmer le mot de passe", "abc")
        compose.click("Envoyer la demande")
        compose.waitForText("Veuillez saisir une adresse email valide.")
        retype("Email", "awa@elmetra.example")
        compose.click("Envoyer la demande")
        compose.waitForText("Le mot de passe doit contenir au moins 6 caractères.")
        retype("Mot de passe", "secret1")
        retype("Confirmer le mot de passe", "secret2")
        compose.click("Envoyer la demande")
        compose.waitForText("Les mots de passe ne correspondent pas.")

        assertNull(StandIn.server.userId("awa@elmetra.example"))
        // Only the seller's profile row is there.
        assertEquals(1, StandIn.server.rows("profiles").size)
        assertNull(AuthManager.currentUserId())
    }

    @Test
    fun signsInByPhoneAfterTheCountryCode() {
        openProfile()
        // The number is typed without a country code; with the default country (+226) it matches
        // the stored phone +22670000001.
        loginForm("70000001", SELLER_PASSWORD)
        compose.waitForText("Rechercher")
        assertEquals(seller, AuthManager.currentUserId())
        assertEquals(200, userStatus(AuthManager.currentAccessToken()!!))
        compose.click("Profil")
        compose.waitForText("Nom affiché (Pseudo) : Vendeur Elmetra")
    }

    @Test
    fun refusesBlankWrongInactiveAndUnknownLogins() {
        openProfile()
        compose.click("Connexion")
        compose.waitForText("Veuillez remplir votre identifiant et votre mot de passe.")
        loginForm(SELLER_EMAIL, "mauvais1")
        compose.waitForText("Email ou mot de passe incorrect.")
        assertNull(AuthManager.currentUserId())

        clearMessage()
        // An inactive profile gets the same message as a wrong password, and the login form stays.
        StandIn.server.update("profiles", { it.s("id") == seller }, "is_active" to false)
        loginForm(SELLER_EMAIL, SELLER_PASSWORD)
        compose.waitForText("Email ou mot de passe incorrect.")
        assertNull(AuthManager.currentUserId())
        compose.waitForText("Connexion à Elmetra")

        clearMessage()
        StandIn.server.update("profiles", { it.s("id") == seller }, "is_active" to true)
        // Opens the country menu until the Ghana option is on screen, trying at most three times
        // and letting each menu animation run for 500 ms.
        repeat(3) {
            if (compose.onAllNodesWithText("🇬🇭 Ghana (+233)").fetchSemanticsNodes().isEmpty())
                compose.onNodeWithText("🇧🇫 Burkina Faso (+226)").performClick()
            compose.mainClock.advanceTimeBy(500)
        }
        compose.click("🇬🇭 Ghana (+233)")
        compose.waitForText("🇬🇭 Ghana (+233)")
        // The same local number under +233 reaches no account, so login fails.
        loginForm("70000001", SELLER_PASSWORD)
        compose.waitForText("Email ou mot de passe incorrect.")
        assertNull(AuthManager.currentUserId())
    }

    @Test
    fun signsInByEmailAndShowsProfilePlanAndSubscription() {
        openProfile()
        loginForm(SELLER_EMAIL, SELLER_PASSWORD)
        compose.waitForText("Rechercher")
        compose.click("Profil")
        listOf(
            "✅ Vérifié", "Pro", "50 annonces", "60 jours", "2026-01-05T09:00:00Z", "2030-01-05T09:00:00Z",
            "Nom affiché (Pseudo) : Vendeur Elmetra", "Nom complet : Issa Ouédraogo", "Téléphone : +22670000001",
            "WhatsApp : +22670000001", "Pays : Burkina Faso", "Ville : Ouagadougou", "Monnaie : FCFA"
        ).forEach { compose.waitForText(it) }
    }

    @Test
    fun planComesFromTheProfileFirstAndOnlyActiveSubscriptionsCount() {
        // The profile's plan is set to free while the seller's pro subscription stays active. The
        // page must show the free plan's texts, and one of the subscription's dates still appears.
        StandIn.server.update("profiles", { it.s("id") == seller }, "plan" to "free")
        StandIn.signIn(SELLER_EMAIL, SELLER_PASSWORD)
        openProfile()
        compose.waitForText("Free")
        compose.waitForText("5 annonces")
        compose.waitForText("14 jours")
        compose.waitForText("2030-01-05T09:00:00Z")

        runBlocking {
            assertEquals("pro", SubscriptionRepository.getActiveSubscription(seller)?.planCode)
            // Once every subscription is expired, none counts as active.
            StandIn.server.update("subscriptions", { true }, "status" to "expired")
            assertNull(SubscriptionRepository.getActiveSubscription(seller))
        }
        assertEquals("GHS", LocationData.currency("Ghana"))
        // An unknown country falls back to FCFA and has no cities.
        assertEquals("FCFA", LocationData.currency("Atlantis"))
        assertTrue(LocationData.cities("Atlantis").isEmpty())
    }

    @Test
    fun editsTheProfileAndShowsTheSavedValues() {
        StandIn.signIn(SELLER_EMAIL, SELLER_PASSWORD)
        openProfile()
        tap("⚙️ Modifier mon profil")
        compose.waitForText("Vendeur Elmetra")
        listOf("Full name", "Phone number", "WhatsApp number", "Bio").forEach { compose.waitForText(it) }
        retype("Username", "Issa Shop")
        compose.click("Burkina Faso")
        compose.click("Ghana")
        compose.waitForText("GHS")
        // After the country change the city field holds no text, and that empty text is how the
        // matcher finds the only clickable node for it.
        compose.onNode(hasClickAction() and hasText("")).performClick()
        compose.click("Accra")
        tap("Save changes")
        compose.waitForText("Profile updated successfully!")
        assertEquals("Profile updated successfully!", ShadowToast.getTextOfLatestToast())

        val row = profileRow(seller)
        assertEquals(listOf("Issa Shop", "Ghana", "Accra", "GHS", "Issa Ouédraogo"),
            listOf("display_name", "country", "city", "currency", "full_name").map { row.s(it) })
        compose.onNodeWithContentDescription("BackButton").performClick()
        listOf("Nom affiché (Pseudo) : Issa Shop", "Pays : Ghana", "Ville : Accra", "Monnaie : GHS")
            .forEach { compose.waitForText(it) }
    }

    @Test
    fun logsOutOnTheServerAndShowsTheForm() {
        StandIn.signIn(SELLER_EMAIL, SELLER_PASSWORD)
        val token = AuthManager.currentAccessToken()!!
        openProfile()
        tap("🚪 Déconnexion")
        compose.waitForText("Connexion à Elmetra")
        assertNull(AuthManager.currentUserId())
        // The token taken before logout is now refused by the server.
        assertEquals(403, userStatus(token))
    }

    @Test
    fun deactivatesTheAccountAfterConfirmation() {
        StandIn.signIn(SELLER_EMAIL, SELLER_PASSWORD)
        openProfile()
        tap("🗑️ Supprimer le compte")
        compose.click("Confirmer")
        compose.waitForText("Votre compte a été désactivé.")
        compose.waitForText("Connexion à Elmetra")
        assertEquals("false", profileRow(seller).s("is_active"))
        assertNull(AuthManager.currentUserId())
        // The deactivated account can no longer sign in, even with the right password.
        assertFalse(runBlocking { AuthManager.signIn(SELLER_EMAIL, SELLER_PASSWORD) })
        assertNull(AuthManager.currentUserId())
    }

    @Test
    fun publicCallsWriteProfilesAndActivationRequests(): Unit = runBlocking {
        assertFalse(AuthManager.isLoggedIn())
        assertNull(AuthManager.currentAccessToken())
        val id = StandIn.signUp("awa@elmetra.example")
        assertTrue(AuthManager.isLoggedIn())
        assertEquals(200, userStatus(AuthManager.currentAccessToken()!!))

        val p = UserProfile("Awa", "Awa Traoré", "+22371000000", "+22371000000", "Mali", "Bamako", "FCFA", bio = "Tissus")
        // Fails while a profile row for this id already exists; removing that row lets the same
        // call succeed.
        assertFalse(ProfileRepository.createProfile(id, p))
        // lastUpdateError holds the failure's message and is reset to empty by the next success.
        assertTrue(ProfileRepository.lastUpdateError.isNotBlank())
        StandIn.server.rows("profiles").removeIf { it.s("id") == id }
        assertTrue(ProfileRepository.createProfile(id, p))
        assertEquals("", ProfileRepository.lastUpdateError)
        assertEquals(listOf("Awa", "Bamako", "Tissus"), listOf("display_name", "city", "bio").map { profileRow(id).s(it) })
        // plan is written by updateProfile too, and fields left unchanged keep their values.
        assertTrue(ProfileRepository.updateProfile(id, p.copy(city = "Sikasso", plan = "pro")))
        assertEquals(listOf("Sikasso", "pro", "Awa"), listOf("city", "plan", "display_name").map { profileRow(id).s(it) })
        // A column the profiles table lacks makes the update throw.
        assertThrows(Exception::class.java) {
            runBlocking { ProfileRepository.updateProfileFields(id, mapOf("nickname" to "x")) }
        }

        val req = ProfileRepository.generateActivationRequest(id)!!
        val row = StandIn.server.rows("activation_requests").single()
        // The returned request and the stored activation row share the activation id, the user id
        // and the code.
        assertEquals(listOf(req.activationId, id, req.activationCode), listOf(row.s("activation_id"), row.s("user_id"), row.s("activation_code")))
        assertEquals("+22670000000", req.whatsapp)
        assertTrue(req.activationMessage.endsWith(req.activationCode))

        AuthManager.logout()
        assertFalse(AuthManager.isLoggedIn())
        assertNull(AuthManager.currentAccessToken())
    }
}
