/*
 * Sealed set of authentication states: three singletons plus an Error carrying a message.
 */
package com.elmetra.auth

sealed class AuthState {
    object Loading : AuthState()
    object Authenticated : AuthState()
    object Unauthenticated : AuthState()
    data class Error(val message: String) : AuthState()
}
