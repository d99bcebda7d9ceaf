/*
 * Answers an MBeanDataRequest. On the sending side write looks up the MBean, takes its MBeanInfo
 * and, if values were asked for, its attribute values, then writes a flag plus a payload for each
 * part. On the receiving side read mirrors those flags, so beanInfo and values stay null for any
 * part that was not sent.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.torrenex.agent.base.mbean.MBeanCodec;
import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

public class MBeanDataResult extends BaseResult implements MBeanResult {
	private MBeanInfo beanInfo;
	private List<Object> values;

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		// Stays null unless the server is found and values were requested, and is then passed to
		// the codec as is.
		AttributeList avalues = null;
		MBeanDataRequest params = (MBeanDataRequest) ctx.getAttribute("parameter");
		try {
			ObjectName name = ObjectName.getInstance(params.getObjectName());
			MBeanServer server = MBeanRegistry.findServer(name);
			if (server != null) {
				this.beanInfo = server.getMBeanInfo(name);
				if (this.beanInfo != null && params.isWithValues()) {
					avalues = MBeanRegistry.getAttributeValues(name, server, this.beanInfo);
				}
			}
		} catch (Throwable ex) {
			// A lookup failure is only logged; the flags below still follow the request, so the
			// stream layout matches what the reader expects.
			LogFacade.log(LogCategory2.COMMUNICATION, 0, true, ex);
		}

		// Each part is one boolean followed, when true, by its payload; with both flags false the
		// whole result is two false bytes.
		if (params.isWithInfo()) {
			out.writeBoolean(true);
			MBeanCodec.writeBeanInfo(out, this.beanInfo);
		} else {
			out.writeBoolean(false);
		}
		if (params.isWithValues()) {
			out.writeBoolean(true);
			MBeanCodec.writeBeanValues(out, this.beanInfo, avalues);
		} else {
			out.writeBoolean(false);
		}
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		// values is filled only here, on the reading side; write never sets it.
		if (in.readBoolean()) {
			this.beanInfo = MBeanCodec.readBeanInfo(in);
		}
		if (in.readBoolean()) {
			this.values = MBeanCodec.readBeanValues(in);
		}
	}

	@Override
	public MBeanInfo getBeanInfo() {
		return this.beanInfo;
	}

	@Override
	public List<Object> getValues() {
		return this.values;
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V2;
	}

	@Override
	public String toString() {
		return "MBeanDataResult{" + "beanInfo=" + this.beanInfo + ", values=" + this.values + '}';
	}
}
