package com.elmetra.remote

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage
import java.util.Properties

/**
 * Holds the one Supabase client of the app. Its URL and anon key come from supabase.properties,
 * which the build fills from the supabase.url and supabase.anonKey settings.
 */
object SupabaseManager {

    private val settings = Properties().apply {
        SupabaseManager::class.java.classLoader!!.getResourceAsStream("supabase.properties").use { load(it) }
    }

    val SUPABASE_URL: String = settings.getProperty("url").trimEnd('/')

    val SUPABASE_KEY: String = settings.getProperty("anonKey")

    val client = createSupabaseClient(
        supabaseUrl = SUPABASE_URL,
        supabaseKey = SUPABASE_KEY
    ) {
        install(Auth)
        install(Postgrest)
        install(Storage)
    }
}
