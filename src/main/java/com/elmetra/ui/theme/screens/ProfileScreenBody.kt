/*
 * Renders a screen that shows either a sign-in and sign-up form or the signed-in user's profile,
 * chosen by whether currentUserId holds a value. Every field and form input lives in MutableState
 * objects supplied by the caller, so this class owns no state and only reads and writes those
 * holders. Form callbacks normalise input as it is typed and validate on submit, then launch the
 * auth work on the given scope. A successful login or sign-up sets currentUserId, which switches
 * the view to the profile. Logout and account deletion clear the shared fields, which switches it
 * back to the form.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.UserProfile
import com.elmetra.remote.PlanDto
import com.elmetra.remote.SubscriptionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each MutableState read inside Content ties that composition to the value, so a write from any
 * callback redraws the screen with the new text or flag.
 */
class ProfileScreenBody(
    val countries: List<ProfileLoginCountry>,
    val scope: CoroutineScope,
    val onEditProfile: () -> Unit,
    val onMyOffers: () -> Unit,
    val onFavorites: () -> Unit,
    val currentUserId: MutableState<String?>,
    val expandedCountry: MutableState<Boolean>,
    val selectedCountry: MutableState<ProfileLoginCountry>,
    val identifier: MutableState<String>,
    val phone: MutableState<String>,
    val email: MutableState<String>,
    val password: MutableState<String>,
    val confirmPassword: MutableState<String>,
    val showPassword: MutableState<Boolean>,
    val showConfirmPassword: MutableState<Boolean>,
    val message: MutableState<String>,
    val isCreatingAccount: MutableState<Boolean>,
    val isLoading: MutableState<Boolean>,
    val acceptedTerms: MutableState<Boolean>,
    val profile: MutableState<UserProfile?>,
    val planDetails: MutableState<PlanDto?>,
    val activeSubscription: MutableState<SubscriptionDto?>,
    val isVerified: MutableState<Boolean>
) {
    @Composable
    fun Content(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // A null id selects the form. Any code that assigns currentUserId, here or in the
            // effects, therefore decides which branch shows.
            if (currentUserId.value == null) {
                // Inputs are cleaned when they change, not on submit. Identifier and email are
                // trimmed, and phone keeps only digits, so typing "06 12-34" stores "061234".
                AuthProfileContent(
                    countries = countries,
                    expanded = expandedCountry.value,
                    selectedCountry = selectedCountry.value,
                    identifier = identifier.value,
                    phone = phone.value,
                    email = email.value,
                    password = password.value,
                    confirmPassword = confirmPassword.value,
                    showPassword = showPassword.value,
                    showConfirmPassword = showConfirmPassword.value,
                    message = message.value,
                    isCreatingAccount = isCreatingAccount.value,
                    isLoading = isLoading.value,
                    acceptedTerms = acceptedTerms.value,
                    onExpandedChange = { expandedCountry.value = it },
                    onCountrySelected = {
                        selectedCountry.value = it
                        expandedCountry.value = false
                    },
                    onIdentifierChange = { identifier.value = it.trim() },
                    onPhoneChange = { phone.value = it.filter { char -> char.isDigit() } },
                    onEmailChange = { email.value = it.trim() },
                    onPasswordChange = { password.value = it },
                    onConfirmPasswordChange = { confirmPassword.value = it },
                    onToggleShowPassword = { showPassword.value = !showPassword.value },
                    onToggleShowConfirmPassword = { showConfirmPassword.value = !showConfirmPassword.value },
                    onSwitchToCreateAccount = {
                        isCreatingAccount.value = true
                        message.value = ""
                        confirmPassword.value = ""
                    },
                    onSwitchToLogin = {
                        isCreatingAccount.value = false
                        message.value = ""
                        confirmPassword.value = ""
                    },
                    onAcceptedTermsChange = { acceptedTerms.value = it },
                    onOpenCgu = { OfferRepository.openLegal?.invoke("cgu") },
                    onLogin = {
                        if (identifier.value.isNotBlank() && password.value.isNotBlank()) {
                            // The blank check runs before the coroutine starts. The coroutine then
                            // reads identifier, password and country when it runs, not when the
                            // button was tapped.
                            scope.launch {
                                // A single "@" anywhere in the identifier sends it down the email
                                // path. Anything else is treated as a phone number.
                                if (identifier.value.contains("@")) {
                                    signInFromAuthScreen(isLoading, identifier, password, message)
                                } else {
                                    // A phone number is typed after the chosen country's code,
                                    // and the account is found by that full number.
                                    isLoading.value = true
                                    // Only digits of the identifier are kept after the country
                                    // code. For example, a code of "+33" and an identifier of "6
                                    // 12 34" become "+33612 34" with the spaces removed, giving
                                    // "+3361234".
                                    val ok = AuthManager.signInWithPhone(
                                        selectedCountry.value.code + identifier.value.filter { char -> char.isDigit() },
                                        password.value
                                    )
                                    // Reset on both outcomes, so a failed login does not leave
                                    // the form locked.
                                    isLoading.value = false
                                    // A failed phone login shows the same text as a failed email
                                    // login.
                                    message.value = if (ok) "Connexion réussie" else "Email ou mot de passe incorrect."
                                    // openHome is optional. If it is unset, the success message
                                    // shows and no navigation happens.
                                    if (ok) OfferRepository.openHome?.invoke()
                                }
                                // This runs after either path finishes. A failed sign-in that
                                // leaves no current user keeps the form on screen, and a success
                                // replaces it with the profile.
                                currentUserId.value = AuthManager.currentUserId()
                            }
                        } else {
                            // Set directly, with no coroutine, so the hint appears as soon as the
                            // button is tapped.
                            message.value =
                                "Veuillez remplir votre identifiant et votre mot de passe."
                        }
                    },
                    onCreateAccount = {
                        if (!acceptedTerms.value) {
                            // The checks run in a fixed order and the labelled return ends only
                            // this lambda. So only the first failing rule's message is shown, and
                            // nothing is launched.
                            message.value = "Vous devez accepter les Conditions d'utilisation."
                            return@AuthProfileContent
                        }
                        if (phone.value.isBlank() || email.value.isBlank() || password.value.isBlank() || confirmPassword.value.isBlank()) {
                            // Phone is checked after digit filtering. A phone typed only as
                            // symbols is stored as empty and fails here.
                            message.value = "Veuillez remplir tous les champs."
                            return@AuthProfileContent
                        }
                        if (!email.value.contains("@")) {
                            // Email format is only tested for an "@". So "a@" passes this step.
                            message.value = "Veuillez saisir une adresse email valide."
                            return@AuthProfileContent
                        }
                        if (password.value.length < 6) {
                            // The length counts characters. "12345" fails and "123456" passes.
                            message.value = "Le mot de passe doit contenir au moins 6 caractères."
                            return@AuthProfileContent
                        }
                        if (password.value != confirmPassword.value) {
                            // Exact string comparison. Because passwords are never trimmed, a
                            // trailing space makes the two differ.
                            message.value = "Les mots de passe ne correspondent pas."
                            return@AuthProfileContent
                        }

                        val fullPhone = selectedCountry.value.code + phone.value.filter { char -> char.isDigit() }
                        scope.launch {
                            // currentUserId and message are passed in so that signUpEffect can
                            // report the outcome and switch the view itself.
                            signUpEffect(fullPhone, isLoading, selectedCountry, email, password, currentUserId, message)
                        }
                    }
                )
            } else {
                // This branch only shows while an id is set. Profile, plan and subscription may
                // still be null here, and ProfileContent receives them as they are.
                ProfileContent(
                    profile = profile.value,
                    planDetails = planDetails.value,
                    activeSubscription = activeSubscription.value,
                    isVerified = isVerified.value,
                    onEditProfile = onEditProfile,
                    onMyOffers = onMyOffers,
                    onFavorites = onFavorites,
                    onLogout = {
                        scope.launch {
                            // Local session fields are cleared only after logout() returns.
                            // Setting the id to null is what returns the screen to the auth form;
                            // the other fields are reset so a later sign-in does not show the
                            // previous user's profile or plan.
                            logoutEffect(currentUserId, profile, activeSubscription, planDetails, isVerified)
                        }
                    },
                    onDeleteAccount = {
                        scope.launch {
                            // Local data is cleared only on success. On failure the user stays
                            // signed in and sees the error text.
                            deactivateAccountEffect(isLoading, currentUserId, profile, activeSubscription, planDetails, isVerified, message)
                        }
                    }
                )
            }
        }
    }
}
