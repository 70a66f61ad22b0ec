package com.elmetra.ui.theme.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: Boolean) {
    // Shows the action a tap would take: the open eye while hidden, crossed-out while visible,
    // with matching description.
    Icon(
        imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (passwordVisible) "Masquer le mot de passe" else "Afficher le mot de passe"
    )
}
