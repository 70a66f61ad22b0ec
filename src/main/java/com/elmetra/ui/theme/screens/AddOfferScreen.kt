package com.elmetra.ui.theme.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmetra.auth.AuthManager
import com.elmetra.model.Offer

/**
 * Category names as stored on offers, without the emoji that HomeScreen adds to its chips.
 */
private val ADD_OFFER_CATEGORIES = listOf(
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
 * Form to publish an offer. It only builds the Offer: the caller uploads the picked picture,
 * inserts the offer remotely and leaves the screen on success.
 */
@Composable
fun AddOfferScreen(
    onOfferAdded: (Offer, Uri?) -> Unit,
    onBack: () -> Unit
) {
    // "offer" for something sold, "request" for something searched.
    var type by remember { mutableStateOf("offer") }
    var title by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var whatsapp by remember { mutableStateOf("") }
    var delivery by remember { mutableStateOf(false) }
    var category by remember { mutableStateOf("Divers") }
    var categoryMenuExpanded by remember { mutableStateOf(false) }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    var message by remember { mutableStateOf("") }

    // A cancelled pick returns null and keeps the picture already chosen.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) imageUri = uri
    }

    Scaffold(
        topBar = { ElmetraTopBar(title = "Publier une annonce", showBack = true, onBack = onBack) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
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
                    ADD_OFFER_CATEGORIES.forEach { name ->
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

            // PICTURE (optional)
            OutlinedButton(
                onClick = { imagePicker.launch("image/*") },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (imageUri == null) "Ajouter une photo" else "Changer la photo")
            }
            imageUri?.let { uri ->
                OfferImage(uri.toString(), false)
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
                    val offer = Offer(
                        id = System.currentTimeMillis().toInt(),
                        userId = AuthManager.currentUserId() ?: "",
                        title = title.trim(),
                        price = price.trim(),
                        location = location.trim(),
                        description = description.trim(),
                        whatsapp = whatsapp.trim(),
                        delivery = delivery,
                        category = category,
                        type = type
                    )
                    onOfferAdded(offer, imageUri)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Publier")
            }

            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
