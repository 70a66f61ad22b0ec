/*
 * Serializable data holder whose only field is a string id.
 */
package com.elmetra.remote

import kotlinx.serialization.Serializable

@Serializable
data class MinimalProfileDto(
    val id: String
)
