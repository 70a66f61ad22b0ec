/*
 * Wires the whole screen flow of the app into one Compose navigation graph. First it points the
 * navigation lambdas on OfferRepository at this navController, so code that holds only the
 * repository can still change screens. Then it declares the NavHost, which opens on splash and
 * leaves it for either home or force_update. The add_offer route does the most work: it uploads
 * the image and inserts the offer on an IO coroutine, then returns to the main thread to update
 * the repository and pop the screen.
 */
package com.elmetra.navigation

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.elmetra.data.OfferRepository
import com.elmetra.remote.SupabaseApi
import com.elmetra.remote.SupabaseStorage
import com.elmetra.ui.theme.screens.AboutScreen
import com.elmetra.ui.theme.screens.AddOfferScreen
import com.elmetra.ui.theme.screens.EditOfferScreen
import com.elmetra.ui.theme.screens.EditProfileScreen
import com.elmetra.ui.theme.screens.FavoritesScreen
import com.elmetra.ui.theme.screens.ForceUpdateScreen
import com.elmetra.ui.theme.screens.HomeScreen
import com.elmetra.ui.theme.screens.LegalScreen
import com.elmetra.ui.theme.screens.MyOffersScreen
import com.elmetra.ui.theme.screens.OfferDetailsScreen
import com.elmetra.ui.theme.screens.OffersScreen
import com.elmetra.ui.theme.screens.ProfileScreen
import com.elmetra.ui.theme.screens.SplashScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppNavigation() {

    // rememberNavController keeps the same controller across recompositions, and every route
    // lambda below captures this one instance.
    val navController = rememberNavController()
    // Captured here so the add-offer callback can still reach a Context for the image upload and
    // the Toast after it leaves composition scope.
    val context = LocalContext.current

    // ==============================
    // CONNEXION DES ACTIONS
    // ==============================

    OfferRepository.openOfferDetails = { offer ->
        navController.navigate("offer_details/${offer.supabaseId}")
    }

    // These assignments run again on each recomposition, so the repository's lambdas always point
    // at the current navController.
    OfferRepository.openEditOffer = {
        navController.navigate("edit_offer")
    }

    OfferRepository.openHome = {
        navController.navigate("home")
    }

    OfferRepository.openFavorites = {
        navController.navigate("favorites")
    }

    OfferRepository.openCreateOffer = {
        navController.navigate("add_offer")
    }

    OfferRepository.openMyOffers = {
        navController.navigate("my_offers")
    }

    OfferRepository.openProfile = {
        navController.navigate("profile")
    }

    // The code is placed into the route unencoded, so it has to be a single path segment to match
    // legal/{code}.
    OfferRepository.openLegal = { code ->
        navController.navigate("legal/$code")
    }

    OfferRepository.openAbout = {
        navController.navigate("about")
    }

    // Each route string given to navigate must match one of the composable patterns below,
    // including its placeholder segments.
    NavHost(
        navController = navController,
        startDestination = "splash"
    ) {

        // ==============================
        // LEGAL
        // ==============================
        composable("legal/{code}") { backStackEntry ->
            val code = backStackEntry.arguments?.getString("code") ?: "cgu"
            // If the code argument is missing, the screen falls back to "cgu".
            LegalScreen(
                code = code,
                onBack = { navController.popBackStack() }
            )
        }

        // ==============================
        // SPLASH
        // ==============================
        composable("splash") {
            // Both exits remove splash from the back stack. In the force-update exit, message and
            // apkUrl are escaped with Uri.encode first, so slashes in a URL cannot split the route
            // into extra segments.
            SplashScreen(
                onFinished = {
                    navController.navigate("home") {
                        // Pressing back on home therefore leaves the graph instead of replaying
                        // the splash screen.
                        popUpTo("splash") { inclusive = true }
                    }
                },
                onForceUpdate = { message, apkUrl ->
                    // Force l'update : on ne peut pas revenir au splash.
                    val msg = Uri.encode(message)
                    val url = Uri.encode(apkUrl)
                    navController.navigate("force_update/$msg/$url") {
                        popUpTo("splash") { inclusive = true }
                    }
                }
            )
        }

        composable("home") {
            HomeScreen(
                onCreateOffer = { navController.navigate("add_offer") },
                onOpenMyOffers = { navController.navigate("my_offers") },
                onOpenFavorites = { navController.navigate("favorites") },
                onOpenProfile = { navController.navigate("profile") }
            )
        }

        // ==============================
        // LISTE OFFRES
        // ==============================
        composable("offers") {
            OffersScreen()
        }

        // ==============================
        // DETAILS OFFRE (Supabase)
        // ==============================
        composable("offer_details/{offerId}") { backStackEntry ->
            val offerId = backStackEntry.arguments?.getString("offerId") ?: ""
            // A missing argument becomes an empty id, and the screen receives that empty string as
            // it is.
            OfferDetailsScreen(
                offerId = offerId,
                onBack = { navController.popBackStack() }
            )
        }

        // ==============================
        // EDITION OFFRE
        // ==============================
        composable("edit_offer") {
            EditOfferScreen(
                onBack = { navController.popBackStack() }
            )
        }

        // ==============================
        // AJOUT OFFRE
        // ==============================
        composable("add_offer") {
            // AddOfferScreen supplies the new offer plus an optional local image Uri; all of the
            // network work happens in this callback.
            AddOfferScreen(
                onOfferAdded = { newOffer, imageUri ->

                    CoroutineScope(Dispatchers.IO).launch {

                        // A single try wraps the upload, the insert and the main-thread update, so
                        // a failure at any step shows the exception message, or "Erreur" when the
                        // message is null.
                        try {

                            // Without a picked image the offer is inserted with an empty imageUrl,
                            // and that same empty string is later stored as its imageUri.
                            val imageUrl =
                                if (imageUri != null) SupabaseStorage.uploadImage(context, imageUri)
                                else ""

                            val success = SupabaseApi.insertOffer(
                                title = newOffer.title,
                                price = newOffer.price,
                                location = newOffer.location,
                                description = newOffer.description,
                                whatsapp = newOffer.whatsapp,
                                delivery = newOffer.delivery,
                                imageUrl = imageUrl,
                                category = newOffer.category,
                                type = newOffer.type
                            )

                            // The repository and navController are updated on the main thread,
                            // because navigation calls must run there.
                            withContext(Dispatchers.Main) {

                                // When insertOffer returns false, nothing happens: no Toast
                                // appears and the user stays on the add screen.
                                if (success) {
                                    // The local Uri is replaced by the uploaded URL, so the
                                    // in-memory list matches what was sent to Supabase.
                                    val offerWithImage = newOffer.copy(imageUri = imageUrl)
                                    OfferRepository.addOffer(offerWithImage)
                                    // Popping returns to whichever screen opened add_offer, either
                                    // home or the repository's openCreateOffer.
                                    navController.popBackStack()
                                }
                            }

                        } catch (e: Exception) {

                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, e.message ?: "Erreur", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                },
                onBack = { navController.popBackStack() }
            )
        }

        // ==============================
        // MES OFFRES
        // ==============================
        composable("my_offers") {
            // onOpenOffer takes no argument; it reads OfferRepository.selectedOffer, so that offer
            // must be set before the callback fires.
            MyOffersScreen(
                onOpenOffer = {
                    val offer = OfferRepository.selectedOffer
                    if (offer != null) {
                        // When selectedOffer is null the tap does nothing.
                        navController.navigate("offer_details/${offer.supabaseId}")
                    }
                }
            )
        }

        // ==============================
        // FAVORIS
        // ==============================
        composable("favorites") {
            FavoritesScreen()
        }

        // ==============================
        // PROFIL
        // ==============================
        composable("profile") {
            // These callbacks push new entries, so back from edit_profile, my_offers or favorites
            // returns to the profile.
            ProfileScreen(
                onEditProfile = { navController.navigate("edit_profile") },
                onMyOffers = { navController.navigate("my_offers") },
                onFavorites = { navController.navigate("favorites") }
            )
        }

        // ==============================
        // EDITION PROFIL
        // ==============================
        composable("edit_profile") {
            EditProfileScreen(
                onBack = { navController.popBackStack() }
            )
        }

        // ==============================
        // À PROPOS
        // ==============================
        composable("about") {
            AboutScreen()
        }

        // ==============================
        // MISE À JOUR OBLIGATOIRE
        // ==============================
        composable("force_update/{message}/{apkUrl}") { backStackEntry ->
            val message = backStackEntry.arguments?.getString("message") ?: ""
            // Both values are read back from the route segments that the splash callback escaped.
            val apkUrl = backStackEntry.arguments?.getString("apkUrl") ?: ""
            // No onBack is passed here, and splash was already removed from the stack, so this
            // screen has no route back into the app.
            ForceUpdateScreen(
                message = message,
                apkUrl = apkUrl
            )
        }

        composable("legal/{code}") { backStackEntry ->
            val code = backStackEntry.arguments?.getString("code") ?: "cgu"
            LegalScreen(
                code = code,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
