/*
 * Loads an image into an ImageView through Glide, from either a URL string or a ready Drawable;
 * both functions handle the optional placeholder the same way.
 */
package co.torrivik.screentime.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

fun loadPicture(url: String, holder: ImageView, context: Context, placeholder: Int? = null) {
    Glide.with(context)
        .load(url)
        .apply {
            // Options are added only when a placeholder resource id is given: that drawable shows
            // while loading, with center and circle crops. With no id, Glide's defaults apply.
            if (placeholder != null) {
                apply(
                    RequestOptions()
                        .placeholder(ContextCompat.getDrawable(context, placeholder))
                        .centerCrop()
                        .circleCrop()
                )
            }
        }.into(holder)
}

fun loadDrawable(drawable: Drawable, holder: ImageView, context: Context, placeholder: Int? = null) {
    Glide.with(context)
        .load(drawable)
        .apply {
            if (placeholder != null) {
                apply(
                    RequestOptions()
                        .placeholder(ContextCompat.getDrawable(context, placeholder))
                        .centerCrop()
                        .circleCrop()
                )
            }
        }.into(holder)
}
