// Stand-in for MPAndroidChart, which no registry serves: the real names, only the members the app calls.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    // Style and interaction settings: nothing is drawn or touched, so they are not kept.
    public void setEnabled(boolean enabled) {
    }
}
