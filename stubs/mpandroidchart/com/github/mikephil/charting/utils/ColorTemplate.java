// Stand-in for MPAndroidChart (com.github.mikephil.charting): colour helpers; rgb turns "#rrggbb" into
// an opaque colour int.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    public static int rgb(String hex) {
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        return 0xFF000000 | Integer.parseInt(digits, 16);
    }
}
