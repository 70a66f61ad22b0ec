package com.elmetra.ui.theme.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: Boolean) {
    // The icon and its description name the action, not the current state: the open eye while
    // hidden, crossed-out while visible. A visible password shows the hide icon.
    Icon(
        imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (passwordVisible) "Masquer le mot de passe" else "Afficher le mot de passe"
    )
}
