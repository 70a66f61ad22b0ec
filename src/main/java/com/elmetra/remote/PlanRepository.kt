/*
 * Looks up one plan by its code in the plans table and decodes it into PlanDto.
 */
package com.elmetra.remote

import io.github.jan.supabase.postgrest.from

object PlanRepository {

    suspend fun getPlan(code: String): PlanDto? {
        return try {
            SupabaseManager.client
                .from("plans")
                .select {
                    filter { eq("code", code) }
                }
                .decodeSingleOrNull<PlanDto>()
        } catch (_: Exception) {
            // Any exception becomes null, so callers cannot tell a failed request from a missing
            // plan.
            null
        }
    }
}
