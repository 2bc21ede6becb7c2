/*
 * Base activity that locks every subclass, such as Intro, to portrait orientation right after the
 * standard onCreate.
 */
package co.torrivik.screentime

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class MyBaseActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
