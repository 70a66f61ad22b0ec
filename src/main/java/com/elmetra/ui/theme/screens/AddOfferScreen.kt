/*
 * Collects a new offer through OfferFormState and OfferFormFields, plus an optional picture from
 * the system content picker. Once the form is complete, both are handed to onOfferAdded. The Offer
 * is built by applying the form to a copy of a remembered blank Offer that carries a time-based id
 * and the current user id, or an empty string when signed out.
 */
package com.elmetra.ui.theme.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elmetra.auth.AuthManager
import com.elmetra.model.Offer

/**
 * Form to publish an offer. It only builds the Offer: the caller uploads the picked picture,
 * inserts the offer remotely and leaves the screen on success.
 */
@Composable
fun AddOfferScreen(
    onOfferAdded: (Offer, Uri?) -> Unit,
    onBack: () -> Unit
) {
    // Remembered so the template, and with it the form's starting values, survives recomposition.
    val blank = remember {
        Offer(id = 0, title = "", price = "", location = "", description = "", whatsapp = "", delivery = false)
    }
    // Created once per visit to the screen, so typed values are kept across recompositions.
    val form = remember { OfferFormState(blank) }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    // An empty string means no error; it is set on failed validation and cleared on a valid
    // submit.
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
            OfferFormFields(form)

            // PICTURE (optional)
            OutlinedButton(
                onClick = { imagePicker.launch("image/*") },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label switches once a picture has been chosen.
                Text(if (imageUri == null) "Ajouter une photo" else "Changer la photo")
            }
            // Previews the chosen picture with fillHeight off, as the cards show it.
            imageUri?.let { uri ->
                OfferImage(uri.toString(), false)
            }

            // The id is the current time in milliseconds cut to its low 32 bits by toInt, so it
            // can be negative: 1,700,000,000,000 ms becomes -807,049,216.
            Button(
                onClick = {
                    if (!form.isComplete()) {
                        message = "Veuillez remplir tous les champs obligatoires."
                        // Leaves only the click lambda: onOfferAdded is not called and the typed
                        // values stay in the form.
                        return@Button
                    }
                    message = ""
                    val offer = form.applyTo(
                        blank.copy(id = System.currentTimeMillis().toInt(), userId = AuthManager.currentUserId() ?: "")
                    )
                    onOfferAdded(offer, imageUri)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Publier")
            }

            // The error text appears under the button only while message is non-empty.
            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
