/*
 * Runs a sign-in with the email and password held in Compose state, holding the loading flag true
 * while the suspending call runs, then writing a French result message.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.runtime.MutableState

import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository

internal suspend fun signInFromAuthScreen(
    isLoading: MutableState<Boolean>,
    loginEmail: MutableState<String>,
    loginPassword: MutableState<String>,
    message: MutableState<String>
) { isLoading.value = true
    val ok = AuthManager.signIn(loginEmail.value, loginPassword.value)
    isLoading.value = false
    if (ok) {
        message.value = "Connexion réussie"
        // openHome is nullable, so when no callback is set the success message still shows but no
        // navigation happens.
        OfferRepository.openHome?.invoke()
    } else {
        message.value = "Email ou mot de passe incorrect."
    }
}
