// Stand-in for the CardDrawerLayout library (com.rupins.drawercardbehaviour): an androidx DrawerLayout
// whose card-style setters keep their values per drawer gravity. The scrim colour and the drawer
// elevation are applied through DrawerLayout; the main view's scale, elevation and corner radius are
// only kept (the card animation is not reproduced).
package com.rupins.drawercardbehaviour;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashMap;
import java.util.Map;

public class CardDrawerLayout extends DrawerLayout {
    private final Map<Integer, Settings> settings = new HashMap<>();

    public CardDrawerLayout(Context context) {
        super(context);
    }

    public CardDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Settings settingsFor(int gravity) {
        Settings s = settings.get(gravity);
        if (s == null) {
            s = new Settings();
            settings.put(gravity, s);
        }
        return s;
    }

    public void useCustomBehavior(int gravity) {
        settingsFor(gravity).custom = true;
    }

    public void setViewScale(int gravity, float scale) {
        settingsFor(gravity).viewScale = scale;
    }

    public void setViewElevation(int gravity, float elevation) {
        settingsFor(gravity).viewElevation = elevation;
    }

    public void setViewScrimColor(int gravity, int color) {
        settingsFor(gravity).scrimColor = color;
        setScrimColor(color);
    }

    public void setDrawerElevation(int gravity, float elevation) {
        settingsFor(gravity).drawerElevation = elevation;
        setDrawerElevation(elevation);
    }

    public void setRadius(int gravity, float radius) {
        settingsFor(gravity).radius = radius;
    }

    private static final class Settings {
        boolean custom;
        float viewScale = 1f;
        float viewElevation;
        int scrimColor;
        float drawerElevation;
        float radius;
    }
}
