/*
 * Store keeps in-memory catalogs keyed by a kind string. set builds a Kind from a category JSON
 * array and an item list, then replays the JSON rows recorded in rec through mergeRecent, so a
 * reload keeps rows gathered earlier. list filters by category and normalized search terms, sorts
 * with sortList and returns one page. Unsearched sorted lists are cached in lc and checked against
 * rev and the item count. Every instance method is synchronized on the Store, so k, rec and each
 * Kind's mutable lists share one lock.
 */
package tv.lanvevio.vipn

import java.text.Collator
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Store {
    class Kind(
        val items: ArrayList<Item>,
        val cats: ArrayList<Cat>,
        val byId: HashMap<Int, Item>
    ) {
        // تُبطَل الذاكرة المؤقتة عند أي إضافة (تُعدّ rev)
        var rev = 0
        /**
         * Maps a "sort|cat" key to (rev, item count, sorted list); an entry is reused only while
         * both numbers still match.
         */
        val lc = HashMap<String, Triple<Int, Int, List<Item>>>()
    }
    val k = HashMap<String, Kind>()
    // سجلّ الصفوف لكل نوع: id → كائن JSON. يُعاد دمجه بعد كل set
    val rec = HashMap<String, HashMap<Int, JSONObject>>()

    @Synchronized
    fun set(kind: String, cats: JSONArray, items: List<Item>) {
        // Items with id 0 are dropped here, just as mergeRecent skips rows with id 0.
        val clean = items.filter { it.id != 0 }
        val counts = clean.groupingBy { it.cat }.eachCount()
        val outCats = ArrayList<Cat>()
        for (i in 0 until cats.length()) {
            val c = cats.optJSONObject(i) ?: continue
            val id = c.optString("category_id")
            val cnt = counts[id] ?: 0
            // A category is kept only when at least one item uses it, so an entry with 3 matching
            // items becomes Cat(id, name, 3); a repeated entry in cats is added again.
            if (cnt > 0) outCats.add(Cat(id, c.optString("category_name"), cnt))
        }
        val byId = HashMap<Int, Item>(clean.size * 2)
        for (it in clean) byId[it.id] = it
        k[kind] = Kind(ArrayList(clean), outCats, byId)
        // إعادة التحميل لا تُسقط التراكم: ادمج ما جُمع سابقاً
        val old = rec[kind]
        // byId already holds the new items, so replayed rows with matching ids only raise added
        // when their recorded timestamp is larger.
        if (old != null) mergeRecent(kind, old.values.toList())
    }

    // يدمج صفوف JSON في القسم: يضيف الجديد ويحدّث وقت الإضافة، ويعيد true إن تغيّر شيء
    @Synchronized
    fun mergeRecent(kind: String, rows: List<JSONObject>): Boolean {
        val store = k[kind] ?: return false
        val buf = rec.getOrPut(kind) { HashMap() }
        var added = false
        for (j in rows) {
            // Rows with a missing or non-numeric id are skipped without being recorded in buf.
            val id = j.optString("id").toIntOrNull() ?: continue
            if (id == 0) continue
            val ts = j.optString("added").toLongOrNull() ?: 0L
            // The latest row for each id is recorded even when the store itself does not change.
            buf[id] = j
            val it = store.byId[id]
            if (it == null) {
                val item = Item(id, j.optString("name"), j.optString("icon"), j.optString("rating"),
                    j.optString("cat"), ts, year = j.optString("year"))
                store.items.add(item)
                store.byId[id] = item
                // An item whose category has no Cat is still added, but no count is raised.
                store.cats.find { it.id == item.cat }?.let { c -> c.count = c.count + 1 }
                added = true
            } else if (ts > it.added) {
                it.added = ts
                added = true
            }
        }
        // Raising rev makes every cached list in lc for this kind stale.
        if (added) store.rev++
        return added
    }

    @Synchronized fun has(kind: String) = k.containsKey(kind)
    @Synchronized fun count(kind: String) = k[kind]?.items?.size ?: 0
    @Synchronized fun cats(kind: String): List<Cat> = k[kind]?.cats ?: emptyList()
    @Synchronized fun get(kind: String, id: Int): Item? = k[kind]?.byId?.get(id)

    companion object {
        private val DIAC = Regex("[\u064b-\u065f\u0670\u0640]")    // تشكيل/تطويل
        private val NONW = Regex("[^\\p{L}\\p{N}]+")
        // "الاسم 2024" أو "الاسم (2024)" — لاستخراج السنة من العنوان
        private val NAMEYEAR = Regex("(?:\\(|[-\\s])((?:19|20)\\d{2})\\)?\\s*$")

        // تطبيع عربي موحّد
        fun norm(s: String?) = (s ?: "").lowercase()
            .replace(DIAC, "").replace('إ','ا').replace('أ','ا')
            .replace('آ','ا').replace('ٱ','ا').replace('ى','ي').replace('ة','ه')
            .replace(NONW, " ").trim()

        // ترتيب عربي يتجاهل التشكيل وحالة الأحرف
        private val collator: Collator by lazy {
            Collator.getInstance(Locale("ar")).apply { strength = Collator.PRIMARY }
        }

        fun yearNum(i: Item) =
            i.year.toIntOrNull() ?: NAMEYEAR.find(i.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // A rating that is non-numeric or outside 0 to 10 counts as 0.0.
        fun rateNum(i: Item) = i.rating.toDoubleOrNull()?.takeIf { it in 0.0..10.0 } ?: 0.0

        fun sortList(a: List<Item>, how: String?): List<Item> = when (how) {
            "rating" -> a.sortedWith(compareByDescending<Item> { rateNum(it) }.thenByDescending { it.added })
            "new" -> a.sortedByDescending { it.added }
            "year" -> a.sortedWith(compareByDescending<Item> { yearNum(it) }.thenByDescending { it.added })
            "az", "name" -> a.sortedWith { x, y -> collator.compare(x.name, y.name) }
            "za" -> a.sortedWith { x, y -> collator.compare(y.name, x.name) }
            else -> a
        }
    }

    class Page(val total: Int, val items: List<Item>)

    @Synchronized
    fun list(kind: String, cat: String? = null, sort: String? = null, q: String? = null,
             page: Int = 1, size: Int = 60): Page {
        val store = k[kind] ?: return Page(0, emptyList())
        var a: List<Item> = store.items
        if (cat != null && cat != "all") a = a.filter { it.cat == cat }

        val nq = norm(q)
        val res = if (nq.isNotEmpty()) {
            val terms = nq.split(' ')
            // Every space-separated term must be contained in it.n, and search results are not
            // cached.
            sortList(a.filter { terms.all { t -> it.n.contains(t) } }, sort)
        } else {
            // نسخة مرتّبة مخزّنة، مفتاحها ترتيب+فئة. تُبطَل بتغيّر rev أو عدد العناصر
            val key = (sort ?: "") + "|" + (cat ?: "all")
            val hit = store.lc[key]
            if (hit != null && hit.first == store.rev && hit.second == store.items.size) hit.third
            else sortList(a, sort).also { store.lc[key] = Triple(store.rev, store.items.size, it) }
        }
        val size2 = size.coerceIn(1, 500)
        /**
         * Example: page 3 with size 60 gives from 120. This is capped at res.size, so pages past
         * the end are empty, and a page of 0 or less acts as page 1.
         */
        val from = ((page.coerceAtLeast(1) - 1) * size2).coerceAtMost(res.size)
        val to = (from + size2).coerceAtMost(res.size)
        return Page(res.size, res.subList(from, to).toList())  // نسخة مستقلة عن القائمة الأصلية
    }
}
