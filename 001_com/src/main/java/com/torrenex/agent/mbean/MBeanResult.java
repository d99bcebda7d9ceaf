/*
 * Read side of MBean metadata and attribute values.
 */
package com.torrenex.agent.mbean;

import java.io.Serializable;
import java.util.List;

import javax.management.MBeanInfo;

public interface MBeanResult extends Serializable {
	MBeanInfo getBeanInfo();

	List<Object> getValues();
}
