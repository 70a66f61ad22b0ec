/*
 * Lets the user change the offer held in OfferRepository.selectedOffer, using the same form state
 * and fields as the add screen. OfferCard sets selectedOffer just before calling openEdit. Saving
 * runs SupabaseApi.updateOffer on Dispatchers.IO and comes back to the main thread. There it
 * either replaces the offer in OfferRepository and calls onBack, or shows an error message.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
 * Edits OfferRepository.selectedOffer. The server row is written first; the in-memory offer is
 * replaced and the screen left only when that write succeeds.
 */
@Composable
fun EditOfferScreen(
    onBack: () -> Unit
) {
    // When no offer has been selected, the screen shows only a notice and no form.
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
            // The Scaffold padding is passed down so the form starts below the top bar.
            EditOfferForm(
                offer = offer,
                onBack = onBack,
                modifier = Modifier.padding(padding)
            )
        }
    }
}

/**
 * Kept separate so its remembered state is built from a non-null offer.
 */
@Composable
private fun EditOfferForm(
    offer: Offer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on the offer id, so another selected offer refills the form.
    val form = remember(offer.id) { OfferFormState(offer) }
    // Also keyed on the offer id, so an error from a previous offer does not carry over.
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
        OfferFormFields(form)

        // Uses the same completeness check as the add screen; nothing is sent while a required
        // field is empty.
        Button(
            onClick = {
                if (!form.isComplete()) {
                    message = "Veuillez remplir tous les champs obligatoires."
                    return@Button
                }
                message = ""
                scope.launch(Dispatchers.Main) {
                    // Applying the form to the original offer keeps the fields the form does not
                    // edit, such as supabaseId, which updateOffer uses to find the row.
                    val updated = form.applyTo(offer)
                    // updateOffer blocks on the network and catches its own errors, returning
                    // false, so it runs on the IO dispatcher.
                    val success = withContext(Dispatchers.IO) { SupabaseApi.updateOffer(updated) }
                    // True only when the server returned at least one changed row; an id that
                    // matches no row also gives false.
                    if (success) {
                        // The local copy changes only after the server has accepted the edit, so
                        // the two stay in step.
                        OfferRepository.updateOffer(updated)
                        onBack()
                    } else {
                        // The user stays on the form with their edits and can press the button
                        // again.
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
