/*
 * Holds the sampling settings: an overdue threshold in seconds, a cross-VM flag, the sampling mode
 * and two package lists, one of filter prefixes and one of included packages. initDefault fills
 * the filter list with prefixes for platform, server, scripting and JDBC driver packages. Setters
 * report old and new values through fireBeanChanged. read and write move every field in one fixed
 * order that the two methods must keep in step.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.OptionalXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SamplingOptions extends OptionalXmlBean implements ProtocolMessage {
	private int overdueMinimumSamplingSeconds = 60;
	private boolean crossVmSampling = true;
	private List<FilterEntry> filterEntries = new ArrayList<>();
	private List<PackageEntry> includeEntries = new ArrayList<>();
	private SamplingMode samplingMode = SamplingMode.EXCLUSIVE;

	/**
	 * Clears only the filter list and then adds 22 prefixes, leaving includeEntries, the mode and
	 * the other fields untouched. Calling it twice therefore gives the same 22 entries rather than
	 * duplicates. It returns this so it can be chained, as in new SamplingOptions().initDefault().
	 */
	public SamplingOptions initDefault() {
		filterEntries.clear();

		filterEntries.add(new FilterEntry("java."));
		filterEntries.add(new FilterEntry("javax."));
		filterEntries.add(new FilterEntry("sun."));
		filterEntries.add(new FilterEntry("com.sun."));
		filterEntries.add(new FilterEntry("jdk."));
		filterEntries.add(new FilterEntry("oracle."));
		filterEntries.add(new FilterEntry("groovy.lang."));
		filterEntries.add(new FilterEntry("org.codehaus.groovy."));
		filterEntries.add(new FilterEntry("org.jruby."));
		filterEntries.add(new FilterEntry("org.apache."));
		filterEntries.add(new FilterEntry("org.eclipse."));
		filterEntries.add(new FilterEntry("org.jboss."));
		filterEntries.add(new FilterEntry("io.undertow."));
		filterEntries.add(new FilterEntry("org.wildfly."));
		filterEntries.add(new FilterEntry("weblogic."));
		filterEntries.add(new FilterEntry("org.glassfish."));

		filterEntries.add(new FilterEntry("com.mysql.jdbc."));
		filterEntries.add(new FilterEntry("org.mariadb."));
		filterEntries.add(new FilterEntry("org.postgresql."));
		filterEntries.add(new FilterEntry("org.h2."));
		filterEntries.add(new FilterEntry("org.hsqldb."));

		filterEntries.add(new FilterEntry("com.mchange."));

		return this;
	}

	public List<PackageEntry> getIncludeEntries() {
		return includeEntries;
	}

	/**
	 * Stores the caller's list instead of copying it, so later edits to that list change these
	 * options without any bean change being fired.
	 */
	public void setIncludeEntries(List<PackageEntry> includeEntries) {
		List<PackageEntry> list = this.includeEntries;
		this.includeEntries = includeEntries;
		fireBeanChanged(list, includeEntries);
	}

	@BeanAccessor
	public SamplingMode getSamplingMode() {
		return samplingMode;
	}

	@BeanAccessor
	public void setSamplingMode(SamplingMode samplingMode) {
		SamplingMode previousSamplingMode = this.samplingMode;
		this.samplingMode = samplingMode;
		fireBeanChanged(previousSamplingMode, samplingMode);
	}
	
	@BeanAccessor
	public int getOverdueMinimumSamplingSeconds() {
		return overdueMinimumSamplingSeconds;
	}
	@BeanAccessor
	public void setOverdueMinimumSamplingSeconds(int overdueMinimumSamplingSeconds) {
		int previousOverdueMinimumSamplingSeconds = this.overdueMinimumSamplingSeconds;
		this.overdueMinimumSamplingSeconds = overdueMinimumSamplingSeconds;
		fireBeanChanged(previousOverdueMinimumSamplingSeconds, overdueMinimumSamplingSeconds);
	}

	@BeanAccessor
	public boolean isCrossVmSampling() {
		return crossVmSampling;
	}
	@BeanAccessor
	public void setCrossVmSampling(boolean crossVMSampling) {
		boolean previousCrossVMSampling = this.crossVmSampling;
		this.crossVmSampling = crossVMSampling;
		fireBeanChanged(previousCrossVMSampling, crossVMSampling);
	}

	public List<FilterEntry> getFilterEntries() {
		return filterEntries;
	}

	/**
	 * Same reference swap as setIncludeEntries: the caller's list becomes the live filter list.
	 */
	public void setFilterEntries(List<FilterEntry> filterEntries) {
		List<FilterEntry> previousFilterEntries = this.filterEntries;
		this.filterEntries = filterEntries;
		fireBeanChanged(previousFilterEntries, filterEntries);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		// The order is int, boolean, filter list, include list, mode name, and write must follow
		// it exactly. Unlike RecordingOptions, nothing here is gated on protocol version, so a new
		// field would shift every later field for older peers unless both sides check the version.
		overdueMinimumSamplingSeconds = in.readInt();
		crossVmSampling = in.readBoolean();
		// The current list objects are handed to readList rather than replaced, so references from
		// earlier getter calls still point at the lists this object holds.
		ListStreams.readList(ctx, in, filterEntries);
		ListStreams.readList(ctx, in, includeEntries);
		// An unknown mode name makes valueOf throw IllegalArgumentException.
		samplingMode = SamplingMode.valueOf(in.readUTF());
	}
	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException 	{
		out.writeInt(overdueMinimumSamplingSeconds);
		out.writeBoolean(crossVmSampling);
		ListStreams.writeList(ctx, out, filterEntries);
		ListStreams.writeList(ctx, out, includeEntries);
		// Written as the constant name, which read turns back into the enum with valueOf.
		out.writeUTF(samplingMode.name());
	}
}
