/*
 * Collects app-wide helpers in a companion object: tracker and analytics events, day counting from
 * a millisecond timestamp, a connectivity check, message dialogs routed through openAlertDialog, a
 * yes/no alert, a loader dialog and a page-link chooser based on installed packages. The loader
 * keeps its Dialog and Context in companion fields, so ShowProgressDialog must run before
 * DismissProgress, which closes whatever dialog the last show stored. The message helpers go
 * through openAlertDialog's guard, so they show nothing while another shared dialog is open.
 */
package co.torrivik.screentime.helpers

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Window

import co.torrivik.screentime.R
import co.torrivik.screentime.controllers.App

import com.kochava.base.Tracker

class PublicMethod {

		companion object {

				var NOTIFY_SMALL_WHITE = R.drawable.logo_notify
				/**
				 * Readable anywhere but settable only inside this class.
				 */
				var NOTIFY_ID: String = "stayaway_notify"
						private set
				/**
				 * Set by ShowProgressDialog and read by DismissProgress.
				 */
				var context: Context? = null
				var dialog: Dialog? = null
				fun sendTrackerEvent(type: Int, name: String) {
						Tracker.sendEvent(Tracker.Event(type).setName(name))
				}

				/**
				 * Counts whole days since a timestamp given as a decimal millisecond string,
				 * truncated toward zero: 36 hours ago gives 129600000 / 86400000 = 1. A
				 * non-numeric string throws NumberFormatException, and a future time gives zero or
				 * a negative count.
				 */
				fun dateDiff(from: String): Long {
						val lFrom = java.lang.Long.parseLong(from)
						val now = System.currentTimeMillis()
						return (now - lFrom) / (1000 * 60 * 60 * 24)
				}

				fun sendFirebaseScreen(activity: Activity, screenName: String) {
						// getInstanceAnalytics() is force-unwrapped here and in the two log
						// helpers, so a null instance throws.
						App.application.getInstanceAnalytics()!!.setCurrentScreen(activity, screenName, null)
				}

				/**
				 * Logs "plan_subscribed" with sku set to string and price_string set to both
				 * joined by " || ", so "a" and "b" give "a || b".
				 */
				fun logPlanPurchased(string: String, string2: String) {
						val bundle = Bundle()
						bundle.putString("sku", string)
						bundle.putString("price_string", string + " || " + string2)
						App.application.getInstanceAnalytics()!!.logEvent("plan_subscribed", bundle)
				}

				fun logSimpleEvent(eventName: String?) {
						// A null eventName throws at the !! instead of logging.
						App.application.getInstanceAnalytics()!!.logEvent(eventName!!, Bundle())
				}

				fun getNotifySmall(): Int {
						return NOTIFY_SMALL_WHITE
				}

				/**
				 * Returns true only when an active network exists, is connected and is Wi-Fi or
				 * mobile; no active network or any other type gives false.
				 */
				fun isConnected(context: Context): Boolean {
						val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
						val networkInfo = cm.activeNetworkInfo
						if (networkInfo != null && networkInfo.isConnected) {
								if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
										return networkInfo.isConnected
								} else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
										return networkInfo.isConnected
								}
						}
						return false

				}

				/**
				 * Shows an error-styled alert with a fixed message. The listener has nothing to
				 * do, since the button already closes the dialog, and a null context throws at the
				 * !!.
				 */
				fun showErrorMsg(context: Context?) {
						openAlertDialog(context!!, R.string.error, "Something went wrong!", R.string
								.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
								override fun onDialogButtonClicked(action: Int) {
										if (action == PopupHelper.DIALOG_ACTION_YES) {
												// DO NO THING .. JUST CLOSE IT.
										} else
												if (action == PopupHelper.DIALOG_ACTION_NO) {
												}
								}
						})
				}

				/**
				 * Shows an alert dialog, not a toast; title picks the error, success or plain
				 * style in openAlertDialog.
				 */
				fun showToastOnly(context: Context, msg: String, title: Int) {
						openAlertDialog(context, title, msg, R.string.act_forbiden_app_ok, object :
								OnConfirmDialogClickListener {
								override fun onDialogButtonClicked(action: Int) {
										if (action == PopupHelper.DIALOG_ACTION_YES) {
												// DO NO THING .. JUST CLOSE IT.
										} else if (action == PopupHelper.DIALOG_ACTION_NO) {
										}
								}
						})
				}

				/**
				 * Shows an error-styled alert with the no_internet_connection string.
				 */
				fun showNetworkToast(context: Context) {
						val msg = context.getString(R.string.no_internet_connection)
						openAlertDialog(context, R.string.error, msg, R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
								override fun onDialogButtonClicked(action: Int) {
										if (action == PopupHelper.DIALOG_ACTION_YES) {
												// DO NO THING .. JUST CLOSE IT.
										} else if (action == PopupHelper.DIALOG_ACTION_NO) {
										}
								}
						})
				}

				// Two-button alert: yes calls onYesPress, no calls onNoPress; either closes it.
				fun alertWithActions(activity: Activity, message: String, yes: String, no: String, cancelable: Boolean, listener: co.torrivik.screentime.YesNoInteface) {
						androidx.appcompat.app.AlertDialog.Builder(activity).setMessage(message).setCancelable(cancelable)
								.setPositiveButton(yes) { _, _ -> listener.onYesPress() }.setNegativeButton(no) { _, _ -> listener.onNoPress() }.show()
				}

				/**
				 * Stores mContext for DismissProgress, then shows a non-cancelable, untitled
				 * loader dialog on a transparent window. It returns early if a loader is already
				 * showing or the activity is finishing. Any exception, such as a context that is
				 * not an Activity, is caught and ignored.
				 */
				fun ShowProgressDialog(mContext: Context?) {
						try {
								context =mContext
								if (context != null) {
										if (!(context as Activity).isFinishing) {
												if (dialog != null) {
														if (dialog!!.isShowing) {
																return
														}
												}
												dialog = Dialog(context!!)
												dialog!!.requestWindowFeature(Window
														.FEATURE_NO_TITLE)
												dialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
												dialog!!.setCancelable(false)
												dialog!!.setContentView(R.layout.loader_progress_dialog)
												dialog!!.show()
										}
								}
						} catch (e: Exception) {
						}
				}

				/**
				 * Dismisses the stored loader unless the stored activity is finishing. The dialog
				 * field is kept, and the next ShowProgressDialog replaces it because it is no
				 * longer showing.
				 */
				fun DismissProgress() {
						try {
								if (context != null) {
										if (!(context as Activity).isFinishing) {
												if (dialog != null) {
														dialog!!.dismiss()
												}
										}
								}
						} catch (e: Exception) {
						}

				}


				/**
				 * Returns the app page URI when the first package has a launch intent and a
				 * version code at or above the threshold, or when only the second package has one.
				 * Otherwise, or on any exception, it returns Constants.facebook.
				 */
				fun getFacebookPageURL(context: Context): String {
						val FACEBOOK_URL = Constants.facebook
						val NEW_FB_URL = "fb://page/100000000000000"
						try {
								val packageManager = context.packageManager
								val facebookInstalledIntent = packageManager.getLaunchIntentForPackage("com.facebook.katana")
								val fbLiteInstalledIntent = packageManager.getLaunchIntentForPackage("com.facebook.lite")
								if (facebookInstalledIntent != null) {
										if (packageManager.getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
												return NEW_FB_URL
										} else {
												return FACEBOOK_URL
										}
								} else if (fbLiteInstalledIntent != null) {
										return NEW_FB_URL
								}
						} catch (e: Exception) {
								e.printStackTrace()
						}
						return FACEBOOK_URL
				}

		}


}
