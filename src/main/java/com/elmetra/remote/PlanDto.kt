/*
 * Holds one plan record that kotlinx.serialization decodes from JSON, mapping snake_case keys
 * through SerialName.
 */
package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only code and name are required; a missing price decodes as 0.0 in XOF.
 */
@Serializable
data class PlanDto(
    val code: String,
    val name: String,
    val price: Double = 0.0,
    val currency: String = "XOF",
    @SerialName("billing_period") val billingPeriod: String = "yearly",
    @SerialName("duration_days") val durationDays: Int = 365,
    @SerialName("max_active_offers") val maxActiveOffers: Int = 5,
    @SerialName("offer_duration_days") val offerDurationDays: Int = 14
)
