package com.elmetra.ui.theme.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class PasswordVisibilityIcon(private val passwordVisible: Boolean, ) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The icon and its description name the action, not the current state. A visible password
        // shows the hide icon. passwordVisible is a fixed Boolean, so each change needs a new
        // instance.
        Icon(
            imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (passwordVisible) "Masquer le mot de passe" else "Afficher le mot de passe"
        )
    }
}
