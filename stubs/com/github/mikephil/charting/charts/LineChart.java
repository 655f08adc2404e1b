// Stand-in for MPAndroidChart's LineChart (not on Maven Central): only the type, as nothing calls it.
package com.github.mikephil.charting.charts;

public class LineChart {
}
