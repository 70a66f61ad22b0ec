/*
 * Serializable request body that sends the user id under the key p_user_id.
 */
package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GenerateActivationRequest(
    @SerialName("p_user_id")
    val userId: String
)
