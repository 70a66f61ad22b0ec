/*
 * Keeps the liked offers in local state and shows them as OfferCards without the edit button. The
 * list starts empty, so the empty message also shows while the first load runs.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmetra.auth.AuthManager
import com.elmetra.model.Offer
import com.elmetra.remote.FavoriteRepository

/**
 * Lists the offers the signed-in user liked. Signed out, or on any load failure, getFavorites
 * returns an empty list and the empty message is shown.
 */
@Composable
fun FavoritesScreen() {
    // Starts empty, so loading and "no favourites" look the same until getFavorites returns.
    var favorites by remember { mutableStateOf<List<Offer>>(emptyList()) }
    // Read on every recomposition so a change of signed-in user reloads the list.
    val currentUserId = AuthManager.currentUserId()

    // The effect restarts when the user id changes, cancelling a load still in progress; it also
    // runs again each time the screen enters composition.
    LaunchedEffect(currentUserId) {
        favorites = FavoriteRepository.getFavorites()
    }

    Scaffold(
        topBar = { ElmetraTopBar(title = "Mes favoris") }
    ) { padding ->
        if (favorites.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Aucun favori pour le moment.")
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 8.dp),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                items(favorites) {
                    // The heart still toggles likes here, but the list is rebuilt only when the
                    // effect runs again, so an unliked offer stays visible until then.
                    OfferCard(offer = it, showActions = false)
                }
            }
        }
    }
}
