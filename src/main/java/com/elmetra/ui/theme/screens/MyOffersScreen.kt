/*
 * Shows the signed-in user's own offers, looks up a display currency for their owner in the
 * background, and asks for confirmation before marking an offer sold or withdrawing it. The
 * selection, action type and dialog flag are state holders passed to MyOffersScreenContent; the
 * dialog here reads them and starts runOfferAction on an IO coroutine once confirmed.
 * formatPriceWithCurrency turns a price string into grouped French digits followed by a currency.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.remote.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.NumberFormat
import java.util.Locale

@Composable
fun MyOffersScreen(onOpenOffer: () -> Unit) {
    val currentUserId = AuthManager.currentUserId()
    // Every offer kept here has the current user's id, so the currency map built below holds at
    // most one key.
    val myOffers = OfferRepository.offers.filter { it.userId == currentUserId }

    // These holders themselves, not their values, go to MyOffersScreenContent, so changes it makes
    // reach the dialog below.
    val showConfirmDialog = remember { mutableStateOf(false) }
    val actionType = remember { mutableStateOf("") }
    val selectedOffer = remember { mutableStateOf<Offer?>(null) }

    val ownerCurrencyMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Resolve each owner's currency from their profile, falling back to FCFA
    LaunchedEffect(myOffers) {
        val map = mutableMapOf<String, String>()
        for (offer in myOffers) {
            if (offer.userId.isNotBlank()) {
                try {
                    val userProfile = withContext(Dispatchers.IO) {
                        ProfileRepository.getProfileModel(offer.userId)
                    }
                    // A missing profile or a null currency falls back to FCFA, just as a failed
                    // fetch does.
                    map[offer.userId] = userProfile?.currency ?: "FCFA"
                } catch (e: Exception) {
                    map[offer.userId] = "FCFA"
                }
            }
        }
        // The map is published in one assignment after the loop, so readers see either the old map
        // or the complete new one.
        ownerCurrencyMap.value = map
    }

    Scaffold(
        topBar = { ElmetraTopBar(title = "Mes annonces") },
        bottomBar = { ElmetraBottomBar() }
    ) { pv ->
        MyOffersScreenContent(
            offers = myOffers,
            onOpenOffer = onOpenOffer,
            ownerCurrencyMap = ownerCurrencyMap,
            selectedOffer = selectedOffer,
            actionType = actionType,
            showConfirmDialog = showConfirmDialog
        )(pv)
    }

    // The dialog needs both the flag and a selected offer; an actionType of "sold" picks the sold
    // wording, and any other value picks the withdraw wording.
    if (showConfirmDialog.value && selectedOffer.value != null) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            title = {
                Text(if (actionType.value == "sold") "Marquer comme vendue" else "Retirer cette annonce")
            },
            text = {
                Text(
                    if (actionType.value == "sold")
                        "Cette annonce sera marquée comme vendue et ne sera plus visible."
                    else
                        "Cette annonce sera retirée de la publication mais restera enregistrée."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog.value = false
                    selectedOffer.value?.let { offer ->
                        CoroutineScope(Dispatchers.IO).launch {
                            // The offer was captured by let before launch, so a later change to
                            // selectedOffer does not change which offer this acts on.
                            runOfferAction(offer, actionType, selectedOffer)
                        }
                    }
                }) { Text("Confirmer") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog.value = false }) { Text("Annuler") }
            }
        )
    }
}

internal fun formatPriceWithCurrency(price: String, currency: String): String {
    // Every non-digit is dropped, so "25 000 F" becomes "25000" and formats as 25 000 with the
    // French group separator, followed by the currency.
    val digits = price.filter { it.isDigit() }
    if (digits.isEmpty()) return price
    return try {
        val number = digits.toLong()
        "${NumberFormat.getNumberInstance(Locale.FRENCH).format(number)} $currency"
    } catch (e: Exception) {
        price
    }
}
