/*
 * Wraps a private SharedPreferences file holding the session, server address, player and subtitle
 * settings. Each property returns its default when nothing is stored and writes asynchronously
 * with apply. Watch progress lives in a separate file per profile, reopened on every access from
 * the current profileId, so changing profileId switches which progress entries are read and
 * written. Progress is stored as "pos|dur|timestamp" strings and parsed back into Progress, and
 * malformed entries are silently dropped.
 */
package xyz.oblavan.app.data

import android.content.Context

const val DEFAULT_BASE = "https://app-server.example"
const val SUB_DEF_BG = 0
const val SUB_DEF_COLOR = -1
const val SUB_DEF_EDGE = 2
const val SUB_DEF_POS = 1
const val SUB_DEF_SIZE = 1.25f

/** İlerleme anahtarı: "<titleId>_MOVIE" veya "<titleId>_S<season>_E<episode>". */
fun progKey(titleId: Int, season: Int, episode: Int): String =
    if (season <= 0) "${titleId}_MOVIE" else "${titleId}_S${season}_E$episode"

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("oblavan", Context.MODE_PRIVATE)
    private val appCtx = ctx.applicationContext

    var baseUrl: String
        get() = sp.getString("base", DEFAULT_BASE) ?: DEFAULT_BASE
        set(v) { sp.edit().putString("base", v.trim().trimEnd('/')).apply() }

    var loggedIn: Boolean
        get() = sp.getBoolean("logged_in", false)
        set(v) { sp.edit().putBoolean("logged_in", v).apply() }

    var profileId: Int
        get() = sp.getInt("profile_id", 0)
        set(v) { sp.edit().putInt("profile_id", v).apply() }

    var profileName: String
        get() = sp.getString("profile_name", "") ?: ""
        set(v) { sp.edit().putString("profile_name", v).apply() }

    var profileAvatar: String
        get() = sp.getString("profile_avatar", "") ?: ""
        set(v) { sp.edit().putString("profile_avatar", v).apply() }

    /** HLS kalite tercihi. Default 1. */
    var hlsQuality: Int
        get() = sp.getInt("hls_quality", 1)
        set(v) { sp.edit().putInt("hls_quality", v).apply() }

    /** Seçilen kaynağın etiketi; default boş. */
    var sourceLabel: String
        get() = sp.getString("source_label", "") ?: ""
        set(v) { sp.edit().putString("source_label", v).apply() }

    /** Bittiğinde sonraki bölüme otomatik geç (default açık). */
    var autoNext: Boolean
        get() = sp.getBoolean("auto_next", true)
        set(v) { sp.edit().putBoolean("auto_next", v).apply() }

    /** Player en-boy oranı modu. Default 0. */
    var resizeMode: Int
        get() = sp.getInt("resize_mode", 0)
        set(v) { sp.edit().putInt("resize_mode", v).apply() }

    /** Altyazı stili. */
    var subSize: Float
        get() = sp.getFloat("sub_size", SUB_DEF_SIZE)
        set(v) { sp.edit().putFloat("sub_size", v).apply() }
    var subColor: Int
        get() = sp.getInt("sub_color", SUB_DEF_COLOR)
        set(v) { sp.edit().putInt("sub_color", v).apply() }
    var subBg: Int
        get() = sp.getInt("sub_bg", SUB_DEF_BG)
        set(v) { sp.edit().putInt("sub_bg", v).apply() }
    var subEdge: Int
        get() = sp.getInt("sub_edge", SUB_DEF_EDGE)
        set(v) { sp.edit().putInt("sub_edge", v).apply() }
    /** Altyazı konumu. Default 1. */
    var subPos: Int
        get() = sp.getInt("sub_pos", SUB_DEF_POS)
        set(v) { sp.edit().putInt("sub_pos", v).apply() }

    /**
     * Removing the keys makes the subtitle getters fall back to the SUB_DEF_* constants.
     */
    fun resetSubStyle() {
        sp.edit().remove("sub_size").remove("sub_color").remove("sub_bg")
            .remove("sub_edge").remove("sub_pos").apply()
    }

    /** Genel kalıcı string setting helper'ları. */
    fun getStr(key: String) = sp.getString(key, "") ?: ""
    fun putStr(key: String, v: String) { sp.edit().putString(key, v).apply() }

    /** Yalnızca Wi-Fi ayarı — default açık. */
    var wifiOnly: Boolean
        get() = sp.getBoolean("wifi_only", true)
        set(v) { sp.edit().putBoolean("wifi_only", v).apply() }

    /** Katalog yanıtı önbelleği. */
    var catalogCache: String?
        get() = sp.getString("catalog_cache", null)
        set(v) { sp.edit().putString("catalog_cache", v).apply() }

    // İzleme yarıda kaldı: SharedPreferences profil başına ayrı dosyada
    // ("oblavan_prog_<profileId>"). Her çağrıda güncel profil id'si alınır.
    private val prog get() = appCtx.getSharedPreferences("oblavan_prog_" + profileId, Context.MODE_PRIVATE)

    fun setProgress(contentId: String, posMs: Long, durMs: Long) {
        // For example, position 90000 and duration 3600000 are stored as "90000|3600000|<current
        // millis>".
        prog.edit().putString(contentId, "$posMs|$durMs|${System.currentTimeMillis()}").apply()
        // This runs after the local write, using the same key.
        ProgressSync.touch(contentId)
    }

    /** Uzak konumu ProgressSync'e bildirmeden yazar. */
    fun putRemoteProgress(key: String, posMs: Long, durMs: Long, ts: Long) {
        prog.edit().putString(key, "$posMs|$durMs|$ts").apply()
    }

    // ── Eski tek-profil prog kaydını migrate et ──
    private val legacy = ctx.getSharedPreferences("oblavan_progress", Context.MODE_PRIVATE)
    fun migrateLegacyProgress() {
        // The done-flag lives in the shared settings file, not per profile, so legacy entries are
        // copied only once, into whichever profile is active at the first call.
        if (sp.getBoolean("prog_migrated", false)) return
        val items = legacy.all
        val ed = prog.edit()
        for ((k, v) in items) {
            // eski anahtar = "t<id>" → yeni format <id>_MOVIE
            if (k.startsWith("t") && k.drop(1).toIntOrNull() != null && v is String) {
                ed.putString(k.drop(1) + "_MOVIE", v)
            }
        }
        ed.apply()
        // The legacy file is cleared even when nothing was copied.
        legacy.edit().clear().apply()
        sp.edit().putBoolean("prog_migrated", true).apply()
    }

    fun getProgress(contentId: String): Progress? =
        parse(contentId, prog.getString(contentId, null))

    fun allProgress(): List<Progress> =
        prog.all.mapNotNull { (k, v) -> parse(k, v as? String) }.sortedByDescending { it.ts }

    fun clearProgress(contentId: String) { prog.edit().remove(contentId).apply() }

    private fun parse(id: String, raw: String?): Progress? {
        if (raw == null) return null
        // A value with fewer than three fields, or with a non-numeric position or duration, yields
        // null. A missing or bad timestamp becomes 0 instead.
        val p = raw.split("|"); if (p.size < 3) return null
        val pos = p[0].toLongOrNull() ?: return null; val dur = p[1].toLongOrNull() ?: return null
        return Progress(id, pos, dur, p[2].toLongOrNull() ?: 0L)
    }

    /**
     * The base URL, player and subtitle settings, and per-profile progress files are all kept.
     */
    fun clearSession() = sp.edit().remove("logged_in").remove("profile_id")
        .remove("profile_name").remove("profile_avatar").apply()
}
