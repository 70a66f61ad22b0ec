/*
 * Value type for a user's profile: only the first seven fields are required, and the rest default
 * to a free, active, unverified account.
 */
package com.elmetra.model

/**
 * subscriptionStart, subscriptionEnd and disabledAt default to null.
 */
data class UserProfile(
    val displayName: String, val fullName: String, val phone: String,
    val whatsapp: String, val country: String, val city: String, val currency: String,
    val accountType: String = "individual", val avatarUrl: String = "", val bio: String = "",
    val isVerified: Boolean = false,
    val whatsappConfirme: Boolean = false,
    val plan: String = "free",
    val subscriptionStart: String? = null,
    val subscriptionEnd: String? = null,
    val isActive: Boolean = true,
    val disabledAt: String? = null,
    val userDegree: Int = 1,
)
