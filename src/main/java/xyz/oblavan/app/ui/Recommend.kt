/*
 * Builds the home screen's recommendation shelves from a catalog of titles, entirely in memory.
 * Each title becomes an indexed row holding several derived values: concepts and regions matched
 * from normalised tags, themes and weak concepts matched from the title and description, and a
 * TF-IDF-weighted feature map that also serves as its similarity vector. homeRows builds a taste
 * vector from watch history and favourites, then generates many candidate shelves across fifteen
 * families. Each shelf is ranked by a base weight plus personal fit, rating and randomness, and a
 * varied subset is picked greedily under per-family caps and overlap penalties. The index is
 * cached between calls and is rebuilt only when the catalog's ordered id list changes.
 */
package xyz.oblavan.app.ui

import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random
import xyz.oblavan.app.data.Title

/**
 * Öneri motoru — saf Kotlin'de, katalogdan anlık üretilir.
 * Metin özelliklerinden konsept/tema çıkarır, içerik-benzerlik + kullanıcı
 * zevk profili + çeşitlilik filtresiyle ana ekranın tüm raflarını kurar.
 */
object Recommend {

    /**
     * Per-title row created by build. The constructor computes the tag set, year, rating and
     * minutes, while c, th, rg and feats stay empty until build fills them.
     */
    internal class R(val item: Title) {
        val id = item.id
        val type = item.type
        /**
         * Lowercased but not passed through norm, so Turkish letters and diacritics remain. The
         * "t:" features and the tag shelves key on these raw lowercase strings.
         */
        val tagSet: Set<String> = item.tags.map { it.lowercase() }.toSet()
        /**
         * Maps concept id to strength: 1.0 for a tag match (or for anime) and 0.4 for a WEAK
         * concept found only in the title or description. Most filters test cv(...) >= 1.0, so a
         * description-only match never qualifies a row on its own.
         */
        val c = HashMap<String, Double>()
        /**
         * Theme ids found in the normalised title plus description.
         */
        val th = HashSet<String>()
        /**
         * Region ids taken from tags; anime rows always get "japon" as well.
         */
        val rg = HashSet<String>()
        /**
         * Comma-split names with blanks dropped, in billing order. Later code relies on that
         * order, giving extra weight to the first two or three names.
         */
        val cast: List<String> = item.cast.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        /**
         * Runs parallel to cast by index, so castN.indexOf(name) maps a normalised name back to
         * its display spelling in cast.
         */
        val castN: List<String> = cast.map { norm(it) }
        /**
         * Takes the first four-digit number starting with 19 or 20, so "2019-2021" gives 2019.
         * When none is found the value is 0, which the year features, decade shelves and year
         * bonus treat as unknown.
         */
        val year: Int = Regex("(19|20)\\d{2}").find(item.year)?.value?.toIntOrNull() ?: 0
        /**
         * Accepts a decimal comma, so "7,8" becomes 7.8. Unparsable ratings become 0.0, which add
         * and pairScore treat as unrated.
         */
        val imdb: Double = item.imdb.replace(',', '.').toDoubleOrNull() ?: 0.0
        /**
         * Only movies get a running time; series and anime keep 0, which the length shelves
         * exclude.
         */
        val mins: Int = if (item.type == "movie") minutesOf(item.time) else 0
        val seasons: Int = item.seasonCount
        val dubbed: Boolean = item.dubbed
        val q4k: Boolean = item.quality.contains("4k", true)
        val top10: Int = item.top10
        /**
         * Feature name to weight. It holds raw weights at first; build then replaces each with
         * weight times idf.
         */
        val feats = HashMap<String, Double>()
        /**
         * Euclidean norm of the TF-IDF features. It stays 1.0 when all weights are zero, so
         * divisions by it remain finite.
         */
        var nrmV = 1.0
        /**
         * Sum of the weighted features, with the same fallback; pairScore divides the shared
         * feature mass by it.
         */
        var tot = 1.0
        /**
         * A missing concept reads as 0.0, so threshold tests need no null checks.
         */
        fun cv(k: String) = c[k] ?: 0.0
    }

    /**
     * Output of build. It holds rows in catalog order, an id lookup, the idf function closed over
     * the document-frequency counts, and franchise groups of three or more rows sharing a base
     * title.
     */
    internal class Index(
        val rows: List<R>,
        val byId: Map<Int, R>,
        val idf: (String) -> Double,
        val franchises: List<Pair<String, List<R>>>,
    )

    /**
     * Profile produced by tasteProfile. It holds the summed unit feature vectors and their norm,
     * the watched or favourited ids, a per-row fit scaled so the best row is 1, and the four
     * heaviest actor and concept features.
     */
    private class Taste(
        val vec: Map<String, Double>,
        val nrm: Double,
        val seen: Set<Int>,
        val empty: Boolean,
        val fit: Map<R, Double>,
        val topActors: List<Pair<String, Double>>,
        val topConcepts: List<Pair<String, Double>>,
    )

    /**
     * The patterns run against norm output, so they are written in lowercase ASCII without Turkish
     * letters.
     */
    private class Concept(val id: String, val re: Regex, val label: String)
    private class Theme(val id: String, val re: Regex, val label: String)
    /**
     * A row qualifies for a mood when at least one need concept is at full strength and no ban
     * concept is. plus then weights concepts into the row score, and night or morning lets the
     * shelf gain a time-of-day rank bonus.
     */
    private class Mood(
        val id: String, val titles: List<String>, val need: List<String>,
        val plus: Map<String, Double>, val ban: List<String>,
        val night: Boolean = false, val morning: Boolean = false,
    )

    // ---- yardımcılar ----
    fun norm(s: String?): String {
        /**
         * Turkish-locale lowercasing turns "I" into dotless "ı", which is then folded to "i". Thus
         * "IŞIK" and "ışık" both become "isik" once the marks are stripped.
         */
        val x = (s ?: "").lowercase(Locale("tr")).replace('ı', 'i')
        /**
         * NFD splits letters such as "ş" or "ö" into a base letter plus a combining mark, and the
         * marks are removed.
         */
        val n = Normalizer.normalize(x, Normalizer.Form.NFD).replace(DIACRITICS, "")
        /**
         * Everything except a-z, digits, plus, hyphen and space becomes a space, and whitespace
         * runs collapse. A null input yields an empty string.
         */
        return n.replace(NON_ALNUM, " ").replace(SPACES, " ").trim()
    }

    private fun minutesOf(s: String?): Int {
        val n = norm(s)
        var m = 0
        // Hours and minutes are read independently from the normalised text, so "2 saat 15 dk"
        // gives 120 + 15 = 135. Only the first match of each counts, and text with neither gives
        // 0.
        Regex("(\\d+)\\s*saat").find(n)?.let { m += it.groupValues[1].toInt() * 60 }
        Regex("(\\d+)\\s*(dakika|dk)").find(n)?.let { m += it.groupValues[1].toInt() }
        return m
    }

