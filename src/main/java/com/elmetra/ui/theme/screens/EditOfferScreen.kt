package com.elmetra.ui.theme.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.remote.SupabaseApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Same stored category names as the publishing form.
 */
private val EDIT_OFFER_CATEGORIES = listOf(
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

/**
 * Edits OfferRepository.selectedOffer. The server row is written first; the in-memory offer is
 * replaced and the screen left only when that write succeeds.
 */
@Composable
fun EditOfferScreen(
    onBack: () -> Unit
) {
    val offer = OfferRepository.selectedOffer

    Scaffold(
        topBar = { ElmetraTopBar(title = "Modifier l'annonce", showBack = true, onBack = onBack) }
    ) { padding ->
        if (offer == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text("Aucune offre sélectionnée")
            }
        } else {
            EditOfferForm(
                offer = offer,
                onBack = onBack,
                modifier = Modifier.padding(padding)
            )
        }
    }
}

@Composable
private fun EditOfferForm(
    offer: Offer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on the offer id, so another selected offer refills the form.
    var type by remember(offer.id) { mutableStateOf(offer.type) }
    var title by remember(offer.id) { mutableStateOf(offer.title) }
    var price by remember(offer.id) { mutableStateOf(offer.price) }
    var location by remember(offer.id) { mutableStateOf(offer.location) }
    var description by remember(offer.id) { mutableStateOf(offer.description) }
    var whatsapp by remember(offer.id) { mutableStateOf(offer.whatsapp) }
    var delivery by remember(offer.id) { mutableStateOf(offer.delivery) }
    var category by remember(offer.id) { mutableStateOf(offer.category) }
    var categoryMenuExpanded by remember { mutableStateOf(false) }
    var message by remember(offer.id) { mutableStateOf("") }

    // Tied to the composition: leaving the screen cancels a save still waiting for the server.
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // TYPE
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = type == "offer",
                    onClick = { type = "offer" }
                )
                Text(
                    "Je vends",
                    modifier = Modifier.clickable { type = "offer" }
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = type == "request",
                    onClick = { type = "request" }
                )
                Text(
                    "Je recherche",
                    modifier = Modifier.clickable { type = "request" }
                )
            }
        }

        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Titre") },
            singleLine = true
        )

        // Optional: a blank price is shown as free.
        OutlinedTextField(
            value = price,
            onValueChange = { price = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Prix") },
            supportingText = { Text("Laisser vide si gratuit") },
            singleLine = true
        )

        OutlinedTextField(
            value = location,
            onValueChange = { location = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Localisation") },
            singleLine = true
        )

        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Description") },
            minLines = 3
        )

        OutlinedTextField(
            value = whatsapp,
            onValueChange = { whatsapp = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("WhatsApp") },
            singleLine = true
        )

        // DELIVERY
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Livraison possible")
            Switch(
                checked = delivery,
                onCheckedChange = { delivery = it }
            )
        }

        // CATEGORY
        Text("Catégorie")
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { categoryMenuExpanded = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(category)
            }
            DropdownMenu(
                expanded = categoryMenuExpanded,
                onDismissRequest = { categoryMenuExpanded = false }
            ) {
                EDIT_OFFER_CATEGORIES.forEach { name ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            category = name
                            categoryMenuExpanded = false
                        }
                    )
                }
            }
        }

        Button(
            onClick = {
                if (
                    title.isBlank() ||
                    location.isBlank() ||
                    description.isBlank() ||
                    whatsapp.isBlank()
                ) {
                    message = "Veuillez remplir tous les champs obligatoires."
                    return@Button
                }
                message = ""
                scope.launch {
                    val updated = offer.copy(
                        title = title.trim(),
                        price = price.trim(),
                        location = location.trim(),
                        description = description.trim(),
                        whatsapp = whatsapp.trim(),
                        delivery = delivery,
                        category = category,
                        type = type
                    )
                    // A thrown network error counts as a failed save rather than crashing.
                    val success = withContext(Dispatchers.IO) {
                        try {
                            SupabaseApi.updateOffer(updated)
                        } catch (e: Exception) {
                            false
                        }
                    }
                    if (success) {
                        OfferRepository.updateOffer(updated)
                        onBack()
                    } else {
                        message = "Impossible d'enregistrer les modifications."
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Enregistrer")
        }

        if (message.isNotEmpty()) {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
