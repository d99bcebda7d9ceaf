/*
 * Draws a small line chart of a number series on a canvas, with caption, current-value, min/max
 * and unit labels laid out in a row beside it. Most setters only store options and data; redraw
 * must be called afterwards to find the min, max and average, set label texts and styles, and
 * paint the chart. redraw stores minValue, yScale and xScale in fields so that toX and toY can map
 * sample indexes and values to pixel positions. Double.MAX_VALUE and Double.MIN_VALUE act as
 * markers for a display range that has not been set.
 */
package com.torrenex.vaadin.client;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;

public class SparklineGWT extends HorizontalPanel {

    private static final double TWO_PI = Math.PI * 2;

    private static final String BASE_STYLE = "v-sparkline";
    private static final String GRAPH_STYLE = BASE_STYLE + "-graph";
    private static final String MINMAX_STYLE = BASE_STYLE + "-minmax";
    private static final String MIN_STYLE = BASE_STYLE + "-min";
    private static final String MAX_STYLE = BASE_STYLE + "-max";
    private static final String VALUE_STYLE = BASE_STYLE + "-value";
    private static final String CAPTION_STYLE = BASE_STYLE + "-caption";
    private static final String PATH_STYLE = BASE_STYLE + "-path";

    private static final int PADDING = 4;
    /**
     * Half the padding goes on each side, so the plotted area is graphWidth - PADDING by
     * graphHeight - PADDING pixels, inset by MARGIN.
     */
    private static final int MARGIN = PADDING / 2;

    private Canvas graphCanvas;
    private int pathWidth = 1;
    /**
     * A min of Double.MAX_VALUE or a max of Double.MIN_VALUE counts as unset, and redraw then uses
     * the data's own min or max instead.
     */
    private double displayRangeMin;
    private double displayRangeMax;
    private double normalRangeMin = Double.MIN_VALUE;
    private double normalRangeMax = Double.MAX_VALUE;

    private double[] data = new double[0];

    private Label maxLabel;
    private Label minLabel;
    private Label valueLabel;
    private Label unitLabel;
    private Label captionLabel;

    private String explicitMaxLabelValue, explicitMinLabelValue, explicitCurrentLabelValue;
    private boolean averageVisible, minMaxDotsVisible, normalRangeVisible, valueDotVisible;
    private int graphHeight;
    private int graphWidth;

    // calculated
    private double minValue;
    /**
     * Pixels per value unit and per sample step; both are set to 1 when there is no data.
     */
    private double yScale;
    private double xScale;

    public SparklineGWT(String caption, int width, int height, double minValue, double maxValue) {
        this.graphWidth = width;
        this.graphHeight = height;
        this.displayRangeMax = maxValue;
        this.displayRangeMin = minValue;

        this.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
        setStylePrimaryName(BASE_STYLE);
        graphCanvas = Canvas.createIfSupported();
        graphCanvas.setStylePrimaryName(GRAPH_STYLE);
        // Children are added in display order: graph, caption, current value, a panel holding max
        // above min, then unit.
        add(graphCanvas);

        captionLabel = new Label(caption);
        captionLabel.setStylePrimaryName(CAPTION_STYLE);
        captionLabel.addStyleName(PATH_STYLE);
        add(captionLabel);

        valueLabel = new Label();
        valueLabel.setStylePrimaryName(VALUE_STYLE);
        add(valueLabel);

        FlowPanel minMaxLabels = new FlowPanel();
        minMaxLabels.setStylePrimaryName(MINMAX_STYLE);
        add(minMaxLabels);

        maxLabel = new Label();
        maxLabel.setStylePrimaryName(MAX_STYLE);
        minMaxLabels.add(maxLabel);

        minLabel = new Label();
        minLabel.setStylePrimaryName(MIN_STYLE);
        minMaxLabels.add(minLabel);

        unitLabel = new Label();
        unitLabel.setStylePrimaryName(VALUE_STYLE);
        add(unitLabel);

    }

    public SparklineGWT(String caption, int width, int height) {
        // Passes the unset markers, so the graph scales to whatever data it is given.
        this(caption, width, height, Double.MAX_VALUE, Double.MIN_VALUE);
    }

    public SparklineGWT(String caption) {
        this(caption, 0, 0);
    }

    public SparklineGWT() {
        this("");
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // Runs after the base attach and keeps the canvas out of the keyboard tab order.
        graphCanvas.setTabIndex(-1);
    }

    public void setCaption(String caption) {
        // A null caption hides the label instead of showing empty text.
        captionLabel.setVisible(caption != null);
        captionLabel.setText(caption);
    }

    // setters

    public void setData(double[] data) {
        this.data = data;
    }

