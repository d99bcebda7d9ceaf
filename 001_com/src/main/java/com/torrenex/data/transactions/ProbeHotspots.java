/*
 * Holds probe hotspot results as a list of primary entries. Each entry sums count and time for one
 * description and server description, and carries a backtrace tree and secondary entries merged in
 * by addSecondary. Because entries are keyed on their description text, adding an equal entry
 * folds its numbers into the stored one instead of adding a row.
 */
package com.torrenex.data.transactions;

import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.b.cursor.HotspotCursor;
import com.torrenex.b.cursor.MappedCursor;
import com.torrenex.b.cursor.TransactionCursorImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ProbeHotspots extends AbstractTransactionData {
	public abstract static class Entry implements Serializable, Comparable<Entry> {
		private String description;
		private String serverDescription;
		protected long count;
		protected long time;
		private String fullDescription;

		public Entry() {
		}
		
		protected Entry(String description, String serverDescription) {
			this.description = description;
			this.serverDescription = serverDescription;
		}

		protected Entry(String description, String serverDescription, long count, long time) {
			super();
			this.description = description;
			this.serverDescription = serverDescription;
			this.count = count;
			this.time = time;
		}
		
		public Entry(Payload payload) {
			init(payload);
		}
		
		/**
		 * Overwrites the description, server, count and time from the payload and returns this so
		 * calls can chain; the cached full description is not reset.
		 */
		protected Entry init(Payload payload) {
			description = payload.getDescription();
			serverDescription = payload.getServer();
			count = payload.getCount();
			time = payload.getTime();
			return this;
		}

		/**
		 * Identity rests on description and server description only; count and time are left out,
		 * so running totals change neither equality nor hash buckets.
		 */
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (!(o instanceof Entry)) {
				return false;
			}
			
			Entry entry = (Entry) o;
			
			if (!Objects.equals(description, entry.description)) {
				return false;
			} else if (!Objects.equals(serverDescription, entry.serverDescription)) {
				return false;
			}
			return true;
		}
		
		public int hashCode() {
			int result = description != null ? description.hashCode() : 0;
			result = 31 * result + (serverDescription != null ? serverDescription.hashCode() : 0);
			return result;
		}

		public String getDescription() {
			return description;
		}

		public String getServerDescription() {
			return serverDescription;
		}

		public long getCount() {
			return count;
		}

		public long getTime() {
			return time;
		}
		
		public void add(Payload payload) {
			count += payload.getCount();
			time += payload.getTime();
		}

		public String toString() {
			return description + ": " + time + ", " + count + "\n";
		}
		
		/**
		 * Built once on first use and then cached; for example description "query" with server
		 * "db1" gives "query [db1]", and a null part prints as null.
		 */
		public String getFullDescription() {
			if (fullDescription == null) {
				fullDescription = description + " [" + serverDescription + "]";
			}
			return fullDescription;
		}

		/**
		 * Orders by description, then by server description when descriptions tie, using the same
		 * fields that equals uses.
		 */
		public int compareTo(@NotNull Entry o) {
			int compareResult = ClassNames.compareNullSafe(description, o.description);
			if (compareResult == 0) {
				compareResult = ClassNames.compareNullSafe(serverDescription, o.serverDescription);
			}
			return compareResult;
		}
	}

	/**
	 * Top-level hotspot with its backtrace tree and a lazily created map of secondary entries.
	 */
	public static class PrimaryEntry extends Entry {
		protected TransactionTree backtraces;
		/**
		 * Maps each secondary entry to itself, so a lookup with an equal probe returns the stored
		 * instance that holds the running totals.
		 */
		protected Map<SecondaryEntry, SecondaryEntry> secondaryEntries;
		
		/**
		 * Starts with an empty backtrace tree; the map stays null until the first addSecondary.
		 */
		public PrimaryEntry(Payload payload) {
			super(payload);
			backtraces = new TransactionTree();
		}
		
		/**
		 * Stores the tree and map as given; a null map is read as having no secondary entries.
		 */
		public PrimaryEntry(String description, String serverDescription, long count, long time, TransactionTree backtraces, Map<SecondaryEntry, SecondaryEntry> secondaryEntries) {
			super(description, serverDescription, count, time);
			this.backtraces = backtraces;
			this.secondaryEntries = secondaryEntries;
		}

		/**
		 * Returns a live key view of the map, or an empty set when nothing has been added.
		 */
		public Set<SecondaryEntry> getSecondaryEntries() {
			return secondaryEntries == null ? Collections.<SecondaryEntry> emptySet() : secondaryEntries.keySet();
		}

		public TransactionTree getBacktraceTree() {
			return backtraces;
		}
		
		/**
		 * The first entry for a key is stored as a clone, so later sums don't change the caller's
		 * object, and each further equal entry adds its count and time to it. For example, two
		 * adds of one key with counts 1 and 2 and times 5 and 7 leave count 3 and time 12. Returns
		 * the stored instance.
		 */
		public SecondaryEntry addSecondary(SecondaryEntry entry) {
			if (secondaryEntries == null) {
				secondaryEntries = new HashMap<ProbeHotspots.SecondaryEntry, ProbeHotspots.SecondaryEntry>();
			}
			SecondaryEntry existingEntry = secondaryEntries.get(entry);
			if (existingEntry == null) {
				existingEntry = entry.clone();
				secondaryEntries.put(existingEntry, existingEntry);
			} else {
				existingEntry.add(entry);
			}
			return existingEntry;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(super.toString());
			if (getSecondaryEntries().size() > 0) {
				for (SecondaryEntry entry : getSecondaryEntries()) {
					sb.append("   ").append(entry);
				}
			}
			return sb.toString();
		}
		
	}
	
	/**
	 * Secondary row whose int type is part of its identity, so equal descriptions with different
	 * types stay separate entries.
	 */
	public static class SecondaryEntry extends Entry implements Cloneable {
		private int type;

		public SecondaryEntry(String description, String serverDescription, long count, long time, int type) {
			super(description, serverDescription, count, time);
			this.type = type;
		}
		
		public SecondaryEntry() {
		}
		
		/**
		 * Also reads the type, which the base init leaves untouched.
		 */
		@Override
		public SecondaryEntry init(Payload payload) {
			super.init(payload);
			type = payload.getType();
			return this;
		}

		public int getType() {
			return type;
		}

		/**
		 * Requires exactly the same class before comparing the base fields and the type.
		 */
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o == null || getClass() != o.getClass()) {
				return false;
			} else if (!super.equals(o)) {
				return false;
			}

			final SecondaryEntry other = (SecondaryEntry) o;

			if (type != other.type) return false;

			return true;
		}

		public String toString() {
			return type + ": " + super.toString();
		}

		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + type;
			return result;
		}

		/**
		 * Shallow field copy through Object.clone, which this class allows by implementing
		 * Cloneable.
		 */
		protected SecondaryEntry clone() {
			try {
				return (SecondaryEntry) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		public void add(SecondaryEntry addEntry) {
			count += addEntry.count;
			time += addEntry.time;
		}
	}

	/**
	 * Kept by reference; getEntries returns this same list.
	 */
	private final List<PrimaryEntry> entries;
	private final int type;
	
	public ProbeHotspots(List<PrimaryEntry> entries, int type, Map<TransactionTree, MappedCursor> originCursors, TransactionCursorImpl caps, long[] containedVmIds, int minIntervalPercentage, int maxIntervalPercentage, boolean separateThreads) {
		super(originCursors, caps, containedVmIds, minIntervalPercentage, maxIntervalPercentage, separateThreads);
		this.entries = entries;
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
	public Collection<PrimaryEntry> getEntries() {
		return entries;
	}
	
	/**
	 * Appends each primary entry, then prints its backtrace tree through a PrintVisitor when one
	 * is present.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ProbeHotspots --------------------\n");
		for (PrimaryEntry entry: getEntries()) {
			sb.append(entry);
			if (entry.getBacktraceTree() != null) {
				entry.getBacktraceTree().visit(new TransactionTree.PrintVisitor(sb));
			}
		}
		return sb.toString();
	}

    /**
     * Builds a HotspotCursor over this data and the given tree, using the inherited
     * transactionCursor and mergePolicies.
     */
    protected MappedCursor createGroupOriginCursor(TransactionTree tree) {
        return new HotspotCursor(this, tree, transactionCursor, mergePolicies);
    }
}
