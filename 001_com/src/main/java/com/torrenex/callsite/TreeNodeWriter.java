/*
 * Writes a payload tree depth first: each node's children come before its own description, server,
 * type, count and time, which is the order TransactionTreeReader reads. Strings are replaced by
 * ids from the string table and the IdAllocator. InlinePayloadTreeWriter can instead write some
 * descriptions as text.
 */
package com.torrenex.callsite;

import com.torrenex.agent.probe.Payload;
import com.torrenex.server.Settings;
import com.torrenex.sampling.NameDictionaryProvider;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Serialize calltree information to a stream.
 * Strings are added to the dictionary and the string dictionary ids are used instead
 */
public class TreeNodeWriter {
	/**
	 * Read once when the class loads, so a later change to sampleStoreCapped has no effect on
	 * writers.
	 */
	private static final boolean capSamples = Settings.getBoolean("sampleStoreCapped", true); 
	private final IdAllocator dictionary;
	private final JdbcExecutor stringTable;
	
	public TreeNodeWriter(IdAllocator dictionary, JdbcExecutor stringTable) {
		this.dictionary = dictionary;
		this.stringTable = stringTable;
	}
	
	public void writeNode(DataOutputStream output, Payload node) throws IOException, SQLException {
		Collection<? extends Payload> children = node.getChildren();
		// A null child collection is written as a count of zero, the same as an empty one.
		if (children == null) {
			output.writeInt(0);
		} else {
			output.writeInt(children.size());
			for (Payload p : children) {
				writeNode(output, p);
			}
		}
		// Description (inline from an inline writer), then server: the order the reader reads them in.
		writePayload(output, node);
		NameDictionaryProvider.writeNameId(output, stringTable.findOrInsertId(node.getServer(), EntryKind.SERVER_DESCRIPTION, dictionary));
		output.writeInt(node.getType());
		output.writeLong(node.getCount());
		output.writeLong(node.getTime());
	}

	protected void writePayload(DataOutputStream output, Payload node) throws IOException, SQLException {
		NameDictionaryProvider.writeNameId(output, stringTable.findOrInsertId(node.getDescription(), EntryKind.PAYLOAD, dictionary));
	}

	public static class InlinePayloadTreeWriter extends TreeNodeWriter {
		private IdAllocator nameDictionary;
		private DescriptionCache idRegistry;
		public InlinePayloadTreeWriter(IdAllocator dictionary, JdbcExecutor stringTable, IdAllocator nameDictionary, DescriptionCache idRegistry) {
			super(dictionary, stringTable);
			this.nameDictionary = nameDictionary;
			this.idRegistry = idRegistry;
		}
		
		@Override
		protected void writePayload(DataOutputStream output, Payload node) throws IOException, SQLException {
			// The description is given an id in either case. Only when that id is capped and
			// capSamples is on is the text written inline, as a true flag, an int byte length and
			// the UTF-8 bytes; otherwise a false flag and the id follow.
			long nameId = idRegistry.findOrInsertId(node.getDescription(), EntryKind.PAYLOAD, nameDictionary);
			if (idRegistry.isCapped(nameId) && capSamples) {
				output.writeBoolean(true);
				byte[] bytes = node.getDescription().getBytes(StandardCharsets.UTF_8);
				output.writeInt(bytes.length);
				output.write(bytes);
			} else {
				output.writeBoolean(false);
				NameDictionaryProvider.writeNameId(output, nameId);
			}
		}
	}
}
