/*
 * Draws a stateless bottom bar with five entries. Each entry pairs a BottomMenu value, a label and
 * an icon with its click callback. Only the entry equal to selected is highlighted, and the bar
 * navigates nowhere itself: the callbacks do the navigating.
 */
package com.elmetra.ui.theme.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Identifies each bar entry; it is compared with selected to pick the highlighted one.
 */
enum class BottomMenu { HOME, FAVORITES, CREATE, MY_OFFERS, PROFILE }

/**
 * The app's bottom bar; the entry of the current screen shows as selected.
 */
@Composable
fun BottomNavigationBar(
    selected: BottomMenu,
    onHome: () -> Unit,
    onFavorites: () -> Unit,
    onCreate: () -> Unit,
    onMyOffers: () -> Unit,
    onProfile: () -> Unit
) {
    NavigationBar {
        // The order of this list is the on-screen order. A new entry needs a new BottomMenu
        // constant, a new callback parameter and a row here.
        listOf(
            Triple(BottomMenu.HOME, "Accueil", Icons.Default.Home) to onHome,
            Triple(BottomMenu.FAVORITES, "Favoris", Icons.Default.Favorite) to onFavorites,
            Triple(BottomMenu.CREATE, "Publier", Icons.Default.AddCircle) to onCreate,
            Triple(BottomMenu.MY_OFFERS, "Mes annonces", Icons.Default.List) to onMyOffers,
            Triple(BottomMenu.PROFILE, "Profil", Icons.Default.Person) to onProfile
        ).forEach { (item, onClick) ->
            NavigationBarItem(
                selected = selected == item.first,
                onClick = onClick,
                icon = { Icon(item.third, contentDescription = null) },
                label = { Text(item.second) }
            )
        }
    }
}
