/*
 * Holds one offer record for kotlinx.serialization, mapping snake_case keys such as user_id and
 * image_url onto Kotlin properties.
 */
package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; a missing key falls back to its default (empty string, false,
 * zero or "offer"), while an explicit null stays null for the nullable strings.
 */
@Serializable
data class FavoriteOfferDto(
    val id: String,
    @SerialName("user_id") val userId: String? = "",
    val city: String? = "",
    val title: String? = "",
    val price: String? = "",
    val location: String? = "",
    val description: String? = "",
    val whatsapp: String? = "",
    val delivery: Boolean = false,
    @SerialName("image_url") val imageUrl: String? = "",
    val category: String? = "",
    val type: String? = "offer",
    @SerialName("favorites_count") val favoritesCount: Int = 0,
    @SerialName("views_count") val viewsCount: Int = 0,
    @SerialName("whatsapp_count") val whatsappCount: Int = 0
)
