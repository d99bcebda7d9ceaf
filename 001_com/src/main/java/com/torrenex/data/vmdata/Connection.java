/*
 * Records one connection to a VM, identified by an instance ID, with start and end times in
 * milliseconds. The start time is read from the wall clock at construction, and the end time stays
 * Long.MAX_VALUE until setEndTime is called.
 */
package com.torrenex.data.vmdata;

public class Connection {
	
	private VM vm;
	private long instanceId;
	private long startTime;
	private long endTime = Long.MAX_VALUE;
	/**
	 * Volatile so a change made on one thread is seen by readers on other threads without locking.
	 */
	private volatile boolean licensed;
	
	public Connection(VM vm, long instanceId) {
		this.vm = vm;
		this.instanceId = instanceId;
		this.startTime = System.currentTimeMillis();
	}
	
	public long getInstanceId() {
		return instanceId;
	}
	
	public void setInstanceId(long instanceId) {
		this.instanceId = instanceId;
	}
	
	public VM getVm() {
		return vm;
	}
	
	public void setVm(VM vm) {
		this.vm = vm;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public boolean isLicensed() {
		return licensed;
	}
	
	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	@Override
	public String toString() {
		// instanceId is left out of this string.
		return "Connection{" +
			"vm=" + vm +
			", startTime=" + startTime +
			", endTime=" + endTime +
			", licensed=" + licensed +
			'}';
	}
	
}
