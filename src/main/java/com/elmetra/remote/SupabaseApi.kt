package com.elmetra.remote

import android.util.Log
import com.elmetra.auth.AuthManager
import com.elmetra.model.Offer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * Blocking calls over the Supabase REST API, for plain threads and Dispatchers.IO. Each request
 * carries the signed-in user's token, or the anon key when nobody is signed in.
 */
object SupabaseApi {

    private val http = OkHttpClient()

    /**
     * Returns the response body; a refused request throws with the server's answer.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): String {
        val request = Request.Builder()
            .url("${SupabaseManager.SUPABASE_URL}/rest/v1/$path")
            .header("apikey", SupabaseManager.SUPABASE_KEY)
            .header("Authorization", "Bearer ${AuthManager.currentAccessToken() ?: SupabaseManager.SUPABASE_KEY}")
            .header("Prefer", "return=representation")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} : $text")
            return text
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * The active app_versions row with the highest id, as a JSON array.
     */
    fun getAppVersion(): String =
        call("GET", "app_versions?select=*&active=eq.true&order=id.desc&limit=1")

    fun getLegalDocument(code: String): String =
        call("GET", "legal_documents?select=*&code=eq.${encode(code)}")

    fun incrementOfferView(id: String): Boolean = countOn("increment_offer_views", id)

    fun incrementWhatsapp(id: String): Boolean = countOn("increment_offer_whatsapp", id)

    /**
     * Counters are kept by the server's functions; a failure is only logged, so callers on plain
     * threads never see it.
     */
    private fun countOn(function: String, offerId: String): Boolean = try {
        call("POST", "rpc/$function", JSONObject().put("p_offer_id", offerId))
        true
    } catch (e: Exception) {
        Log.e("SUPABASE_API", "$function : ${e.message}")
        false
    }

    /**
     * Inserts an offers row owned by the signed-in user; a refused insert throws.
     */
    fun insertOffer(
        title: String,
        price: String,
        location: String,
        description: String,
        whatsapp: String,
        delivery: Boolean,
        imageUrl: String,
        category: String,
        type: String
    ): Boolean {
        val row = JSONObject()
            .put("title", title)
            .put("price", price)
            .put("location", location)
            .put("description", description)
            .put("whatsapp", whatsapp)
            .put("delivery", delivery)
            .put("image_url", imageUrl)
            .put("category", category)
            .put("type", type)
        AuthManager.currentUserId()?.let { row.put("user_id", it) }
        return JSONArray(call("POST", "offers", row)).length() > 0
    }

    fun updateOffer(offer: Offer): Boolean = updateRow(
        offer.supabaseId,
        JSONObject()
            .put("title", offer.title)
            .put("price", offer.price)
            .put("location", offer.location)
            .put("description", offer.description)
            .put("whatsapp", offer.whatsapp)
            .put("delivery", offer.delivery)
            .put("category", offer.category)
            .put("type", offer.type)
    )

    fun markAsSold(id: String): Boolean = updateRow(id, JSONObject().put("status", "sold"))

    fun archiveOffer(id: String): Boolean = updateRow(id, JSONObject().put("status", "archived"))

    /**
     * True when the server changed the offer's row; a failed call gives false.
     */
    private fun updateRow(id: String, fields: JSONObject): Boolean = try {
        JSONArray(call("PATCH", "offers?id=eq.${encode(id)}", fields)).length() > 0
    } catch (e: Exception) {
        Log.e("SUPABASE_API", "offers $id : ${e.message}")
        false
    }
}
