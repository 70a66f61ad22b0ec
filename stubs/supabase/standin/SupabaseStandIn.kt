// Stand-in for the app's Supabase server (auth, PostgREST tables and RPC, storage), kept in memory;
// used by tests and the start command. Not the real server: only what the app's client sends is served.
package supabase.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In-memory Supabase server on 127.0.0.1. Port 0 picks a free port; read [url] after [start].
 * Every request and every public method runs under one lock.
 */
class SupabaseStandIn(private val port: Int = 0) {
    private val lock = Any()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    internal val db = Database()
    internal val auth = AuthService()
    internal val store = ObjectStore()
    internal var settings = JsonObject(emptyMap())
    private val rpc = Rpc(this)

    /** "http://127.0.0.1:PORT", the URL to give createSupabaseClient and the REST calls. */
    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: port}"

    /** Loads seed.json from the classpath (replacing all data) and starts serving. */
    fun start(): SupabaseStandIn = synchronized(lock) {
        check(server == null) { "already started" }
        loadSeed()
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "supabase-standin").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { ex -> serve(ex) }
        http.executor = threads
        http.start()
        server = http; pool = threads
        this
    }

    fun stop() = synchronized(lock) {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    /** The live rows of a table: read them, or replace/add/remove JsonObjects (call after start). */
    fun rows(table: String): MutableList<JsonObject> = synchronized(lock) { db.rows(table) }

    /** Sets columns on the rows that match; values may be String, Number, Boolean, null or JsonElement. */
    fun update(table: String, where: (JsonObject) -> Boolean, vararg changes: Pair<String, Any?>): Int =
        synchronized(lock) { db.patch(table, where, changes.associate { it.first to j(it.second) }).size }

    /** Id of the auth user with this email, or null. */
    fun userId(email: String): String? = synchronized(lock) { auth.users.firstOrNull { it.email == email.lowercase() }?.id }

    /** Bytes of a stored object, or null. */
    fun objectBytes(bucket: String, path: String): ByteArray? = synchronized(lock) { store.objects["$bucket/$path"]?.bytes }

    private fun loadSeed() {
        val loader = Thread.currentThread().contextClassLoader ?: SupabaseStandIn::class.java.classLoader
        val text = loader.getResourceAsStream("seed.json")?.use { String(it.readAllBytes(), Charsets.UTF_8) }
            ?: error("classpath resource seed.json not found")
        val seed = Json.parseToJsonElement(text).jsonObject
        settings = seed["settings"]?.jsonObject ?: JsonObject(emptyMap())
        db.data.values.forEach { it.clear() }
        seed["tables"]?.jsonObject?.forEach { (table, list) ->
            val rows = db.rows(table)
            list.jsonArray.forEach { rows += db.fill(table, it.jsonObject, null, rows) }
        }
        auth.reset(seed["auth_users"]?.jsonArray ?: JsonArray(emptyList()))
        store.objects.clear()
    }

    private fun serve(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readAllBytes()
            val reply = synchronized(lock) { dispatch(ex, body) }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (reply.body != null) ex.responseHeaders.add("Content-Type", reply.type)
            val bytes = reply.body ?: ByteArray(0)
            val noBody = bytes.isEmpty() || ex.requestMethod == "HEAD" || reply.status == 204
            ex.sendResponseHeaders(reply.status, if (noBody) -1 else bytes.size.toLong())
            if (!noBody) ex.responseBody.write(bytes)
        } catch (e: Exception) {
            System.err.println("supabase stand-in: ${e.stackTraceToString()}")
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange, body: ByteArray): Reply {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val call = Call(ex.requestMethod, ex.requestURI.path, query, ex.requestHeaders, body, bearer, auth.callerOf(bearer))
        return try {
            route(call)
        } catch (f: Fail) {
            f.reply
        } catch (e: SerializationException) {
            jsonReply(400, pgError("PGRST102", "Empty or invalid json"))
        } catch (e: IllegalArgumentException) {
            jsonReply(400, pgError("PGRST102", "Invalid request body: ${e.message}"))
        } catch (e: Exception) {
            System.err.println("supabase stand-in: ${e.stackTraceToString()}")
            jsonReply(500, pgError("XX000", e.toString()))
        }
    }

    private fun route(c: Call): Reply {
        val p = c.path
        if (c.method in setOf("GET", "HEAD") && p.startsWith("/storage/v1/object/public/")) return store.handle(c, p.removePrefix("/storage/v1/"))
        if (listOf("/auth/v1/", "/rest/v1/", "/storage/v1/").none { p.startsWith(it) }) return jsonReply(404, obj("message" to "no route for $p"))
        if (c.header("apikey").isNullOrBlank() && c.param("apikey").isNullOrBlank()) return jsonReply(401,
            obj("message" to "No API key found in request", "hint" to "No `apikey` request header or url param was found."))
        return when {
            p.startsWith("/auth/v1/") -> auth.handle(c, p.removePrefix("/auth/v1/"))
            p.startsWith("/rest/v1/rpc/") -> rpc.call(c, p.removePrefix("/rest/v1/rpc/"))
            p.startsWith("/rest/v1/") -> db.handle(c, p.removePrefix("/rest/v1/"))
            else -> store.handle(c, p.removePrefix("/storage/v1/"))
        }
    }
}

/** One request: [caller] is the user id of a live session named by the bearer token, else null (anonymous). */
internal class Call(
    val method: String, val path: String, val query: List<Pair<String, String>>,
    private val headers: com.sun.net.httpserver.Headers, val body: ByteArray, val bearer: String?, val caller: String?,
) {
    fun header(name: String): String? = headers.getFirst(name)
    fun param(name: String): String? = query.firstOrNull { it.first == name }?.second
    val prefer: String get() = headers["Prefer"].orEmpty().joinToString(",")
    fun json(): JsonElement? = if (body.isEmpty() || String(body).isBlank()) null else Json.parseToJsonElement(String(body, Charsets.UTF_8))
}

internal class Reply(val status: Int, val body: ByteArray? = null, val type: String = "application/json; charset=utf-8",
                     val headers: Map<String, String> = emptyMap())

/** Thrown anywhere to answer with [reply] at once. */
internal class Fail(val reply: Reply) : RuntimeException()

internal fun jsonReply(status: Int, e: JsonElement, headers: Map<String, String> = emptyMap()) =
    Reply(status, e.toString().toByteArray(Charsets.UTF_8), headers = headers)

internal fun pgError(code: String, message: String, details: String? = null, hint: String? = null) =
    obj("code" to code, "details" to details, "hint" to hint, "message" to message)

internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(linkedMapOf(*pairs.map { it.first to j(it.second) }.toTypedArray()))

/** A value as SQL text: the string's content or the primitive's text; null for a missing value or JSON null. */
internal fun JsonElement?.text(): String? = when (this) {
    null, JsonNull -> null
    is JsonPrimitive -> content
    else -> toString()
}

internal fun nowIso(plusSeconds: Long = 0): String = Instant.now().plusSeconds(plusSeconds).truncatedTo(ChronoUnit.MILLIS).toString()
