package co.torrivik.screentime

/**
 * The two buttons of PublicMethod.alertWithActions.
 */
interface YesNoInteface {
    fun onYesPress()
    fun onNoPress()
}
