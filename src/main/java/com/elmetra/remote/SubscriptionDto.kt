/*
 * Models one subscription record from snake_case JSON, with dates kept as unparsed strings.
 */
package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent status, amount, currency or auto_renew keys take these defaults; the other keys are
 * required.
 */
@Serializable
data class SubscriptionDto(
    val id: Long,
    @SerialName("user_id") val userId: String,
    @SerialName("plan_code") val planCode: String,
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
    val status: String = "active",
    val amount: Double? = null,
    val currency: String = "XOF",
    @SerialName("auto_renew") val autoRenew: Boolean = false
)
