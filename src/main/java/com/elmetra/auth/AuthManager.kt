/*
 * Wraps the shared Supabase client for email and phone sign-in, sign-up, sign-out and account
 * deactivation. The sign-in, sign-up and deactivation calls catch every exception and report
 * success as a Boolean. Sign-up and sign-in read the user id from the client's current session,
 * then consult ProfileRepository. Sign-up creates a minimal profile when none exists, and sign-in
 * signs out again for an inactive account. Phone login resolves an email through a database
 * function and then reuses signIn.
 */
package com.elmetra.auth

import android.util.Log
import com.elmetra.model.UserProfile
import com.elmetra.remote.ProfileRepository
import com.elmetra.remote.SupabaseManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object AuthManager {

    /**
     * Returns true only when the new user ends up with a profile, whether it already existed or
     * was just created.
     */
    suspend fun signUp(
        profile: UserProfile,
        email: String,
        password: String
    ): Boolean {
        return try {
            val cleanEmail = email.trim().lowercase()

            Log.e("AUTH_SIGNUP", "Début inscription : $cleanEmail")

            // The only format checks are non-blank and containing '@', and a password needs at
            // least 6 characters, so 'abc12' is rejected before any network call.
            if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
                Log.e("AUTH_SIGNUP", "Email invalide")
                return false
            }

            if (password.length < 6) {
                Log.e("AUTH_SIGNUP", "Mot de passe trop court")
                return false
            }

            SupabaseManager.client.auth.signUpWith(Email) {
                this.email = cleanEmail
                this.password = password
            }

            val userId = SupabaseManager.client.auth.currentUserOrNull()?.id
            Log.e("AUTH_SIGNUP", "USER ID = $userId")

            // Without a user id in the session, no profile can be linked, so sign-up is reported
            // as failed.
            if (userId == null) {
                Log.e("AUTH_SIGNUP", "Aucun userId après inscription. Vérifie Confirm email = OFF.")
                return false
            }

            // An existing profile counts as success, so repeating sign-up does not create a second
            // one.
            val existing = ProfileRepository.getProfile(userId)
            if (existing != null) {
                Log.e("AUTH_SIGNUP", "Profil déjà existant")
                return true
            }

            val ok = ProfileRepository.createMinimalProfile(userId)
            Log.e("AUTH_SIGNUP", "PROFILE CREATED = $ok")

            ok

        } catch (e: Exception) {
            Log.e("AUTH_SIGNUP", "ERREUR INSCRIPTION = ${e.message}", e)
            false
        }
    }

    /**
     * Succeeds only when sign-in yields a user id and ProfileRepository reports the account
     * active.
     */
    suspend fun signIn(
        email: String,
        password: String
    ): Boolean {
        return try {
            SupabaseManager.client.auth.signInWith(Email) {
                this.email = email.trim().lowercase()
                this.password = password
            }

            val userId = currentUserId() ?: return false

            val active = ProfileRepository.isAccountActive(userId)

            if (active) {
                Log.e("AUTH_LOGIN", "LOGIN OK")
                Log.e("AUTH_LOGIN", "USER = ${SupabaseManager.client.auth.currentUserOrNull()?.id}")
                true
            } else {
                // A logout failure here is caught below and still yields false.
                logout()
                Log.e("AUTH_LOGIN", "Compte désactivé")
                false
            }

        } catch (e: Exception) {
            Log.e("AUTH_LOGIN", e.stackTraceToString())
            false
        }
    }

    /**
     * Phone sign-in takes the first row returned by get_login_email_by_phone. When no row comes
     * back, it returns false without attempting sign-in.
     */
    suspend fun signInWithPhone(
        phone: String,
        password: String
    ): Boolean {
        return try {
            val emailResponse = SupabaseManager.client.postgrest.rpc(
                function = "get_login_email_by_phone",
                parameters = buildJsonObject {
                    // The phone is sent exactly as given, without the trimming applied to emails.
                    put("search_phone", phone)
                }
            )

            val loginEmail = emailResponse.decodeList<LoginEmail>().firstOrNull()?.email
                ?: return false

            signIn(
                email = loginEmail,
                password = password
            )

        } catch (e: Exception) {
            Log.e("AUTH_PHONE_LOGIN", e.stackTraceToString())
            false
        }
    }

    /**
     * Sign-out runs only after the RPC returns without throwing. An exception in either step
     * yields false.
     */
    suspend fun deactivateAccount(): Boolean {
        return try {
            SupabaseManager.client.postgrest.rpc("deactivate_my_account")

            logout()

            Log.e("DELETE_ACCOUNT", "Compte désactivé avec succès")

            true

        } catch (e: Exception) {
            Log.e("DELETE_ACCOUNT", e.stackTraceToString())
            false
        }
    }

    /**
     * This method has no try block of its own, so a failure from signOut reaches the caller.
     */
    suspend fun logout() {
        SupabaseManager.client.auth.signOut()
    }

    /**
     * Any exception while reading the session becomes null, which isLoggedIn treats as logged out.
     */
    fun currentUserId(): String? {
        return try {
            SupabaseManager.client.auth.currentUserOrNull()?.id
        } catch (_: Exception) {
            null
        }
    }

    fun isLoggedIn(): Boolean = currentUserId() != null

    /**
     * Follows the same null-on-failure rule, here for the current session's access token.
     */
    fun currentAccessToken(): String? {
        return try {
            SupabaseManager.client.auth.currentSessionOrNull()?.accessToken
        } catch (_: Exception) {
            null
        }
    }
}
