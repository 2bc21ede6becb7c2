package co.torrivik.screentime

import android.view.View

/**
 * Has no body, so calling it leaves the view unchanged.
 */
fun startAnimation(v: View) {
}

// The same as startAnimation(v), called on the view (its own JVM name: both take one View there).
@JvmName("startAnimationOnView") fun View.startAnimation() = startAnimation(this)
