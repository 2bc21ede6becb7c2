package co.torrivik.screentime.helpers

import com.github.mikephil.charting.utils.ColorTemplate

/**
 * Helper class containing chart related settings.
 */
class ChartHelper {

    companion object {
        /**
         * Number of apps shown in the chart.
         */
        var NUMBER_OF_APPS_IN_CHART: Int = 3
            /**
             * A private setter means only code inside ChartHelper can change this value.
             */
            private set

        /**
         * First color of the chart.
         */
        var CHART_COLOR_1: String = "#047aff"
            private set

        /**
         * Second color of the chart.
         */
        var CHART_COLOR_2: String = "#4ac1e1"
            private set

        /**
         * Third color of the chart.
         */
        var CHART_COLOR_3: String = "#bbd3dd"
            private set

        /**
         * Fourth color of the chart.
         */
        var CHART_COLOR_4: String = "#dda16b"
            private set

        /**
         * Built once from the four colors above, in that order. Later changes to those strings do
         * not update this array.
         */
        val CHART_COLORS: IntArray = intArrayOf(
            ColorTemplate.rgb(CHART_COLOR_1),
            ColorTemplate.rgb(CHART_COLOR_2),
            ColorTemplate.rgb(CHART_COLOR_3),
            ColorTemplate.rgb(CHART_COLOR_4)
        )
    }
}
