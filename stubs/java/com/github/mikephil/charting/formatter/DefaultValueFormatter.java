// Stand-in for MPAndroidChart, which no registry serves: the real names, only the members the app calls.
package com.github.mikephil.charting.formatter;

public class DefaultValueFormatter implements IValueFormatter {
    // Nothing is drawn, so no value is formatted.
    public DefaultValueFormatter(int digits) {
    }
}
