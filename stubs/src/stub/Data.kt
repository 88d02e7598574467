/*
 * Stands in for the app's server (stub for tests and local runs, not the real backend).
 * Loads the stub's data files from the data dir (accounts, catalog, collections, notifications,
 * landing texts, source templates) once at start. Relative ages in the files ("added_days_ago",
 * "ago_min") are turned into the epoch fields the client reads ("added" in seconds, "at" in ms),
 * so badges such as "YENİ" keep working whatever the date.
 */
package stub

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Profile(val id: Int, val name: String, val avatar: String, val isKid: Boolean) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("avatar", avatar).put("isKid", isKid)
}

class Account(
    val id: Int, val username: String, val email: String, val password: String,
    val role: String, val approved: Boolean, val watchParty: Boolean, val profiles: List<Profile>,
) {
    fun profile(id: Int): Profile? = profiles.firstOrNull { it.id == id }

    fun json(active: Profile? = null): JSONObject = JSONObject()
        .put("username", username).put("email", email).put("role", role)
        .put("approved", approved).put("watchParty", watchParty)
        .put("activeProfile", active?.json() ?: JSONObject.NULL)
}

/** One episode with the season it belongs to. */
class Ep(val season: Int, val json: JSONObject) {
    val id get() = json.optInt("id")
    val number get() = json.optInt("ep_number")
    val title: String get() = json.optString("title")
    val playable get() = json.optBoolean("playable")
}

class Data(private val dir: File) {
    private val now = System.currentTimeMillis()

    private fun read(name: String): String {
        val f = File(dir, name)
        if (!f.isFile) throw IllegalStateException("stub data file missing: ${f.absolutePath}")
        return f.readText(Charsets.UTF_8)
    }

    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    val registrationOpen: Boolean
    val accounts: List<Account>
    /** The sources of titles that name their own in catalog.json ("sources"); others get the templates. */
    private val titleSources = HashMap<Int, List<JSONObject>>()
    /** Titles in catalog order, already in the served shape. */
    val titles: List<JSONObject>
    val collections: JSONArray
    val landing: JSONObject
    /** Notifications, newest first, with "at" in epoch ms. */
    val notifications: List<JSONObject>
    val sourceTemplates: List<JSONObject>
    val subtitleTemplates: List<JSONObject>

    init {
        val acc = JSONObject(read("accounts.json"))
        registrationOpen = acc.optBoolean("registrationOpen", false)
        accounts = objects(acc.optJSONArray("accounts")).map { a ->
            Account(
                a.optInt("id"), a.optString("username"), a.optString("email"), a.optString("password"),
                a.optString("role", "user"), a.optBoolean("approved"), a.optBoolean("watchParty"),
                objects(a.optJSONArray("profiles")).map {
                    Profile(it.optInt("id"), it.optString("name"), it.optString("avatar"), it.optBoolean("isKid"))
                },
            )
        }
        titles = objects(JSONArray(read("catalog.json"))).map { t ->
            val days = t.optLong("added_days_ago", -1)
            t.remove("added_days_ago")
            if (days >= 0) t.put("added", now / 1000 - days * 86_400)
            if (t.optString("pid").isEmpty()) t.put("pid", t.optInt("id").toString())
            if (!t.has("seasons")) t.put("seasons", JSONArray())
            (t.remove("sources") as? JSONArray)?.let { titleSources[t.optInt("id")] = objects(it) }
            t
        }
        collections = JSONObject(read("collections.json")).optJSONArray("collections") ?: JSONArray()
        landing = JSONObject(read("landing.json"))
        notifications = objects(JSONObject(read("notifications.json")).optJSONArray("items")).map { n ->
            n.put("at", now - n.optLong("ago_min") * 60_000).also { it.remove("ago_min") }
        }.sortedByDescending { it.optLong("at") }
        val src = JSONObject(read("sources.json"))
        sourceTemplates = objects(src.optJSONArray("sources"))
        subtitleTemplates = objects(src.optJSONArray("subtitles"))
    }

    /** Matches the login field against e-mail or user name, ignoring case. */
    fun findLogin(login: String): Account? =
        accounts.firstOrNull { it.email.equals(login, true) || it.username.equals(login, true) }

    fun account(id: Int): Account? = accounts.firstOrNull { it.id == id }

    fun title(id: Int): JSONObject? = titles.firstOrNull { it.optInt("id") == id }

    fun sources(title: JSONObject): List<JSONObject> = titleSources[title.optInt("id")] ?: sourceTemplates

    fun episodes(title: JSONObject): List<Ep> = objects(title.optJSONArray("seasons")).flatMap { s ->
        objects(s.optJSONArray("episodes")).map { Ep(s.optInt("season_number"), it) }
    }
}
