package tv.lanvevio.vipn

import android.view.ViewGroup

// helpers
fun ViewGroup.noClip(): ViewGroup { clipChildren = false; clipToPadding = false; return this }
