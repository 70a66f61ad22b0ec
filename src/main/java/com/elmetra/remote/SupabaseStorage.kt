package com.elmetra.remote

import android.content.Context
import android.net.Uri
import com.elmetra.auth.AuthManager
import io.github.jan.supabase.storage.storage
import java.util.UUID

object SupabaseStorage {

    const val BUCKET = "offers"

    /**
     * Uploads the picture behind uri to the offers bucket and returns its public URL.
     */
    suspend fun uploadImage(context: Context, uri: Uri): String {
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val path = "${AuthManager.currentUserId() ?: "anonyme"}/${UUID.randomUUID()}.jpg"
        val bucket = SupabaseManager.client.storage.from(BUCKET)
        bucket.upload(path, bytes)
        return bucket.publicUrl(path)
    }
}
