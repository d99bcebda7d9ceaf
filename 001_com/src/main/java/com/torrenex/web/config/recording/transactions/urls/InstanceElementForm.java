/*
 * Edits an instance element, whose only field is the inherited getter chain.
 */
package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.naming.InstanceElement;

public class InstanceElementForm extends AbstractGetterForm<InstanceElement> {

	@Override
	protected void createFields() {
		addGetterChainField();
	}
}
