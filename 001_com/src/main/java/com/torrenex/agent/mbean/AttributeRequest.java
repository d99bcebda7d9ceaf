/*
 * Describes an attribute write: the object name written by MBeanRequest, then the attribute's
 * MBeanAttributeInfo, then the new value. read consumes these in the same order that write emits
 * them, so adding or reordering a field means changing both methods together.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanAttributeInfo;

import com.torrenex.agent.base.mbean.MBeanCodec;
import com.torrenex.agent.base.mbean.ValueCodec;
import com.torrenex.agent.serialization.ProtocolContext;

public class AttributeRequest extends MBeanRequest {
	private MBeanAttributeInfo attributeInfo;
	private Object value;

	/**
	 * Used before read; all fields stay null until read fills them from the stream.
	 */
	public AttributeRequest() {
	}

	public AttributeRequest(String objectName, MBeanAttributeInfo attributeInfo, Object value) {
		super(objectName);
		this.attributeInfo = attributeInfo;
		this.value = value;
	}

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		super.write(ctx, out);
		MBeanCodec.writeAttributeInfo(out, this.attributeInfo);
		// The value is passed to ValueCodec with no type hint; the attribute info written just
		// before it travels alongside.
		ValueCodec.writeValue(out, this.value, null);
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		super.read(ctx, in);
		this.attributeInfo = MBeanCodec.readAttributeInfo(in);
		this.value = ValueCodec.readValue(in);
	}

	public MBeanAttributeInfo getAttributeInfo() {
		return this.attributeInfo;
	}

	public Object getValue() {
		return this.value;
	}
}
