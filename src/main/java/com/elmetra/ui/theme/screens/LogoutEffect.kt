/*
 * Logs out through AuthManager, then resets the caller's session state so no user, profile,
 * subscription or plan remains and verification is false.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.runtime.MutableState
import com.elmetra.auth.AuthManager
import com.elmetra.model.UserProfile
import com.elmetra.remote.PlanDto
import com.elmetra.remote.SubscriptionDto

internal suspend fun logoutEffect(
    currentUserId: MutableState<String?>,
    profile: MutableState<UserProfile?>,
    activeSubscription: MutableState<SubscriptionDto?>,
    planDetails: MutableState<PlanDto?>,
    isVerified: MutableState<Boolean>
) {
    AuthManager.logout()
    // Clearing happens after the logout call returns, with no check on its outcome.
    currentUserId.value = null
    profile.value = null
    activeSubscription.value = null
    planDetails.value = null
    isVerified.value = false
}
