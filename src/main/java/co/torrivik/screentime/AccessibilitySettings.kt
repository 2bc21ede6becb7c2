package co.torrivik.screentime

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import co.torrivik.screentime.services.MyAccessibility

/**
 * True when accessibility is on and MyAccessibility is among the enabled services of the secure
 * settings (a ':'-separated list of flattened component names).
 */
fun isAccessibilitySettingsOn(context: Context): Boolean {
    val resolver = context.contentResolver
    if (Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false
    val services = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
    val ours = ComponentName(context, MyAccessibility::class.java)
    return services.split(':').any { ComponentName.unflattenFromString(it) == ours }
}

/**
 * Opens the system accessibility settings; a context other than an activity starts it in a new
 * task.
 */
fun startAccessiblitySettingsActivity(context: Context) {
    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
