package com.elmetra.ui.theme.screens

import androidx.compose.runtime.Composable
import com.elmetra.data.OfferRepository
import com.elmetra.ui.theme.components.BottomMenu
import com.elmetra.ui.theme.components.BottomNavigationBar

/**
 * The home screen's bottom bar for the other screens, going through the navigation hooks that
 * AppNavigation sets on OfferRepository.
 */
@Composable
fun ElmetraBottomBar() {
    BottomNavigationBar(
        BottomMenu.MY_OFFERS,
        onHome = { OfferRepository.openHome?.invoke() },
        onFavorites = { OfferRepository.openFavorites?.invoke() },
        onCreate = { OfferRepository.openCreateOffer?.invoke() },
        onMyOffers = { OfferRepository.openMyOffers() },
        onProfile = { OfferRepository.openProfile?.invoke() }
    )
}
