/*
 * Describes one named additional-data entry by its value kind and two flags, nested and extended,
 * and writes it to a stream and reads it back. write emits the name as modified UTF-8, then the
 * numeric id from toTypeId, then nested and extended. read consumes the same order, passes the
 * name through ClassNameMapper.lookup and reads the extended flag only when the stream version is
 * 61 or higher. toTypeId and fromTypeId map seven value kinds to and from ids, and any other kind
 * or id throws a RuntimeException.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.flags.ClassNameMapper;
import com.torrenex.agent.base.interception.ValueKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.Nls;

public class AdditionalDataDescriptor {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_BYTE = 1;
	public static final int TYPE_CHAR = 2;
	public static final int TYPE_INT = 3;
	public static final int TYPE_LONG = 4;
	public static final int TYPE_FLOAT = 5;
	public static final int TYPE_DOUBLE = 6;
	public static final int TYPE_BOOLEAN = 7;
	public static final int TYPE_STRING = 8;
	public static final int TYPE_OBJECT = 9;

	private String name;
	private ValueKind dataType;
	private boolean nested;
	private boolean extended;

	/**
	 * Used only by read, which fills the fields directly after parsing.
	 */
	private AdditionalDataDescriptor() {
	}

	public AdditionalDataDescriptor(@Nls String name, ValueKind dataType, boolean nested, boolean extended) {
		this.name = name;
		this.dataType = dataType;
		this.nested = nested;
		this.extended = extended;
	}

	public String getName() {
		return name;
	}

	public ValueKind getDataType() {
		return dataType;
	}

	public boolean isNested() {
		return nested;
	}

	public boolean isExtended() {
		return extended;
	}

	@Override
	public String toString() {
		return "AdditionalDataDescriptor{" + "name='" + name + '\'' + ", dataType=" + dataType + ", nested=" + nested + '}';
	}

	/**
	 * Produces the id written by write, skipping 0, 1 and 5; a null or unlisted kind falls through
	 * to the exception.
	 */
	public static int toTypeId(ValueKind vt) {
		if (vt == ValueKind.OBJECT) {
			return 2;
		}

		if (vt == ValueKind.STRING) {
			return 3;
		}
		if (vt == ValueKind.INTERNED_STRING) {
			return 4;
		}

		if (vt == ValueKind.INT) {
			return 6;
		}
		if (vt == ValueKind.LONG) {
			return 7;
		}
		if (vt == ValueKind.FLOAT) {
			return 8;
		}
		if (vt == ValueKind.DOUBLE) {
			return 9;
		}

		throw new RuntimeException("unknown type " + vt);
	}

	/**
	 * Exact inverse of toTypeId, for example 6 gives INT; an id of 0, 1, 5 or anything above 9
	 * throws, which aborts read.
	 */
	public static ValueKind fromTypeId(int typeId) {
		if (typeId == 2) {
			return ValueKind.OBJECT;
		}
		if (typeId == 3) {
			return ValueKind.STRING;
		}
		if (typeId == 4) {
			return ValueKind.INTERNED_STRING;
		}
		if (typeId == 6) {
			return ValueKind.INT;
		}
		if (typeId == 7) {
			return ValueKind.LONG;
		}
		if (typeId == 8) {
			return ValueKind.FLOAT;
		}
		if (typeId == 9) {
			return ValueKind.DOUBLE;
		}

		throw new RuntimeException("unknown type " + typeId);
	}

	/**
	 * The field order must match read exactly, since neither side writes lengths or tags.
	 */
	public void write(DataOutput dos) throws IOException {
		dos.writeUTF(name);
		dos.writeInt(toTypeId(dataType));
		dos.writeBoolean(nested);
		dos.writeBoolean(extended);
	}

	public static AdditionalDataDescriptor read(DataInput dis, int version) throws IOException {
		var ldd = new AdditionalDataDescriptor();

		ldd.name = ClassNameMapper.lookup(dis.readUTF());
		ldd.dataType = fromTypeId(dis.readInt());
		ldd.nested = dis.readBoolean();

		// Streams below version 61 carry no extended flag, so it stays false.
		if (version >= 61) {
			ldd.extended = dis.readBoolean();
		}

		return ldd;
	}

}