    public void setGraphHeight(int graphHeight) {
        this.graphHeight = graphHeight;
    }

    public void setGraphWidth(int graphWidth) {
        this.graphWidth = graphWidth;
    }

    public void setDisplayRangeMin(double displayRangeMin) {
        this.displayRangeMin = displayRangeMin;
    }

    public void setDisplayRangeMax(double displayRangeMax) {
        this.displayRangeMax = displayRangeMax;
    }

    public void setPathWidth(int pathWidth) {
        this.pathWidth = pathWidth;
    }

    /**
     * Label visibility setters act at once and need no redraw; the unit label is shown and hidden
     * together with the value.
     */
    public void setValueLabelVisible(boolean valueLabelVisible) {
        valueLabel.setVisible(valueLabelVisible);
        unitLabel.setVisible(valueLabelVisible);
    }

    public void setValueDotVisible(boolean valueDotVisible) {
        this.valueDotVisible = valueDotVisible;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel.setText(unitLabel);
    }

    public void setNormalRangeVisible(boolean normalRangeVisible) {
        this.normalRangeVisible = normalRangeVisible;
    }

    public void setNormalRangeMin(double normalRangeMin) {
        this.normalRangeMin = normalRangeMin;
    }

    public void setNormalRangeMax(double normalRangeMax) {
        this.normalRangeMax = normalRangeMax;
    }

    public void setAverageVisible(boolean averageVisible) {
        this.averageVisible = averageVisible;
    }

    public void setMinMaxLabelsVisible(boolean minMaxLabelsVisible) {
        this.minLabel.setVisible(minMaxLabelsVisible);
        this.maxLabel.setVisible(minMaxLabelsVisible);
    }

    public void setMinMaxDotsVisible(boolean minMaxDotsVisible) {
        this.minMaxDotsVisible = minMaxDotsVisible;
    }

    public void setExplicitMaxLabelValue(String explicitMaxLabelValue) {
        this.explicitMaxLabelValue = explicitMaxLabelValue;
    }

    public void setExplicitMinLabelValue(String explicitMinLabelValue) {
        this.explicitMinLabelValue = explicitMinLabelValue;
    }

    public void setExplicitCurrentLabelValue(String explicitCurrentLabelValue) {
        this.explicitCurrentLabelValue = explicitCurrentLabelValue;
    }

    /**
     * Hides the canvas and both min/max labels, leaving caption, value and unit.
     */
    public void setCurrentValueOnly(boolean currentValueOnly) {
        boolean b = !currentValueOnly;
        this.graphCanvas.setVisible(b);
        this.setMinMaxLabelsVisible(b);
    }

    public void setHideCurrentValue(boolean hideCurrentValue) {
        boolean b = !hideCurrentValue;
        this.setValueLabelVisible(b);
    }

