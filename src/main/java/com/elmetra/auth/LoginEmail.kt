package com.elmetra.auth

import kotlinx.serialization.Serializable

/**
 * Private serializable body with a single email field, usable only in this file.
 */
@Serializable private data class LoginEmail(val email: String)
