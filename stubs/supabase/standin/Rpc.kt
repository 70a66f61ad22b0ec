// Stand-in for the app's Supabase server (PostgREST RPC: POST /rest/v1/rpc/<fn>), kept in memory; used by tests and the start command.
// Each database function the app calls, answered the way PostgREST answers a function returning text, a set of rows or void.
package supabase.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.random.Random

private val REPORT_REASONS = setOf("Sexe", "Violence", "Produit illicite", "Arnaque", "Spam", "Autre")

internal class Rpc(private val server: SupabaseStandIn) {
    private val db get() = server.db

    fun call(c: Call, fn: String): Reply {
        // Any function can be called with GET or HEAD here, including those below that write rows.
        // PostgREST runs GET calls in a read-only transaction, so a writing function fails there
        // instead.
        val args: JsonObject = when (c.method) {
            "GET", "HEAD" -> JsonObject(c.query.associate { it.first to JsonPrimitive(it.second) })
            "POST" -> c.json() as? JsonObject ?: JsonObject(emptyMap())
            else -> return jsonReply(405, pgError("PGRST117", "Unsupported HTTP method: ${c.method}"))
        }
        // A bearer token that names no live session gives an anonymous caller (null) in this stub,
        // which then answers as signed out. PostgREST instead rejects an invalid or expired JWT
        // with 401 before any function runs.
        val me = c.caller
        fun arg(name: String) = args[name].text()
        return when (fn) {
            "get_login_email_by_phone" -> {
                val phone = arg("search_phone")
                val ids = db.rows("profiles").filter { phone != null && it["phone"].text() == phone }.mapNotNull { it["id"].text() }
                rows(server.auth.users.filter { it.id in ids }.map { obj("email" to it.email) })
            }
            "deactivate_my_account" -> {
                me ?: throw Fail(jsonReply(401, pgError("42501", "not_authenticated", hint = "Sign in first.")))
                db.patch("profiles", { it["id"].text() == me }, mapOf("is_active" to JsonPrimitive(false), "disabled_at" to JsonPrimitive(nowIso())))
                Reply(204)
            }
            "generate_activation_request" -> {
                val userId = arg("p_user_id") ?: me
                    ?: throw Fail(jsonReply(400, pgError("22004", "p_user_id is required")))
                val code = "%06d".format(Random.nextInt(1_000_000))
                val whatsapp = server.settings["whatsapp"].text().orEmpty()
                val given = mapOf(
                    "user_id" to j(userId), "activation_code" to j(code), "whatsapp" to j(whatsapp), "expires_at" to j(nowIso(24 * 3600)),
                    "activation_message" to j("Bonjour, je souhaite activer mon compte Elmetra. Mon code d'activation est : $code"),
                )
                val table = db.rows("activation_requests")
                val row = db.fill("activation_requests", given, me, table).also { table += it }
                rows(listOf(JsonObject(listOf("activation_id", "activation_code", "whatsapp", "activation_message", "expires_at")
                    .associateWith { row[it] ?: JsonNull })))
            }
            "toggle_offer_like" -> {
                me ?: return text("not_authenticated")
                val offerId = arg("p_offer_id")
                if (db.rows("offers").none { it["id"].text() == offerId }) throw Fail(jsonReply(409, pgError("23503",
                    "insert or update on table \"offer_likes\" violates foreign key constraint \"offer_likes_offer_id_fkey\"",
                    "Key (offer_id)=($offerId) is not present in table \"offers\".")))
                val likes = db.rows("offer_likes")
                val mine: (JsonObject) -> Boolean = { it["user_id"].text() == me && it["offer_id"].text() == offerId }
                val liked = likes.none(mine)
                if (liked) likes += obj("user_id" to me, "offer_id" to offerId) else likes.removeAll(mine)
                val count = likes.count { it["offer_id"].text() == offerId }
                db.patch("offers", { it["id"].text() == offerId }, mapOf("favorites_count" to JsonPrimitive(count)))
                text(if (liked) "liked" else "unliked")
            }
            "submit_offer_report" -> {
                val offerId = arg("p_offer_id"); val reason = arg("p_reason")
                val offer = db.rows("offers").firstOrNull { it["id"].text() == offerId }
                val reports = db.rows("offer_reports")
                text(when {
                    me == null -> "not_authenticated"
                    offer == null -> "offer_not_found"
                    offer["user_id"].text() == me -> "own_offer"
                    reason !in REPORT_REASONS -> "invalid_reason"
                    reports.any { it["offer_id"].text() == offerId && it["reporter_id"].text() == me } -> "already_reported"
                    else -> {
                        reports += db.fill("offer_reports", mapOf("offer_id" to j(offerId), "reason" to j(reason),
                            "comment" to (args["p_comment"] ?: JsonNull)), me, reports)
                        "created"
                    }
                })
            }
            "block_user" -> {
                val blocked = arg("p_blocked_id")
                val table = db.rows("blocked_users")
                text(when {
                    me == null -> "not_authenticated"
                    blocked == me -> "own_account"
                    server.auth.users.none { it.id == blocked } -> "user_not_found"
                    table.any { it["blocker_id"].text() == me && it["blocked_id"].text() == blocked } -> "already_blocked"
                    else -> { table += db.fill("blocked_users", mapOf("blocked_id" to j(blocked)), me, table); "blocked" }
                })
            }
            "unblock_user" -> {
                val blocked = arg("p_blocked_id")
                me ?: return text("not_authenticated")
                val removed = db.rows("blocked_users").removeAll { it["blocker_id"].text() == me && it["blocked_id"].text() == blocked }
                text(if (removed) "unblocked" else "not_blocked")
            }
            "increment_offer_views" -> increment(arg("p_offer_id"), "views_count")
            "increment_offer_whatsapp" -> increment(arg("p_offer_id"), "whatsapp_count")
            else -> jsonReply(404, pgError("PGRST202", "Could not find the function public.$fn(${args.keys.sorted().joinToString(", ")}) in the schema cache",
                "Searched for the function public.$fn with parameters ${args.keys.sorted().joinToString(", ")} or with a single unnamed json/jsonb parameter, but no matches were found in the schema cache."))
        }
    }

    /** Adds one to the offer's counter and returns the new value (JSON null when there is no such offer). */
    private fun increment(offerId: String?, column: String): Reply {
        val offer = db.rows("offers").firstOrNull { it["id"].text() == offerId } ?: return jsonReply(200, JsonNull)
        val next = (offer[column].text()?.toLongOrNull() ?: 0) + 1
        db.patch("offers", { it["id"].text() == offerId }, mapOf(column to JsonPrimitive(next)))
        return jsonReply(200, JsonPrimitive(next))
    }

    private fun text(value: String) = jsonReply(200, JsonPrimitive(value))
    private fun rows(list: List<JsonElement>) = jsonReply(200, JsonArray(list))
}
