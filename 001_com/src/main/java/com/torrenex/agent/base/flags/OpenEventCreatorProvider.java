package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.interception2.DataRecorder;

/**
 * A probe that builds the open events of its control objects itself.
 */
public interface OpenEventCreatorProvider {
    DataRecorder.CreationInfoSource getOpenEventCreator();
}
