/*
 * Method row whose label is prefixed with the name of its probe type and whose icon is that type's
 * icon. When the payload's type matches no probe type, both fall back: no prefix and no icon.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.agent.probe.Payload;
import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.config.recording.http.ProbeType;
import com.vaadin.server.FontIcon;

public class RecordedMethodItem extends AbstractMethodItem implements IconItem {

	/**
	 * Kept separately because the base field is private, and read only by getIcon.
	 */
	private Payload method;

	public RecordedMethodItem(Payload method, boolean showTypeNames, String className) {
		super(method, showTypeNames, className);
		this.method = method;
	}

	@Override
	public FontIcon getIcon() {
		final ProbeType recordingDescriptor = findRecordingDescriptor(method); 
		// A null icon is returned when the payload type maps to no ProbeType.
		return recordingDescriptor != null ? recordingDescriptor.getIcon() : null; 
	}

	@Override
	protected String formatLabel(Payload invocation, boolean showTypeNames) {
		// Looked up from the parameter because this runs from the base constructor, before the
		// method field is set.
		final ProbeType recordingDescriptor = findRecordingDescriptor(invocation); 
		// A found type gives "<type>: <base label>", so with showTypeNames the type name also
		// appears in brackets at the end.
		String label = recordingDescriptor != null 
				? recordingDescriptor.toString() + ": " + super.formatLabel(invocation, showTypeNames) 
						: super.formatLabel(invocation, showTypeNames);
		return label;
	}

	private ProbeType findRecordingDescriptor(Payload invocation) {
		return ProbeType.forProbeType(invocation.getType());
	}
}
