/*
 * Rebuilds payload trees from the stream format that TreeNodeWriter produces: a child count, the
 * children depth first, then description and server ids, type, count and time. Ids are turned back
 * into strings through a JdbcExecutor and a PreparedStatement. SkippingTreeReader consumes a tree
 * without keeping it. InlineStringTreeReader accepts descriptions stored either as text or as ids
 * from a second table.
 */
package com.torrenex.callsite;

import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.probe.Payload2;
import com.torrenex.agent.probe.AggregatingPayload;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.sampling.NameDictionaryProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the payload for TransactionTrees from a stream
 */
public class TransactionTreeReader {
	private final PreparedStatement statement;
	private final JdbcExecutor stringTable;
	
	public TransactionTreeReader(PreparedStatement statement, JdbcExecutor stringTable) {
		this.statement = statement;
		this.stringTable = stringTable;
	}

	/**
	 * Read a node (plus all its children)
	 */
	public @Nullable Payload readNode(DataInputStream stream, int protocolVersion) throws IOException, SQLException {
		// Children come before their parent's own fields in the stream, so they are read first by
		// recursion. A null child, which SkippingTreeReader returns, is not attached.
		int childCount = stream.readInt();
		Payload node = createNode(childCount);
		
		for (int i=0; i<childCount; i++) {
			Payload child = readNode(stream, protocolVersion);
			if (child != null) {
				((AggregatingPayload)node).addChild(child);
			}
		}

		// The field order here (description, server, type, count, time) must mirror the order the
		// writer emits, or every later field is misread.
		node.setDescription(readDescription(stream, protocolVersion));
		node.setServer(readPayload(stream, protocolVersion));
		node.setType(stream.readInt());
		node.setCount(stream.readLong());
		node.setTime(stream.readLong());
		return node;
	}

	/**
	 * With inline strings every node is a Payload2 whatever its child count; otherwise a leaf gets
	 * a plain Payload and only nodes with children get AggregatingPayload, which readNode casts
	 * to.
	 */
	protected @NotNull Payload createNode(int childCount) {
		Payload node;
		if (isInlineStrings()) {
			node = new Payload2();
		} else if (childCount == 0) {
			node = new Payload();
		} else {
			node = new AggregatingPayload();
		}
		return node;
	}

	protected String readPayload(DataInputStream stream, int protocolVersion) throws SQLException, IOException {
		// Reads a name id in the encoding of the given protocol version and resolves it to its
		// string through the string table.
		return stringTable.resolveString(NameDictionaryProvider.readNameId(stream, protocolVersion), statement);
	}

	protected String readDescription(DataInputStream stream, int protocolVersion) throws IOException, SQLException {
		return stringTable.resolveString(NameDictionaryProvider.readNameId(stream, protocolVersion), statement);
	}

	protected boolean isInlineStrings() {
		return false;
	}

	public static class SkippingTreeReader extends TransactionTreeReader {
		/**
		 * One node is reused for every level of the tree, so skipping creates no new node per
		 * level.
		 */
		private final AggregatingPayload sink = new AggregatingPayload();
		public SkippingTreeReader(PreparedStatement statement, JdbcExecutor stringTable) {
			super(statement, stringTable);
		}
		
		@Override
		protected String readPayload(DataInputStream stream, int protocolVersion) throws SQLException, IOException {
			// The id is still read so the stream stays aligned, but no lookup is made.
			NameDictionaryProvider.readNameId(stream, protocolVersion);
			return "";
		}
		
		@Override
		protected String readDescription(DataInputStream stream, int protocolVersion) throws IOException, SQLException {
			NameDictionaryProvider.readNameId(stream, protocolVersion);
			return "";
		}
		
		@Override
		protected @NotNull Payload createNode(int childCount) {
			return sink;
		}
		
		@Override
		public @Nullable Payload readNode(DataInputStream stream, int protocolVersion) throws IOException, SQLException {
			// The base method calls this override for each child, so every child returns null and
			// nothing is attached. The shared sink is reset afterwards, and no tree is returned.
			super.readNode(stream, protocolVersion);
			sink.reset();
			return null;
		}
	}
	
	public static class InlineStringTreeReader extends TransactionTreeReader {
		private final PreparedStatement inlineStatement;
		private final JdbcExecutor inlineStringTable;
		
		public InlineStringTreeReader(PreparedStatement statement, JdbcExecutor stringTable, PreparedStatement inlineStatement, JdbcExecutor inlineStringTable) {
			super(statement, stringTable);
			this.inlineStatement = inlineStatement;
			this.inlineStringTable = inlineStringTable;
		}
	
		@Override
		protected String readDescription(DataInputStream stream, int protocolVersion) throws IOException, SQLException {
			// From protocol V5 on, a boolean flag comes before each description. True is followed
			// by an int byte length and the UTF-8 text; false is followed by a name id resolved
			// against the inline table and its statement. Older streams use the base id lookup.
			if (ProtocolVersion.V5.supports(protocolVersion)) {
				boolean inline = stream.readBoolean();
				if (inline) {
					byte[] bytes = new byte[stream.readInt()];
					stream.readFully(bytes);
					return new String(bytes, StandardCharsets.UTF_8);
				} else {
					return inlineStringTable.resolveString(NameDictionaryProvider.readNameId(stream, protocolVersion), inlineStatement);
				}
			} else {
				return super.readDescription(stream, protocolVersion);
			}
		}
		
		@Override
		protected boolean isInlineStrings() {
			return true;
		}
	}
}
