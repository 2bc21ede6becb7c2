/*
 * Receives average and total time values, and separately the finished chart bitmap.
 */
package co.torrivik.screentime.helpers

import android.graphics.Bitmap

interface OnChartPreparedListener {
    fun onAverageUsageCalculated(averageTime: Long, totalTime: Long)
    fun onChartBitmapGenerated(bitmap: Bitmap)
}
