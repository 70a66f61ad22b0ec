/*
 * Renders a searchable list of offers from OfferRepository under the DashboardHeader top bar.
 * Typing in the field updates the remembered query, which recomposes the screen. Each
 * recomposition refilters the offers, then shows either a "none found" message or a lazy list of
 * OfferItem rows. Tapping a row hands that offer back to the repository.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elmetra.data.OfferRepository

@Composable
fun OffersScreen() {

    val offers = OfferRepository.offers

    // The query is held across recompositions only, not across configuration changes, because it
    // uses remember rather than rememberSaveable. It starts empty, and contains("") is true for
    // any string, so every offer shows until the user types.
    var searchText by remember { mutableStateOf("") }
    var selectedCategory by remember { mutableStateOf("Toutes") }

    // 🔥 Catégories
    val categories = listOf(
        "Toutes",
        "Electronique",
        "Elevage et Agriculture",
        "Immobilier",
        "Véhicules",
        "Mode et Beauté",
        "Maison et Décoration",
        "Pièces auto et moto",
        "Restaurants et Cantines",
        "Services",
        "Informatique",
        "Divers"
    )

    // 🔍 FILTRE RECHERCHE
    val filteredOffers = offers.filter { offer ->
        offer.title.contains(searchText, true) ||
                offer.location.contains(searchText, true) ||
                offer.description.contains(searchText, true)
    }

    // The Scaffold's inner padding is applied to the Column so the search field and list start
    // below the header instead of under it.
    Scaffold(
        topBar = { DashboardHeader() }
    ) { padding ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {


            // Every keystroke writes searchText, which reruns the filter above on the next
            // recomposition.
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                label = { Text("Rechercher une offre") },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp)
            )
            // This branch is taken both when nothing matches and when the repository holds no
            // offers. Both cases show the same message, pinned to the top-start under the field.
            if (filteredOffers.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text("Aucune offre trouvée")
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // No key is given, so rows are tracked by position in the filtered list. On
                    // click, selectedOffer is set before openDetails is called with the same
                    // offer.
                    items(filteredOffers) { offer ->
                        OfferItem(
                            title = offer.title,
                            price = offer.price,
                            location = offer.location,
                            category = offer.category,
                            imageUri = offer.imageUri,
                            onClick = {
                                OfferRepository.selectedOffer = offer
                                OfferRepository.openDetails(offer)
                            }
                        )
                    }
                }
            }
        }
    }
}
