package co.torrivik.screentime

import android.view.View

/**
 * Has no body, so calling it leaves the view unchanged.
 */
fun startAnimation(v: View) {
}