    private val DIACRITICS = Regex("\\p{M}+")
    /**
     * Hyphen and plus survive normalisation, so tags such as "sci-fi" or "k-pop" still match their
     * concept patterns.
     */
    private val NON_ALNUM = Regex("[^a-z0-9+\\- ]+")
    private val SPACES = Regex("\\s+")

    // ---- sözlükler ----
    private val CONCEPTS = listOf(
        Concept("komedi", Regex("komedi|comedy|mizah|gulmece"), "Komedi"),
        Concept("dram", Regex("\\bdram|drama|trajedi|melodram"), "Dram"),
        Concept("aksiyon", Regex("aksiyon|action|dovus"), "Aksiyon"),
        Concept("macera", Regex("macera|adventure|hayatta kalma|survival"), "Macera"),
        Concept("romantik", Regex("romantik|romance|\\bask\\b|aski"), "Romantik"),
        Concept("gerilim", Regex("gerilim|thriller"), "Gerilim"),
        Concept("gizem", Regex("gizem|mystery|dedektif|polisiye"), "Gizem"),
        Concept("korku", Regex("korku|horror|\\bfnaf\\b|dehset"), "Korku"),
        Concept("bilimkurgu", Regex("sci-?fi|bilim kurgu|cyberpunk|distopik|uzay|robot"), "Bilim Kurgu"),
        Concept("fantastik", Regex("fantez|fantasti|\\bbuyu\\b|epic|efsane"), "Fantastik"),
        Concept("suc", Regex("\\bsuc\\b|crime|mafya|uyusturucu|kara film"), "Suç"),
        Concept("aile", Regex("\\baile|cocuk|family|\\bkids?\\b"), "Aile"),
        Concept("animasyon", Regex("animasyon|animation|\\banime\\b|webtoon"), "Animasyon"),
        Concept("tarih", Regex("tarih|history|donem|\\bepik\\b"), "Tarih"),
        Concept("savas", Regex("savas|\\bwar\\b|asker"), "Savaş"),
        Concept("muzikal", Regex("muzikal|musical|k-pop|\\bmuzik\\b"), "Müzikal"),
        Concept("spor", Regex("\\bspor\\b|sport|futbol|basketbol"), "Spor"),
        Concept("belgesel", Regex("dokumen|belgesel|document"), "Belgesel"),
        Concept("psikolojik", Regex("piskolojik|psikolojik|psychological"), "Psikolojik"),
        Concept("genc", Regex("\\bgenc\\b|\\bokul\\b|\\blise\\b|teen"), "Gençlik"),
        Concept("superkahraman", Regex("super kahraman|super guc|superhero|marvel|\\bdc\\b"), "Süper Kahraman"),
        Concept("karanlik", Regex("karanlik|\\bdark\\b|noir|agresif"), "Karanlık"),
    )
    /**
     * Region patterns are only ever matched against tags, never against description text.
     */
    private val REGIONS = listOf(
        Concept("kore", Regex("\\bkore|k-drama|k-pop"), "Kore"),
        Concept("japon", Regex("japon|\\banime\\b|manga"), "Japon"),
        Concept("cin", Regex("\\bcin\\b|cince|c-drama"), "Çin"),
        Concept("turk", Regex("\\bturk|yerli|turkiye"), "Türk"),
        Concept("italyan", Regex("italyan"), "İtalyan"),
        Concept("hint", Regex("\\bhint|bollywood"), "Hint"),
        Concept("ispanyol", Regex("ispanyol|latin"), "İspanyol"),
        Concept("fransiz", Regex("fransiz"), "Fransız"),
        Concept("ingiliz", Regex("ingiliz|\\buk\\b"), "İngiliz"),
    )
    /**
     * Theme patterns are matched against the normalised title plus description, never against
     * tags.
     */
    private val THEMES = listOf(
        Theme("okul", Regex("\\bokul|\\blise\\b|ogrenci|akademi|universite"), "Okul Hayatı"),
        Theme("uzay", Regex("\\buzay|galaksi|gezegen|astronot"), "Uzay Macerası"),
        Theme("zombi", Regex("zombi|kiyamet|salgin|virus"), "Kıyamet ve Hayatta Kalma"),
        Theme("intikam", Regex("intikam|\\boc\\b|\\boc alma"), "İntikam Hikâyeleri"),
        Theme("gercek", Regex("gercek bir hikaye|gercek olay|gercek hayat|biyografi|hayatindan|gercekten yasan"), "Gerçek Hikâyelerden"),
        Theme("polis", Regex("dedektif|polis|cinayet|sorusturma|katil|dedektiflik"), "Cinayet ve Soruşturma"),
        Theme("hastane", Regex("doktor|hastane|cerrah|hekim"), "Hastane Hikâyeleri"),
        Theme("mafya", Regex("mafya|gangster|kartel|\\bcete\\b"), "Mafya ve Yeraltı"),
        Theme("buyu", Regex("\\bbuyu|buyucu|sihir|cadi"), "Büyü Dünyası"),
        Theme("zaman", Regex("zaman yolculugu|zamanda yolculuk|gecmise|gelecege"), "Zaman Yolculuğu"),
        Theme("isdunyasi", Regex("sirket|is dunyasi|patron|ofis|girisim"), "İş Dünyası"),
        Theme("saray", Regex("saray|kralice|\\bkral\\b|imparator|prens\\b|prenses"), "Saray ve Taht"),
        Theme("dovus", Regex("samuray|ninja|dovus sanat|turnuva|savasci"), "Savaşçılar"),
        Theme("oyun", Regex("sanal|oyun dunyasi|mmorpg|seviye atla"), "Oyun Dünyası"),
        Theme("deniz", Regex("korsan|gemi|okyanus|\\bdeniz\\b"), "Denizler ve Korsanlar"),
        Theme("yemek", Regex("yemek|sef\\b|restoran|mutfak"), "Mutfaktan Hikâyeler"),
    )
    /**
     * If the source row has a key concept at full strength and the candidate has any listed
     * concept at full strength, banned returns true. pairScore then multiplies the score by 0.2.
     */
    private val BAN = mapOf(                      // zıt konseptler
        "aile" to listOf("korku", "gerilim", "suc", "savas", "karanlik"),
        "korku" to listOf("aile", "muzikal"),
    )
    private val CONCEPT_LABEL = CONCEPTS.associate { it.id to it.label }
    private val THEME_LABEL = THEMES.associate { it.id to it.label }
    private val REGION_LABEL = REGIONS.associate { it.id to it.label }
    /**
     * Rows that are also full-strength "aile" are dropped from combo, genre and general shelves
     * built on these concepts.
     */
    private val FAMILY_HARD = listOf("korku", "gerilim", "suc", "savas")

    // ---- açıklama metninden zayıf ağırlıkla (0.4) eşlenebilen konseptler ----
    private val WEAK = setOf("korku", "komedi", "romantik", "gerilim", "savas", "bilimkurgu", "suc", "tarih", "spor")

