// Stand-in for the app's Supabase server (auth part: /auth/v1), kept in memory; used by tests and the start command.
// Sign-up confirms at once and returns a session; errors use the {code, error_code, msg} shape auth-kt reads.
package supabase.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/**
 * Passwords are kept and compared as plain text here, whereas Supabase Auth stores only a bcrypt
 * hash of each one.
 */
internal class AuthUser(val id: String, var email: String, var phone: String, var password: String, val createdAt: String) {
    var metadata = JsonObject(emptyMap())
    var lastSignInAt: String? = null

    fun toJson() = obj(
        "id" to id, "aud" to "authenticated", "role" to "authenticated", "email" to email, "phone" to phone,
        "email_confirmed_at" to createdAt, "confirmed_at" to createdAt, "last_sign_in_at" to lastSignInAt,
        "created_at" to createdAt, "updated_at" to createdAt,
        "app_metadata" to obj("provider" to "email", "providers" to listOf("email")),
        "user_metadata" to metadata, "identities" to JsonArray(emptyList()), "is_anonymous" to false,
    )
}

internal class Session(val id: String, val user: AuthUser, var refreshToken: String)

internal class AuthService {
    val users = mutableListOf<AuthUser>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private val random = SecureRandom()

    fun reset(seedUsers: JsonArray) {
        users.clear(); byAccess.clear(); byRefresh.clear()
        seedUsers.forEach {
            val u = it.jsonObject
            users += AuthUser(u["id"].text() ?: UUID.randomUUID().toString(), u["email"].text().orEmpty().lowercase(),
                u["phone"].text().orEmpty(), u["password"].text().orEmpty(), u["created_at"].text() ?: nowIso())
        }
    }

    /** User id of the live session whose access token this is; null for the anon key or anything else. */
    fun callerOf(bearer: String?): String? = bearer?.let { byAccess[it]?.user?.id }

    fun handle(c: Call, route: String): Reply = when {
        c.method == "POST" && route == "signup" -> signUp(c)
        c.method == "POST" && route == "token" -> token(c)
        c.method == "GET" && route == "user" -> jsonReply(200, session(c).user.toJson())
        c.method == "POST" && route == "logout" -> logout(c)
        else -> error(404, "not_found", "Not found: ${c.method} /auth/v1/$route")
    }

    private fun signUp(c: Call): Reply {
        val body = c.json()?.jsonObject ?: JsonObject(emptyMap())
        val email = body["email"].text()?.trim()?.lowercase().orEmpty()
        val password = body["password"].text().orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(email))
            return error(400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.length < 6) return jsonReply(422, obj("code" to 422, "error_code" to "weak_password",
            "msg" to "Password should be at least 6 characters.", "weak_password" to obj("reasons" to listOf("length"))))
        if (users.any { it.email == email }) return error(422, "user_already_exists", "User already registered")
        val user = AuthUser(UUID.randomUUID().toString(), email, body["phone"].text().orEmpty(), password, nowIso())
        (body["data"] as? JsonObject)?.let { user.metadata = it }
        users += user
        return newSession(user)
    }

    private fun token(c: Call): Reply {
        val body = c.json()?.jsonObject ?: JsonObject(emptyMap())
        return when (c.param("grant_type")) {
            "password" -> {
                val email = body["email"].text()?.trim()?.lowercase()
                val phone = body["phone"].text()?.trim()
                val user = users.firstOrNull { (email != null && it.email == email) || (email == null && phone != null && it.phone == phone) }
                if (user == null || user.password != body["password"].text()) jsonReply(400, obj("code" to 400,
                    "error_code" to "invalid_credentials", "msg" to "Invalid login credentials",
                    "error" to "invalid_grant", "error_description" to "Invalid login credentials"))
                else newSession(user)
            }
            "refresh_token" -> {
                val s = byRefresh.remove(body["refresh_token"].text())
                    ?: return error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                s.refreshToken = randomToken(); byRefresh[s.refreshToken] = s
                sessionReply(s)
            }
            else -> error(400, "validation_failed", "unsupported_grant_type")
        }
    }

    /** scope=local (the client's default) ends this session, global every session of the user, others the rest. */
    private fun logout(c: Call): Reply {
        val current = session(c)
        val ended = byAccess.values.filter { s ->
            when (c.param("scope")) {
                "global" -> s.user === current.user
                "others" -> s.user === current.user && s !== current
                else -> s === current
            }
        }.toSet()
        byAccess.values.removeAll(ended); byRefresh.values.removeAll(ended)
        return Reply(204)
    }

    private fun session(c: Call): Session {
        if (c.bearer.isNullOrBlank()) throw Fail(error(401, "no_authorization", "This endpoint requires a Bearer token"))
        return byAccess[c.bearer] ?: throw Fail(error(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is invalid"))
    }

    private fun newSession(user: AuthUser): Reply {
        user.lastSignInAt = nowIso()
        val s = Session(UUID.randomUUID().toString(), user, randomToken())
        byRefresh[s.refreshToken] = s
        return sessionReply(s)
    }

    /** Issues a fresh access token for the session; earlier ones stay valid until the session ends. */
    private fun sessionReply(s: Session): Reply {
        val now = System.currentTimeMillis() / 1000
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val claims = obj("sub" to s.user.id, "aud" to "authenticated", "role" to "authenticated", "email" to s.user.email,
            "session_id" to s.id, "iat" to now, "exp" to now + 3600)
        val access = listOf(b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()),
            b64.encodeToString(claims.toString().toByteArray()), randomToken()).joinToString(".")
        // The exp claim is never checked, so an access token keeps working past its hour, unlike
        // Supabase, which rejects an expired JWT.
        byAccess[access] = s
        return jsonReply(200, obj("access_token" to access, "token_type" to "bearer", "expires_in" to 3600,
            "expires_at" to now + 3600, "refresh_token" to s.refreshToken, "user" to s.user.toJson()))
    }

    private fun randomToken(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun error(status: Int, code: String, msg: String) = jsonReply(status, obj("code" to status, "error_code" to code, "msg" to msg))
}
