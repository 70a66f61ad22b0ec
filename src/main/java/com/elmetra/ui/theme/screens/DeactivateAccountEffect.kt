/*
 * Deactivates the account through AuthManager while the loading flag is raised, then clears the
 * caller's session state or reports failure.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.runtime.MutableState
import com.elmetra.auth.AuthManager
import com.elmetra.model.UserProfile
import com.elmetra.remote.PlanDto
import com.elmetra.remote.SubscriptionDto

internal suspend fun deactivateAccountEffect(
    isLoading: MutableState<Boolean>,
    currentUserId: MutableState<String?>,
    profile: MutableState<UserProfile?>,
    activeSubscription: MutableState<SubscriptionDto?>,
    planDetails: MutableState<PlanDto?>,
    isVerified: MutableState<Boolean>,
    message: MutableState<String>
) {
    isLoading.value = true
    val ok = AuthManager.deactivateAccount()
    isLoading.value = false
    // On success every passed session field is reset and a confirmation set; on failure only the
    // message changes and the session stays intact.
    if (ok) {
        currentUserId.value = null
        profile.value = null
        activeSubscription.value = null
        planDetails.value = null
        isVerified.value = false
        message.value = "Votre compte a été désactivé."
    } else {
        message.value = "Impossible de supprimer le compte."
    }
}