    /**
     * Each mood's title is chosen by hash of its id plus the day of the month, so it stays fixed
     * for a day.
     */
    private val MOODS = listOf(
        Mood("guldur", listOf("Gülmekten Kırılacaksın", "Moral Depolayan Komediler", "Kahkaha Garantili"),
            listOf("komedi"), mapOf("komedi" to 1.0, "romantik" to 0.15, "aile" to 0.10),
            listOf("korku", "savas", "gerilim", "karanlik")),
        Mood("gozyasi", listOf("Mendilleri Hazırla", "Duygu Yüklü Dramalar", "İçine Dokunan Hikâyeler"),
            listOf("dram"), mapOf("dram" to 1.0, "romantik" to 0.5, "psikolojik" to 0.2),
            listOf("komedi", "korku", "aksiyon", "superkahraman")),
        Mood("adrenalin", listOf("Adrenalin Zirvede", "Nefes Aldırmayan Aksiyon", "Tempo Hiç Düşmüyor"),
            listOf("aksiyon"), mapOf("aksiyon" to 1.0, "macera" to 0.4, "gerilim" to 0.3, "superkahraman" to 0.3),
            listOf("aile", "romantik", "muzikal")),
        Mood("gerilim", listOf("Gerilim Dozu Yüksek", "Tırnak Yedirenler", "Sonunu Tahmin Edemeyeceksin"),
            listOf("gerilim", "gizem", "psikolojik"), mapOf("gerilim" to 1.0, "gizem" to 0.7, "psikolojik" to 0.6, "suc" to 0.4),
            listOf("aile", "komedi", "muzikal")),
        Mood("karanlik", listOf("Karanlık ve Sürükleyici", "Gecenin Karanlığına Yakışanlar", "Rahatsız Eden Güzellik"),
            listOf("korku", "karanlik", "suc", "psikolojik"),
            mapOf("korku" to 1.0, "karanlik" to 0.8, "suc" to 0.6, "psikolojik" to 0.6, "gerilim" to 0.3),
            listOf("aile", "komedi", "muzikal", "romantik"), night = true),
        Mood("hayal", listOf("Hayal Gücünü Zorlayanlar", "Başka Dünyalara Yolculuk", "Fantastik Evrenler"),
            listOf("fantastik", "bilimkurgu"), mapOf("fantastik" to 1.0, "bilimkurgu" to 0.9, "macera" to 0.4),
            listOf("belgesel", "spor")),
        Mood("kalp", listOf("Kalbin Hızlanacak", "Aşk Kokan Hikâyeler", "Romantizm Dozu"),
            listOf("romantik"), mapOf("romantik" to 1.0, "dram" to 0.35, "komedi" to 0.3),
            listOf("korku", "savas", "gerilim", "suc")),
        Mood("icini", listOf("İçini Isıtan Yapımlar", "Hafif ve Keyifli Seçkiler", "Rahat Rahat İzlenenler"),
            listOf("aile", "komedi", "romantik"), mapOf("aile" to 0.8, "komedi" to 0.8, "romantik" to 0.4, "muzikal" to 0.3),
            listOf("korku", "gerilim", "suc", "savas", "karanlik"), morning = true),
        Mood("zihin", listOf("Zihin Açan Hikâyeler", "Kafa Karıştıran Bilimkurgu ve Psikolojik", "Düşündüren Yapımlar"),
            listOf("psikolojik", "bilimkurgu", "gizem"),
            mapOf("psikolojik" to 1.0, "bilimkurgu" to 0.8, "gizem" to 0.6, "gerilim" to 0.4),
            listOf("aile", "komedi", "muzikal")),
        Mood("epik", listOf("Destansı Yolculuklar", "Tarihin ve Efsanenin Gölgesinde", "Epik Hikâyeler"),
            listOf("tarih", "savas", "fantastik", "macera"),
            mapOf("tarih" to 1.0, "savas" to 0.8, "fantastik" to 0.6, "macera" to 0.5, "aksiyon" to 0.3),
            listOf("komedi", "muzikal")),
        Mood("genclik", listOf("Gençlik Başında Duman", "Okul Koridorlarından", "Gençliğin Tadı"),
            listOf("genc"), mapOf("genc" to 1.0, "romantik" to 0.4, "komedi" to 0.3, "dram" to 0.3),
            listOf("korku", "savas")),
        Mood("kahraman", listOf("Kahramanlar Sahnede", "Süper Güçler Konuşuyor"),
            listOf("superkahraman"), mapOf("superkahraman" to 1.0, "aksiyon" to 0.6, "bilimkurgu" to 0.3),
            listOf("romantik", "muzikal")),
    )
    // birleşik (kombo) raf başlıkları
    private val COMBO_TITLES = mapOf(
        "komedi+romantik" to listOf("Romantik Komediler", "Aşk ve Kahkaha"),
        "gizem+komedi" to listOf("Komedi ve Gizem Bir Arada", "Gülerek Çöz Gizemi"),
        "aksiyon+komedi" to listOf("Aksiyon-Komedi Karmaşı"),
        "dram+romantik" to listOf("Aşk ve Özlem", "Acıtan Aşk Hikâyeleri"),
        "aksiyon+bilimkurgu" to listOf("Bilim Kurgu Aksiyonları"),
        "fantastik+macera" to listOf("Fantastik Maceralar"),
        "gerilim+gizem" to listOf("Gizem Dolu Gerilimler"),
        "gerilim+suc" to listOf("Suç ve Gerilim Hattı"),
        "dram+suc" to listOf("Sokakların Dramı"),
        "dram+tarih" to listOf("Tarihin İçinden Dramalar"),
        "gizem+korku" to listOf("Korku ve Gizem Gecesi"),
        "aile+komedi" to listOf("Aile Boyu Gülüş"),
        "aile+animasyon" to listOf("Çocuklarla İzlenecekler"),
        "animasyon+macera" to listOf("Animasyon Maceraları"),
    )

    // ---- indeks + TF-IDF ağırlıkları (katalog başına bir kez, önbellekli) ----
    private var cache: Index? = null
    /**
     * Ordered id list of the catalog that produced cache. Any change in ids or their order forces
     * a rebuild.
     */
    private var cacheKey: List<Int> = emptyList()

