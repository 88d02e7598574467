/*
 * Keeps OkHttp cookies in an in-memory map keyed by domain, path and name, and mirrors each one as
 * a delimited string in a private SharedPreferences file so the session survives restarts. The
 * constructor reloads only unexpired entries from disk. After that, saveFromResponse updates both
 * stores together and loadForRequest reads only from memory. Every public method synchronizes on
 * the jar.
 */
package xyz.oblavan.app.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie'leri bellekte tutar + diske (SharedPreferences) yazar → uygulama açılışında oturum korunur.
 */
class PersistentCookieJar(ctx: Context) : CookieJar {
    private val sp = ctx.getSharedPreferences("oblavan_cookies", Context.MODE_PRIVATE)
    private val mem = mutableMapOf<String, Cookie>()   // key = domain|path|name

    init {
        // Entries that fail to decode or have already expired are skipped but stay in the file
        // until overwritten or cleared.
        sp.all.forEach { (_, v) ->
            (v as? String)?.let { decode(it)?.let { c -> if (c.expiresAt > System.currentTimeMillis()) mem[key(c)] = c } }
        }
    }

    private fun key(c: Cookie) = "${c.domain}|${c.path}|${c.name}"

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val ed = sp.edit()
        for (c in cookies) {
            val k = key(c)
            // An expired or empty-valued cookie deletes any earlier cookie with the same key, in
            // memory and on disk.
            if (c.expiresAt <= System.currentTimeMillis() || c.value.isEmpty()) {
                mem.remove(k); ed.remove(k)
            } else {
                mem[k] = c; ed.putString(k, encode(c))
            }
        }
        ed.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are filtered out on each request rather than removed from the map.
        return mem.values.filter { it.expiresAt > now && it.matches(url) }
    }

    @Synchronized
    fun clear() { mem.clear(); sp.edit().clear().apply() }

    private fun encode(c: Cookie) = listOf(
        c.name, c.value, c.domain, c.path, c.expiresAt.toString(),
        c.secure.toString(), c.httpOnly.toString(), c.hostOnly.toString()
    ).joinToString("\u0001")

    private fun decode(s: String): Cookie? {
        val p = s.split("\u0001")
        // Records with fewer than eight fields, or with a bad expiry number, decode to null and
        // are ignored.
        if (p.size < 8) return null
        return try {
            val b = Cookie.Builder().name(p[0]).value(p[1]).path(p[3]).expiresAt(p[4].toLong())
            if (p[7].toBoolean()) b.hostOnlyDomain(p[2]) else b.domain(p[2])
            if (p[5].toBoolean()) b.secure()
            if (p[6].toBoolean()) b.httpOnly()
            b.build()
        } catch (_: Exception) { null }
    }
}
