// Stand-in for the app's Supabase server (PostgREST tables: /rest/v1/<table>), kept in memory; used by tests and the start command.
// Tables, their columns, primary keys and insert defaults; select/insert/upsert/update/delete with PostgREST's query syntax.
package supabase.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.util.UUID

/** Dynamic column defaults. */
internal enum class Default { UUID, CALLER, NOW, SERIAL }

/** [columns] maps each column to its default (a constant, null or a [Default]); an [open] table takes any column. */
internal class Table(val key: List<String>, val open: Boolean, vararg cols: Pair<String, Any?>) {
    val columns = linkedMapOf(*cols)
}

internal val SCHEMAS = mapOf(
    "profiles" to Table(listOf("id"), false, "id" to Default.CALLER, "display_name" to null, "full_name" to null,
        "phone" to null, "whatsapp" to null, "country" to null, "city" to null, "currency" to null, "avatar_url" to null,
        "bio" to null, "account_type" to "individual", "plan" to "free", "subscription_start" to null, "subscription_end" to null,
        "is_verified" to false, "whatsapp_confirme" to false, "user_degree" to 1, "is_active" to true, "disabled_at" to null),
    "offers" to Table(listOf("id"), false, "id" to Default.UUID, "user_id" to Default.CALLER, "title" to null, "price" to null,
        "location" to null, "city" to null, "description" to null, "whatsapp" to null, "delivery" to false, "image_url" to null,
        "category" to "Divers", "type" to "offer", "status" to "active", "favorites_count" to 0, "views_count" to 0,
        "whatsapp_count" to 0, "created_at" to Default.NOW),
    "offer_likes" to Table(listOf("user_id", "offer_id"), false, "user_id" to Default.CALLER, "offer_id" to null),
    "offer_reports" to Table(listOf("id"), false, "id" to Default.UUID, "offer_id" to null, "reporter_id" to Default.CALLER,
        "reason" to null, "comment" to null, "created_at" to Default.NOW),
    "blocked_users" to Table(listOf("blocker_id", "blocked_id"), false, "blocker_id" to Default.CALLER, "blocked_id" to null,
        "created_at" to Default.NOW),
    "activation_requests" to Table(listOf("activation_id"), false, "activation_id" to Default.UUID, "user_id" to Default.CALLER,
        "activation_code" to null, "whatsapp" to null, "activation_message" to null, "status" to "pending",
        "expires_at" to null, "created_at" to Default.NOW),
    "plans" to Table(listOf("code"), false, "code" to null, "name" to null, "price" to 0, "currency" to "XOF",
        "billing_period" to "yearly", "duration_days" to 365, "max_active_offers" to 5, "offer_duration_days" to 14),
    "subscriptions" to Table(listOf("id"), false, "id" to Default.SERIAL, "user_id" to Default.CALLER, "plan_code" to null,
        "start_date" to null, "end_date" to null, "status" to "active", "amount" to null, "currency" to "XOF", "auto_renew" to false),
    "app_versions" to Table(listOf("id"), false, "id" to Default.SERIAL, "app_name" to null, "latest_version_code" to null,
        "minimum_version_code" to null, "apk_url" to null, "message" to null, "active" to true),
    "legal_documents" to Table(listOf("code"), false, "code" to null, "title" to null, "content" to null, "version" to null),
)

/**
 * A table missing from SCHEMAS is accepted and takes any column, whereas PostgREST answers a
 * request for an unknown table with an error.
 */
private val GENERIC = Table(listOf("id"), true, "id" to Default.UUID)
/**
 * offset is not reserved, so offset=10 is read as a column filter and fails with 400 because it
 * lacks eq., whereas PostgREST pages with it.
 */
private val RESERVED = setOf("select", "order", "limit", "columns", "on_conflict", "apikey")

internal class Database {
    val data = HashMap<String, MutableList<JsonObject>>()

    fun rows(table: String): MutableList<JsonObject> = data.getOrPut(table) { mutableListOf() }

    private fun schema(table: String) = SCHEMAS[table] ?: GENERIC

    /** A full row: the given columns, and each missing one at its default. [existing] feeds SERIAL. */
    fun fill(table: String, given: Map<String, JsonElement>, caller: String?, existing: List<JsonObject>): JsonObject {
        val s = schema(table)
        val row = LinkedHashMap<String, JsonElement>()
        s.columns.forEach { (col, def) ->
            row[col] = given[col] ?: when (def) {
                Default.UUID -> JsonPrimitive(UUID.randomUUID().toString())
                Default.CALLER -> j(caller)
                Default.NOW -> JsonPrimitive(nowIso())
                // Max plus one, so after the highest row is deleted its number is handed out
                // again, unlike a PostgreSQL serial, whose sequence never reuses a value.
                Default.SERIAL -> JsonPrimitive((existing.mapNotNull { it[col].text()?.toLongOrNull() }.maxOrNull() ?: 0) + 1)
                else -> j(def)
            }
        }
        if (s.open) given.forEach { (k, v) -> row.putIfAbsent(k, v) }
        return JsonObject(row)
    }

    fun checkColumns(table: String, cols: Collection<String>) {
        val s = schema(table)
        if (s.open) return
        cols.firstOrNull { it !in s.columns }?.let {
            throw Fail(jsonReply(400, pgError("PGRST204", "Could not find the '$it' column of '$table' in the schema cache")))
        }
    }

    /** Sets [changes] on every row matching [where]; returns the changed rows. */
    fun patch(table: String, where: (JsonObject) -> Boolean, changes: Map<String, JsonElement>): List<JsonObject> {
        val rows = rows(table)
        return rows.indices.filter { where(rows[it]) }.map { i -> JsonObject(rows[i] + changes).also { rows[i] = it } }
    }

