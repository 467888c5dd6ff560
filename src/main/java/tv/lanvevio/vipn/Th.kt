package tv.lanvevio.vipn

// ===========================================================================
//  Th — تعريف ثيم: الألوان وسلاسل فلاتر CSS
// ===========================================================================
class Th(
    val id: String,
    val name: String,
    val acc: Int,
    val acc2: Int,
    val base: Int,
    val hi: Int,
    val bd: Int,
    val fg: Int,
    val mute: Int,
    val dim: Float,
    val filt: String,          // سلسلة فلاتر CSS
    val lf: String,            // سلسلة فلاتر CSS ثانية
) {
    /**
     * Each helper returns that theme colour with alpha replaced by a (clamped to 0..1). The RGB
     * part is unchanged.
     */
    fun baseA(a: Float) = withA(base, a)
    fun hiA(a: Float) = withA(hi, a)
    fun bdA(a: Float) = withA(bd, a)
    fun accA(a: Float) = withA(acc, a)
    fun acc2A(a: Float) = withA(acc2, a)
}
