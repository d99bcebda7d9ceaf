package org.vaadin.addons.textfieldmultiline;

import java.io.Serializable;

/**
 * TextFieldMultiLine reset button click listener.
 *
 */
public interface ResetButtonClickListener extends Serializable {

	/**
	 * Implementations must be serializable, so anything they hold or capture must be serializable
	 * too.
	 */
	public void resetButtonClicked();

}
