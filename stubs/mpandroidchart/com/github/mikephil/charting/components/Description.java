// Stand-in for MPAndroidChart (com.github.mikephil.charting): the chart's description text, kept
// (the stand-in chart does not draw it).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
