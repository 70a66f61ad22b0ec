/*
 * Closed set of user-blocking outcomes where only Error carries a message, so a when over it can
 * be exhaustive.
 */
package com.elmetra.remote

/**
 * Résultat d'une demande de blocage d'utilisateur.
 */
sealed class BlockUserResult {
    data object Success : BlockUserResult()
    data object AlreadyBlocked : BlockUserResult()
    data object OwnAccount : BlockUserResult()
    data object UserNotFound : BlockUserResult()
    data object NotAuthenticated : BlockUserResult()
    data class Error(val message: String) : BlockUserResult()
}
