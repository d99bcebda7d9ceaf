package com.torrenex.vaadin.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.Widget;

/**
 * A bar filled to a fraction of the cell width, an optional marked part inside it, and a label.
 */
public class HorizontalBarGWT extends Widget {

    private static final String BASE_STYLE = "v-horizontalbar";

    private final Element bar;
    private final Element change;
    private final Element label;
    private String barStyleName;

    public HorizontalBarGWT() {
        Document document = Document.get();
        Element root = document.createDivElement();
        setElement(root);
        setStylePrimaryName(BASE_STYLE);
        root.getStyle().setProperty("position", "relative");
        bar = document.createDivElement();
        bar.setClassName(BASE_STYLE + "-bar");
        bar.getStyle().setHeight(100, Unit.PCT);
        bar.getStyle().setProperty("position", "absolute");
        root.appendChild(bar);
        change = document.createDivElement();
        change.getStyle().setHeight(100, Unit.PCT);
        change.getStyle().setProperty("float", "right");
        bar.appendChild(change);
        label = document.createSpanElement();
        label.setClassName(BASE_STYLE + "-label");
        label.getStyle().setProperty("position", "relative");
        root.appendChild(label);
    }

    public void setLabel(String text) {
        label.setInnerText(text == null ? "" : text);
    }

    public void setFraction(double fraction) {
        bar.getStyle().setWidth(Math.max(0, Math.min(1, fraction)) * 100, Unit.PCT);
    }

    /** A positive fraction of the bar is marked as increase, a negative one as decrease. */
    public void setChangeFraction(double changeFraction) {
        change.setClassName(BASE_STYLE + (changeFraction < 0 ? "-decrease" : "-increase"));
        change.getStyle().setWidth(Math.min(1, Math.abs(changeFraction)) * 100, Unit.PCT);
    }

    public void setBarStyleName(String styleName) {
        if (barStyleName != null && !barStyleName.isEmpty()) {
            bar.removeClassName(barStyleName);
        }
        barStyleName = styleName;
        if (styleName != null && !styleName.isEmpty()) {
            bar.addClassName(styleName);
        }
    }

    public void setBarColor(String color) {
        if (color == null) {
            bar.getStyle().clearBackgroundColor();
        } else {
            bar.getStyle().setBackgroundColor(color);
        }
    }
}