    fun handle(c: Call, table: String): Reply = when (c.method) {
        "GET", "HEAD" -> select(c, table)
        "POST" -> insert(c, table)
        "PATCH" -> {
            val body = c.json() as? JsonObject ?: throw Fail(jsonReply(400, pgError("PGRST102", "Empty or invalid json")))
            checkColumns(table, body.keys)
            val changed = patch(table, filter(c, table), body)
            result(c, table, changed, if (isRepresentation(c)) 200 else 204)
        }
        "DELETE" -> {
            val match = filter(c, table)
            val rows = rows(table)
            val gone = rows.filter(match)
            rows.removeAll(match)
            result(c, table, gone, if (isRepresentation(c)) 200 else 204)
        }
        else -> jsonReply(405, pgError("PGRST117", "Unsupported HTTP method: ${c.method}"))
    }

    private fun select(c: Call, table: String): Reply {
        val all = rows(table).filter(filter(c, table)).let { found -> sorter(c.param("order"), table)?.let(found::sortedWith) ?: found }
        val page = all.take(c.param("limit")?.toIntOrNull() ?: Int.MAX_VALUE)
        return jsonReply(200, JsonArray(project(table, page, c.param("select"))))
    }

    /** Insert (object or array); upsert on the primary key or on_conflict when Prefer has resolution=merge-duplicates. */
    private fun insert(c: Call, table: String): Reply {
        val input = when (val body = c.json()) {
            is JsonArray -> body.map { it.jsonObject }
            is JsonObject -> listOf(body)
            else -> throw Fail(jsonReply(400, pgError("PGRST102", "Empty or invalid json")))
        }
        val columns = c.param("columns")?.split(',')?.map { it.trim().trim('"') }
        val missingDefault = "missing=default" in c.prefer
        // Only merge-duplicates is honoured; resolution=ignore-duplicates, which PostgREST turns
        // into ON CONFLICT DO NOTHING, still gives 409 on a duplicate here.
        val merge = "resolution=merge-duplicates" in c.prefer
        val key = c.param("on_conflict")?.split(',')?.map { it.trim() } ?: schema(table).key
        val work = rows(table).toMutableList()
        val out = mutableListOf<JsonObject>()
        for (raw in input) {
            val given = LinkedHashMap<String, JsonElement>()
            (columns ?: raw.keys.toList()).forEach { col -> raw[col]?.let { given[col] = it } ?: run { if (!missingDefault) given[col] = JsonNull } }
            checkColumns(table, given.keys)
            val row = fill(table, given, c.caller, work)
            val at = work.indexOfFirst { old -> key.all { row[it].text() != null && old[it].text() == row[it].text() } }
            when {
                at < 0 -> { work += row; out += row }
                merge -> { work[at] = JsonObject(work[at] + given); out += work[at] }
                else -> throw Fail(jsonReply(409, pgError("23505", "duplicate key value violates unique constraint \"${table}_pkey\"",
                    "Key (${key.joinToString()})=(${key.joinToString { row[it].text().orEmpty() }}) already exists.")))
            }
        }
        rows(table).apply { clear(); addAll(work) }
        return result(c, table, out, 201)
    }

    private fun isRepresentation(c: Call) = "return=representation" in c.prefer

    private fun result(c: Call, table: String, rows: List<JsonObject>, status: Int): Reply =
        if (isRepresentation(c)) jsonReply(status, JsonArray(project(table, rows, c.param("select")))) else Reply(status)

    private fun project(table: String, rows: List<JsonObject>, select: String?): List<JsonObject> {
        // Plain column names only: embedded resources, renames and casts in select are taken as
        // column names, so checkColumns rejects them on any table in SCHEMAS.
        val cols = select?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        if (cols == null || "*" in cols) return rows
        checkColumns(table, cols)
        return rows.map { row -> JsonObject(cols.associateWith { row[it] ?: JsonNull }) }
    }

    /** Row test from the query's column filters, e.g. status=eq.active; a null value matches nothing. */
    private fun filter(c: Call, table: String): (JsonObject) -> Boolean {
        // Only eq. is understood; neq, gt, in, like, is and PostgREST's other operators are
        // rejected with PGRST100.
        val conds = c.query.filter { it.first !in RESERVED }.map { (col, expr) ->
            if (!expr.startsWith("eq.")) throw Fail(jsonReply(400, pgError("PGRST100", "failed to parse filter ($expr)")))
            checkColumns(table, listOf(col))
            col to expr.removePrefix("eq.")
        }
        return { row -> conds.all { (col, arg) -> row[col]?.let { it.text() != null && same(it, arg) } ?: false } }
    }

    private fun same(v: JsonElement, arg: String): Boolean = v.text() == arg ||
        (v is JsonPrimitive && !v.isString && v.content.toDoubleOrNull()?.let { it == arg.toDoubleOrNull() } == true)

    private fun compare(a: String, b: String): Int {
        val x = a.toDoubleOrNull(); val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    /** order=col.asc|desc; nulls come last. */
    private fun sorter(order: String?, table: String): Comparator<JsonObject>? = order?.let { part ->
        val bits = part.trim().split('.')
        checkColumns(table, listOf(bits[0]))
        // Sorting uses one column only, and nulls go last even for desc, where PostgreSQL's
        // default puts them first; nullsfirst and nullslast are ignored.
        val desc = "desc" in bits
        Comparator<JsonObject> { a, b ->
            val x = a[bits[0]].text(); val y = b[bits[0]].text()
            when {
                x == null && y == null -> 0
                x == null -> 1
                y == null -> -1
                else -> compare(x, y).let { if (desc) -it else it }
            }
        }
    }
}
