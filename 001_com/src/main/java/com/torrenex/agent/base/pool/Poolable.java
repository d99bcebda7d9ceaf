/*
 * Abstract base for elements an ObjectPool creates and reuses; subclasses implement clear.
 */
package com.torrenex.agent.base.pool;

import com.zendeno.annotations.KeepNames;

@KeepNames
public abstract class Poolable {
	public abstract void clear();
}