    /**
     * Works in two passes. The first builds every row and counts in how many rows each feature
     * occurs. The second reweights every feature by inverse document frequency and stores each
     * row's norm and total.
     */
    private fun build(catalog: List<Title>): Index {
        val df = HashMap<String, Int>()
        val rows = catalog.map { t ->
            val r = R(t)
            for (tag in t.tags) {
                val tn = norm(tag)
                // Several tags may hit the same concept. The value is simply set to 1.0, so
                // repeats never accumulate.
                for (cp in CONCEPTS) if (cp.re.containsMatchIn(tn)) r.c[cp.id] = 1.0
                for (rc in REGIONS) if (rc.re.containsMatchIn(tn)) r.rg += rc.id
            }
            // An existing animasyon value is kept, otherwise it is set to full strength. Every
            // anime row therefore counts as animation and as Japanese.
            if (t.type == "anime") { r.c["animasyon"] = r.c["animasyon"] ?: 1.0; r.rg += "japon" }
            val txt = norm(t.title + " " + t.desc)
            for (th in THEMES) if (th.re.containsMatchIn(txt)) r.th += th.id
            // Only WEAK concepts that no tag has already set are added. A tag match at 1.0 is
            // never lowered to 0.4.
            for (cp in CONCEPTS) if (cp.id !in r.c && cp.id in WEAK && cp.re.containsMatchIn(txt)) r.c[cp.id] = 0.4

            // özellik vektörü (weighted set): etiket, konsept, tema, oyuncu, bölge, tip, dönem
            val feats = ArrayList<Pair<String, Double>>()
            // The prefixes keep namespaces apart, so a tag and an actor with the same text remain
            // different features.
            for (g in r.tagSet) feats += ("t:$g") to 1.0
            // A tag-derived concept weighs 1.2 and a description-only concept weighs 0.4 × 1.2 =
            // 0.48.
            for ((k, v) in r.c) feats += ("c:$k") to v * 1.2
            for (t2 in r.th) feats += ("h:$t2") to 0.7
            // Up to eight cast members are used; the first three weigh 1.6 and the rest 1.0.
            r.castN.take(8).forEachIndexed { i, a -> feats += ("a:$a") to (if (i < 3) 1.6 else 1.0) }
            for (g in r.rg) feats += ("r:$g") to 0.9
            feats += ("y:${t.type}") to 0.8
            // Years are bucketed into five-year periods, so 2017 becomes "d:2015". Unknown years
            // add nothing.
            if (r.year > 0) feats += ("d:${(r.year / 5) * 5}") to 0.35
            // Each entry writes its raw weight into the row and increments that feature's document
            // frequency.
            for ((k, v) in feats) { r.feats[k] = v; df[k] = (df[k] ?: 0) + 1 }
            r
        }
        // Keeps n at least 1 so the idf ratio is defined for an empty catalog.
        val n = max(1, rows.size)
        // Smoothed idf. With 100 rows, a feature in 9 rows gets ln(100/10 + 1) ≈ 2.40, while one
        // in all 100 rows gets ln(100/101 + 1) ≈ 0.69. Common features still count, only less.
        val idf = { f: String -> ln((n.toDouble() / (1 + (df[f] ?: 0))) + 1) }
        for (r in rows) {
            var nn = 0.0; var tt = 0.0
            // The keys are copied first because the loop writes back into the same map it
            // iterates.
            for (k in r.feats.keys.toList()) { val w = r.feats[k]!! * idf(k); r.feats[k] = w; nn += w * w; tt += w }
            r.nrmV = if (nn > 0) sqrt(nn) else 1.0
            r.tot = if (tt > 0) tt else 1.0
        }
        val fam = LinkedHashMap<String, MutableList<R>>()
        // Base names shorter than four characters are not grouped.
        for (r in rows) { val b = baseOf(r.item.title); if (b.length >= 4) fam.getOrPut(b) { mutableListOf() }.add(r) }
        // Only groups of at least three rows become franchises. LinkedHashMap keeps them in the
        // order they first appear in the catalog.
        return Index(rows, rows.associateBy { it.id }, idf, fam.filter { it.value.size >= 3 }.map { it.key to it.value.toList() })
    }

    /**
     * Format words removed before the stem is compared, so episode, season and part labels do not
     * split a series.
     */
    private val RE_BASE_WORDS = Regex("\\b(bolum|part|sezon|season|film|movie|the)\\b")
    private val RE_BASE_CUT = Regex("[:\\-–(].*$")
    private val RE_BASE_NUM = Regex("\\b[ivx]+\\b|\\d+")
    /**
     * Reduces a title to its series stem in four steps. It normalises the title, drops words such
     * as "bolum" or "season", and cuts from the first hyphen. (norm has already turned colons, en
     * dashes and brackets into spaces.) Finally it removes Roman numerals and digits, so "Kara
     * Orman - Bolum 2" becomes "kara orman".
     */
    private fun baseOf(t: String): String {
        var b = norm(t)
        b = b.replace(RE_BASE_WORDS, " ")
        b = b.replace(RE_BASE_CUT, "")
        b = b.replace(RE_BASE_NUM, " ")
        return b.replace(SPACES, " ").trim()
    }

    /**
     * A cache hit requires the same ids in the same order; otherwise the index is rebuilt and
     * stored.
     */
    private fun index(catalog: List<Title>): Index {
        val key = catalog.map { it.id }
        cache?.let { if (key == cacheKey) return it }
        val ix = build(catalog); cache = ix; cacheKey = key; return ix
    }

    // ---- skor ----
    private fun banned(a: R, b: R): Boolean {
        // The check is directional: an "aile" source against a "korku" candidate is banned, and so
        // is a "korku" source against an "aile" candidate.
        for ((k, vs) in BAN) if (a.cv(k) >= 1.0) for (v in vs) if (b.cv(v) >= 1.0) return true
        return false
    }

    /**
     * Sparse dot product divided by the two norms the caller passes. Iterating the smaller map
     * keeps the cost proportional to the shorter vector.
     */
    private fun cosine(av: Map<String, Double>, an: Double, bv: Map<String, Double>, bn: Double): Double {
        // küçük olan vektör üzerinde gez
        val (small, big) = if (av.size < bv.size) av to bv else bv to av
        var d = 0.0
        for ((k, v) in small) big[k]?.let { d += v * it }
        return d / (an * bn)
    }

    /**
     * Asymmetric weighted overlap. The sum of per-feature minimums is divided by each row's total,
     * weighted 0.7 for source a and 0.3 for candidate b. Small bonuses for close years and b's
     * rating follow. For example, shared mass 3.0 with a.tot 10 and b.tot 6 gives 0.21 + 0.15 =
     * 0.36.
     */
    private fun pairScore(a: R, b: R): Double {
        val (small, big) = if (a.feats.size < b.feats.size) a.feats to b.feats else b.feats to a.feats
        var d = 0.0
        for ((k, v) in small) big[k]?.let { d += minOf(v, it) }
        // Rows sharing no features score exactly 0, so the bonuses never lift an unrelated row.
        if (d == 0.0) return 0.0
        var s = d / a.tot * 0.7 + d / b.tot * 0.3
        // The year bonus is 0.05 for the same year and falls by 0.005 per year, reaching zero at
        // ten years apart.
        if (a.year > 0 && b.year > 0) s += max(0.0, 0.05 - abs(a.year - b.year) * 0.005)
        // The rating bonus is at most 0.04, for example 0.032 at 8.0.
        if (b.imdb > 0) s += (b.imdb / 10.0) * 0.04
        if (banned(a, b)) s *= 0.2
        return s
    }

