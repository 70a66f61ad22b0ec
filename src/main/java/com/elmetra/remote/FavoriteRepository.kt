/*
 * Builds the signed-in user's favorites by reading their rows from the offer_likes table. It keeps
 * only offers from OfferRepository.getOffers() whose supabaseId is among the liked ids, and marks
 * each of them as a favorite.
 */
package com.elmetra.remote

import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import io.github.jan.supabase.postgrest.postgrest

object FavoriteRepository {

    suspend fun getFavorites(): List<Offer> {
        return try {
            // With no current user id, it returns an empty list before any query runs.
            val myId = AuthManager.currentUserId() ?: return emptyList()
            val likedOfferIds = SupabaseManager.client.postgrest["offer_likes"]
                .select {
                    filter { eq("user_id", myId) }
                }
                .decodeList<Map<String, String>>()
                .map { it["offer_id"] ?: "" }

            val myOffers = OfferRepository.getOffers()

            // Liked offers missing from getOffers() are silently left out.
            myOffers.filter { it.supabaseId in likedOfferIds }
                .map { it.copy(isFavorite = true) }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure returns an empty list, which callers cannot tell apart from having no
            // favorites.
            emptyList()
        }
    }
}
