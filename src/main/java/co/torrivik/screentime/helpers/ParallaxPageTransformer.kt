package co.torrivik.screentime.helpers

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager

/**
 * Parallax for the intro pages: while a page slides, its content moves at half the speed of the
 * page. Pages wholly off screen (position beyond -1..1) get their content back in place.
 */
class ParallaxPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val offset = if (position < -1 || position > 1) 0f else -position * page.width / 2
        if (page is ViewGroup) {
            for (i in 0 until page.childCount) page.getChildAt(i).translationX = offset
        }
    }
}
