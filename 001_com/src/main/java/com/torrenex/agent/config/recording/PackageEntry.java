/*
 * XML bean holding a single content string, empty by default. It sends that string over the
 * protocol stream as one writeUTF value and requires protocol V1. FilterEntry builds on this
 * format by calling read and write here first and then adding its own field.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.config.base.AbstractXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PackageEntry extends AbstractXmlBean implements ProtocolMessage {

	private String content = "";

	public PackageEntry() {
	}

	public PackageEntry(final String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
	}

	/**
	 * The old value is captured before assignment so fireBeanChanged can compare it with the new
	 * one.
	 */
	public void setContent(final String content) {
		final String oldContent = this.content;
		this.content = content;
		fireBeanChanged(oldContent, content);
	}

	@Override
	public void read(final ProtocolContext context, final DataInputStream inputStream) throws IOException {
		// Direct assignment, so reading fires no bean change.
		this.content = inputStream.readUTF();
	}

	@Override
	public void write(final ProtocolContext context, final DataOutputStream outputStream) throws IOException {
		outputStream.writeUTF(this.content);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
