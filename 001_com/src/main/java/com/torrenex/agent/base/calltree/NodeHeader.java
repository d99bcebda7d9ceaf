/*
 * Writes and reads the fixed header in front of a call tree node: an event kind code, an item
 * count, a child count and a boolean flag. Both writeHeader overloads emit these four fields in
 * that order. A null argument writes DURATION_ONLY with two zeros and false. The reading
 * constructor reads the boolean only for stream version 32 and above.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.event.EventType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NodeHeader {
	private EventType type;
	private int itemCount;
	private int childCount;
	private boolean flag;

	public static void writeHeader(ProbeDescriptor metaData, DataOutput scos) throws IOException {
		if (metaData == null) {
			scos.writeInt(StateDefinition.kindToCode(EventType.DURATION_ONLY));
			scos.writeInt(0);
			scos.writeInt(0);
			scos.writeBoolean(false);
		} else {
			scos.writeInt(StateDefinition.kindToCode(metaData.getMeta().getKind()));
			scos.writeInt(metaData.getMeta().getEntries().size());
			// The child-count slot carries the descriptor's attribute count, and the flag carries
			// its expanded state.
			scos.writeInt(metaData.getAttributes().size());
			scos.writeBoolean(metaData.getExpanded());
		}
	}

	/**
	 * Unlike the ProbeDescriptor overload, only the kind and entry count vary here; children are
	 * always 0 and the flag false.
	 */
	public static void writeHeader(StateDefinition meta, DataOutput scos) throws IOException {
		if (meta == null) {
			scos.writeInt(StateDefinition.kindToCode(EventType.DURATION_ONLY));
			scos.writeInt(0);
			scos.writeInt(0);
			scos.writeBoolean(false);
		} else {
			scos.writeInt(StateDefinition.kindToCode(meta.getKind()));
			scos.writeInt(meta.getEntries().size());
			scos.writeInt(0);
			scos.writeBoolean(false);
		}
	}

	public NodeHeader(DataInput scis, int version) throws IOException {
		type = StateDefinition.codeToKind(scis.readInt());
		itemCount = scis.readInt();
		childCount = scis.readInt();

		// Older streams have no flag, so isEnabled reports false for them.
		if (version >= 32) {
			flag = scis.readBoolean();
		}
	}

	public boolean isEnabled() {
		return flag;
	}

	public EventType getType() {
		return type;
	}

	public int getItemCount() {
		return itemCount;
	}

	public int getChildCount() {
		return childCount;
	}
}
