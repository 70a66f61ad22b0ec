/*
 * Serializable offer record whose property names become the JSON keys of an inserted row.
 */
package com.elmetra.remote.model

import kotlinx.serialization.Serializable

@Serializable
data class OfferDto(
    val title: String,
    val price: String,
    val location: String,
    val description: String,
    val whatsapp: String,
    val delivery: Boolean
)
