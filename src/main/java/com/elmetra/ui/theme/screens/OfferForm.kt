/*
 * Holds the editable fields of one offer as Compose state and draws the inputs that edit them.
 * OfferFormState is seeded from an Offer, and OfferFormFields writes every keystroke, radio,
 * switch and menu choice straight into that state. The caller then checks isComplete() and turns
 * the state back into an Offer with applyTo(), which trims the texts and keeps every other
 * property of the offer it is given. The only state outside OfferFormState is whether the category
 * menu is open.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elmetra.model.Offer

/**
 * Category names as stored on offers, without the emoji that HomeScreen adds to its chips.
 */
private val OFFER_CATEGORIES = listOf(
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
 * The fields that the publishing and editing forms share, starting from the offer being edited.
 */
internal class OfferFormState(offer: Offer) {
    // "offer" for something sold, "request" for something searched.
    var type by mutableStateOf(offer.type)
    // Each property is snapshot state, so a field that reads it recomposes when it changes; values
    // are stored exactly as typed, untrimmed.
    var title by mutableStateOf(offer.title)
    var price by mutableStateOf(offer.price)
    var location by mutableStateOf(offer.location)
    var description by mutableStateOf(offer.description)
    var whatsapp by mutableStateOf(offer.whatsapp)
    var delivery by mutableStateOf(offer.delivery)
    // Starts as the offer's own category, whatever it is; only the menu in OfferFormFields limits
    // it to OFFER_CATEGORIES.
    var category by mutableStateOf(offer.category)

    /** The price may stay blank (free); the other texts are required. */
    fun isComplete(): Boolean =
        title.isNotBlank() && location.isNotBlank() && description.isNotBlank() && whatsapp.isNotBlank()

    // Copies the given offer with the form's values, so its ids and other properties not in the
    // form survive. Texts are trimmed here, not while typing: a title typed as "  Vélo  " is saved
    // as "Vélo". Because isComplete() tests with isNotBlank, a complete form never yields an empty
    // required field after trimming.
    fun applyTo(offer: Offer): Offer = offer.copy(
        title = title.trim(),
        price = price.trim(),
        location = location.trim(),
        description = description.trim(),
        whatsapp = whatsapp.trim(),
        delivery = delivery,
        category = category,
        type = type
    )
}

/**
 * Emits its children with no container of its own, so the caller's layout arranges and spaces
 * them.
 */
@Composable
internal fun OfferFormFields(form: OfferFormState) {
    // Kept in remember rather than in the form, so it is lost when this composable leaves the
    // composition and never reaches applyTo.
    var categoryMenuExpanded by remember { mutableStateOf(false) }

    // TYPE
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The first of each pair is the stored value, the second the label shown. An offer whose
        // type is neither value shows no radio selected until one is tapped.
        listOf("offer" to "Je vends", "request" to "Je recherche").forEach { (value, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = form.type == value,
                    onClick = { form.type = value }
                )
                // The label is clickable too, so tapping the words selects the same value as the
                // radio.
                Text(label, modifier = Modifier.clickable { form.type = value })
            }
        }
    }

    OutlinedTextField(
        value = form.title,
        onValueChange = { form.title = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Titre") },
        singleLine = true
    )

    // Optional: a blank price is shown as free.
    OutlinedTextField(
        value = form.price,
        onValueChange = { form.price = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Prix") },
        supportingText = { Text("Laisser vide si gratuit") },
        singleLine = true
    )

    OutlinedTextField(
        value = form.location,
        onValueChange = { form.location = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Localisation") },
        singleLine = true
    )

    // Not single-line and at least three lines tall, so the description may span several lines.
    OutlinedTextField(
        value = form.description,
        onValueChange = { form.description = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Description") },
        minLines = 3
    )

    // Any text is accepted here; isComplete() only asks that it is not blank.
    OutlinedTextField(
        value = form.whatsapp,
        onValueChange = { form.whatsapp = it },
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
            checked = form.delivery,
            onCheckedChange = { form.delivery = it }
        )
    }

    // CATEGORY
    Text("Catégorie")
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { categoryMenuExpanded = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Shows the stored category as it is, so an offer with a blank category shows an empty
            // button.
            Text(form.category)
        }
        // Anchored to the Box around the button, so it opens at the button; dismissing it by
        // tapping outside leaves the category unchanged.
        DropdownMenu(
            expanded = categoryMenuExpanded,
            onDismissRequest = { categoryMenuExpanded = false }
        ) {
            // Choosing an item stores its plain name and closes the menu in the same click.
            OFFER_CATEGORIES.forEach { name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        form.category = name
                        categoryMenuExpanded = false
                    }
                )
            }
        }
    }
}
