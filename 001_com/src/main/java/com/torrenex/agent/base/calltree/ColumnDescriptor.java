/*
 * Describes one column of a probe's data: its type code, its position among the indexed columns, a
 * name, a unit, a scale factor, a two-character id, a number of decimals, and cumulative and
 * stacked switches. Instances come either from the public constructors, which ProbeDescriptor
 * calls while building a descriptor, or from a DataInput via readColumns. readColumns reads a
 * count and then each column, in a layout that grew over stream versions. writeTo always emits the
 * newest layout, and units travel as small integer codes kept by unitToCode and unitFromCode.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.flags.ClassNameMapper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nls;

public class ColumnDescriptor
{
    /**
     * Type codes stored in the type field; ProbeDescriptor uses the first three indexed ones in
     * its addIndexed methods.
     */
    public static final int PROBE_TYPE_COLUMN = 1;
    public static final int PROBE_TYPE_LABEL = 2;
    public static final int PROBE_TYPE_INDEXED_A = 3;
    public static final int PROBE_TYPE_INDEXED_B = 4;
    public static final int PROBE_TYPE_INDEXED_C = 5;
    public static final int PROBE_TYPE_INDEXED_D = 6;
    public static final int PROBE_TYPE_INDEXED_E = 7;

    /**
     * Only PROBE_KIND_NONE is used in this class: the label constructor assigns it, and a column
     * read with this type gets index -1.
     */
    public static final int PROBE_KIND_NONE = 0;
    public static final int PROBE_KIND_ONE = 1;
    public static final int PROBE_KIND_TWO = 2;
    public static final int PROBE_KIND_THREE = 3;
    public static final int PROBE_KIND_FOUR = 4;
    public static final int PROBE_KIND_FIVE = 5;

    private final int type;
    private final int index;
    private final String name;
    private final Unit unit;
    /**
     * Always 1 for columns built in code; only the stream constructor reads another value.
     */
    private final float factor;
    /**
     * Empty or exactly two characters when built in code; the stream constructor stores whatever
     * it reads without this check.
     */
    private final String columnId;
    private final boolean cumulative;
    private final int decimals;
    private final boolean stacked;

    /**
     * Appends count columns to the given list, which is not cleared first, and returns how many of
     * them received an index. Each column is offered the running count as its index; a column
     * whose type is PROBE_KIND_NONE keeps -1 and does not advance the count. Example: types 1, 0,
     * 2 give indices 0, -1, 1 and a return value of 2.
     */
    public static int readColumns(List<ColumnDescriptor> columns, DataInput in, int version)
        throws IOException
    {
        int indexCount = 0;
        int count = in.readInt();
        for (int i = 0;i < count;i++)
        {
            ColumnDescriptor column = new ColumnDescriptor(in, indexCount, version);
            if (column.getIndex() >= 0)
            {
                indexCount++;
            }
            columns.add(column);
        }
        return indexCount;
    }

    /**
     * Column with an explicit index and factor 1, never stacked.
     */
    public ColumnDescriptor(int probeType, int index, String name, Unit unit, int decimals, String columnId, boolean cumulative)
    {
        this(probeType, index, name, unit, decimals, columnId, cumulative, false);
    }

    /**
     * Unindexed column: type PROBE_KIND_NONE, index -1, plain unit and no decimals.
     */
    public ColumnDescriptor(@Nls String label, boolean stacked, String columnId, boolean cumulative)
    {
        this(ColumnDescriptor.PROBE_KIND_NONE, -1, label, Unit.PLAIN, 0, columnId, cumulative, stacked);
    }
    
    private ColumnDescriptor(int probeType, int index, String name, Unit unit, int decimals, String columnId, boolean cumulative, boolean stacked)
    {
        // columnId must not be null, since its length is read here; any length other than 0 or 2
        // is rejected before a field is set.
        if (columnId.length() != 0 && columnId.length() != 2)
        {
            throw new IllegalArgumentException("id must have length 0 or 2");
        }
        this.type = probeType;
        this.index = index;
        this.name = name;
        this.decimals = decimals;
        this.unit = unit;
        this.factor = 1;
        this.columnId = columnId;
        this.cumulative = cumulative;
        this.stacked = stacked;
    }

    /**
     * Reads fields in the exact order writeTo emits them; the index argument is the running count
     * that readColumns passes in.
     */
    private ColumnDescriptor(DataInput in, int index, int version)
        throws IOException
    {
        this.type = in.readInt();
        this.name = ClassNameMapper.lookup(in.readUTF());
        this.unit = unitFromCode(in.readInt());
        this.factor = in.readFloat();
        // Streams before version 35 carry no id and no flags, so these default to empty and false.
        if (version >= 35)
        {
            columnId = in.readUTF();
            cumulative = in.readBoolean();
            stacked = in.readBoolean();
        }
        else
        {
            columnId = "";
            cumulative = false;
            stacked = false;
        }
        // Before version 58 decimals were not stored: percent columns get 2 and all others 0.
        if (version >= 58)
        {
            decimals = in.readInt();
        }
        else
        {
            if (unit == Unit.PERCENT)
            {
                decimals = 2;
            }
            else
            {
                decimals = 0;
            }
        }
        // Type 0 marks an unindexed column, so the offered index is dropped and readColumns does
        // not count this column.
        if (type == PROBE_KIND_NONE)
        {
            this.index = -1;
        }
        else
        {
            this.index = index;
        }
    }

    public String getName()
    {
        return name;
    }

    public Unit getUnit()
    {
        return unit;
    }

    public float getFactor()
    {
        return factor;
    }

    public String getColumnId()
    {
        return columnId;
    }

    public int getDecimals()
    {
        return decimals;
    }

    public boolean getCumulative()
    {
        return cumulative;
    }
    
    public boolean getStacked()
    {
        return stacked;
    }
    
    @Override
    public String toString()
    {
        return "TelemetryDescriptor{" +
                "type=" + type +
                ", index=" + index +
                ", name='" + name + '\'' +
                ", unit=" + unit +
                ", factor=" + factor +
                ", stacked=" + stacked +
                ", id='" + columnId + '\'' +
                '}';
    }

    /**
     * Writes every field unconditionally, in the layout the stream constructor reads for version
     * 58 and later; the name goes out as stored, with no lookup step.
     */
    public void writeTo(DataOutput out)
        throws IOException
    {
        out.writeInt(type);
        out.writeUTF(name);
        out.writeInt(unitToCode(unit));
        out.writeFloat(factor);
        out.writeUTF(columnId);
        out.writeBoolean(cumulative);
        out.writeBoolean(stacked);
        out.writeInt(decimals);
    }

    public int getType()
    {
        return type;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * These codes are part of the stream format and do not follow the order of the checks: for
     * example NANOSECONDS is 6 and MICROSECONDS is 4. unitFromCode must stay the exact inverse.
     * Any unit other than these seven throws.
     */
    public static int unitToCode(Unit unit)
    {
        if (unit == Unit.PLAIN)
        {
            return 1;
        }
        if (unit == Unit.PERCENT)
        {
            return 2;
        }
        if(unit == Unit.BYTES)
        {
            return 3;
        }
        if (unit == Unit.NANOSECONDS)
        {
            return 6;
        }
        if (unit == Unit.MICROSECONDS)
        {
            return 4;
        }
        if (unit == Unit.MILLISECONDS)
        {
            return 7;
        }
        if (unit == Unit.PER_SECOND)
        {
            return 5;
        }
        throw new RuntimeException("unknown unit " + unit);
    }

    /**
     * Inverse of unitToCode; an unknown code such as 0 or 8 throws a RuntimeException, which
     * aborts readColumns part way through.
     */
    public static Unit unitFromCode(int code)
    {
        if (code == 1)
        {
            return Unit.PLAIN;
        }
        if (code == 2)
        {
            return Unit.PERCENT;
        }
        if (code == 3)
        {
            return Unit.BYTES;
        }
        if (code == 6)
        {
            return Unit.NANOSECONDS;
        }
        if (code == 4)
        {
            return Unit.MICROSECONDS;
        }
        if (code == 7)
        {
            return Unit.MILLISECONDS;
        }
        if (code == 5)
        {
            return Unit.PER_SECOND;
        }
        throw new RuntimeException("unknown unit " + code);
    }

    /**
     * Index, id, decimals, cumulative and stacked are not compared, and hashCode leaves them out
     * too, so equal columns have equal hash codes.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ColumnDescriptor that = (ColumnDescriptor) o;

        // Float.compare treats NaN as equal to itself and tells 0.0 apart from -0.0, unlike ==.
        if (Float.compare(that.factor, factor) != 0)
        {
            return false;
        }
        if (type != that.type)
        {
            return false;
        }
        if (!name.equals(that.name))
        {
            return false;
        }
        if (!unit.equals(that.unit))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = type;
        result = 31 * result + name.hashCode();
        result = 31 * result + unit.hashCode();

        // Both zeros add 0 here, so 0.0 and -0.0 share a hash even though equals separates them,
        // which the hash contract allows.
        result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
        return result;
    }
}
