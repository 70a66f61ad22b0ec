/*
 * The caller's sending flag is raised only around the repository call, so the UI can block a
 * second submit while the call runs.
 */
package com.elmetra.ui.theme.screens

import android.content.Context
import android.widget.Toast
import com.elmetra.model.Offer
import com.elmetra.remote.OfferReportRepository
import com.elmetra.remote.OfferReportResult

/**
 * Sends the report, shows a toast for its result and closes the dialog once the report is taken.
 */
suspend fun submitOfferReport(
    offer: Offer,
    reason: String,
    comment: String,
    context: Context,
    setSending: (Boolean) -> Unit,
    closeDialog: (Boolean) -> Unit
) {
    setSending(true)
    val result = OfferReportRepository.reportOffer(offer.supabaseId, reason, comment)
    setSending(false)

    // Each fixed result maps to its own message; Error carries its own message, which is shown as
    // it is.
    val text = when (result) {
        OfferReportResult.Success -> "Signalement envoyé. Merci."
        OfferReportResult.AlreadyReported -> "Vous avez déjà signalé cette annonce."
        OfferReportResult.InvalidReason -> "Motif de signalement invalide."
        OfferReportResult.NotAuthenticated -> "Connectez-vous pour signaler cette annonce."
        OfferReportResult.OfferNotFound -> "Cette annonce n'existe plus."
        OfferReportResult.OwnOffer -> "Vous ne pouvez pas signaler votre propre annonce."
        is OfferReportResult.Error -> result.message
    }
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    // An earlier report also closes the dialog, since the offer is already reported. Every other
    // result leaves the dialog open, so the reason can be changed or the user can sign in.
    if (result == OfferReportResult.Success || result == OfferReportResult.AlreadyReported) {
        closeDialog(false)
    }
}
