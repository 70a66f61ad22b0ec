/*
 * Fetches the app version record as a JSON array string on the IO dispatcher and maps its first
 * element to an AppVersion, returning null when the array is empty or any step throws.
 */
package com.elmetra.remote

import android.util.Log
import com.elmetra.model.AppVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AppVersionLoader {

    suspend fun load(): AppVersion? = withContext(Dispatchers.IO) {
        try {
            val json = SupabaseApi.getAppVersion()
            val array = JSONArray(json)

            if (array.length() == 0) {
                Log.e("APP_VERSION", "Aucune version trouvée.")
                return@withContext null
            }

            // Only the first row is read, and missing keys fall back to opt defaults such as 0,
            // false or an empty string.
            val obj: JSONObject = array.getJSONObject(0)

            AppVersion(
                id = obj.optLong("id"),
                appName = obj.optString("app_name"),
                latestVersionCode = obj.optInt("latest_version_code"),
                minimumVersionCode = obj.optInt("minimum_version_code"),
                apkUrl = obj.optString("apk_url"),
                message = obj.optString("message"),
                active = obj.optBoolean("active")
            )
        } catch (e: Exception) {
            Log.e("APP_VERSION", "Erreur : ${e.message}", e)
            null
        }
    }
}
