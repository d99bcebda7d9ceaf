package com.torrenex.agent.base.util;

/**
 * Base class for loaded script instances.
 */
public abstract class ScriptHandle {
}
