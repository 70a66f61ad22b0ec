package com.elmetra.remote

import android.util.Log
import com.elmetra.mapper.ProfileMapper
import com.elmetra.model.UserProfile
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc

/**
 * Responsable de la gestion des profils utilisateur dans Supabase.
 * 
 * Cette classe centralise les opérations sur la table `profiles`.
 * 
 * Chaque méthode :
 * - utilise un DTO dédié
 * - interroge Supabase via la couche PostgREST
 */
object ProfileRepository{

        /**
         * Contient la dernière erreur renvoyée par Supabase ou par le réseau.
         */
        var lastUpdateError: String = ""

        /**
         * Crée un profil utilisateur complet dans la table `profiles`.
         * 
         * @param userId Identifiant Supabase de l’utilisateur
         * @param profile Modèle métier contenant toutes les informations
         * @return true si insertion réussie, false sinon
         */
        suspend fun createProfile(userId: String, profile: UserProfile): Boolean {

            return try {

                // Every write call clears this shared field first, so an empty value means the
                // latest create or update succeeded. The read, RPC and status calls never touch
                // it.
                lastUpdateError = ""

                // Conversion du modèle métier vers un objet compréhensible par Supabase
                val dto = ProfileMapper.toDto(userId, profile)

                // A rejected insert throws and lands in the catch below, so the result is false.
                SupabaseManager.client
                        .from("profiles")
                        .insert(listOf(dto)) // L’API attend une liste

                true

            } catch (e: Exception) {

                // When the exception has no message, the full stack trace is stored instead, so a
                // failed call always leaves this field non-empty.
                lastUpdateError = e.message ?: e.stackTraceToString()
                Log.e("PROFILE_CREATE", lastUpdateError, e)

                false
            }
        }

        /**
         * Crée un profil minimal contenant uniquement l’identifiant utilisateur.
         */
        suspend fun createMinimalProfile(userId: String): Boolean {

            // The row carries only the id. Every other column is left for a later update.
            return try {
                // Reset de la dernière erreur enregistrée
                lastUpdateError = ""

                // Insertion d’un profil minimal (juste l’id)
                SupabaseManager.client
                        .from("profiles")
                        .insert(
                            listOf(
                                MinimalProfileDto(
                                    id = userId
                                )
                            )
                        )

                true
            } catch (e: Exception) {
                // Capture complète du message d’erreur
                lastUpdateError = e.message ?: e.stackTraceToString()

                Log.e("PROFILE_MINIMAL", lastUpdateError, e)

                false
            }
        }
        /**
         * Inserts the row or replaces the one that has the same key, so it also works when no
         * profile exists yet. On failure it sets lastUpdateError and returns false.
         */
        suspend fun updateProfile(userId: String, profile: UserProfile): Boolean {

            return try {
                // Reset de la dernière erreur
                lastUpdateError = ""

                Log.e("PROFILE_REPO", "Début update pour user = $userId")

                // Conversion UserProfile -> ProfileDto
                val dto = ProfileMapper.toDto(userId, profile)

                // Upsert dans la table profiles
                SupabaseManager.client
                        .from("profiles")
                        .upsert(listOf(dto))

                Log.e("PROFILE_REPO", "Update terminé avec succès")

                true
            } catch (e: Exception) {

                lastUpdateError = e.message ?: e.stackTraceToString()

                Log.e("PROFILE_REPO", "Erreur lors du update : $lastUpdateError", e)

                false
            }
        }

        /**
         * Writes only the given columns of the user's profiles row; a failed call throws.
         */
        suspend fun updateProfileFields(userId: String, fields: Map<String, String>) {
            SupabaseManager.client
                    .from("profiles")
                    .update(fields) {
                        filter { eq("id", userId) }
                    }
        }

        /**
         * Retourne directement le modèle métier UserProfile.
         * 
         * Cela évite au reste de l’application de manipuler des DTO.
         */
        suspend fun getProfileModel(userId: String): UserProfile? {

            val dto = getProfile(userId)
            // A null from getProfile passes through unchanged, and the mapper is only called on a
            // found row.
            return dto?.let { ProfileMapper.fromDto(it) }
        }
        /**
         * Récupère le profil complet d’un utilisateur.
         * 
         * Remarque :
         * - select() -> toutes les colonnes
         * - eq(id) -> condition
         * - decodeSingleOrNull() -> renvoie null si aucun profil trouvé
         */
        suspend fun getProfile(userId: String): ProfileDto? {

        return try {

            SupabaseManager.client
                    .from("profiles")
                    .select {
                        filter { eq("id", userId) }
                    }
                    .decodeSingleOrNull<ProfileDto>()

        } catch (e: Exception) {

            // A missing row and a query or network failure both give null, so callers cannot tell
            // "no profile" from "unreachable".
            null
        }
    }
    /**
     * Demande à Supabase la génération d’une activation_request
     * pour l’utilisateur, via la fonction PostgreSQL (RPC)
     * generate_activation_request.
     */
    suspend fun generateActivationRequest(userId: String): ActivationRequestDto? {

        return try {

            // Paramètres envoyés à la fonction SQL
            val params = GenerateActivationRequest(
                userId = userId
            )

            // Appel de la fonction PostgreSQL côté Supabase
            val response = SupabaseManager.client.postgrest
                    .rpc("generate_activation_request", params)
                    .decodeList<ActivationRequestDto>()

            // On récupère la première demande renvoyée
            response.firstOrNull()

        } catch (e: Exception) {
            // En cas d’erreur, on log et on renvoie simplement null
            Log.e("ACTIVATION_REQUEST", e.stackTraceToString())
            // Both a failed call and an empty result list give null.
            null
        }
    }
    /* Vérifie si le compte Supabase de l'utilisateur est actif.
      */
    suspend fun isAccountActive(userId: String): Boolean {

        return try {

            // 1) On interroge la table profiles
            val response = SupabaseManager.client
                    .from("profiles")
                    .select {
                        // Condition : uniquement le profil de cet utilisateur
                        filter {
                            eq("id", userId)
                        }
                    }
                    // On décode directement dans un AccountStatusDto
                    .decodeList<AccountStatusDto>()

            // 2) On renvoie la valeur is_active de la première ligne
            //    (aucune ligne -> exception, donc false)
            response.first().isActive

        } catch (e: Exception) {

            // 3) En cas d’erreur, on log et on renvoie false
            Log.e("ACCOUNT_STATUS", e.stackTraceToString())
            // An inactive account, a missing profile and a network error all give false.
            false
        }
    }

    }
