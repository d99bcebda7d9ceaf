/*
 * Package entry that also carries a filter type, COMPACT unless a constructor sets another one.
 * read and write extend the parent's stream format: the parent's content goes first, then the
 * filter type's constant name as a UTF string. Both methods must keep that order, or the other
 * side reads the content as a type name.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.config.base.BeanAccessor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FilterEntry extends PackageEntry {

	private FilterType filterType = FilterType.COMPACT;

	public FilterEntry() {
	}

	public FilterEntry(final String content) {
		super(content);
	}

	public FilterEntry(final String content, final FilterType filterType) {
		super(content);
		this.filterType = filterType;
	}

	@BeanAccessor
	public FilterType getFilterType() {
		return this.filterType;
	}

	@BeanAccessor
	public void setFilterType(final FilterType filterType) {
		final FilterType oldFilterType = this.filterType;
		this.filterType = filterType;
		// Passes the old and new types so the change is reported with both values.
		fireBeanChanged(oldFilterType, filterType);
	}

	@Override
	public void read(final ProtocolContext context, final DataInputStream inputStream) throws IOException {
		// The parent fields must come first to match the order used in write.
		super.read(context, inputStream);
		// valueOf throws IllegalArgumentException if the name read matches no constant.
		this.filterType = FilterType.valueOf(inputStream.readUTF());
	}

	@Override
	public void write(final ProtocolContext context, final DataOutputStream outputStream) throws IOException {
		super.write(context, outputStream);
		outputStream.writeUTF(this.filterType.name());
	}
}
