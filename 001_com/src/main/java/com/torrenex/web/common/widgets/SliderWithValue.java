/*
 * Slider with a label beside it that shows the current value as a whole number. The label is
 * refreshed on each value change, whenever the slider is resized, and directly in setValue. The
 * slider takes the spare width.
 */
package com.torrenex.web.common.widgets;

import com.welneria.vaadin.sizereporter.ComponentResizeListener;
import com.welneria.vaadin.sizereporter.SizeReporter;
import com.torrenex.web.common.UiUtils;
import com.vaadin.data.HasValue;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Slider;

import java.io.Serializable;

public class SliderWithValue extends HorizontalLayout {

	private Label valueLabel = new Label("0");

	private Slider slider;

	public SliderWithValue(String caption, int minValue, int maxValue) {
		super();
		this.slider = new Slider(caption, minValue, maxValue);
		slider.setWidth("15em");
		// The double value is cut down to an int, so 3.7 is shown as 3.
		slider.addValueChangeListener((HasValue.ValueChangeListener<Double> & Serializable) (e) -> updateLabel(e.getValue().intValue()));
		setValue(minValue);
		new SizeReporter(slider).addResizeListener((ComponentResizeListener & Serializable) (e) -> updateLabel(this.slider.getValue().intValue()));
		UiUtils.addCentered(slider, this);
		setExpandRatio(slider, 1.0f);
		UiUtils.addCentered(valueLabel, this);
	}

	private void updateLabel(int newValue) {
		valueLabel.setValue(String.valueOf(newValue));
	}

	public int getValue() {
		return slider.getValue().intValue();
	}

	public void setValue(int newValue) {
		// A value outside minValue..maxValue throws ValueOutOfBoundsException before the label
		// update. It is only printed, and the label is left unchanged.
		try {
			this.slider.setValue((double) newValue);
			updateLabel(newValue);
		}
		catch (Slider.ValueOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

}
