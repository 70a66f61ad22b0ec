/*
 * Value type for one listing, with data-class equality and copy over every constructor field.
 */
package com.elmetra.model

/**
 * isFavorite alone is var, so changing it alters equals and hashCode results.
 */
data class Offer(
    val id: Int, val supabaseId: String = "", val userId: String = "", val title: String, val price: String, val location: String,
    val description: String, val whatsapp: String, val delivery: Boolean,
    val imageUri: String = "", val category: String = "Divers", val type: String = "offer",
    val favoritesCount: Int = 0, val viewsCount: Int = 0, val whatsappCount: Int = 0,
    var isFavorite: Boolean = false,
    val city: String = "",
)
