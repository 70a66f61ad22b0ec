/*
 * Keeps shared offer state for the whole process: an observable offer list, the selected offer,
 * favorite ids, blocked seller ids and navigation callbacks set by the UI. The methods that change
 * the list also keep selectedOffer consistent with it. Favorites are saved to shared preferences
 * on every toggle, and loadFavorites must run before saved ids show up. Navigation helpers do
 * nothing while their callback is null.
 */
package com.elmetra.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elmetra.model.Offer

object OfferRepository {

    /**
     * Compose snapshot list, so screens that read it recompose on every add, replace or removal.
     */
    val offers = mutableStateListOf<Offer>()

    /**
     * Plain set rather than Compose state, so toggling a favorite does not on its own trigger
     * recomposition.
     */
    private val favorites = mutableSetOf<Int>()

    /**
     * User ids whose offers getOffers() leaves out; a Compose state, so filtered lists recompose
     * when a seller is blocked.
     */
    var blockedUserIds by mutableStateOf<Set<String>>(emptySet())

    fun getOffers(): List<Offer> = offers.filter { it.userId !in blockedUserIds }

    var selectedOffer: Offer? = null

    var openOfferDetails: ((Offer) -> Unit)? = null

    var openEditOffer: (() -> Unit)? = null

    var openMyOffers: (() -> Unit)? = null

    fun openDetails(offer: Offer) {

        // Set before navigating so the destination can read the offer from selectedOffer.
        selectedOffer = offer

        openOfferDetails?.invoke(offer)
    }

    fun openEdit() {
        openEditOffer?.invoke()
    }

    fun openMyOffers() {
        openMyOffers?.invoke()
    }

    fun addOffer(offer: Offer) {
        // Removing any entry with the same id first means re-adding an offer moves it to the top
        // instead of duplicating it.
        offers.removeAll { it.id == offer.id }
        offers.add(0, offer)
    }

    fun deleteOffer(offer: Offer) {

        offers.removeAll {
            it.id == offer.id
        }

        if (selectedOffer?.id == offer.id) {
            selectedOffer = null
        }
    }

    fun toggleFavorite(
        context: Context,
        offer: Offer
    ) {

        if (favorites.contains(offer.id)) {
            favorites.remove(offer.id)
        } else {
            favorites.add(offer.id)
        }

        saveFavorites(context)
    }

    fun isFavorite(offer: Offer): Boolean {
        return favorites.contains(offer.id)
    }

    /**
     * Only offers present in the list are returned, so saved ids with no loaded offer are skipped.
     */
    fun getFavorites(): List<Offer> {
        return offers.filter {
            favorites.contains(it.id)
        }
    }

    private fun saveFavorites(context: Context) {

        val prefs = context.getSharedPreferences(
            "elmetra",
            Context.MODE_PRIVATE
        )

        prefs.edit()
            .putStringSet(
                "favorites",
                favorites.map { it.toString() }.toSet()
            )
            .apply()
    }

    fun loadFavorites(context: Context) {

        val prefs = context.getSharedPreferences(
            "elmetra",
            Context.MODE_PRIVATE
        )

        val saved = prefs.getStringSet(
            "favorites",
            emptySet()
        )

        favorites.clear()

        // Parses back the strings written by saveFavorites; clearing first makes loading replace
        // the set rather than merge into it.
        favorites.addAll(
            saved?.map { it.toInt() }
                ?: emptyList()
        )
    }

    fun updateOffer(offer: Offer) {

        val index = offers.indexOfFirst {
            it.id == offer.id
        }

        // An id not in the list is ignored and selectedOffer stays as it was; a match keeps its
        // position in the list.
        if (index != -1) {
            offers[index] = offer
            selectedOffer = offer
        }
    }
    var openProfile: (() -> Unit)? = null
    var openLegal: ((String) -> Unit)? = null
    var openAbout: (() -> Unit)? = null
    var openCreateOffer: (() -> Unit)? = null
    var openFavorites: (() -> Unit)? = null
    var openMessages: (() -> Unit)? = null
    var openHome: (() -> Unit)? = null
    /**
     * Unlike blockedUserIds, this deletes the seller's offers from the list itself, so a later
     * unblock does not bring them back.
     */
    fun hideOffersFromUser(blockedUserId: String) {
        offers.removeAll { it.userId == blockedUserId }
        if (selectedOffer?.userId == blockedUserId) selectedOffer = null
    }
}
