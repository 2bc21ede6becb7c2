// Stand-in for MPAndroidChart (com.github.mikephil.charting): the chart's legend; only its on/off
// switch is kept (the stand-in chart draws no legend).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
