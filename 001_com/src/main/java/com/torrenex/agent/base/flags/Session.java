/*
 * Marker interface adding no members to InterceptionContext.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.interception.InterceptionContext;

public interface Session extends InterceptionContext {
}
