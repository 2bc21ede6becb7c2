/*
 * Static helpers for keeping BackgroundService alive, plus a few device queries.
 * restartBackgroundService checks whether the app's serviceNonStoppable process is running and
 * asks ActivityManager to kill it. If that call did not throw, it schedules a foreground start of
 * BackgroundService and a WeeklyNotifyService job 50 ms later. The process checks walk
 * getRunningAppProcesses and match names against getServicename, ignoring case. The other helpers
 * read package info and display metrics.
 */
package co.torrivik.screentime.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * Shared with BackgroundService, which posts its foreground notification under this id and
     * channel.
     */
    final static int FOREGROUND_NOTIFICATION_ID = 1103;
    final static String NOTIFICATION_CHANNEL_ID = "stayaway_02";

    /**
     * 2 Steps to protect the service from battery optimizers that stop it.
     */
    public static void restartBackgroundService(Context context) {
        try {
            // killServiceIfRun returns false only when the kill call throws, and in that case no
            // restart is scheduled.
            if (killServiceIfRun(context)) {// 1. Kill Service if it exists
                startServiceOn(context); // 2. rebuild Service
            }
        } finally {
            // Runs in finally, so the line is logged even if killServiceIfRun or startServiceOn
            // throws.
            Log.e(">>>>", " I'm trying to start service ");
        }
    }

    /**
     * NameNotFoundException is the only case mapped to false; any other exception propagates to
     * the caller.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private static boolean killServiceIfRun(Context context) {
        if (!isMyServiceRunning(context)) {//if service is not running then we don't need to kill it
            return true; //service not running then return true
        }
        try {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.killBackgroundProcesses(getServicename(context));
            }
            // Also returns true when activityManager is null and nothing was killed.
            return true;
        } catch (Exception e) {
            Log.e(">>>>", "killServiceIfRun error: " + e.toString());
            return false;
        }
    }

    private static boolean isServiceInCache(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            if (activityManager.getRunningAppProcesses() != null && activityManager.getRunningAppProcesses().size() > 0) {
                for (final ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                    if (process.processName != null) {
                        if (process.processName.equalsIgnoreCase(getServicename(context))) {
                            if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {// process found with an importance other than IMPORTANCE_SERVICE
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static void startServiceOn(final Context context) {
        // A new single-thread executor on each call, so each restart request gets its own timer
        // thread.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

        // The task runs on the executor's thread about 50 ms after scheduling, not on the caller's
        // thread.
        executor.schedule(() -> {
            try {
                ContextCompat.startForegroundService(context, new Intent(context, BackgroundService.class));
                // Each restart also enqueues WeeklyNotifyService with the extra type set to start.
                WeeklyNotifyService.Companion.enqueueWork(context, new Intent().putExtra("type", "start"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 50, TimeUnit.MILLISECONDS);
        // The scheduled start still runs; the executor's thread ends after it.
        executor.shutdown();
    }

    /**
     * A null manager, a null process list or an empty process list all give false.
     */
    private static boolean isMyServiceRunning(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            if (activityManager.getRunningAppProcesses() != null && activityManager.getRunningAppProcesses().size() > 0) {
                for (final ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                    if (process != null) {
                        if (process.processName != null) {
                            if (process.processName.equalsIgnoreCase(getServicename(context))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static int getScreenWidth() {
        // Uses the system Resources, so the width comes from the default display metrics and not
        // from any given context.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by densityDpi / 160; for example, 320 px on a 320 dpi screen gives 320 / 2.0 =
        // 160 dp.
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Name of the service process, built from the package name.
     */
    private static String getServicename(Context context) {
        // For example, package co.torrivik.screentime gives
        // co.torrivik.screentime:serviceNonStoppable.
        return context.getPackageName() + ":serviceNonStoppable";
    }


}
