/*
 * Shows an offer's picture at a fixed 200 dp height with rounded corners. The bitmap is decoded on
 * the IO dispatcher inside produceState, which starts at null. The grey placeholder therefore
 * shows while loading and stays whenever the uri is blank or the load fails.
 */
package com.elmetra.ui.theme.screens

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * An offer's picture, read from its http(s) URL or from a local content Uri. An empty or
 * unreadable picture shows a plain placeholder.
 */
@Composable
fun OfferImage(
    uri: String,
    fillHeight: Boolean
) {
    val context = LocalContext.current

    // Keyed on uri: a new uri cancels the running load and starts another, while recompositions
    // with the same uri keep the result.
    val bitmap by produceState<ImageBitmap?>(null, uri) {
        value = if (uri.isBlank()) null else withContext(Dispatchers.IO) {
            try {
                // The prefix test covers both http and https; any other text is parsed as a Uri
                // and opened through the content resolver, which may return a null stream.
                val stream = if (uri.startsWith("http")) URL(uri).openStream()
                else context.contentResolver.openInputStream(Uri.parse(uri))
                // use closes the stream after decoding; decodeStream gives null for data it cannot
                // decode, and the safe calls carry that null on to the placeholder.
                stream?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            } catch (_: Exception) {
                null
            }
        }
    }

    // Shared by the image and the placeholder so both take the same space.
    val modifier = Modifier
        .fillMaxWidth()
        .height(200.dp)
        .clip(RoundedCornerShape(12.dp))

    // A local copy, because the delegated bitmap property cannot be smart-cast.
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = "Photo de l'annonce",
            modifier = modifier,
            contentScale = if (fillHeight) ContentScale.FillHeight else ContentScale.Crop
        )
    } else {
        Box(modifier.background(Color(0xFFE0E0E0)), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.ShoppingCart, contentDescription = "Pas de photo", tint = Color.Gray)
        }
    }
}

/**
 * A blank category shows as "Divers", the category offers take by default.
 */
fun formatCategoryName(category: String): String =
    category.ifBlank { "Divers" }.replaceFirstChar { it.uppercase() }
