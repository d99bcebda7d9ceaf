/*
 * Tree node for one custom telemetry, registered under the TelemetryView class with a key made of
 * the identifier's type name followed by its name and labelled with the name; createView opens a
 * CustomTelemetryView for the same identifier.
 */
package com.torrenex.web.views.data.telemetry;

import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.ViewNode;
import com.torrenex.web.views.data.common.DataView;

public class CustomTelemetryNode extends ViewNode {

	private CustomTelemetryNodeIdentifier identifier;

	public CustomTelemetryNode(CustomTelemetryNodeIdentifier identifier) {
		super(TelemetryView.class, identifier.getType().name() + identifier.getName(), identifier.getName());
		this.identifier = identifier;
	}

	public CustomTelemetryNodeIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public DataView createView(DataViewContext context) throws Exception {
		return new CustomTelemetryView(identifier, context);
	}

}
