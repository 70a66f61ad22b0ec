package com.elmetra.auth

import kotlinx.serialization.Serializable

/**
 * Serializable row with a single email field, read by AuthManager.
 */
@Serializable internal data class LoginEmail(val email: String)
