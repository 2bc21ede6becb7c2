/*
 * Mutable data class of a name string and two Long values, all defaulting to empty or zero.
 */
package co.torrivik.screentime.models

data class AutoCheckApp(var pckName: String = "", var appUsedInMillis: Long = 0, var removeStartTime: Long = 0)
