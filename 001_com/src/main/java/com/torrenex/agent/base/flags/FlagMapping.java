/*
 * Keeps one shared two-way map between flag ids and single-bit values, used through the static
 * INSTANCE under its monitor. Ids in KNOWN_BITS get their bits from defaultBitFor at construction,
 * while other ids get bits from 0x100000 upward through allocateBit and give them back through
 * releaseBit. Each change sets dirty so writeState can send mappings only when they changed, as
 * (true, flag, bit) records ended by false, the layout the DataInput constructor reads back.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.util.collections.primitive.ArrayResultCache;
import com.torrenex.agent.base.util.collections.primitive.IntIterator;
import com.torrenex.agent.base.util.collections.primitive.ResultCache;
import com.torrenex.agent.base.util.collections.primitive.ResultCacheIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.annotation.concurrent.GuardedBy;

/**
 * Two-way mapping between flag ids and their bit values.
 */
public class FlagMapping {
	public static final int FLAG_1 = 0x1;
	public static final int FLAG_2 = 0x2;
	public static final int FLAG_4 = 0x4;

	public static final int FLAG_8 = 0x8;
	public static final int FLAG_16 = 0x10;
	public static final int FLAG_32 = 0x20;
	public static final int FLAG_64 = 0x40;
	public static final int FLAG_128 = 0x80;

	public static final int FLAG_256 = 0x100;
	public static final int FLAG_512 = 0x200;
	public static final int FLAG_1024 = 0x400;
	public static final int FLAG_2048 = 0x800;
	public static final int FLAG_4096 = 0x1000;
	public static final int FLAG_8192 = 0x2000;
	public static final int FLAG_16384 = 0x4000;
	public static final int FLAG_32768 = 0x8000;

	private static final int FLAG_65536 = 0x10000;
	private static final int FLAG_131072 = 0x20000;
	private static final int FLAG_262144 = 0x40000;
	private static final int FLAG_524288 = 0x80000;

	private static final int FLAG_1048576 = 0x100000;

	/**
	 * Flag ids that get a fixed default bit.
	 */
	private static int[] KNOWN_BITS = {-1, -2, -3, -5, -10, -11, -12, -14, -19, -32, -33, -35, -36, -37, -21};

	@GuardedBy("RECORDING_INSTANCE")
	private static final FlagMapping INSTANCE = new FlagMapping();

	/**
	 * Read and written only inside synchronized(INSTANCE).
	 */
	private static boolean dirty = false;

	public static void markDirty() {
		synchronized (INSTANCE) {
			dirty = true;
		}
	}

	/**
	 * With all set, writes the full mapping with no leading flag and leaves dirty as is; otherwise
	 * writes dirty first and, only if it was set, clears it and writes the mappings after it.
	 */
	public static void writeState(DataOutput out, boolean all) throws IOException {
		synchronized (INSTANCE) {
			if (all) {
				INSTANCE.writeMappings(out);
			} else {
				out.writeBoolean(dirty);
				if (dirty) {
					dirty = false;
					INSTANCE.writeMappings(out);
				}
			}
		}
	}

	// Hands out the first free bit from 0x100000 upward, or 0 if none is left
	public static int allocateBit(int flag) {
		// A zero flag gets no bit. A bit is free when reverseMap returns 0 for it; shifting past
		// 0x80000000 gives 0 and ends the loop, so only the 12 bits 0x100000 to 0x80000000 can be
		// handed out. Example: with 0x100000 and 0x200000 taken, the third pass picks 0x400000.
		if (flag != 0) {
			synchronized (INSTANCE) {
				int bit = FLAG_1048576;
				while (bit != 0) {
					if (INSTANCE.reverseMap.get(bit) == 0) {
						INSTANCE.reverseMap.put(bit, flag);
						INSTANCE.forwardMap.put(flag, bit);
						dirty = true;
						break;
					}
					bit <<= 1;
				}
				return bit;
			}
		}
		return 0;
	}

	public static void releaseBit(int flag) {
		if (flag != 0) {
			synchronized (INSTANCE) {
				// dirty is set even if the flag had no bit; a removed value of 0 is read as no
				// mapping, so reverseMap is then left alone.
				dirty = true;

				int mapped = INSTANCE.forwardMap.remove(flag);
				if (mapped != 0) {
					INSTANCE.reverseMap.remove(mapped);
				}
			}

		}
	}

	private ResultCache forwardMap = new ArrayResultCache();
	private ResultCache reverseMap = new ArrayResultCache();
	private int[] keyCache;

	public FlagMapping() {
		for (int flag : KNOWN_BITS) {
			int bit = defaultBitFor(flag);
			// Ids whose default bit is 0 are skipped and stay unmapped.
			if (bit != 0) {
				forwardMap.put(flag, bit);
				reverseMap.put(bit, flag);
			}
		}
	}

	public FlagMapping(DataInput in, int version) throws IOException {
		// Reads records until a false marker, the layout writeMappings writes.
		while (in.readBoolean()) {
			int f = in.readInt(); // Flag
			int b = in.readInt(); // Bit
			forwardMap.put(f, b);
			reverseMap.put(b, f);
		}
	}

	private void writeMappings(DataOutput out) throws IOException {
		ResultCacheIterator it = forwardMap.entryIterator();
		while (it.hasNext()) {
			it.advance();
			out.writeBoolean(true);
			out.writeInt(it.key());
			out.writeInt(it.value());
		}
		out.writeBoolean(false);
	}

	public int forwardLookup(int flag) {
		return forwardMap.get(flag);
	}

	public int reverseLookup(int bit) {
		return reverseMap.get(bit);
	}

	public int[] getKeys() {
		// Built from forwardMap's keys on the first call; later calls return the same array.
		if (keyCache == null) {
			keyCache = new int[forwardMap.size()];
			int pos = 0;
			IntIterator it = forwardMap.keys().iterator();
			while (it.hasNext()) {
				keyCache[pos++] = it.next();
			}
		}
		return keyCache;
	}

	public static int defaultBitFor(int flag) {
		// Listed ids map to FLAG_ constants; -4 and any unlisted id give 0, meaning no default
		// bit.
		switch (flag) {
			case -21:
				return FLAG_32768;
			case -19:
				return FLAG_512;
			case -14:
				return FLAG_256;
			case -12:
				return FLAG_128;
			case -11:
				return FLAG_64;
			case -10:
				return FLAG_32;
			case -5:
				return FLAG_16;
			case -4:
				return 0;
			case -3:
				return FLAG_4;
			case -2:
				return FLAG_2;
			case -1:
				return FLAG_1;
			case -32:
				return FLAG_1024;
			case -33:
				return FLAG_2048;
			case -35:
				return FLAG_4096;
			case -36:
				return FLAG_8192;
			case -37:
				return FLAG_16384;
		}
		return 0;
	}
}
