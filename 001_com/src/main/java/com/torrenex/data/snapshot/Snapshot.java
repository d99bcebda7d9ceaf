/*
 * Bean describing one snapshot: the VM it was taken from, its SnapshotType, a periodic flag and a
 * timestamp, with its id held by AbstractIdBean.
 */
package com.torrenex.data.snapshot;

import com.torrenex.agent.config.base.AbstractIdBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.data.vmdata.VM;

public class Snapshot extends AbstractIdBean {
	private VM vm;
	private SnapshotType type;
	private boolean periodic;
	private long timestamp;

	/**
	 * Passes a null id to the superclass; the other fields stay null, false and zero until set.
	 */
	public Snapshot() {
		super(null);
	}

	/**
	 * The utcTimestamp argument is stored unchanged as timestamp.
	 */
	public Snapshot(Long id, VM vm, SnapshotType type, boolean periodic, long utcTimestamp) {
		super(id);
		this.vm = vm;
		this.type = type;
		this.periodic = periodic;
		this.timestamp = utcTimestamp;
	}

	@BeanAccessor
	public void setPeriodic(boolean periodic) {
		this.periodic = periodic;
	}
	
	@BeanAccessor
	public boolean isPeriodic() {
		return periodic;
	}
	
	public VM getVm() {
		return vm;
	}

	public void setVm(VM vm) {
		this.vm = vm;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public SnapshotType getType() {
		return type;
	}

	public void setType(SnapshotType type) {
		this.type = type;
	}

	/**
	 * Leaves out the id and the periodic flag.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "Snapshot{" );
		sb.append( "vm=" ).append( vm );
		sb.append( ", type=" ).append( type );
		sb.append( ", timestamp=" ).append( timestamp );
		sb.append( '}' );
		return sb.toString();
	}
}
