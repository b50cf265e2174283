// Stand-in for MPAndroidChart, which no registry serves: the real names, only the members the app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    // The real axis adds these percentages above and below the data; the app sets the limits itself.
    public void setSpaceTop(float percent) {
    }

    public void setSpaceBottom(float percent) {
    }
}
