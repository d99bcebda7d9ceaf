/*
 * Immutable, serializable call-site key made of an id and an instance id, and compared and hashed
 * on both values.
 */
package com.torrenex.data.transactions;

import com.torrenex.agent.base.flags.MetricId;

import java.io.Serializable;

public class TorrenexCallSite implements Serializable {

	/**
	 * Shared instance with both values set to zero.
	 */
	public static final TorrenexCallSite NULL_CALL_SITE = new TorrenexCallSite(0, 0);

	/**
	 * Formats through MetricId.format with the two remaining arguments fixed at zero; toString
	 * uses the same form.
	 */
	public static String getRemoteString(long id, long instanceId) {
		return MetricId.format(id, instanceId, 0L, 0);
	}

	private final long instanceId;
	private final long id;
	
	public TorrenexCallSite(long id, long instanceId) {
		super();
		this.id = id;
		this.instanceId = instanceId;
	}

	public long getInstanceId() {
		return instanceId;
	}
	
	public long getId() {
		return id;
	}
	
	public String toString() {
		return getRemoteString(id, instanceId);
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TorrenexCallSite that = (TorrenexCallSite) o;

		if (instanceId != that.instanceId) return false;
		if (id != that.id) return false;

		return true;
	}

	/**
	 * Folds the upper and lower halves of each long together, then combines the two results with
	 * the usual factor 31.
	 */
	public int hashCode() {
		int result = (int) (instanceId ^ (instanceId >>> 32));
		result = 31 * result + (int) (id ^ (id >>> 32));
		return result;
	}
}
