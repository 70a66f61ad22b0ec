/*
 * Reports an offer by checking the inputs locally, then calling the "submit_offer_report" remote
 * procedure. The status string it returns is mapped onto an OfferReportResult. Invalid input
 * returns early without any network call.
 */
package com.elmetra.remote

import android.util.Log
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc

object OfferReportRepository {

    /**
     * reportOffer accepts only these exact strings, compared case-sensitively, and returns
     * InvalidReason for anything else.
     */
    val reasons = listOf(
        "Sexe",
        "Violence",
        "Produit illicite",
        "Arnaque",
        "Spam",
        "Autre"
    )

    suspend fun reportOffer(
        offerId: String,
        reason: String,
        comment: String?
    ): OfferReportResult {
        // A blank id is treated as an unknown offer here, so the server is never contacted.
        if (offerId.isBlank()) {
            return OfferReportResult.OfferNotFound
        }

        if (reason !in reasons) {
            return OfferReportResult.InvalidReason
        }

        return try {
            // The comment is trimmed, and an empty result becomes null: "  " is sent as null and "
            // ok " as "ok".
            val response = SupabaseManager.client
    .postgrest
    .rpc(
        "submit_offer_report",
        SubmitOfferReportRequest(
            offerId = offerId,
            reason = reason,
            comment = comment?.trim()?.ifBlank { null }
        )
    )
    .decodeAs<String>()

Log.e("OFFER_REPORT", "Résultat signalement = $response")

// Any status outside these six becomes Error carrying the raw reply.
when (response) {
    "created" -> OfferReportResult.Success
    "already_reported" -> OfferReportResult.AlreadyReported
    "invalid_reason" -> OfferReportResult.InvalidReason
    "not_authenticated" -> OfferReportResult.NotAuthenticated
    "offer_not_found" -> OfferReportResult.OfferNotFound
    "own_offer" -> OfferReportResult.OwnOffer
    else -> OfferReportResult.Error("Réponse inconnue : $response")
}
        } catch (error: Exception) {
            // Network or decoding failures land here; a fixed French message is used when the
            // exception has none.
            Log.e("OFFER_REPORT", error.stackTraceToString())
            OfferReportResult.Error(
                error.message ?: "Erreur pendant l'envoi du signalement."
            )
        }
    }
}
