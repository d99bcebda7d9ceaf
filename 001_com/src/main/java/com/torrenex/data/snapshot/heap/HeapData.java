/*
 * Stores a heap snapshot as a list of per-class rows, each with an int id, an instance count and a
 * shallow size. It serializes them as a row count followed by fixed-size records. Rows are
 * inner-class instances, so their class names come from the enclosing object's id-name cache,
 * filled through DataWithNames. getPackageLevelHeapData folds the rows into a new HeapData with
 * one row per package key.
 */
package com.torrenex.data.snapshot.heap;

import com.torrenex.util.ClassNames;
import com.torrenex.data.snapshot.DataWithNames;
import com.torrenex.data.snapshot.StorableData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HeapData extends DataWithNames {
	/**
	 * Non-static, so each row reads its name from the HeapData that created it; rows built by load
	 * have no name until names are added.
	 */
	public class StoreHeapEntry implements StorableData, HeapEntry, Cloneable {
		private int id;
		private long count;
		private long shallowSize;

		public StoreHeapEntry() {
		}
		
		public StoreHeapEntry(int id, long count, long shallowSize) {
			super();
			this.count = count;
			this.shallowSize = shallowSize;
			this.id = id;
		}
		
		public String getClassName() {
			return getNameForId(id);
		}

		public long getCount() {
			return count;
		}

		public long getShallowSize() {
			return shallowSize;
		}

		public int getId() {
			return id;
		}

		/**
		 * Versions below 5 store count as a long; version 5 and later store it as an int.
		 */
		public void load(DataInputStream in, int version) throws IOException {
			id = in.readInt();
			if (version >= 5) {
				count = in.readInt();
			} else {
				count = in.readLong();
			}
			shallowSize = in.readLong();
		}

		/**
		 * Always writes the version 5 layout; the cast keeps only the low 32 bits of count.
		 */
		public void store(DataOutputStream out) throws IOException {
			out.writeInt(id);
			out.writeInt((int) count);
			out.writeLong(shallowSize);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(getClassName());
			sb.append(": ");
			sb.append(count);
			sb.append(", ");
			sb.append(shallowSize);
			sb.append("\n");
			return sb.toString();
		}

		/**
		 * Equality and hashCode use only the resolved class name, so two rows with the same name
		 * but different counts or ids are equal.
		 */
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final HeapEntry other = (HeapEntry) o;

			if (getClassName() != null ? !getClassName().equals(other.getClassName()) : other.getClassName() != null) 
				return false;

			return true;
		}

		public int hashCode() {
			return (getClassName() != null ? getClassName().hashCode() : 0);
		}
		
		/**
		 * Shallow copy that stays bound to the same enclosing HeapData and its names.
		 */
		public StoreHeapEntry clone() {
			try {
				return (StoreHeapEntry) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				return null;
			}
		}

		public void add(HeapEntry addEntry) {
			count += addEntry.getCount();
			shallowSize += addEntry.getShallowSize();
		}

		public void add(long count, long size) {
			this.count += count;
			this.shallowSize += size;
		}

		/**
		 * Orders by class name, which can differ from equals only on how compareNullSafe treats nulls.
		 */
		public int compareTo(@NotNull HeapEntry o) {
			return com.torrenex.agent.util.ClassNames.compareNullSafe(getClassName(), o.getClassName());
		}
	}

	private final List<StoreHeapEntry> storeEntries = new ArrayList<StoreHeapEntry>();
	/**
	 * Read-only live view of storeEntries, so rows added later show through it; the double cast
	 * compiles because every StoreHeapEntry is a HeapEntry.
	 */
	private final List<HeapEntry> entries = (List<HeapEntry>) (List) Collections.unmodifiableList(storeEntries);

    public HeapData() {
		super();
	}
    
    /**
     * Package ids are numbered from 1 in the order each package's first row is met, and rows
     * sharing a package key have their counts and sizes summed. For example, rows with counts 3
     * and 2 and sizes 72 and 96 under one key become one row with count 5 and size 168. The names
     * are set on the new object, which owns the package rows.
     */
    public HeapData getPackageLevelHeapData() {
    	HeapData packageData = new HeapData();
    	
		int id = 0;
		Map<String, StoreHeapEntry> entryMap = new HashMap<String, StoreHeapEntry>();
		for (StoreHeapEntry entry: storeEntries) {
			{
				String packageName = ClassNames.packageName(entry.getClassName());
				StoreHeapEntry packageEntry = entryMap.get(packageName);
				if (packageEntry == null) {
					// new package
					packageEntry = packageData.addEntry(++id, 0, 0);
					packageData.setNameForId(id, packageName);
					entryMap.put(packageName, packageEntry);
				}
				packageEntry.add(entry);
			}
		}
		return packageData;
    }

    /**
     * Reads the row count and then that many rows, appending them to any rows already held.
     */
    public void load(DataInputStream in, int version) throws IOException {
		int num = in.readInt();
		for (int i = 0; i < num; i++) {
			StoreHeapEntry data = new StoreHeapEntry();
			data.load(in, version);
			storeEntries.add(data);
		}
	}

	public void store(DataOutputStream out) throws IOException {
		out.writeInt(storeEntries.size());
		for (StoreHeapEntry data : storeEntries) {
			data.store(out);
		}
	}

	public List<HeapEntry> getEntries() {
		return entries;
	}

	public StoreHeapEntry addEntry(int id, long count, long shallowSize) {
		final StoreHeapEntry entry = new StoreHeapEntry(id, count, shallowSize);
		storeEntries.add(entry);
		return entry;
	}
	
	/**
	 * Yields each row's id in list order, for use by addNames.
	 */
	public IdIterator getIdIterator() {
		return new IdIterator<StoreHeapEntry>(storeEntries.iterator()) {
			protected int getId(StoreHeapEntry element) {
				return element.id;
			}
		};
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(HeapData.class.getName());
		sb.append(" ----------\n");
		for (HeapEntry e: storeEntries) {
			sb.append(e);
		}
		return sb.toString();
	}
}
