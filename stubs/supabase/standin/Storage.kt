// Stand-in for the app's Supabase server (storage part: /storage/v1), kept in memory; used by tests and the start command.
// Objects are raw request bodies keyed "bucket/path"; any bucket name is accepted.
package supabase.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import java.util.UUID

internal class StoredObject(val id: String, val bytes: ByteArray, val type: String, val createdAt: String)

internal class ObjectStore {
    val objects = LinkedHashMap<String, StoredObject>()

    fun handle(c: Call, route: String): Reply {
        if (!route.startsWith("object/")) return error(404, "not_found", "Not found: /storage/v1/$route")
        val rest = route.removePrefix("object/")
        val bucket = rest.substringBefore('/')
        return when {
            // Supabase Storage serves these move, copy, sign, list and other endpoints; this stub
            // answers each with 400 not_supported.
            bucket in setOf("move", "copy", "sign", "list", "upload", "info", "render") ->
                error(400, "not_supported", "object/$bucket is not served by the stand-in")
            // Any bucket is served here to any caller; Supabase Storage serves public/ only for
            // public buckets and authenticated/ only to callers its policies allow.
            c.method in setOf("GET", "HEAD") && bucket in setOf("public", "authenticated") -> download(rest.substringAfter('/'))
            c.method in setOf("GET", "HEAD") -> download(rest)
            '/' !in rest || rest.endsWith('/') -> if (c.method == "DELETE") deleteMany(c, bucket) else error(400, "invalid_key", "Invalid key: $rest")
            // No storage policy is checked on writes here, unlike Supabase Storage.
            c.method == "POST" || c.method == "PUT" -> upload(c, rest)
            c.method == "DELETE" -> objects.remove(rest)?.let { jsonReply(200, obj("message" to "Successfully deleted")) }
                ?: error(404, "not_found", "Object not found")
            else -> error(405, "method_not_allowed", "Unsupported method ${c.method}")
        }
    }

    /** storage-kt's upload: POST object/<bucket>/<path>, raw body, Content-Type, x-upsert "true"/"false"; PUT replaces. */
    private fun upload(c: Call, key: String): Reply {
        val old = objects[key]
        if (old != null && c.method == "POST" && c.header("x-upsert") != "true") return error(409, "Duplicate", "The resource already exists")
        if (old == null && c.method == "PUT") return error(404, "not_found", "Object not found")
        val stored = StoredObject(old?.id ?: UUID.randomUUID().toString(), c.body, c.header("Content-Type") ?: "application/octet-stream", nowIso())
        objects[key] = stored
        return jsonReply(200, obj("Key" to key, "Id" to stored.id))
    }

    private fun download(key: String): Reply {
        val o = objects[key] ?: return error(404, "not_found", "Object not found")
        return Reply(200, o.bytes, o.type, mapOf("Cache-Control" to "no-cache"))
    }

    /** storage-kt's delete: DELETE object/<bucket> with {"prefixes": [paths]}; answers the removed objects. */
    private fun deleteMany(c: Call, bucket: String): Reply {
        val prefixes = (c.json() as? JsonObject)?.get("prefixes")?.jsonArray ?: return error(400, "invalid_request", "body must have prefixes")
        val removed = prefixes.mapNotNull { p ->
            val name = p.text() ?: return@mapNotNull null
            objects.remove("$bucket/$name")?.let { o ->
                obj("name" to name, "bucket_id" to bucket, "id" to o.id, "owner" to c.caller, "created_at" to o.createdAt,
                    "updated_at" to o.createdAt, "last_accessed_at" to o.createdAt,
                    "metadata" to obj("size" to o.bytes.size, "mimetype" to o.type))
            }
        }
        return jsonReply(200, JsonArray(removed))
    }

    private fun error(status: Int, error: String, message: String) =
        jsonReply(status, obj("statusCode" to status.toString(), "error" to error, "message" to message))
}
