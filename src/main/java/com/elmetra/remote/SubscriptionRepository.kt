package com.elmetra.remote

import io.github.jan.supabase.postgrest.from

object SubscriptionRepository {

    /**
     * The user's subscription whose status is active; null when there is none or the query fails.
     */
    suspend fun getActiveSubscription(userId: String): SubscriptionDto? {
        return try {
            SupabaseManager.client
                .from("subscriptions")
                .select {
                    filter {
                        eq("user_id", userId)
                        eq("status", "active")
                    }
                }
                .decodeList<SubscriptionDto>()
                .firstOrNull()
        } catch (_: Exception) {
            null
        }
    }
}
