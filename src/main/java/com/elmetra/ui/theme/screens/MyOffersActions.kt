/*
 * Carries out a confirmed action on an offer remotely, then, only on success, drops the offer
 * locally and clears the selection on the main thread.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.runtime.MutableState
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.remote.SupabaseApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runOfferAction(
    offer: Offer,
    actionType: MutableState<String>,
    selectedOffer: MutableState<Offer?>
) {
    // Any value other than "sold", including "withdraw", archives the offer.
    val done = if (actionType.value == "sold") SupabaseApi.markAsSold(offer.supabaseId) else SupabaseApi.archiveOffer(offer.supabaseId)
    if (done) {
        withContext(Dispatchers.Main) {
            OfferRepository.deleteOffer(offer)
            selectedOffer.value = null
        }
    }
}