    private fun tasteProfile(ix: Index, history: List<Int>, favIds: List<Int>): Taste {
        val vec = HashMap<String, Double>()
        // Adds the row's unit-length feature vector scaled by w; ids missing from the index are
        // skipped.
        fun add(id: Int, w: Double) {
            val r = ix.byId[id] ?: return
            for ((k, v) in r.feats) vec[k] = (vec[k] ?: 0.0) + (v / r.nrmV) * w
        }
        // Uses the last 30 history entries, oldest first, weighted 0.5 + i/size. With 30 entries
        // the newest gets about 1.47, so recent viewing counts nearly three times as much as the
        // oldest.
        for ((i, id) in history.takeLast(30).withIndex()) add(id, 0.5 + (i.toDouble() / max(1, history.takeLast(30).size)) * 1.0)
        // Each favourite weighs 2.0, and an id that is both watched and favourited is added twice.
        for (id in favIds) add(id, 2.0)
        var nn = 0.0
        for (v in vec.values) nn += v * v
        val n = sqrt(nn).let { if (it > 0) it else 1.0 }
        // The seen set covers the whole history, not just the last 30 entries.
        val seen = (history + favIds).toSet()
        val fit = HashMap<R, Double>()
        if (vec.isNotEmpty()) {
            // Row norms are raised to 0.6 rather than 1, which damps the length normalisation on
            // the row side. The scores are then divided by the best one; all weights are
            // non-negative, so fit runs from 0 to 1.
            val sims = ix.rows.map { it to cosine(vec, n, it.feats, it.nrmV.pow(0.6)) }
            val mx = max(0.0, sims.maxOfOrNull { it.second } ?: 0.0)
            for ((r, s) in sims) fit[r] = if (mx > 0) s / mx else 0.0
        }
        // Returns entries with the given prefix, heaviest first; the callers strip the
        // two-character prefix.
        fun top(pre: String) = vec.entries.filter { it.key.startsWith(pre) }.sortedByDescending { it.value }
        val ta = top("a:").take(4).map { it.key.substring(2) to it.value }
        val tc = top("c:").take(4).map { it.key.substring(2) to it.value }
        return Taste(vec, n, seen, vec.isEmpty(), fit, ta, tc)
    }

    /**
     * Plural and singular words for the three known types. The !! lookups below only use these
     * keys.
     */
    private val TYPE_WORD = mapOf("movie" to listOf("Filmleri", "Film"), "series" to listOf("Dizileri", "Dizi"), "anime" to listOf("Animeleri", "Anime"))

    // deterministik dize özeti
    private fun hash(s: String): Int { var h = 0; for (c in s) h = h * 31 + c.code; return h }
    /**
     * seed % size lies strictly between -size and size, so abs gives a valid index even for
     * negative hashes. For example, hash("ab") = 97·31 + 98 = 3105, and 3105 % 3 = 0 picks the
     * first entry.
     */
    private fun pick(arr: List<String>, seed: Int) = arr[abs(seed % arr.size)]

    // ---------------- çekirdek ----------------
    fun homeRows(
        catalog: List<Title>, history: List<Int>, favIds: List<Int>, count: Int,
        exclude: Set<String> = emptySet(),
    ): List<RecRowOut> {
        // Fewer than six titles yields no shelves at all.
        if (catalog.size < 6) return emptyList()
        val ix = index(catalog)
        val taste = tasteProfile(ix, history, favIds)
        // Local time drives several flags: night (23:00 to 04:59), morning (06 to 10), weekend,
        // and the day-based title rotation.
        val cal = Calendar.getInstance(); val hr = cal.get(Calendar.HOUR_OF_DAY)
        // DAY_OF_WEEK starts at Sunday = 1, so dow 0 is Sunday, 5 is Friday and 6 is Saturday. dayOfMonth
        // holds the day of the month.
        val dow = cal.get(Calendar.DAY_OF_WEEK) - 1; val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH); val nowY = cal.get(Calendar.YEAR)
        val night = hr >= 23 || hr < 5; val morning = hr in 6..10
        // The weekend also covers Friday from 17:00.
        val weekend = dow == 0 || dow == 6 || (dow == 5 && hr >= 17)
        // Seeded from the clock, so the noise and therefore the shelf order differ on every call.
        val rng = Random(System.nanoTime())
        val seen = taste.seen
        val baseRows = ix.rows            // TÜM rafların adayları
        val out = ArrayList<Cand>()

        // Without history or favourites every row's fit is 0.
        fun fitOf(r: R) = if (taste.empty) 0.0 else (taste.fit[r] ?: 0.0)

        // key: rafın kimliği; seçimde kullanılmaz
        fun add(
            key: String, family: String, title: String,
            scored: List<Pair<R, Double>>, base: Double,
            minN: Int = 6, maxN: Int = 24, jitter: Double = 0.12,
            custom: Comparator<R>? = null, nosPenalty: Boolean = false,
            tag: String? = null, concept: String? = null,
            types: List<String>? = null, personal: Boolean = false,
            nightB: Boolean = false, morningB: Boolean = false, weekendB: Boolean = false,
        ) {
            // Only positive scores count. If fewer than minN rows remain, the shelf is silently
            // skipped.
            val filt = scored.filter { it.second > 0 }.sortedByDescending { it.second }
            if (filt.size < minN) return
            // Rescores at most max(maxN, 24)·2 rows (48 by default). Each gets the score plus a
            // rating bonus (imdb/10·0.25, or 0.1 when unrated), 0.6·fit and noise up to jitter.
            // For example, 1.0 with rating 8.0 and fit 0.5 gives 1.5 plus noise.
            val rescored = filt.take(max(maxN, 24) * 2).map { (r, s) ->
                var ss = s + (if (r.imdb > 0) r.imdb / 10.0 * 0.25 else 0.1) + fitOf(r) * 0.6 + rng.nextDouble() * jitter
                // Already-seen rows lose 0.35 unless the shelf passes nosPenalty.
                if (r.id in seen) ss -= if (nosPenalty) 0.0 else 0.35
                r to ss
            }
            // A custom comparator orders rows by the rows themselves and ignores the rescored
            // values. The seen penalty and the noise then do not change those shelves' order.
            val sorted = if (custom != null) rescored.sortedWith { x, y -> custom.compare(x.first, y.first) }
            else rescored.sortedByDescending { it.second }
            val pick = sorted.take(maxN).map { it.first }
            if (pick.size < minN) return
            // The shelf's rank looks only at its first 12 items.
            val topCap = pick.take(12)
            val fitAvg = if (taste.empty) 0.0 else topCap.sumOf { fitOf(it) } / topCap.size
            // Unrated items count as 6.0 when averaging.
            val avgImdb = topCap.sumOf { if (it.imdb > 0) it.imdb else 6.0 } / topCap.size / 10.0
            // For example, base 0.7, fitAvg 0.4 and average rating 7.0 give 0.7 + 0.88 + 0.245 =
            // 1.825, plus up to 0.25 of noise. Personal fit therefore outweighs rating.
            var rank = base + fitAvg * 2.2 + avgImdb * 0.35 + rng.nextDouble() * 0.25
            // Each time-of-day bonus applies only when the shelf opted in and the current time
            // matches.
            if (nightB && night) rank += 0.5
            if (morningB && morning) rank += 0.3
            if (weekendB && weekend) rank += 0.45
            // The id set is what selection uses to measure overlap between shelves.
            out += Cand(family, title, tag, concept, pick.map { it.item }, pick.map { it.id }.toSet(), rank, types, personal)
        }

