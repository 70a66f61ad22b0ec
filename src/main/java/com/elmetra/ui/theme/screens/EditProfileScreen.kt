/*
 * Shows an editable profile form for the signed-in user, filling its fields once from
 * ProfileRepository and writing them all back on save. Each field lives in remembered Compose
 * state, so typing only recomposes the screen. Country and city are chosen from menus fed by
 * LocationData, and the city is cleared whenever the country changes. Currency is never typed: it
 * is worked out from the country both for display and when saving. The outcome of a save is kept
 * in message, which drives a toast and an inline status line.
 */
package com.elmetra.ui.theme.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elmetra.auth.AuthManager
import com.elmetra.data.LocationData
import com.elmetra.remote.ProfileRepository
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(
    onBack: () -> Unit = {}
) {
    // All form fields start empty and stay empty until the profile load below finishes, so the
    // first frame shows blank inputs.
    var displayName by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var whatsapp by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var countryExpanded by remember { mutableStateOf(false) }
    var cityExpanded by remember { mutableStateOf(false) }
    // Computed once for the life of this composition, because the key-less remember never
    // recomputes it.
    val countries = remember { LocationData.countryNames() }
    // Keyed on country, so the list is rebuilt only when the selected country changes and is
    // reused across other recompositions.
    val cities = remember(country) { LocationData.cities(country) }
    var bio by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Read on every recomposition; when it is null the profile is never loaded and the save button
    // does nothing.
    val currentUserId = AuthManager.currentUserId()

    // Only the free-text fields set this to true, and only a successful save sets it back to
    // false; loading the profile does not touch it.
    var hasChanges by remember { mutableStateOf(false) }

    // Clear the city when it no longer belongs to the selected country
    LaunchedEffect(country) {
        // The effect restarts on each country change and sees the cities list rebuilt in that same
        // composition, so a loaded city that belongs to the loaded country is kept.
        if (city !in cities) city = ""
    }

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Runs once per user id; if the repository returns null, every field keeps its current value.
    LaunchedEffect(currentUserId) {
        currentUserId?.let { uid ->
            ProfileRepository.getProfileModel(uid)?.let {
                displayName = it.displayName
                fullName = it.fullName
                phone = it.phone
                whatsapp = it.whatsapp
                country = it.country
                city = it.city
                bio = it.bio
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit Profile") },
                navigationIcon = {
                    IconButton(onClick = {
                        if (hasChanges && message.isEmpty()) { }
                        onBack()
                    }) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "BackButton"
                        )
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it; hasChanges = true },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") }
            )
            OutlinedTextField(
                value = fullName,
                onValueChange = { fullName = it; hasChanges = true },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Full name") }
            )

            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it; hasChanges = true },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone number") }
            )
            OutlinedTextField(
                value = whatsapp,
                onValueChange = { whatsapp = it; hasChanges = true },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("WhatsApp number") }
            )

            // Computed only once, from the country value at first composition; before the profile
            // loads the country is empty, so indexOf gives -1 and coerceAtLeast turns it into 0.
            var countryIndex by remember { mutableIntStateOf(LocationData.countryNames().indexOf(country).coerceAtLeast(0)) }
            var countryMenuExpanded by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { countryMenuExpanded = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Shows the raw country string, so the button is blank until a country is
                    // loaded or picked.
                    Text(country)
                }
                DropdownMenu(
                    expanded = countryMenuExpanded,
                    onDismissRequest = { countryMenuExpanded = false }
                ) {
                    // Picking a country also empties city right away, so a city from the old
                    // country is never shown beside the new one.
                    LocationData.countryNames().forEach { name ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = {
                                country = name
                                city = ""
                                countryMenuExpanded = false
                            }
                        )
                    }
                }
            }

            // Always starts at 0 and is not derived from the loaded city.
            var cityIndex by remember { mutableIntStateOf(0) }
            var cityMenuExpanded by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { cityMenuExpanded = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Shows the raw city string, so the button is blank after a country change
                    // until a new city is picked.
                    Text(city)
                }
                DropdownMenu(
                    expanded = cityMenuExpanded,
                    onDismissRequest = { cityMenuExpanded = false }
                ) {
                    // Read again from LocationData whenever this menu recomposes, so it always
                    // lists the cities of the current country.
                    LocationData.cities(country).forEach { name ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = {
                                city = name
                                cityMenuExpanded = false
                            }
                        )
                    }
                }
            }

            OutlinedTextField(
                value = bio,
                onValueChange = { bio = it; hasChanges = true },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Bio") },
                minLines = 3
            )

            // A disabled field whose value is recomputed from country on each recomposition; it is
            // the same value the save sends as currency.
            OutlinedTextField(
                value = LocationData.currency(country),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                label = { Text("Currency") }
            )

            Button(
                onClick = {
                    if (currentUserId != null) {
                        // The launched save belongs to the screen's composition scope, so it is
                        // cancelled if the screen leaves composition before it finishes.
                        scope.launch {
                            try {
                                // Sends every field each time, whether or not it was edited, along
                                // with the currency derived from the current country.
                                ProfileRepository.updateProfileFields(
                                    userId = currentUserId,
                                    fields = mapOf(
                                        "display_name" to displayName,
                                        "full_name" to fullName,
                                        "phone" to phone,
                                        "whatsapp" to whatsapp,
                                        "country" to country,
                                        "city" to city,
                                        "currency" to LocationData.currency(country),
                                        "bio" to bio,
                                    )
                                )

                                // Set before the toast so that the toast and the status text below
                                // show the same string.
                                message = "Profile updated successfully!"
                                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()

                                // Cleared only after the update returns without throwing, so a
                                // failed save leaves the form marked as changed.
                                hasChanges = false
                            } catch (e: Exception) {
                                // A failure shows no toast; it appears only in the status text
                                // below, and it replaces any earlier success message.
                                message = "Error while updating profile details"
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Save changes") }

            // Hidden until the first save attempt; after that the latest result stays on screen,
            // because nothing resets message to empty.
            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
