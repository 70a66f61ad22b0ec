package com.elmetra.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encodes as {"p_blocked_id": ...}; internal, for BlockedUserRepository.
 */
@Serializable
internal data class BlockUserRequest(
    @SerialName("p_blocked_id") val blockedId: String
)