        // 1) KİŞİSEL
        if (!taste.empty) {
            // Source ids that already produced a shelf. The history and favourite loops share it,
            // so one title never gets two similarity shelves.
            val used = HashSet<Int>()
            // Looks at the eight newest history entries, newest first, and stops after two
            // shelves.
            for (hid in history.reversed().take(8)) {
                if (used.size >= 2) break
                val src = ix.byId[hid] ?: continue
                if (src.id in used) continue
                // The identity check excludes the source row itself, and seen rows are left out of
                // the pool.
                val pool = baseRows.filter { it !== src && it.id !in seen }
                // A candidate needs pairScore above 0.10 to count toward the six required.
                val scored = pool.map { it to pairScore(src, it) }.filter { it.second > 0.10 }
                if (scored.size >= 6) {
                    used += src.id
                    // The title variant comes from the hash of the source id, so it is stable for
                    // a given title.
                    val ttl = pick(listOf(
                        "${src.item.title} adlı yapımı izleyenlere öneriler",
                        "${src.item.title} tadında yapımlar",
                        "${src.item.title} sevenler bunlara bayılıyor",
                    ), hash(src.id.toString()))
                    // Low jitter keeps the order close to pure similarity.
                    add("b${src.id}", "personal", ttl, scored, 1.0, jitter = 0.05, personal = true)
                }
            }
            // favori başlıklara benzerler
            for (fid in favIds.shuffled(rng).take(2)) {
                // Favourites are shuffled with the same clock-seeded generator, so two random ones
                // are tried on each call.
                val fr = ix.byId[fid] ?: continue
                // Skips a favourite that already produced a shelf from history.
                if (fr.id in used) continue
                val scored = baseRows.filter { it !== fr && it.id !in seen }
                    .map { it to pairScore(fr, it) }.filter { it.second > 0.10 }
                if (scored.size >= 6) {
                    used += fr.id
                    add("f${fr.id}", "personal", "${fr.item.title} listendeyse bunlara da bir bak", scored, 0.9, jitter = 0.05, personal = true)
                }
            }
            // sevilen oyuncular
            for ((name, ws) in taste.topActors.take(2)) {
                // Takes unseen rows listing the actor anywhere in the cast, with 0.5 extra when
                // the actor is among the first three billed.
                val scored = baseRows.filter { name in it.castN && it.id !in seen }
                    .map { r -> r to (1.0 + if (r.castN.indexOf(name) < 3) 0.5 else 0.0) }
                // Uses the original spelling from the first catalog row listing the actor, falling
                // back to the normalised name.
                val disp = baseRows.firstOrNull { name in it.castN }?.let { o -> o.cast.getOrNull(o.castN.indexOf(name)) ?: name } ?: name
                // Requires at least four unseen titles and an actor weight above 0.20 in the taste
                // vector; minN is lowered to match.
                if (scored.size >= 4 && ws > 0.20) add("ta$name", "personal", "Sevdiğin Oyuncu $disp Başrolde", scored, 1.0, minN = 4, personal = true)
            }
            // konsepte özel: sevilen konsept + tür eksenli (ör. "Sevdiğin Bilim Kurgu Filmleri")
            for ((cid, _) in taste.topConcepts.take(2)) {
                for (tt in listOf("movie", "series", "anime")) {
                    // Only full-strength concept rows count, each scoring 1.0. Order then comes
                    // from rating, fit and noise.
                    val scored = baseRows.filter { it.type == tt && it.cv(cid) >= 1.0 && it.id !in seen }
                        .map { it to 1.0 }
                    // Each liked concept and type pair needs at least eight unseen rows.
                    if (scored.size >= 8) {
                        val lbl = CONCEPT_LABEL[cid] ?: cid
                        val w = TYPE_WORD[tt]!!
                        add("tc$cid$tt", "personal", "Sevdiğin $lbl ${w[0]}", scored, 0.75, concept = cid, types = listOf(tt), personal = true)
                    }
                }
            }
        }

        // 2) MOOD
        for (m in MOODS) {
            val scored = baseRows.map { r ->
                var s = 0.0
                // A row must pass the need/ban gate before any weight is applied.
                val ok = m.need.any { r.cv(it) >= 1.0 } && m.ban.none { r.cv(it) >= 1.0 }
                // The weighted sum includes weak 0.4 values. For "guldur", a row with komedi 1.0
                // and romantik 0.4 scores 1.0 + 0.06 = 1.06; rows failing the gate stay at 0 and
                // add drops them.
                if (ok) for ((c, w) in m.plus) s += r.cv(c) * w
                r to s
            }
            // The title rotates daily. The first need concept is recorded for the
            // concept-repetition penalty in selection.
            add("m${m.id}", "mood", pick(m.titles, hash(m.id) + dayOfMonth), scored, 0.7,
                concept = m.need[0], nightB = m.night, morningB = m.morning)
        }

        // 3) KOMBO
        val cc = HashMap<String, Int>()
        // Counts rows per concept at full strength only.
        for (r in baseRows) for ((k, v) in r.c) if (v >= 1.0) cc[k] = (cc[k] ?: 0) + 1
        // sig holds concepts present in at least six rows, excluding animasyon and genc. It is
        // sorted so pair keys are alphabetical and match COMBO_TITLES keys such as
        // "komedi+romantik".
        val sig = cc.filter { it.value >= 6 && it.key != "animasyon" && it.key != "genc" }.keys.sorted()
        for (i in sig.indices) for (j in i + 1 until sig.size) {
            val pair = listOf(sig[i], sig[j]).sorted()
            val k = pair[0]; val l = pair[1]
            // A row must hold both concepts. Family rows are excluded whenever either concept is
            // in FAMILY_HARD.
            val scored = baseRows.filter { r ->
                r.cv(k) >= 1.0 && r.cv(l) >= 1.0 &&
                    !(r.cv("aile") >= 1.0 && (k in FAMILY_HARD || l in FAMILY_HARD))
            }.map { it to 1.0 }
            if (scored.size < 6) continue
            val tag = "$k+$l"
            // Pairs without a prepared title get a generic "X ve Y Bir Arada" label.
            val ttl = COMBO_TITLES[tag]?.let { pick(it, hash(tag) + dayOfMonth) }
                ?: "${CONCEPT_LABEL[k]} ve ${CONCEPT_LABEL[l]} Bir Arada"
            add("c$tag", "combo", ttl, scored, 0.65, concept = k)
        }

        // 4) TÜR + TİP
        for (k in sig) {
            for (tt in listOf("movie", "series", "anime")) {
                // Rows of one type with the concept at full strength, excluding family rows for
                // hard concepts.
                val scored = baseRows.filter { r ->
                    r.type == tt && r.cv(k) >= 1.0 && !(r.cv("aile") >= 1.0 && k in FAMILY_HARD)
                }.map { it to it.cv(k) }
                // Needs eight rows, more than the generic default of six.
                if (scored.size < 8) continue
                val cl = CONCEPT_LABEL[k] ?: k
                val w0 = TYPE_WORD[tt]!![0]; val w1 = TYPE_WORD[tt]!![1]
                // The title variant rotates per concept and type pair and per day.
                val ttl = pick(listOf("En İyi $cl $w0", "$cl Severlere $w1 Önerileri", "Soluksuz İzlenen $cl $w0"), hash(k + tt) + dayOfMonth)
                add("t$k$tt", "genre", ttl, scored, 0.5, concept = k, types = listOf(tt))
            }
        }

