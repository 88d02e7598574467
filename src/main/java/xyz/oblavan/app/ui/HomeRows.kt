/*
 * Builds the ordered list of home-screen rows for one page from a title catalogue. Watch progress
 * first yields a resume row and a played set. The played set seeds personal showcases, while
 * catalogue-wide statistics seed generic ones. Both kinds become weighted candidates, which are
 * deduplicated by name and item overlap. These candidates serve as a fallback when the
 * recommendation engine returns fewer than eight rows. The chosen rows are then randomly
 * interleaved with Coming Soon, New and per-type Top 10 rows, placed after the resume and series
 * rows.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.Svc
import xyz.oblavan.app.data.Favs
import xyz.oblavan.app.data.Seri
import xyz.oblavan.app.data.Title

/**
 * Maps a type key to the label in the Top 10 row title; page types outside these three keys have
 * no label.
 */
private val TYPE_LABEL = mapOf("series" to "Dizi", "movie" to "Film", "anime" to "Anime")

/**
 * Tags too generic to signal taste, matched case-insensitively; they are ignored in every tag
 * count and similarity below.
 */
private val VAGUE = setOf("görev", "genel", "diğer", "yeni", "popüler")

/**
 * Takes the first four-digit 19xx or 20xx run in the free-text year, so "2019–2021" gives 2019 and
 * text with no such run gives null.
 */
private fun yearOf(t: Title): Int? = Regex("(19|20)\\d{2}").find(t.year)?.value?.toIntOrNull()

/**
 * Splits the comma-separated cast and drops names of two characters or fewer.
 */
private fun castOf(t: Title): List<String> =
    t.cast.split(',').map { it.trim() }.filter { it.length > 2 }

/**
 * Parses free-text runtime into minutes: "1 sa 45 dk" gives 60 + 45 = 105, "2h" gives 120, and a
 * bare "95" falls through to 95.
 */
private fun minutesOf(t: Title): Int? {
    val tt = t.time.lowercase()
    val h = Regex("(\\d+)\\s*(sa|saat|h)").find(tt)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    val m = Regex("(\\d+)\\s*(dk|dak|min|m)").find(tt)?.groupValues?.get(1)?.toIntOrNull()
    if (m == null && h == 0) return tt.trim().toIntOrNull()
    return h * 60 + (m ?: 0)
}

/** Benzerlik: niş etiketlerin Jaccard-benzeri örtüşmesi + kadro/tür/yıl bonusu. */
private fun sim(a: Title, b: Title): Double {
    // A title is never similar to itself, so the anchor title cannot appear in its own row.
    if (a.id == b.id) return 0.0
    val ta = a.tags.filter { it.lowercase() !in VAGUE }.toSet()
    val tb = b.tags.filter { it.lowercase() !in VAGUE }.toSet()
    if (ta.isEmpty() || tb.isEmpty()) return 0.0
    val inter = ta.intersect(tb).size
    if (inter == 0) return 0.0
    // Example: tags {A,B,C} vs {B,C,D,E} share 2, giving 2/3·0.55 + 2/5·0.25 ≈ 0.47 before
    // bonuses, which clears the 0.35 cut used for the "because you watched" row.
    var s = inter / minOf(ta.size, tb.size).toDouble() * 0.55 +
        inter / ta.union(tb).size.toDouble() * 0.25
    val ca = castOf(a).toSet(); val cb = castOf(b).toSet()
    // Each shared cast name adds 0.1, capped at 0.2; the bonus applies only when the first title
    // lists a cast.
    if (ca.isNotEmpty()) s += minOf(0.2, ca.intersect(cb).size * 0.1)
    if (a.type == b.type) s += 0.08
    val ya = yearOf(a); val yb = yearOf(b)
    if (ya != null && yb != null && kotlin.math.abs(ya - yb) <= 5) s += 0.04
    return s
}

/**
 * Ana sayfa satırlarını üretir: izleme geçmişi, kişisel ve etiket tabanlı vitrinler,
 * öneri motoru satırları, Yakında/Yeni ve Top10 satırları.
 */
