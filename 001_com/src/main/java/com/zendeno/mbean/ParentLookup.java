/*
 * Gives the parent of a node; returning null ends the upward walks in CustomTelemetryPaths.
 */
package com.zendeno.mbean;

public interface ParentLookup<T extends OpenTypedValue> {

	T getParent(T node);

}
