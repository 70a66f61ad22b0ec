/*
 * Holds an offer report as a JSON body with p_-prefixed keys; the comment may be null.
 */
package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SubmitOfferReportRequest(
    @SerialName("p_offer_id") val offerId: String,
    @SerialName("p_reason") val reason: String,
    @SerialName("p_comment") val comment: String?
)