fun buildRows(
    data: List<Title>, all: List<Title>, page: Int,
    series: List<Seri>, pageType: String,
): List<HomeRow> {
    // Seeded from the clock, so shuffles and random placements differ on every call.
    val rng = kotlin.random.Random(System.nanoTime())
    val rows = mutableListOf<HomeRow>()
    val byId = data.associateBy { it.id }

    // İzlerim: arada durulanlar + tüm oynatılanlar (en yeniden eskiye)
    val posIds = LinkedHashSet<Int>()
    val playedIds = LinkedHashSet<Int>()
    for (pg in Svc.prefs.allProgress().sortedByDescending { it.ts }) {
        val id = pg.titleId
        if (id != null) playedIds += id
        // Nearly finished titles still count as played but never go into the resume row.
        if (pg.fraction >= 0.95f) continue
        if (pg.posMs >= 10_000 && id != null) posIds += id
    }
    val iz = posIds.mapNotNull { byId[it] }
    if (iz.isNotEmpty()) rows += HomeRow("İzlemeye Devam Et", iz, 1)

    // Serileri Keşfet — yalnız ana sayfada
    if (page == 0 && series.isNotEmpty()) {
        rows += HomeRow("Serileri Keşfet", emptyList(), 3, series.shuffled(rng))
    }

    val cands = mutableListOf<Cand>()
    val watched = playedIds.mapNotNull { byId[it] }

    if (watched.isNotEmpty()) {
        // izleme geçmişinden etiket ağırlıkları; yeni izlenenler daha ağır
        val tagW = HashMap<String, Double>()
        // Recency weighting over the 25 newest played titles: the newest adds 1.0 per tag and the
        // eleventh adds 1/2.2 ≈ 0.45.
        watched.take(25).forEachIndexed { i, wt ->
            val w = 1.0 / (1.0 + i * 0.12)
            for (tg in wt.tags) if (tg.lowercase() !in VAGUE) tagW[tg] = (tagW[tg] ?: 0.0) + w
        }
        val topTags = if (watched.isNotEmpty() && tagW.isNotEmpty())
            tagW.entries.sortedByDescending { it.value }.take(4).map { it.key } else emptyList()
        if (watched.isNotEmpty() && tagW.isNotEmpty()) {
            fun exclude(it: Title) = it.id in playedIds
            val taste = data.filter { !exclude(it) }
                .map { t -> t to t.tags.sumOf { tagW[it] ?: 0.0 }.let { s -> s / (1.0 + t.tags.size * 0.35) } }
                .filter { it.second > 0 }.sortedByDescending { it.second }.take(24).map { it.first }
            if (taste.size >= 6) cands += Cand("Senin İçin Seçtiklerimiz", taste, 3.0, true)
            // "X İzlediğin İçin" — en son izlenen yapıma benzeyenler
            val anchor = watched.first()
            // Compares every catalogue title, played ones included, against the most recently
            // played one.
            val sim = data.map { it to sim(anchor, it) }.filter { it.second > 0.35 }
                .sortedByDescending { it.second }.take(24).map { it.first }
            if (sim.size >= 5) cands += Cand("${anchor.title} İzlediğin İçin", sim, 3.0, true)
            // "Tür Sevenler İçin" — en ağır etiketin izlenmemiş havuzu
            if (topTags.isNotEmpty()) {
                val tag = topTags.first()
                val pool = data.filter { tag in it.tags && !exclude(it) }.shuffled(rng).take(24)
                if (pool.size >= 5) cands += Cand("$tag Sevenler İçin", pool, 2.0, true)
            }
        }
    }

    // listeler — izleme geçmişinden bağımsız, herkese düşer
    for (lst in data.flatMap { it.lists }.distinct()) {
        val members = data.filter { lst in it.lists }
        // Lists with exactly three titles become candidates here, but the four-item filter before
        // selection removes them.
        if (members.size >= 3) cands += Cand(lst, members.shuffled(rng).take(24), 1.6)
    }

    val allTags = data.flatMap { it.tags }.filter { it.lowercase() !in VAGUE }
    val tf = allTags.groupingBy { it }.eachCount()
    // ikili etiket birleşimleri (örn. "Psikolojik + Dram")
    val pair = HashMap<Pair<String, String>, Int>()
    for (t in data) {
        val ts = t.tags.filter { it.lowercase() !in VAGUE }.distinct().sorted()
        // Tags are sorted first so each pair has one key regardless of order on the title.
        for (i in ts.indices) for (j in i + 1 until ts.size) {
            val key = ts[i] to ts[j]; pair[key] = (pair[key] ?: 0) + 1
        }
    }
    for ((k, n) in pair) if (n >= 4) {
        val m = data.filter { k.first in it.tags && k.second in it.tags }
        cands += Cand("${k.first} ve ${k.second} Bir Arada", m.shuffled(rng).take(24), 1.2)
    }
    for ((tag, n) in tf) if (n >= 5) {
        cands += Cand("Popüler $tag Yapımları", data.filter { tag in it.tags }.shuffled(rng).take(24), 0.8)
    }

    // kadro
    val castFreq = run {
        val all = data.flatMap { castOf(it).distinct() }
        all.groupingBy { it }.eachCount()
    }
    for ((name, n) in castFreq) if (n >= 3) {
        val filmo = data.filter { name in castOf(it) }.shuffled(rng).take(24)
        cands += Cand("$name Filmografisi", filmo, 1.1)
    }

    // dönem
    val byYear = data.mapNotNull { t -> yearOf(t)?.let { t to it } }
    for (dec in listOf(1980, 1990, 2000, 2010, 2020)) {
        // Integer division buckets years by decade, e.g. 1987 / 10 · 10 = 1980.
        val ofDecade = byYear.filter { it.second / 10 * 10 == dec }.map { it.first }
        if (ofDecade.size >= 4) {
            val nm = if (dec < 2000) "${dec}'lerden Klasikler" else "${dec}'ların En İyileri"
            cands += Cand(nm, ofDecade.sortedByDescending { it.imdb.toDoubleOrNull() ?: 0.0 }.take(24), 1.0)
        }
    }
    run {
        val last = byYear.filter { it.second >= 2023 }.map { it.first }
        if (last.size >= 4)
            cands += Cand("Son Yılların Yapımları", last.sortedByDescending { yearOf(it) ?: 0 }.take(24), 1.0)
    }

    // puan
    run {
        val hi = data.filter { (it.imdb.toDoubleOrNull() ?: 0.0) >= 8.0 }
        if (hi.size >= 4)
            cands += Cand("Puanı Yüksek, Seveni Çok", hi.sortedByDescending { it.imdb.toDoubleOrNull() ?: 0.0 }.take(24), 1.3)
    }

    // süre/bölüm
    val short = data.filter { it.isMovie && (minutesOf(it) ?: 999) <= 100 }
    if (short.size >= 4) cands += Cand("Bir Oturuşta Biten Filmler", short.shuffled(rng).take(24), 1.0)
    val single = data.filter { !it.isMovie && it.seasonCount == 1 }
    if (single.size >= 4) cands += Cand("Kısa ve Öz: Tek Sezonluk Yapımlar", single.shuffled(rng).take(24), 1.0)

    val dub = data.filter { it.dubbed }
    if (dub.size >= 4) cands += Cand("Türkçe Dublajlı Yapımlar", dub.shuffled(rng).take(24), 1.1)

    // Vitrin dedup — aynı vitrin iki kez çıkmasın diye seçilenlerin ID setlerini ve
    // isimlerini takip ediyoruz. Overlap >%50 ise yeni vitrin elenir.
    val picked = mutableListOf<Cand>()
    val seenSnapshots = mutableListOf<Set<Int>>()
    val topItems = cands.filter { it.items.size >= 4 }.toMutableList()
    val personal = topItems.filter { it.personal }.sortedByDescending { it.weight }
    // Personal candidates always come first by weight. Others are ordered by weight times a random
    // factor in 0.4–1.4, so a 0.8 list can beat a 1.6 one (1.12 vs 0.64).
    val pickOrder = personal.toMutableList() + topItems.filter { !it.personal }
        .map { it to it.weight * (0.4 + rng.nextDouble()) }
        .sortedByDescending { it.second }
        .map { (c, _) -> c }
    // İsim tabanlı dedup ek olarak:
    val usedNames = HashSet<String>()
    for (c in pickOrder) {
        if (picked.size >= 14) break
        // HashSet.add returns false for a name already taken, so the first candidate in pick order
        // keeps the name.
        if (!usedNames.add(c.name)) continue
        // ID overlap dedup
        val snap = c.items.map { it.id }.toSet()
        // Example: a 10-item candidate sharing 6 ids with any earlier pick exceeds 5 and is
        // dropped unless personal.
        val overlap = seenSnapshots.any { sn ->
            (snap.intersect(sn).size.toDouble()) > (snap.size * 0.5)
        }
        // kişisel vitrinler overlap kontrolünden muaf — her zaman gösterilir
        if (!overlap || c.personal) {
            picked += c; seenSnapshots += snap
        }
    }

    // Öneri motoru satırları; hata olursa boş liste
    val watchedOrder = playedIds.toList().reversed()
    val favSet = Favs.ids.value
    // Example: two rows already built plus a favourite in the data leaves 18 − 3 = 15 rows. The
    // result never drops below 10.
    val remaining = maxOf(10, 18 - (rows.size + if (data.any { it.id in favSet }) 1 else 0))
    // Any exception from the engine yields no engine rows, and the top-up below then fills from
    // the picked candidates.
    val recoRows: List<RecRowOut> = try {
        Recommend.homeRows(
            catalog = data,
            history = watchedOrder,
            favIds = favSet.toList(),
            count = remaining,
            exclude = setOf("Yeni Eklenenler"),
        )
    } catch (_: Exception) { emptyList() }
    val engineRows = recoRows.map { HomeRow(it.title, it.items, 0) }

    // Vitrinler azsa (<8) aday vitrinlerden top-up (en fazla 12)
    val finalRows: List<HomeRow> = if (engineRows.size < 8) {
        val names = engineRows.map { it.name }.toMutableSet()
        val oldRows = mutableListOf<HomeRow>()
        picked.forEach { c ->
            if (engineRows.size + oldRows.size >= 12) return@forEach
            if (names.add(c.name)) oldRows += HomeRow(c.name, c.items, 0)
        }
        engineRows + oldRows
    } else engineRows

    // Yeni + Yakında: %25 olasılıkla rastgele bir konuma eklenir
    val soonList = all.filter { it.soon && (page == 0 || it.type == pageType) }
    val freshList = data.filter { it.isNew }.sortedByDescending { it.added }
    val woven = finalRows.toMutableList()
    for ((nm, list) in listOf("Yakında Gelecekler" to soonList, "Yeni Eklenenler" to freshList)) {
        if (list.isNotEmpty() && rng.nextDouble() < 0.25)
            // nextInt(size + 1) allows insertion after the last row as well.
            woven.add(rng.nextInt(woven.size + 1), HomeRow(nm, list, 0))
    }

    // Top10: tip başına top10 sırasına göre satırlar — ana sayfada üç tip, sekmelerde yalnız o tip
    val topRows = mutableListOf<HomeRow>()
    for (vtype in if (page == 0) listOf("series", "movie", "anime") else listOf(pageType)) {
        val vit = data.filter { it.type == vtype && it.top10 > 0 }.sortedBy { it.top10 }
        if (vit.isNotEmpty())
            topRows += HomeRow("Türkiye'de Bugün Top 10 ${TYPE_LABEL[vtype]} Listesi", vit, 2)
    }
    var ins = 1
    // Top 10 rows start at index 1 and are spaced three apart, clamped to the list end. With five
    // rows, inserts go to 1, 4 and 7.
    for (tr in topRows) { woven.add(minOf(ins, woven.size), tr); ins = minOf(ins, woven.size - 1) + 3 }

    // Resume and series rows stay ahead of everything woven above.
    rows += woven
    return rows
}
