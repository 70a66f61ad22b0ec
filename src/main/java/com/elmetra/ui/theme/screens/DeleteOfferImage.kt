package com.elmetra.ui.theme.screens

import com.elmetra.model.Offer
import com.elmetra.remote.SupabaseManager
import com.elmetra.remote.SupabaseStorage
import io.github.jan.supabase.storage.storage

/**
 * Removes the offer's picture from storage when it is one of the bucket's public URLs; a local
 * picture is left alone.
 */
suspend fun deleteOfferImage(offer: Offer) {
    val path = offer.imageUri.substringAfter("/object/public/${SupabaseStorage.BUCKET}/", "")
    if (path.isNotEmpty()) {
        SupabaseManager.client.storage.from(SupabaseStorage.BUCKET).delete(path)
    }
}
