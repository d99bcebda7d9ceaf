package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Naming element that appends a fixed text.
 */
public class TextElement extends NamingElement {

	private String text = "";

	@BeanConstructor
	public TextElement() {
	}

	public TextElement(String text) {
		this.text = text;
	}

	@BeanAccessor
	public String getText() {
		return text;
	}

	@BeanAccessor
	public void setText(String text) {
		String oldValue = this.text;
		this.text = text;
		fireBeanChanged(oldValue, text);
	}

	@Override
	public String getDisplayName() {
		return "Text \"" + text + "\"";
	}

	@Override
	public boolean canBeStatic() {
		return true;
	}

	@Override
	public boolean isIdentical(NamingElement other) {
		return super.isIdentical(other) && text.equals(((TextElement) other).text);
	}

	public void appendName(StringBuilder builder) {
		builder.append(text);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		text = in.readUTF();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(text);
	}
}
