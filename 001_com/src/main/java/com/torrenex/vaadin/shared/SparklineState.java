package com.torrenex.vaadin.shared;

import java.io.Serializable;

/**
 * What a sparkline cell shows. The field names are the JSON keys the client renderer
 * (SparklineRendererGWT) reads.
 */
public class SparklineState implements Serializable {

    public double[] data = new double[0];
    public int graphWidth;
    public int graphHeight;
    public double displayRangeMin;
    public double displayRangeMax;
    public int pathWidth = 1;
    public boolean valueLabelVisible = true;
    public boolean valueDotVisible = true;
    public boolean normalRangeVisible;
    public double normalRangeMin;
    public double normalRangeMax;
    public boolean averageVisible;
    public boolean minMaxLabelsVisible = true;
    public boolean minMaxDotsVisible = true;
    public String explicitMinLabelValue;
    public String explicitMaxLabelValue;
    public String explicitCurrentLabelValue;
    public String unitLabel;
    public boolean currentValueOnly;
    public boolean hideCurrentValue;
}
