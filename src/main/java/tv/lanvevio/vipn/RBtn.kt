/*
 * Holds one button's views plus its icon size and color. icName starts empty.
 */
package tv.lanvevio.vipn

import android.widget.LinearLayout

class RBtn(
    val box: Box,
    val row: LinearLayout,
    val label: Txt?,
    val icSize: Int,
    val icColor: Int
) {
    var icName: String = ""
}
