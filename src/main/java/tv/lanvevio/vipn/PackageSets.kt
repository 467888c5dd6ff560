/*
 * Groups integer live and vod sets, a string series set and an entries count.
 */
package tv.lanvevio.vipn

class PackageSets(
    val live: HashSet<Int>,
    val vod: HashSet<Int>,
    val series: HashSet<String>,
    val entries: Int,
)