        // 5) TEMA
        for (th in THEMES) {
            // Family rows are excluded from the mafia, police, zombie and revenge themes.
            val scored = baseRows.filter { th.id in it.th && !(
                    it.cv("aile") >= 1.0 && th.id in setOf("mafya", "polis", "zombi", "intikam")) }
                .map { it to (it.imdb / 20.0 + 1.0) }
            // Rows score 1.0 + imdb/20, so 8.0 gives 1.4. Unrated rows still score 1.0 and are
            // never dropped.
            add("h${th.id}", "theme", THEME_LABEL[th.id]!!, scored, 0.55)
        }

        // 6) OYUNCU
        val actors = HashMap<String, Int>()
        // Counts appearances only among the first five billed names.
        for (r in baseRows) for (a in r.castN.take(5)) actors[a] = (actors[a] ?: 0) + 1
        // Keeps actors appearing at least four times, at most the twelve most frequent.
        for ((name, _) in actors.filter { it.value >= 4 }.entries.sortedByDescending { it.value }.take(12)) {
            // Adds 0.5 when the actor is among the first two billed.
            val scored = baseRows.filter { r -> name in r.castN.take(5) }.map { r -> r to (1.0 + if (r.castN.indexOf(name) < 2) 0.5 else 0.0) }
            if (scored.isEmpty()) continue
            val first = scored[0].first
            // The display spelling comes from the first matching row's original cast list.
            val disp = first.cast.getOrNull(first.castN.indexOf(name)) ?: name
            val ttl = pick(listOf("$disp Filmografisinden", "$disp Başrolde", "$disp Hayranlarına"), hash(name))
            // minN 4 lets an actor with exactly four titles still form a shelf.
            add("a$name", "actor", ttl, scored, 0.6, minN = 4)
        }

        // 7) NOSTALJİ
        fun yr(lo: Int, hi: Int, minImdb: Double) =
            baseRows.filter { it.year in lo..hi && it.imdb >= minImdb }.map { it to (it.imdb / 20.0 + 0.5) }
        // Unknown years (0) never fall inside these ranges. The rating bar rises with the decade:
        // 6.5, 6.8, then 7.4.
        add("y90", "decade", "Nostalji: 90'lar ve Öncesinin Klasikleri", yr(1900, 1999, 6.5), 0.55)
        add("y00", "decade", "2000'lerden Unutulmayanlar", yr(2000, 2009, 6.8), 0.55)
        add("y10", "decade", "2010'ların Efsaneleri", yr(2010, 2019, 7.4), 0.5)

        // 8) YENİ ÇIKANLAR — tazelik: yıl bonusu
        add("ynew", "recent", pick(listOf("Yeni Çıkanlar", "Vizyondan Taze", "Bu Dönemin Yapımları"), dayOfMonth),
            baseRows.filter { it.year >= nowY - 1 }.map { it to (0.6 + (it.year - (nowY - 2)) * 0.2) }, 0.75,
            custom = compareByDescending<R> { it.year }.thenByDescending { it.id }, jitter = 0.0)
        // 8b) Yeni eklenenler
        add("yadd", "recent", "Yeni Eklenenler", baseRows.sortedByDescending { it.id }.take(24).map { it to 1.0 }, 0.6,
            custom = compareByDescending<R> { it.id }, jitter = 0.0)

        // 9) KALİTE
        add("p8", "quality", pick(listOf("IMDb 8 Üstü Seçkin Yapımlar", "Puanı Yüksek, Seveni Çok"), dayOfMonth),
            baseRows.filter { it.imdb >= 8.0 }.map { it to it.imdb / 10.0 }, 0.6)
        // Rated 7.3 or more, with top10 equal to 0, and not yet seen.
        add("gem", "quality", "Gözünden Kaçan Hazineler",
            baseRows.filter { it.imdb >= 7.3 && it.top10 == 0 && it.id !in seen }.map { it to it.imdb / 20.0 + 0.4 }, 0.6)

        // 10) UZUNLUK
        add("short", "length", "Bir Oturuşta Biten Filmler", baseRows.filter { it.type == "movie" && it.mins in 1..100 }.map { it to 1.0 }, 0.55, weekendB = true)
        // Only movies of 140 minutes or more; movies with unparsed length (0) are excluded from
        // both length shelves.
        add("long", "length", "Uzun Soluklu Filmler", baseRows.filter { it.type == "movie" && it.mins >= 140 }.map { it to 1.0 }, 0.45)
        // Series with exactly one season; the weekend flag lifts its rank on weekends.
        add("mini", "length", pick(listOf("Hafta Sonunda Bitirmelik Mini Diziler", "Kısa ve Öz: Tek Sezonluk Diziler"), dayOfMonth),
            baseRows.filter { it.type == "series" && it.seasons == 1 }.map { it to 1.0 }, 0.6, weekendB = true)
        // Counts every non-movie type, anime included, with three or more seasons.
        add("mara", "length", "Maraton Yapmalık Uzun Diziler", baseRows.filter { it.type != "movie" && it.seasons >= 3 }.map { it to 1.0 }, 0.55, weekendB = true)

        // 11) FORMAT
        add("dub", "format", "Türkçe Dublajlı Yapımlar", baseRows.filter { it.dubbed }.map { it to 1.0 }, 0.6)
        add("q4k", "format", "4K Ultra HD ile İzle", baseRows.filter { it.q4k }.map { it to 1.0 }, 0.5)

        // 12) ÜLKE
        for (rc in REGION_LABEL.keys) {
            // The Japanese region produces only an anime shelf; every other region produces only
            // series and movie shelves.
            for ((tt, w) in listOf("series" to "Dizileri", "movie" to "Filmleri", "anime" to "Animeleri")) {
                if (rc == "japon" && tt != "anime") continue
                if (rc != "japon" && tt == "anime") continue
                val scored = baseRows.filter { r -> r.type == tt && rc in r.rg }.map { it to (it.imdb / 20.0 + 0.5) }
                // The Turkish region is labelled "Yerli". minN 7 asks for one more title than the
                // default.
                add("r$rc$tt", "region", buildString { append(if (rc == "turk") "Yerli " else REGION_LABEL[rc] + " "); append(w) },
                    scored, 0.5, minN = 7, types = listOf(tt))
            }
        }

        // 13) SERİLER
        for ((fk, g) in ix.franchises) {
            // The label comes from the shortest title in the group, using its raw text. A subtitle
            // after a colon, hyphen, en dash or bracket and a trailing number are removed, so
            // "Kara Orman 2: Dönüş" becomes "Kara Orman".
            val label = Regex("\\s*[:\\-–(].*$").replace(g.minBy { it.item.title.length }.item.title, "")
                .replace(Regex("\\s+\\d+$"), "").trim()
            val scored = g.map { it to (it.imdb / 20.0 + 1.0) }
            // Items are in chronological order by year, then id, with no seen penalty and no
            // noise. minN 3 matches the minimum franchise size.
            add("fr$fk", "franchise", "$label Serisi", scored, 0.65, minN = 3,
                custom = compareBy<R> { it.year }.thenBy { it.id }, nosPenalty = true, jitter = 0.0)
        }

