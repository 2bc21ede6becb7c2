// Stand-in for MPAndroidChart (com.github.mikephil.charting): the easing names that animateY takes.
// The stand-in chart does not animate, so only the name the app passes exists.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        Linear
    }
}
