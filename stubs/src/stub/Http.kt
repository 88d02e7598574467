/*
 * Stands in for the app's server (stub for tests and local runs, not the real backend).
 * HTTP plumbing on the JDK's com.sun.net.httpserver: a request wrapper with query, cookies and a
 * lazily parsed JSON body, JSON error replies in the shape the client reads
 * ({"error": <Turkish text>, "code": <machine code>}), and file replies with single-range support.
 */
package stub

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder
import org.json.JSONObject

/** Thrown by handlers; the dispatcher turns it into a JSON error reply. */
class HttpError(val status: Int, val error: String, val code: String) : RuntimeException(error)

fun fail(status: Int, error: String, code: String): Nothing = throw HttpError(status, error, code)

fun notFound(what: String = "Bulunamadı"): Nothing = fail(404, what, "not_found")

class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath ?: "/"
    val query: Map<String, String> = parseQuery(ex.requestURI.rawQuery)
    /** Set by the dispatcher for routes that need a session. */
    var account: Account? = null
    /** True once a status line went out, so an error can no longer be sent as a reply. */
    var sent = false
        private set

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    val cookies: Map<String, String> by lazy {
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.mapNotNull { c ->
            val i = c.indexOf('='); if (i <= 0) null else c.substring(0, i).trim() to c.substring(i + 1).trim()
        }.toMap()
    }

    /** The request body as a JSON object; an empty body counts as {}. */
    val body: JSONObject by lazy {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) JSONObject()
        else try { JSONObject(text) } catch (e: Exception) { fail(400, "İstek gövdesi geçersiz", "bad_json") }
    }

    fun status(code: Int, length: Long) {
        sent = true
        ex.sendResponseHeaders(code, if (method == "HEAD") -1 else length)
    }

    fun bytes(code: Int, type: String, data: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        // A length of -1 tells the JDK server "no body"; an empty body is sent that way too.
        status(code, if (data.isEmpty()) -1 else data.size.toLong())
        if (method != "HEAD" && data.isNotEmpty()) ex.responseBody.write(data)
    }

    fun json(code: Int, body: Any) {
        ex.responseHeaders.set("Cache-Control", "no-store")
        bytes(code, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))
    }

    fun ok(body: Any = JSONObject().put("ok", true)) = json(200, body)

    /** Serves a file, honouring one `Range: bytes=a-b` (also `a-` and `-n`) with 206/416. */
    fun file(f: File, type: String) {
        val len = f.length()
        var start = 0L
        var end = len - 1
        var code = 200
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val m = header("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        if (m != null && (m.groupValues[1].isNotEmpty() || m.groupValues[2].isNotEmpty())) {
            val a = m.groupValues[1].toLongOrNull()
            val b = m.groupValues[2].toLongOrNull()
            if (a == null) start = (len - (b ?: 0L)).coerceAtLeast(0L)
            else { start = a; if (b != null) end = minOf(b, len - 1) }
            if (start >= len || start > end || (a == null && (b ?: 0L) == 0L)) {
                ex.responseHeaders.set("Content-Range", "bytes */$len")
                bytes(416, "text/plain; charset=utf-8", ByteArray(0))
                return
            }
            code = 206
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$len")
        }
        ex.responseHeaders.set("Content-Type", type)
        val count = end - start + 1
        status(code, if (count <= 0) -1 else count)
        if (method == "HEAD" || count <= 0) return
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = count
            val out = ex.responseBody
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                out.write(buf, 0, n); left -= n
            }
        }
    }
}

fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { kv ->
        val i = kv.indexOf('=')
        val k = if (i < 0) kv else kv.substring(0, i)
        val v = if (i < 0) "" else kv.substring(i + 1)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "m3u8" -> "application/vnd.apple.mpegurl"
    "ts" -> "video/mp2t"
    "mp4" -> "video/mp4"
    "vtt" -> "text/vtt; charset=utf-8"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "webp" -> "image/webp"
    "svg" -> "image/svg+xml"
    "apk" -> "application/vnd.android.package-archive"
    "json" -> "application/json; charset=utf-8"
    else -> "application/octet-stream"
}

/** Error body in the client's shape. */
fun errorJson(error: String, code: String): JSONObject = JSONObject().put("error", error).put("code", code)
