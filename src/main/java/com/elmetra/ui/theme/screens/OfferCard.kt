/*
 * Two card composables for offer lists. OfferCard works with the shared OfferRepository: a tap
 * calls openDetails, and the edit button sets selectedOffer before calling openEdit. When
 * LikeRepository.toggleLike returns true, the card's liked state and the offer's isFavorite flag
 * are both flipped. OfferItem is a stateless variant that takes plain values and one click
 * callback, and adds the formatted category next to the location.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.Offer
import com.elmetra.remote.LikeRepository
import com.elmetra.ui.theme.AppOrange
import com.elmetra.ui.theme.AppText2
import kotlinx.coroutines.launch

/**
 * One offer in a list: tapping it opens the details, the heart likes or unlikes it on the server.
 * Signed out, the heart opens the profile screen instead.
 */
@Composable
fun OfferCard(
    offer: Offer,
    showActions: Boolean
) {
    // Tied to the card, so a like request still pending is cancelled when the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on the offer's server id and isFavorite, so a new Offer with a different flag resets
    // the heart.
    var liked by remember(offer.supabaseId, offer.isFavorite) { mutableStateOf(offer.isFavorite) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable { OfferRepository.openDetails(offer) },
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(Modifier.padding(12.dp)) {
            OfferImage(uri = offer.imageUri, fillHeight = false)

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(offer.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The button handles its own clicks, so tapping the heart does not also open the
                // details.
                IconButton(onClick = {
                    if (!AuthManager.isLoggedIn()) {
                        OfferRepository.openProfile?.invoke()
                    } else {
                        scope.launch {
                            // The heart changes only when toggleLike returns true. For example,
                            // with liked false, a true result turns liked and isFavorite to true,
                            // while a false result leaves both as they were.
                            if (LikeRepository.toggleLike(offer.supabaseId)) {
                                liked = !liked
                                // Written back into the shared Offer object so any screen that
                                // reads it later sees the new flag.
                                offer.isFavorite = liked
                            }
                        }
                    }
                }) {
                    Icon(
                        if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (liked) "Retirer des favoris" else "Ajouter aux favoris"
                    )
                }
            }

            // A blank price shows "Gratuit"; any other price goes through formatPrice.
            Text(if (offer.price.isBlank()) "Gratuit" else formatPrice(offer.price), color = AppOrange)
            Text(offer.location, color = AppText2)

            if (showActions) {
                // selectedOffer must be set before openEdit, because EditOfferScreen reads it when
                // it is shown.
                TextButton(onClick = {
                    OfferRepository.selectedOffer = offer
                    OfferRepository.openEdit()
                }) {
                    Text("Modifier")
                }
            }
        }
    }
}

/**
 * Unlike OfferCard, it holds no state and does not touch OfferRepository: all behaviour comes
 * through onClick.
 */
@Composable
fun OfferItem(
    title: String,
    price: String,
    location: String,
    category: String,
    imageUri: String,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(Modifier.padding(12.dp)) {
            OfferImage(uri = imageUri, fillHeight = false)
            Text(title, fontWeight = FontWeight.Bold)
            Text(if (price.isBlank()) "Gratuit" else formatPrice(price), color = AppOrange)
            // Shows the location and the formatted category on one line, joined by a middle dot.
            Text("$location · ${formatCategoryName(category)}", color = AppText2)
        }
    }
}
