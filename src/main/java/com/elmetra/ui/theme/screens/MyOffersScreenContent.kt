/*
 * Renders the account's offers: a message when the list is empty, otherwise a scrolling list
 * headed by a totals card, followed by one card per offer. Tapping a card puts that offer in
 * OfferRepository.selectedOffer and then calls onOpenOffer. The two buttons on each card write the
 * caller-owned states selectedOffer, actionType and showConfirmDialog. The action strings they
 * store, "sold" and "withdraw", are the values runOfferAction checks.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.ui.theme.AppOrange
import com.elmetra.ui.theme.AppText2

/**
 * The caller owns the MutableState fields. This class reads ownerCurrencyMap and writes the other
 * three states. onOpenOffer takes no argument, so the tapped offer is handed over through
 * OfferRepository.selectedOffer.
 */
internal class MyOffersScreenContent(
    private val offers: List<Offer>,
    private val onOpenOffer: () -> Unit,
    private val ownerCurrencyMap: MutableState<Map<String, String>>,
    private val selectedOffer: MutableState<Offer?>,
    private val actionType: MutableState<String>,
    private val showConfirmDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The same padding is applied to the empty-state box and to the list, so both keep clear
        // of the surrounding insets.
        if (offers.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
                Text("Aucune annonce pour ce compte")
            }
        } else {
            // Only items whose type is exactly "offer" are counted, but the views, favourites and
            // WhatsApp totals add up every item. For example, two "offer" items and one item of
            // another type give "Annonces : 2", while the views figure covers all three. These
            // values are recalculated on each recomposition.
            val offerCount = offers.count { it.type == "offer" }
            val viewsCount = offers.sumOf { it.viewsCount }
            val favoritesCount = offers.sumOf { it.favoritesCount }
            val whatsappCount = offers.sumOf { it.whatsappCount }
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The summary is the list's first item, so it scrolls away with the offers instead
                // of staying pinned.
                item { OffersSummary(offerCount, viewsCount, favoritesCount, whatsappCount) }
                items(items = offers) { offer ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                            .clickable {
                                // This must be set before onOpenOffer runs, because the callback
                                // has no other way to learn which offer was tapped.
                                OfferRepository.selectedOffer = offer
                                onOpenOffer()
                            },
                        shape = RoundedCornerShape(18.dp),
                        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
                    ) {
                        // Taps on the card's buttons are handled by the buttons, so they change
                        // the selection state without opening the offer.
                        OfferCardContent(
                            offer = offer,
                            ownerCurrencyMap = ownerCurrencyMap,
                            selectedOffer = selectedOffer,
                            actionType = actionType,
                            showConfirmDialog = showConfirmDialog
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun OffersSummary(offerCount: Int, viewsCount: Int, favoritesCount: Int, whatsappCount: Int) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        shape = RoundedCornerShape(18.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Annonces : $offerCount")
            Text("Vues : $viewsCount")
            Text("Favoris : $favoritesCount")
            Text("Contacts WhatsApp : $whatsappCount")
        }
    }
}

/**
 * The offer's price is shown in its owner's currency, FCFA until that is known. The two actions
 * only mark the offer and open MyOffersScreen's confirmation dialog.
 */
@Composable
private fun OfferCardContent(
    offer: Offer,
    ownerCurrencyMap: MutableState<Map<String, String>>,
    selectedOffer: MutableState<Offer?>,
    actionType: MutableState<String>,
    showConfirmDialog: MutableState<Boolean>
) {
    Column(Modifier.padding(14.dp)) {
        Text(offer.title, fontWeight = FontWeight.Bold)
        // Reading ownerCurrencyMap.value makes the card recompose when the caller replaces the
        // map. The lookup key is the offer's userId.
        Text(formatPriceWithCurrency(offer.price, ownerCurrencyMap.value[offer.userId] ?: "FCFA"), color = AppOrange)
        Text(offer.location, color = AppText2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The offer and the action are set before the dialog flag, so the dialog already has
            // both values when it appears.
            OutlinedButton(onClick = {
                selectedOffer.value = offer
                actionType.value = "sold"
                showConfirmDialog.value = true
            }) { Text("Vendue") }
            // runOfferAction treats any value other than "sold" as an archive, so "withdraw" leads
            // to archiveOffer.
            OutlinedButton(onClick = {
                selectedOffer.value = offer
                actionType.value = "withdraw"
                showConfirmDialog.value = true
            }) { Text("Retirer") }
        }
    }
}
