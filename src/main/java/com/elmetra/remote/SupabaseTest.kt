/*
 * Inserts one fixed sample offer into the "offers" table through SupabaseManager.client and logs
 * the outcome under the SUPABASE_TEST tag.
 */
package com.elmetra.remote

import android.util.Log
import com.elmetra.remote.model.OfferDto
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SupabaseTest {

    fun test() {

        // test() returns at once; the insert runs in a new IO scope that is not kept, so callers
        // cannot wait for or cancel it.
        CoroutineScope(Dispatchers.IO).launch {

            try {

                val offer = OfferDto(
                    title = "Téléphone Samsung",
                    price = "50000",
                    location = "Ouagadougou",
                    description = "Téléphone de test",
                    whatsapp = "70000000",
                    delivery = true
                )

                // Any failure here, including network errors, is caught below and logged by its
                // message only.
                SupabaseManager.client
                    .from("offers")
                    .insert(listOf(offer))

                Log.e("SUPABASE_TEST", "INSERT OK")

            } catch (e: Exception) {

                Log.e("SUPABASE_TEST", "ERREUR INSERT : ${e.message}")

            }

        }

    }

}
