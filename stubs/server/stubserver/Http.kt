// Stand-in for the app's backend (for tests and local runs): the HTTP plumbing of the stub server —
// a small router (method + path pattern with {params}), request helpers (path, query, form fields,
// JSON body, multipart parts) and the reply helpers that write the bodies the app's Retrofit models read.
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** A refusal: the HTTP status the app reads as errCode, the message it shows, and optional data. */
class HttpError(val code: Int, message: String, val data: Any? = null, val errCode: Int = code) : RuntimeException(message)

/**
 * Refuses the call. [errCode] is for the app codes that are no HTTP status (sign-up's 31/32/58):
 * they go in the body's errCode under an HTTP 400.
 */
fun fail(code: Int, message: String, data: Any? = null, errCode: Int = code): Nothing = throw HttpError(code, message, data, errCode)

class Reply(
    val code: Int,
    val body: JsonElement?,
    val headers: Map<String, String> = emptyMap(),
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8"
)

/**
 * A success. The app's interfaces return Response<Model>, so the body is the model itself (an
 * object gets a "message" too, which BaseResponse.errMsg and InfoResponse read); the HTTP status
 * is the errCode callers test.
 */
fun ok(body: Any? = null, message: String = "Success", code: Int = 200, headers: Map<String, String> = emptyMap()): Reply {
    val json = if (body == null) JsonObject() else js(body)
    if (json is JsonObject && !json.has("message")) json.addProperty("message", message)
    return Reply(code, json, headers)
}

fun errorBody(code: Int, message: String, data: Any?): JsonObject =
    obj("errCode" to code, "errMsg" to message, "message" to message, "data" to data)

// ---- JSON building -------------------------------------------------------------------------

/** Something the server keeps that has a JSON form. */
interface Jsonable {
    fun json(): JsonElement
}

fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Char -> JsonPrimitive(v.toString())
    is Enum<*> -> JsonPrimitive(v.name)
    is Jsonable -> v.json()
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), js(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(js(it)) } }
    is Array<*> -> JsonArray().also { a -> v.forEach { a.add(js(it)) } }
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg kv: Pair<String, Any?>): JsonObject = JsonObject().also { o -> kv.forEach { (k, v) -> o.add(k, js(v)) } }

operator fun JsonObject.plus(other: JsonObject): JsonObject =
    deepCopy().also { o -> other.entrySet().forEach { (k, v) -> o.add(k, v) } }

fun JsonObject.str(key: String): String? =
    get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

/** One page (1-based, as the app's page keys are) of a list. */
fun <T> List<T>.page(page: Int, size: Int = PAGE_SIZE): List<T> {
    val p = if (page < 1) 1 else page
    val from = (p - 1) * size
    return if (from >= this.size) emptyList() else subList(from, minOf(this.size, from + size))
}

/** The page count, at least 1, so page 1 of an empty list reads as the last page. */
fun pages(total: Int, size: Int = PAGE_SIZE): Int = maxOf(1, (total + size - 1) / size)

const val PAGE_SIZE = 10

// ---- requests ------------------------------------------------------------------------------

class Part(val name: String, val filename: String?, val contentType: String, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** One request as a handler sees it: path params, query, body fields, the signed-in user. */
class Call(val ex: HttpExchange, val params: Map<String, String>, val baseUrl: String) {
    val headers = ex.requestHeaders
    var user: User? = null
    var token: String? = null
    val me: User get() = user ?: fail(401, "Session expired, please log in again")

    val query: Map<String, String> by lazy { parseForm(ex.requestURI.rawQuery ?: "") }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    private val contentType: String get() = headers.getFirst("Content-Type") ?: ""

    val form: Map<String, String> by lazy {
        if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(String(body, Charsets.UTF_8)) else emptyMap()
    }
    val json: JsonObject by lazy {
        if (contentType.contains("json") || (body.isNotEmpty() && body[0] == '{'.code.toByte()))
            runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
        else JsonObject()
    }
    val parts: List<Part> by lazy {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        if (contentType.startsWith("multipart/") && boundary != null) parseMultipart(body, boundary) else emptyList()
    }

    /** A path parameter. */
    fun p(name: String): String = params[name] ?: ""
    fun pInt(name: String): Int = p(name).toDoubleOrNull()?.toInt() ?: 1

    /** A field from whichever body the call sent: form, multipart text part, JSON, or the query. */
    fun f(name: String): String? =
        form[name] ?: parts.firstOrNull { it.name == name && it.filename == null }?.text ?: json.str(name) ?: query[name]

    fun need(name: String): String = f(name)?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "The $name field is required")
    fun num(name: String): Double = need(name).toDoubleOrNull() ?: fail(400, "The $name must be a number")
    fun int(name: String, default: Int = 0): Int = f(name)?.trim()?.toDoubleOrNull()?.toInt() ?: default
    fun files(): List<Part> = parts.filter { it.filename != null }
}

fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
}

private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pat.size) {
        for (j in pat.indices) if (data[i + j] != pat[j]) continue@outer
        return i
    }
    return -1
}

fun parseMultipart(data: ByteArray, boundary: String): List<Part> {
    val delim = "--$boundary".toByteArray()
    val out = mutableListOf<Part>()
    var pos = indexOf(data, delim, 0)
    while (pos >= 0) {
        val start = pos + delim.size
        if (start + 2 <= data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
        val headEnd = indexOf(data, "\r\n\r\n".toByteArray(), start)
        if (headEnd < 0) break
        val head = String(data, start, headEnd - start, Charsets.UTF_8)
        val next = indexOf(data, "\r\n".toByteArray() + delim, headEnd + 4)
        if (next < 0) break
        val disp = head.lines().firstOrNull { it.lowercase().startsWith("content-disposition") } ?: ""
        val name = Regex("name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: ""
        val filename = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
        val type = head.lines().firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(':')?.trim() ?: "text/plain"
        out += Part(name, filename, type, data.copyOfRange(headEnd + 4, next))
        pos = next + 2
    }
    return out
}

// ---- routing -------------------------------------------------------------------------------

class Route(val method: String, pattern: String, val open: Boolean, val handler: (Call) -> Reply) {
    private val segs = pattern.split('/')
    val literals = segs.count { !it.startsWith("{") }

    fun match(path: List<String>): Map<String, String>? {
        if (path.size != segs.size) return null
        val params = mutableMapOf<String, String>()
        for (i in segs.indices) {
            val s = segs[i]
            if (s.startsWith("{")) params[s.trim('{', '}')] = path[i]
            else if (s != path[i]) return null
        }
        return params
    }
}

/** Routes by method and path (relative to /api/); a route with more literal segments wins. */
class Router {
    val routes = mutableListOf<Route>()

    fun get(path: String, open: Boolean = false, h: (Call) -> Reply) { routes += Route("GET", path, open, h) }
    fun post(path: String, open: Boolean = false, h: (Call) -> Reply) { routes += Route("POST", path, open, h) }
    fun put(path: String, open: Boolean = false, h: (Call) -> Reply) { routes += Route("PUT", path, open, h) }
    fun delete(path: String, open: Boolean = false, h: (Call) -> Reply) { routes += Route("DELETE", path, open, h) }

    fun find(method: String, path: List<String>): Pair<Route, Map<String, String>>? =
        routes.filter { it.method == method }
            .mapNotNull { r -> r.match(path)?.let { r to it } }
            .maxByOrNull { it.first.literals }
}
