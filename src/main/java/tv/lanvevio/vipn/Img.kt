package tv.lanvevio.vipn

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** تحميل الصور (Glide) لكل الشاشات. */
object Img {
    /** Only an http/https address is loaded; anything else from the config reads as "" (no image). */
    fun sec(url: String?): String {
        val u = url?.trim().orEmpty()
        return if (u.startsWith("https://") || u.startsWith("http://")) u else ""
    }

    /** crop fills the view; fallback shows when the address is empty or fails; onFail / onOk after the load. */
    fun load(iv: ImageView, url: String?, crop: Boolean, fallback: Int = 0, onFail: (() -> Unit)? = null,
             fade: Boolean = false, onOk: (() -> Unit)? = null) {
        var rq = Glide.with(iv).load(url?.ifEmpty { null })
        if (crop) rq = rq.centerCrop()
        if (fallback != 0) rq = rq.error(fallback).fallback(fallback)
        if (fade) rq = rq.transition(DrawableTransitionOptions.withCrossFade())
        rq.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                onFail?.invoke(); return false
            }
            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource,
                                         isFirstResource: Boolean): Boolean {
                onOk?.invoke(); return false
            }
        }).into(iv)
    }
}
