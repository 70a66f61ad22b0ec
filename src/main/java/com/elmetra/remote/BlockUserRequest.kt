package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encodes as {"p_blocked_id": ...}; private, so visible only within this file.
 */
@Serializable
private data class BlockUserRequest(
    @SerialName("p_blocked_id") val blockedId: String
)
