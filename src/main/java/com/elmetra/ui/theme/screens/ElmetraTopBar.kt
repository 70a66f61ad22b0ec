/*
 * Shared Material 3 top bar with an optional back arrow, plus the dashboard's variant with a fixed
 * title.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElmetraTopBar(
    title: String,
    showBack: Boolean = false,
    onBack: () -> Unit = {}
) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (showBack) {
                // The arrow appears only when showBack is set; the default onBack does nothing.
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Retour")
                }
            }
        }
    )
}

@Composable
fun DashboardHeader() {
    ElmetraTopBar(title = "Toutes les annonces")
}
