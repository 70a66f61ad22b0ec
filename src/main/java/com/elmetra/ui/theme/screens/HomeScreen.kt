/*
 * Shows the marketplace home feed: a title bar, a search field, a row of three offer-type radio
 * choices, a horizontal row of category chips, and either the matching offers or an empty-state
 * message. The three filter values live in remembered state local to this composable, and each
 * control writes to one of them. When the signed-in user id changes to a non-null value, offers
 * are reloaded through SupabaseLoader. The visible list is recomputed from OfferRepository
 * whenever any filter value changes. Bottom-bar taps are forwarded to the navigation callbacks
 * supplied by the caller.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.remote.SupabaseLoader
import com.elmetra.ui.theme.components.BottomMenu
import com.elmetra.ui.theme.components.BottomNavigationBar

/**
 * Home screen:
 * - Search bar at top
 * - Radio buttons: All / For Sale / Searching
 * - Category chips (horizontal scroll)
 * - List of offers
 */
@Composable
fun HomeScreen(
    onHome: () -> Unit = {},
    onCreateOffer: () -> Unit = {},
    onOpenMyOffers: () -> Unit = {},
    onOpenFavorites: () -> Unit = {},
    onOpenProfile: () -> Unit = {}
) {
    val context = LocalContext.current
    // Holds the full emoji-prefixed label of the chosen radio option, not the stored offer type.
    // The when block in the filter translates it, and the default "🛒 Tout" falls through to its
    // else branch, so every type is shown at first.
    val selectedType = remember { mutableStateOf("🛒 Tout") }
    val searchText = remember { mutableStateOf("") }
    // Holds the whole chip label, emoji included. A chip is highlighted only when this string
    // exactly equals one entry of categories.
    val selectedCategory = remember { mutableStateOf("🏷 Toutes") }

    // Categories with emojis
    val categories = listOf(
        "🏷 Toutes",
        "📱 Electronique",
        "🌾 Elevage et Agriculture",
        "🏠 Immobilier",
        "🚗 Véhicules",
        "👕 Mode et Beauté",
        "🏡 Maison et Décoration",
        "🔧 Pièces auto et moto",
        "🍽 Restaurants et Cantines",
        "🛠 Services",
        "💻 Informatique",
        "📦 Divers"
    )

    // Reload data when user logs in
    val currentUserId = AuthManager.currentUserId()
    // Keyed on the user id, so the effect runs on first composition and again whenever the id
    // changes, for example from null to an id after login. The id is read again inside the effect,
    // and no load happens while it is null, such as after logout.
    LaunchedEffect(currentUserId) {
        if (AuthManager.currentUserId() != null) {
            SupabaseLoader.loadOffers()
        }
    }


    // Filter offers based on search, category, and type
    val filteredOffers by remember(searchText.value, selectedCategory.value, selectedType.value) {
        // derivedStateOf reruns only when snapshot state read inside it changes. The three
        // remember keys also throw away the old derived state and build a new one whenever the
        // search text, category or type changes, so the list follows every control.
        derivedStateOf {
            // Search is case-insensitive over title, description and location. An empty search
            // string is contained in every string, so it matches all offers.
            OfferRepository.getOffers().filter { offer ->
                val matchesSearch = offer.title.contains(searchText.value, ignoreCase = true) ||
                        offer.description.contains(searchText.value, ignoreCase = true) ||
                        offer.location.contains(searchText.value, ignoreCase = true)

                // substringAfter(" ") cuts only at the first space. For example, "🌾 Elevage et
                // Agriculture" becomes "Elevage et Agriculture", so offer.category must hold that
                // plain name exactly, with the same case and accents.
                val matchesCategory = selectedCategory.value == "🏷 Toutes" ||
                        offer.category == selectedCategory.value.substringAfter(" ")

                // Maps the radio labels to the stored type values "offer" and "request". A label
                // that matches neither branch, including one misspelled in a button handler, falls
                // to else and shows every type.
                val matchesType = when (selectedType.value) {
                    "💰 À vendre" -> offer.type == "offer"
                    "🔍 Je recherche" -> offer.type == "request"
                    else -> true // "All" shows all
                }

                // The three tests are combined with AND. An offer must pass the search, the
                // category and the type filter to be listed.
                matchesSearch && matchesCategory && matchesType
            }
        }
    }

    // The content lambda receives the Scaffold's padding and applies it to the Column, which keeps
    // the list from being drawn under the top and bottom bars.
    Scaffold(
        topBar = {
            Text(
                text = "Elmetra",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge
            )
        },
        bottomBar = {
            BottomNavigationBar(
                BottomMenu.HOME,
                onHome = {},
                { onOpenFavorites() },
                { onCreateOffer() },
                { onOpenMyOffers() },
                { onOpenProfile() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Search bar
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(horizontal = 12.dp),
                label = { Text("Rechercher") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true
            )

            // Radio buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In each of the three option rows, the RadioButton and its Text label set the
                // same string. That string must also match the when branch in the filter, or the
                // option silently behaves like "Tout".
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selectedType.value == "🛒 Tout",
                        onClick = {
                            selectedType.value = "🛒 Tout"
                        },
                        modifier = Modifier.size(20.dp)
                    )
                    Text(text = "Tout",
                        modifier = Modifier.clickable {
                            selectedType.value = "🛒 Tout"
                        }
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selectedType.value == "💰 À vendre",
                        onClick = {
                            selectedType.value = "💰 À vendre"
                        },
                        modifier = Modifier.size(20.dp)
                    )
                    Text(text = "En vente",
                        modifier = Modifier.clickable {
                            selectedType.value = "💰 À vendre"
                        }
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selectedType.value == "🔍 Je recherche",
                        onClick = {
                            selectedType.value = "🔍 Je recherche"
                        },
                        modifier = Modifier.size(20.dp)
                    )
                    Text(text = "Cherche",
                        modifier = Modifier.clickable {
                            selectedType.value = "🔍 Je recherche"
                        }
                    )
                }
            }

            // Category filter chips
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip writes its full label, emoji included, into selectedCategory. The
                // filter strips the emoji later, and "🏷 Toutes" is special-cased there to mean no
                // category filter.
                items(categories) { category ->
                    FilterChip(
                        selected = selectedCategory.value == category,
                        onClick = { selectedCategory.value = category },
                        label = { Text(category) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MaterialTheme.colorScheme.primary
                        )
                    )
                }
            }

            // Offers list
            if (filteredOffers.isEmpty()) {
                // This message also appears when the repository is still empty, for example before
                // the first load has finished, and not only when the filters exclude everything.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Aucune annonce trouvée")
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 8.dp),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // The list is rebuilt from the current filteredOffers each time a filter
                    // changes. The cards are drawn with actions turned off.
                    items(filteredOffers) { offer ->
                        OfferCard(
                            offer = offer,
                            showActions = false
                        )
                    }
                }
            }
        }
    }
}
