/*
 * Possible outcomes of reporting an offer: six fixed statuses with no data, plus Error.
 */
package com.elmetra.remote

sealed class OfferReportResult {
    data object Success : OfferReportResult()
    data object AlreadyReported : OfferReportResult()
    data object InvalidReason : OfferReportResult()
    data object NotAuthenticated : OfferReportResult()
    data object OfferNotFound : OfferReportResult()
    data object OwnOffer : OfferReportResult()

    /**
     * The only case with a payload, which holds a readable message.
     */
    data class Error(
        val message: String
    ) : OfferReportResult()
}
