package org.vaadin.addons.thshsh.progress;

import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;

import java.io.Serializable;

/**
 * Subclasses decide how increments and the maximum are tracked; this class only routes message
 * text to the UI.
 */
public abstract class ProgressReporter {

	protected HasText message;

	protected UI ui;

	/**
	 * @param ui      The {@link UI} object used to apply message updates.
	 * 
	 * @param message A {@link HasText} object that is to be set to the provided
	 *                messages.
	 */
	public ProgressReporter(UI ui, HasText message) {
		this.ui = ui;
		this.message = message;
	}

	/**
	 * Increment the progress by the given value.
	 * 
	 * @param value The amount to add.
	 */
	abstract public void increment(double value);

	/**
	 * Increment the progress by the given value and display the given message.
	 * 
	 * @param value   The amount to add.
	 * 
	 * @param message The message to display.
	 */
	abstract public void increment(double value, String message);

	/**
	 * Increments the max of the progress.
	 * 
	 * @param max The amount to add to the maximum.
	 */
	abstract public void incrementMax(double max);

	/**
	 * Set the message on the {@link HasText} object through the {@link UI}.
	 * Null messages are ignored.
	 * 
	 * @param message The message to set.
	 */
	public void message(String message) {
		// A null message leaves the current text unchanged instead of clearing it.
		if (message != null) {
			// UI.access runs the update under the session lock, so background threads can report
			// progress. The intersection cast makes the lambda Serializable as well as a Command,
			// letting it survive session serialization.
			ui.access((Command & Serializable) () -> this.message.setText(message));
		}
	}

}
