/*
 * Builds a profile from the phone number and chosen country, registers it with the entered email
 * and password, and reports the outcome in the message state.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.runtime.MutableState
import com.elmetra.auth.AuthManager
import com.elmetra.model.UserProfile

internal suspend fun signUpEffect(
    fullPhone: String,
    isLoading: MutableState<Boolean>,
    selectedCountry: MutableState<ProfileLoginCountry>,
    email: MutableState<String>,
    password: MutableState<String>,
    currentUserId: MutableState<String?>,
    message: MutableState<String>
) {
    isLoading.value = true
    // Remaining profile fields keep their defaults.
    val profile = UserProfile("", "", fullPhone, fullPhone, selectedCountry.value.name, "", if (selectedCountry.value.name == "Ghana") "GHS" else "XOF", "individual")
    val ok = AuthManager.signUp(profile, email.value, password.value)
    // The user id is read back whether or not sign-up succeeded, so it may be null after a
    // failure.
    currentUserId.value = AuthManager.currentUserId()
    isLoading.value = false
    message.value = if (ok) "Demande envoyée. Compte créé avec succès." else "Erreur création compte. Vérifie que l’email est valide et que le mot de passe fait au moins 6 caractères."
}
