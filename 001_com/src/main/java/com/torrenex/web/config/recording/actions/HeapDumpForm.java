/*
 * Heap dump form where "memory snapshot" names the artifact in the snapshot-name tooltip.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.HeapDumpAction;

public class HeapDumpForm extends ArtifactActionForm<HeapDumpAction> {

	@Override
	public String getTypeName() {
		return "memory snapshot";
	}

}
