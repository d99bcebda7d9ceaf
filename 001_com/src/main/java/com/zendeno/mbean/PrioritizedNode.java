package com.zendeno.mbean;

/**
 * Marker for nodes that are shared as parents between object names
 * and sorted before other nodes.
 */
public interface PrioritizedNode {
}