        // 14) ETİKET-TEMALI
        val tagN = HashMap<String, Int>()
        // Counts rows per lowercase tag.
        for (r in baseRows) for (t0 in r.tagSet) tagN[t0] = (tagN[t0] ?: 0) + 1
        // Matched against the whole normalised tag, so only these exact tags are skipped.
        val boringRe = Regex("^(gorev|agresif|epic|trajedi|dokuman|dokumen)\$")
        val studioRe = Regex("serisi\$|^anime filmi\$|^webtoon")
        for ((tag, n) in tagN) {
            val tn = norm(tag)
            // A tag must appear in at least six rows.
            if (n < 6) continue
            // Tags that look like regions are skipped.
            if (REGIONS.any { it.re.containsMatchIn(tn) }) continue
            if (tn.contains(boringRe) || tn.contains(studioRe)) continue
            // kelime başlarını büyüt
            val cap = Regex("(^|\\s)\\S").replace(tag) { it.value.uppercase(Locale("tr")) }
            val scored = baseRows.filter { tag in it.tagSet }.map { it to 1.0 }
            val cmAny = CONCEPTS.firstOrNull { it.re.containsMatchIn(tn) }
            // Skips a tag that merely names a concept, such as "komedi" against the label
            // "Komedi".
            if (cmAny != null && norm(cap) == norm(cmAny.label)) continue
            val cmCount = HashMap<String, Int>()
            for ((rr, _) in scored) for ((k, v) in rr.c) if (v >= 1.0) cmCount[k] = (cmCount[k] ?: 0) + 1
            val maxCm = cmCount.values.maxOrNull() ?: 0
            // At least half the tagged rows must share one full-strength concept. With 10 rows
            // whose best concept appears in 4, the ratio is 0.4 and the tag is skipped.
            if (maxCm.toDouble() / max(1, scored.size) < 0.5) continue
            add("g$tag", "tag", pick(listOf("$cap Temalı Seçki", "Soluksuz İzlenen $cap Yapımları", "$cap Sevenlere"), hash(tag) + dayOfMonth),
                scored, 0.45, minN = 6, tag = tag)
        }

        // 15) GENEL KONSEPT
        for (k in sig) {
            // Includes all types, with the same family exclusion as the genre shelves.
            val scored = baseRows.filter { r -> r.cv(k) >= 1.0 && !(r.cv("aile") >= 1.0 && k in FAMILY_HARD) }.map { it to 1.0 }
            // The lowest base weight, 0.4, makes these broad shelves fallbacks.
            add("ga$k", "genreAll", pick(listOf("${CONCEPT_LABEL[k]} Seçkisi", "Bugünün ${CONCEPT_LABEL[k]} Önerileri"), hash(k) + dayOfMonth), scored, 0.4, concept = k)
        }

        // seçim: aile başına üst sınır, içerik örtüşmesi ve tekrar cezalarıyla çeşitlilik
        val kindLimit = mapOf("personal" to 5, "mood" to 4, "combo" to 3, "genre" to 3, "theme" to 2, "actor" to 2, "decade" to 1, "recent" to 2, "quality" to 2, "length" to 2, "format" to 2, "region" to 1, "franchise" to 2, "tag" to 2, "genreAll" to 2)
        // Accepted shelves in output order.
        val chosen = ArrayList<Cand>()
        // Item id to the number of accepted shelves containing it.
        val sharedN = HashMap<Int, Int>()
        val famCnt = HashMap<String, Int>()
        val cmCntP = HashMap<String, Int>()
        val lastTypes = ArrayList<String>()
        val remaining = ArrayList(out)
        // Holds the caller's excluded titles plus every accepted title, so no two output shelves
        // share a title.
        val blockedSet = HashSet(exclude)
        // gevşeyen eşiklerle tekrar dene
        for ((overlapCap, familyCapBonus) in listOf(0.55 to 0, 0.7 to 1, 0.85 to 2)) {
            // Greedy selection runs through three tiers. Each loosens the overlap cap (0.55, 0.7,
            // 0.85) and adds 0, 1 or 2 to every family cap; a later tier runs only when earlier
            // ones could not reach count.
            while (chosen.size < count && remaining.isNotEmpty()) {
                var best: Cand? = null
                var bestIdx = -1
                var bestAdj = -1e9
                for (qi in remaining.indices) {
                    val q = remaining[qi]
                    if (q.title in blockedSet) continue
                    // Families missing from kindLimit default to a cap of 2.
                    val cap = kindLimit[q.family] ?: 2
                    if ((famCnt[q.family] ?: 0) >= cap + familyCapBonus) continue
                    var shareHit = 0
                    for (id in q.ids) if (sharedN.containsKey(id)) shareHit++
                    val overlap = shareHit.toDouble() / q.ids.size
                    if (overlap > overlapCap) continue
                    // For example, score 2.0 with 6 of 24 items already shown gives 2.0 − 0.25·1.4
                    // = 1.65.
                    var adj = q.score - overlap * 1.4
                    // Penalises a concept used twice by 0.6 and three times by 1.2. The first two
                    // uses are free.
                    if (q.concept != null && (cmCntP[q.concept] ?: 0) >= 2) adj -= 0.6 * ((cmCntP[q.concept] ?: 0) - 1)
                    // Subtracts 0.4 when the last two accepted shelves had this shelf's type,
                    // which breaks up runs of same-type shelves.
                    if (q.types != null && lastTypes.size >= 2 && lastTypes.takeLast(2).all { it == q.types[0] }) adj -= 0.4
                    if (adj > bestAdj) { bestAdj = adj; best = q; bestIdx = qi }
                }
                // No eligible shelf in this tier, so control moves on to the next, looser tier.
                if (best == null) break
                // Removing by index keeps the remaining candidates' order for later scans.
                remaining.removeAt(bestIdx)
                chosen += best
                blockedSet += best.title
                famCnt[best.family] = (famCnt[best.family] ?: 0) + 1
                if (best.concept != null) cmCntP[best.concept] = (cmCntP[best.concept] ?: 0) + 1
                // Untyped shelves record "x", which ends any type streak.
                lastTypes += (best.types?.get(0) ?: "x")
                for (id in best.ids) sharedN[id] = (sharedN[id] ?: 0) + 1
            }
        }
        // Output keeps selection order, so within each tier shelves appear by falling adjusted
        // score.
        return chosen.map { RecRowOut(it.title, it.items, it.tag, it.family, it.personal) }
    }

    // raf adayı
    private class Cand(
        val family: String, val title: String, val tag: String?, val concept: String?,
        val items: List<Title>, val ids: Set<Int>, val score: Double,
        val types: List<String>?, val personal: Boolean,
    )
}