    public void redraw() {
        // Double.MIN_VALUE is the smallest positive double, not the most negative, so the max
        // search below also checks for it to make sure the first sample is taken.
        double minValue = Double.MAX_VALUE;
        double maxValue = Double.MIN_VALUE;
        int minIndex = 0;
        int maxIndex = 0;
        this.minValue = minValue;
        double sum = 0;
        // With no data only the scales are reset; labels and the previous drawing are left as they
        // were.
        if (data == null || data.length == 0) {
            xScale = 1;
            yScale = 1;
            return;
        }
        // Walks from the last sample back and replaces only on a strictly larger or smaller value,
        // so ties go to the latest sample; for data [3,5,5] maxIndex is 2.
        for (int ix = data.length - 1; ix >= 0; --ix) {
            double value = data[ix];
            if (maxValue == Double.MIN_VALUE || maxValue < value) {
                maxIndex = ix;
                maxValue = value;
            }
            if (minValue > value) {
                minIndex = ix;
                minValue = value;
            }
            sum += value;
        }
        this.minValue = minValue;

        // With an explicit non-"0" max label but an actual max of 0, the max is pinned to the
        // first sample, which affects both the label style and where the max dot is drawn.
        if (null != explicitMaxLabelValue && !explicitMaxLabelValue.equals("0") && 0 == maxValue) {
            maxIndex = 0;
        }
        if (null != explicitMinLabelValue && !explicitMinLabelValue.equals("0") && 0 == minValue) {
            minIndex = 0;
        }

        this.minLabel.setText(explicitMinLabelValue != null ? explicitMinLabelValue : String.valueOf(minValue));
        // When the min is the latest sample, the min label takes the current-value style instead.
        if ((data.length - 1) == minIndex) {
            this.minLabel.setStylePrimaryName(VALUE_STYLE);
        } else {
            this.minLabel.setStylePrimaryName(MIN_STYLE);
        }
        this.maxLabel.setText(explicitMaxLabelValue != null ? explicitMaxLabelValue
                : (maxValue > Double.MIN_VALUE ? String.valueOf(maxValue) : "0"));
        if ((data.length - 1) == maxIndex) {
            this.maxLabel.setStylePrimaryName(VALUE_STYLE);
        } else {
            this.maxLabel.setStylePrimaryName(MAX_STYLE);
        }
        valueLabel.setText(explicitCurrentLabelValue != null ? explicitCurrentLabelValue : String
                .valueOf(data[data.length - 1]));

        // Resolves the unset markers; for data [2,6,4] with no display range set, the range is 2
        // to 6.
        double displayRangeMin = this.displayRangeMin < Double.MAX_VALUE ? this.displayRangeMin : minValue;
        double displayRangeMax = this.displayRangeMax > Double.MIN_VALUE ? this.displayRangeMax : maxValue;
        // Setting the coordinate space size resets the canvas, and clearRect then wipes it again
        // using its on-screen size.
        graphCanvas.setCoordinateSpaceHeight(graphHeight);
        graphCanvas.setCoordinateSpaceWidth(graphWidth);
        Context2d context2d = graphCanvas.getContext2d();
        context2d.clearRect(0, 0, graphCanvas.getOffsetWidth(), graphCanvas.getOffsetHeight());
        context2d.setStrokeStyle(lineColor());
        context2d.setLineWidth(pathWidth);
        // With graphHeight 24 and range 2 to 6 this gives (24 - 4) / 4 = 5 pixels per unit.
        yScale = (graphHeight - PADDING) / (displayRangeMax - displayRangeMin);
        // With graphWidth 44 and 3 samples this gives 40 / 2 = 20 pixels between samples.
        xScale = (double) (graphWidth - PADDING) / (data.length - 1);
        double avg = sum / (double) data.length;

        // The average line and the normal-range band are painted before the data path, so the path
        // is drawn over them.
        if (averageVisible) {
            context2d.setStrokeStyle(averageColor());
            context2d.beginPath();
            context2d.moveTo(0, toY(avg));
            context2d.lineTo(graphWidth, toY(avg));
            context2d.stroke();
        }
        if (normalRangeVisible) {
            context2d.setFillStyle(normalRangeColor());
            // The band's top edge is at normalRangeMax, and its height is the range in pixels, so
            // it reaches down to normalRangeMin.
            context2d.fillRect(0, toY(normalRangeMax), graphWidth, (int) ((normalRangeMax - normalRangeMin) * yScale));
        }
        // The stroke colour is set again because drawing the average line changed it.
        context2d.setStrokeStyle(lineColor());
        context2d.beginPath();
        context2d.moveTo(toX(0), toY(data[0]));
        for (int ix = 1; ix < data.length; ++ix) {
            context2d.lineTo(toX(ix), toY(data[ix]));
        }
        context2d.stroke();

        // Dots come last so they sit on top of the line.
        if (valueDotVisible) {
            drawDot(context2d, data.length - 1, data[data.length - 1], valueDotColor());
        }

        if (minMaxDotsVisible) {
            drawDot(context2d, minIndex, minValue, minMaxDotColor());
            drawDot(context2d, maxIndex, maxValue, maxDotColor());
        }
    }
    
    private String normalRangeColor(){
        return "#ddd";
    }

    private String minMaxDotColor() {
        return lineColor();
    }

    private String maxDotColor() {
        return lineColor();
    }

    private String valueDotColor() {
        return "#69f";
    }

    private String averageColor() {
        return "#aaa";
    }

    private String lineColor() {
        return "#999";
    }

    /**
     * Fills a circle of radius 1 pixel centred on the sample's mapped point.
     */
    private void drawDot(Context2d canvas, int ix1, double value, String color) {
        canvas.beginPath();
        canvas.setFillStyle(color);
        canvas.moveTo(toX(ix1), toY(value));
        canvas.arc(toX(ix1), toY(value), 1, 0, TWO_PI);
        canvas.fill();
    }

    /**
     * Flips the axis because canvas y grows downward; with range 2 to 6, yScale 5 and height 24,
     * the value 6 maps to 24 - 20 - 2 = 2 and the value 2 maps to 22.
     */
    private int toY(double value) {
        int result = (int) ((value - (displayRangeMin < Double.MAX_VALUE ? displayRangeMin : minValue)) * yScale);
        return graphHeight - result - MARGIN;
    }

    /**
     * Sample index 2 at xScale 20 lands at 40 + 2 = 42.
     */
    private int toX(double ix) {
        return (int) (ix * xScale) + MARGIN;
    }

}
