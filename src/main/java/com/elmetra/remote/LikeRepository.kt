package com.elmetra.remote

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc

object LikeRepository {

    /**
     * Ставит или убирает лайк через Supabase RPC функцию toggle_offer_like
     * @param offerId UUID товара в Supabase
     * @return true если запрос выполнен, false — при ошибке
     */
    suspend fun toggleLike(offerId: String): Boolean {
        return try {
            val params = mapOf("p_offer_id" to offerId)
            // The server decides whether the like is added or removed. The reply is not read, so
            // the new state is not returned.
            SupabaseManager.client.postgrest.rpc("toggle_offer_like", params)
            true
        } catch (e: Exception) {
            false
        }
    }
}
