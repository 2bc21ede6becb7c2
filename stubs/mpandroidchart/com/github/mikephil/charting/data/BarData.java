// Stand-in for MPAndroidChart (com.github.mikephil.charting): the data sets a bar chart shows, their
// bar width (in x units) and value text colour.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<IBarDataSet>();
    }

    public List<IBarDataSet> getDataSets() {
        return mDataSets;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    /** Sets the value text colour of every data set. */
    public void setValueTextColor(int color) {
        for (IBarDataSet set : mDataSets) {
            if (set != null) {
                set.setValueTextColor(color);
            }
        }
    }
}
