/*
 * Calls two Postgres RPC functions through the shared Supabase client to block or unblock a user
 * by id, sending the same request body to both. Blocking maps the text reply onto a
 * BlockUserResult case, while unblocking reduces it to a Boolean. Both reject a blank id before
 * any network call and turn any thrown exception into a logged failure value.
 */
package com.elmetra.remote

import android.util.Log
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc

object BlockedUserRepository {

    /**
     * Bloque un utilisateur via la fonction RPC « block_user ».
     */
    suspend fun blockUser(blockedUserId: String): BlockUserResult {
        // A blank id, such as "  ", returns UserNotFound without reaching the server.
        if (blockedUserId.isBlank()) return BlockUserResult.UserNotFound

        return try {
            val postgrest = SupabaseManager.client.postgrest
            val responseResult = postgrest.rpc(
                "block_user",
                BlockUserRequest(blockedId = blockedUserId)
            )
            
            val response = responseResult.decodeAs<String>()
            
            // A reply outside the five known strings becomes an Error carrying that text, so it is
            // never read as success.
            when (response) {
                "blocked" -> BlockUserResult.Success
                "already_blocked" -> BlockUserResult.AlreadyBlocked
                "user_not_found" -> BlockUserResult.UserNotFound
                "own_account" -> BlockUserResult.OwnAccount
                "not_authenticated" -> BlockUserResult.NotAuthenticated
                else -> BlockUserResult.Error("Réponse inconnue : $response")
            }
        } catch (exception: Exception) {
            Log.e("BLOCK_USER", exception.stackTraceToString())
            BlockUserResult.Error(exception.message ?: "Impossible de bloquer cet utilisateur.")
        }
    }

    /**
     * Débloque un utilisateur via la fonction RPC « unblock_user ».
     * Renvoie true si la réponse est « unblocked ».
     */
    suspend fun unblockUser(blockedUserId: String): Boolean {
        if (blockedUserId.isBlank()) return false

        return try {
            val postgrest = SupabaseManager.client.postgrest
            val responseResult = postgrest.rpc(
                "unblock_user",
                BlockUserRequest(blockedId = blockedUserId)
            )
            // Any reply other than "unblocked" yields false.
            responseResult.decodeAs<String>() == "unblocked"
        } catch (exception: Exception) {
            Log.e("UNBLOCK_USER", exception.stackTraceToString())
            false
        }
    }
}
