package tv.lanvevio.vipn

/** A catalogue category and how many items it holds. */
class Cat(val id: String, val name: String, var count: Int)
