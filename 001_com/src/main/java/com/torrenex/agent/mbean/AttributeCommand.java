/*
 * Sets one attribute on the target MBean through MBeanRegistry, using the name and server that the
 * inherited finish step has already resolved from the request.
 */
package com.torrenex.agent.mbean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.serialization.ProtocolContext;

public class AttributeCommand extends MBeanCommand<AttributeRequest> {
	@Override
	protected void invokeOnMBean(ProtocolContext ctx, AttributeRequest params, ObjectName name, MBeanServer server)
			throws Exception {
		MBeanRegistry.setAttributeValue(name, server, params.getAttributeInfo(), params.getValue());
	}
}
