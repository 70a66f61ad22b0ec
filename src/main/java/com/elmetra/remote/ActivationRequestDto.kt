/*
 * Serializable activation payload whose snake_case JSON keys map onto camelCase properties, while
 * whatsapp keeps its own name as key.
 */
package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivationRequestDto(
    @SerialName("activation_id")
    val activationId: String,
    @SerialName("activation_code")
    val activationCode: String,
    val whatsapp: String,
    @SerialName("activation_message")
    val activationMessage: String,
    @SerialName("expires_at")
    val expiresAt: String
)
