/*
 * Comparator used to sort Core.Notif values by their date.
 */
package tv.lanvevio.vipn

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders notifications newest first.
class NotifsDateComparator : Comparator<Core.Notif> {

    override fun compare(p0: Core.Notif, p1: Core.Notif): Int {
        // Passing p1 before p0 inverts natural order, so later dates sort earlier.
        return compareValues(p1.date, p0.date)
    }
}
