/*
 * Holds a category's kind, id, name, optional count and sort.
 */
package tv.lanvevio.vipn

class CatRef(val kind: String, val id: String, val name: String, val count: Int?, val sort: String? = null)
