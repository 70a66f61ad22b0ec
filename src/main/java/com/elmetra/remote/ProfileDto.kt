package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the profiles table. Columns that ProfileMapper gives a default for are nullable; the
 * others take the table's defaults when the row leaves them out.
 */
@Serializable
data class ProfileDto(
    val id: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    val phone: String? = null,
    val whatsapp: String? = null,
    val country: String? = null,
    val city: String? = null,
    val currency: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    @SerialName("account_type") val accountType: String = "individual",
    val plan: String = "free",
    @SerialName("subscription_start") val subscriptionStart: String? = null,
    @SerialName("subscription_end") val subscriptionEnd: String? = null,
    @SerialName("is_verified") val isVerified: Boolean = false,
    @SerialName("whatsapp_confirme") val whatsappConfirme: Boolean = false,
    @SerialName("user_degree") val userDegree: Int = 1
)

/**
 * Only the is_active column of a profiles row.
 */
@Serializable
data class AccountStatusDto(
    @SerialName("is_active") val isActive: Boolean = true
)
