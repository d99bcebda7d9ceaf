/*
 * Form for thread dump actions that uses only the inherited artifact fields and supplies its type
 * name.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.ThreadDumpAction;

public class ThreadDumpForm extends ArtifactActionForm<ThreadDumpAction> {

    @Override
    public String getTypeName() {
        return "thread dump";
    }


}
