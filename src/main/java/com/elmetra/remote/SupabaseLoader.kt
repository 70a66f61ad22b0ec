/*
 * Refreshes the shared in-memory offer list from Supabase. The first query fetches every active
 * offer, newest first. A second query, run only when someone is signed in, reads that user's
 * offer_likes rows. Each row is then mapped to an Offer, and OfferRepository.offers is replaced in
 * a single clear-and-add at the end. loadOffers suspends, so it must be called from a coroutine.
 */
package com.elmetra.remote

import android.util.Log
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order

object SupabaseLoader {

    /**
     * Puts the offers still on sale, newest first, in place of OfferRepository.offers, those the
     * signed-in user likes marked as favourites. On failure the list stays as it was.
     */
    suspend fun loadOffers() {
        // One try covers both queries and the mapping, so a failed likes query also leaves the
        // current list untouched.
        try {
            val rows = SupabaseManager.client
                .from("offers")
                .select {
                    filter { eq("status", "active") }
                    order("created_at", Order.DESCENDING)
                }
                .decodeList<FavoriteOfferDto>()

            // When nobody is signed in, the likes query is skipped and no offer is marked as a
            // favourite.
            val myId = AuthManager.currentUserId()
            val likedOfferIds = if (myId == null) emptyList() else SupabaseManager.client
                .from("offer_likes")
                .select { filter { eq("user_id", myId) } }
                .decodeList<Map<String, String>>()
                .map { it["offer_id"] }

            // The Int id is the hash of the server id string, so the same row gets the same id on
            // every load. Null text columns become empty strings, category falls back to "Divers"
            // and type to "offer".
            val offers = rows.map { row ->
                Offer(
                    id = row.id.hashCode(),
                    supabaseId = row.id,
                    userId = row.userId ?: "",
                    title = row.title ?: "",
                    price = row.price ?: "",
                    location = row.location ?: "",
                    description = row.description ?: "",
                    whatsapp = row.whatsapp ?: "",
                    delivery = row.delivery,
                    imageUri = row.imageUrl ?: "",
                    category = row.category ?: "Divers",
                    type = row.type ?: "offer",
                    favoritesCount = row.favoritesCount,
                    viewsCount = row.viewsCount,
                    whatsappCount = row.whatsappCount,
                    isFavorite = row.id in likedOfferIds,
                    city = row.city ?: ""
                )
            }

            // Clearing happens only after every step has succeeded, so an error never leaves the
            // list empty.
            OfferRepository.offers.clear()
            OfferRepository.offers.addAll(offers)
        } catch (e: Exception) {
            // The error is only logged; the caller cannot tell whether the load worked.
            Log.e("SUPABASE_LOADER", e.stackTraceToString())
        }
    }
}
