/*
 * Immutable holder pairing a Core.Ep with sn, a next flag and a Long pos.
 */
package tv.lanvevio.vipn

internal class Smart(val e: Core.Ep, val sn: String, val next: Boolean, val pos: Long)
