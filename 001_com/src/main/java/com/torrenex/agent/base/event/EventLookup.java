/*
 * Source of secondary events keyed by raw call-tree id, queried by collectSecondaryEvents.
 */
package com.torrenex.agent.base.event;

import java.util.List;

public interface EventLookup {
    List listEvents(int callTreeId);
}
