/*
 * Loads a legal document by code on the IO dispatcher. It parses the response body as a JSON array
 * and maps the first element to a LegalDocument, otherwise returning null.
 */
package com.elmetra.remote

import com.elmetra.model.LegalDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object LegalRepository {
    /**
     * Загружает юридический документ из Supabase по коду
     */
    suspend fun getDocument(code: String): LegalDocument? = withContext(Dispatchers.IO) {
        try {
            val responseBody = SupabaseApi.getLegalDocument(code)
            val jsonArray = JSONArray(responseBody)
            if (jsonArray.length() > 0) {
                // Only the first match is used, and any further elements are ignored.
                val obj = jsonArray.getJSONObject(0)
                // optString gives an empty string instead of throwing when a field is absent.
                return@withContext LegalDocument(
                    code = obj.optString("code"),
                    title = obj.optString("title"),
                    content = obj.optString("content"),
                    version = obj.optString("version")
                )
            }
            // An empty array means no document has this code.
            null
        } catch (e: Exception) {
            // Request or JSON parsing failures also yield null, just like a missing document.
            null
        }
    }
}
