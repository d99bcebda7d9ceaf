/*
 * Holds the full definition of a probe: names and texts, display and behaviour switches, a set of
 * ControlSource flags, extra attribute descriptors, an ordered list of ColumnDescriptor columns,
 * named labels, a StateDefinition for its meta data and a list of child StateDefinitions. Builder
 * methods inherited from MetaData append columns or entries and return this for chaining. Indexed
 * columns take the next value of a running counter and are also filed, per parameter index, in an
 * in-memory cache. writeTo and readFrom move the fields through a data stream in one fixed order,
 * with readFrom skipping fields that older stream versions lack; the two caches are not written,
 * and readFrom does not fill them.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.api.probe.ControlSource;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.interception.ValueKind;
import com.torrenex.agent.base.flags.ClassNameMapper;
import com.torrenex.agent.base.util.ArrayIo;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;

public class ProbeDescriptor
    extends MetaData
{
    /**
     * Kept until setName replaces it; readFrom overwrites it with the value from the stream.
     */
    public static final String DEFAULT_DESCRIPTION = "[No description set]";

    private String name;
    private String description = DEFAULT_DESCRIPTION;
    private String displayName;
    private boolean hotspot;
    private boolean required;
    private boolean readOnly;
    private boolean controlObject;
    private boolean collapsed;
    private boolean expanded;
    private List<AdditionalDataDescriptor> attributes = new ArrayList<AdditionalDataDescriptor>();
    private List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
    /**
     * Grows by one with each addNamedLabel call; a label's position in this array is the value
     * idsByIndex stores for it.
     */
    private String[] labels = new String[0];
    /**
     * Next index handed to a new indexed column or label; readFrom sets it to the number of
     * indexed columns it read.
     */
    private int nextIndex;
    /**
     * Counts only columns added through addColumn, not labels, indexed columns or boolean columns,
     * and is not written to the stream.
     */
    private int valueCount;
    private boolean visible;
    private boolean exported;
    private boolean aggregated;
    private boolean summary;
    private boolean sorted;
    /**
     * Starts true and is read only from streams of version 54 or later, so older streams keep
     * true.
     */
    private boolean defaultEnabled = true;
    private boolean stacked;
    private boolean alwaysShown;
    /**
     * writeTo iterates this set while holding its monitor; the other methods use it without that
     * lock.
     */
    private final Set<ControlSource> flags = new HashSet<ControlSource>();
    
    /**
     * Maps a parameter index to every indexed column registered for it, in registration order.
     */
    private transient Cache<ColumnDescriptor[]> probesByIndex = new HashIdMap<ColumnDescriptor[]>();
    /**
     * Maps an id to a label's position in labels; only addNamedLabel fills it.
     */
    private transient Cache<Integer> idsByIndex = new HashIdMap<Integer>();
    private StateDefinition meta = new StateDefinition();
    /**
     * Child state definitions, written last by writeTo and read only from streams of version 47 or
     * later.
     */
    private List<StateDefinition> children = new ArrayList<StateDefinition>();

    public ProbeDescriptor()
    {
    }
    
    /**
     * The display name starts equal to the name; the no-argument constructor leaves both null
     * until readFrom sets them, and writeUTF cannot write null.
     */
    public ProbeDescriptor(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("name must not be null");
        }
        this.name = name;
        this.displayName = name;
    }

    /**
     * The order of these writes is the stream format, and readFrom must read the same sequence.
     * Every version-gated field is written, matching the layout readFrom expects from version 59
     * on.
     */
    public void writeTo(DataOutputStream out)
        throws IOException
    {
        out.writeUTF(name);
        out.writeUTF(description);
        out.writeUTF(displayName);
        out.writeUTF(meta.getOpenText());
        out.writeUTF(meta.getCloseText());
        out.writeBoolean(hotspot);
        out.writeBoolean(required);
        out.writeBoolean(readOnly);
        out.writeBoolean(controlObject);
        out.writeBoolean(collapsed);
        out.writeBoolean(expanded);
        // The count and the ids are written under one lock, so the count matches the number of ids
        // that follow it.
        synchronized (flags)
        {
            out.writeInt(flags.size());
            for (ControlSource type : flags)
            {
                int id = TrackingInfo.objectTypeToId(type);
                out.writeInt(id);
            }
        }
        out.writeInt(StateDefinition.kindToCode(meta.getKind()));
        meta.writeEntries(out);
        out.writeInt(attributes.size());
        for (AdditionalDataDescriptor descriptor: attributes)
        {
            descriptor.write(out);
        }
        out.writeInt(columns.size());
        for (ColumnDescriptor column: columns)
        {
            column.writeTo(out);
        }
        ArrayIo.writeStrings(out, labels);
        ArrayIo.writeStrings(out, meta.getNames());
        ArrayIo.writeStrings(out, meta.getExtraNames());
        ArrayIo.writeInts(out, meta.getIndexes());
        out.writeBoolean(exported);
        out.writeBoolean(aggregated);
        out.writeBoolean(summary);
        out.writeBoolean(sorted);
        out.writeBoolean(defaultEnabled);
        out.writeBoolean(stacked);
        out.writeBoolean(alwaysShown);
        out.writeInt(children.size());
        for (StateDefinition def : children)
        {
            def.write(out);
        }
    }

    /**
     * Fills this descriptor from a stream of the given version. Attributes, columns, flags and
     * children are appended to rather than replaced, so the call belongs on a fresh instance.
     * nextIndex, however, is overwritten with the count of indexed columns just read. The name
     * argument matters only for streams before version 36.
     */
    public void readFrom(DataInput in, String name, int version)
        throws IOException
    {
        this.name = in.readUTF();
        // The description, the display name and both meta texts pass through
        // ClassNameMapper.lookup; the name is stored exactly as read.
        this.description = ClassNameMapper.lookup(in.readUTF());
        this.displayName = ClassNameMapper.lookup(in.readUTF());
        meta.setOpenText(ClassNameMapper.lookup(in.readUTF()));
        meta.setCloseText(ClassNameMapper.lookup(in.readUTF()));
        hotspot = in.readBoolean();
        required = in.readBoolean();
        readOnly = in.readBoolean();
        controlObject = in.readBoolean();
        // Before version 32 the collapsed and expanded switches and the flags are absent, so they
        // keep their current values.
        if (version >= 32)
        {
            collapsed = in.readBoolean();
            expanded = in.readBoolean();
            int count = in.readInt();
            for (int i = 0;i < count;i++)
            {
                int id = in.readInt();
                flags.add(TrackingInfo.objectTypeFromId(id));
            }
        }
        meta.setKind(StateDefinition.codeToKind(in.readInt()));
        meta.readEntries(in, version);
        int count = in.readInt();
        for (int i = 0;i < count;i++)
        {
            AdditionalDataDescriptor descriptor = AdditionalDataDescriptor.read(in, version);
            attributes.add(descriptor);
        }
        // Later add calls continue numbering after the indexed columns read here; boolean columns
        // have index -1 and are not counted.
        nextIndex = ColumnDescriptor.readColumns(columns, in, version);
        labels = ArrayIo.readStrings(in);
        meta.setNames(ArrayIo.readStrings(in));
        meta.setExtraNames(ArrayIo.readStrings(in));
        meta.setIndexes(ArrayIo.readInts(in, false));
        if (version >= 36)
        {
            exported = in.readBoolean();
        }
        else
        {
            // Older streams carry no exported switch; it is set only when the name argument, not
            // the name just read, equals this string.
            if ("builtin.PersistenceProbe".equals(name))
            {
                exported = true;
            }
        }
        // For older streams each gated field keeps its current value; for example defaultEnabled
        // stays true below version 54.
        if (version >= 38)
        {
            aggregated = in.readBoolean();
            summary = in.readBoolean();
            sorted = in.readBoolean();
        }
        if (version >= 54)
        {
            defaultEnabled = in.readBoolean();
            stacked = in.readBoolean();
        }
        if (version >= 59)
        {
            alwaysShown = in.readBoolean();
        }
        // Children come last in the stream even though their gate, 47, is lower than the gates
        // above.
        if (version >= 47)
        {
            count = in.readInt();
            for (int i = 0;i < count;i++)
            {
                children.add(new StateDefinition().read(in, version));
            }
        }
     }
    
    /**
     * Returns the live cache, so callers see later registrations.
     */
    public Cache<ColumnDescriptor[]> getProbesByIndex()
    {
        return probesByIndex;
    }

    public Cache getIdsByIndex()
    {
        return idsByIndex;
    }
    
    /**
     * Per-second count column: it takes the current nextIndex and is then filed under each given
     * parameter index. Example: with nextIndex 2 and indices {0, 3}, the column gets index 2 and
     * is added to the arrays at keys 0 and 3.
     */
    public MetaData addIndexedCount(String name, int[] indices, String id, boolean cumulative)
    {
        ColumnDescriptor column = new ColumnDescriptor(ColumnDescriptor.PROBE_TYPE_INDEXED_A, nextIndex++, name, Unit.PER_SECOND, 0, id, cumulative);
        registerColumn(column, indices);
        return this;
    }
    
    /**
     * Adds an indexed column with unit BYTES.
     */
    public MetaData addIndexedBytes(String name, int[] indices, String id, boolean cumulative)
    {
        ColumnDescriptor column = new ColumnDescriptor(ColumnDescriptor.PROBE_TYPE_INDEXED_B, nextIndex++, name, Unit.BYTES, 0, id, cumulative);
        registerColumn(column, indices);
        return this;
    }
    
    /**
     * Adds an indexed column with unit MICROSECONDS.
     */
    public MetaData addIndexedDuration(String name, int[] indices, String id, boolean cumulative)
    {
        ColumnDescriptor column = new ColumnDescriptor(ColumnDescriptor.PROBE_TYPE_INDEXED_C, nextIndex++, name, Unit.MICROSECONDS, 0, id, cumulative);
        registerColumn(column, indices);
        return this;
    }
    
    /**
     * For each key, the stored array is copied into one a slot longer and the column goes in the
     * last slot, so earlier columns keep their order. Example: c1 with {3, 5} and then c2 with {3}
     * leave key 3 holding [c1, c2] and key 5 holding [c1]. A key repeated in indices stores the
     * column twice.
     */
    private void registerColumn(ColumnDescriptor column, int[] indices)
    {
        for (int index: indices)
        {
            ColumnDescriptor [] columns = probesByIndex.get(index);
            if (columns == null)
            {
                columns = new ColumnDescriptor[1];
            }
            else
            {
                ColumnDescriptor [] newColumns = new ColumnDescriptor[columns.length + 1];
                System.arraycopy(columns, 0, newColumns, 0, columns.length);
                columns = newColumns;
            }
            columns[columns.length - 1] = column;
            probesByIndex.put(index, columns);
        }
        // The column joins the ordered list once, however many keys it was filed under; with an
        // empty indices array this is its only registration.
        columns.add(column);
    }
    
    /**
     * A label consumes an index like a column does but is not counted in valueCount.
     */
    public MetaData addLabel(@Nls String name, String id)
    {
        columns.add(new ColumnDescriptor(ColumnDescriptor.PROBE_TYPE_LABEL, nextIndex++, name, Unit.PLAIN, 0, id, false));
        return this;
    }
    
    /**
     * The only builder method that raises valueCount.
     */
    public MetaData addColumn(@Nls String name, Unit unit, int decimals, String id, boolean cumulative)
    {
        valueCount++;
        columns.add(new ColumnDescriptor(ColumnDescriptor.PROBE_TYPE_COLUMN, nextIndex++, name, unit, decimals, id, cumulative));
        return this;
    }
    
    /**
     * A group is a label with an empty id.
     */
    @Override
    public MetaData setGroup(@Nls String group)
    {
        return addLabel(group, "");
    }
    
    @Deprecated
    @Override
    public MetaData setScale(@Nls String name, Unit unit, float scale)
    {
        // The scale becomes a count of decimals through scaleToExponent; the column's factor still
        // stays 1.
        addColumn(name, unit, scaleToExponent(scale), "", false);
        return this;
    }
    
    /**
     * Rounds the base-10 logarithm: 1000 gives 3, 0.01 gives -2 and 50 gives 2, because log10 of
     * 50 is about 1.7. Zero returns 0 directly, and a negative factor gives NaN, which Math.round
     * turns into 0.
     */
    private static int scaleToExponent(float factor)
    {
        if (factor == 0)
        {
            return 0;
        }
        return (int)Math.round(Math.log10(factor));
    }
    
    @Override
    public MetaData setCategory(@Nls String name)
    {
        // A category becomes a non-stacked boolean column with an empty id.
        return addBooleanColumn(name, false);
    }
    
    public MetaData addBooleanColumn(@Nls String name, boolean stacked)
    {
        return addBooleanColumnWithId(name, stacked, "", false);
    }
    
    /**
     * Boolean columns use the unindexed constructor, so they take no index and leave nextIndex
     * unchanged.
     */
    public MetaData addBooleanColumnWithId(@Nls String name, boolean stacked, String id, boolean cumulative)
    {
        columns.add(new ColumnDescriptor(name, stacked, id, cumulative));
        return this;
    }

    public int getValueCount()
    {
        return valueCount;
    }

    /**
     * The new label's position is the old array length, and each id in ids is mapped to that
     * position. Example: labels ["a"] plus "b" for ids {7, 9} give ["a", "b"], with 7 and 9 both
     * mapped to 1.
     */
    public MetaData addNamedLabel(@Nls String label, int[] ids)
    {
        Integer id = labels.length;
        String[] newLabels = new String[labels.length + 1];
        System.arraycopy(labels, 0, newLabels, 0, labels.length);
        newLabels[labels.length] = label;
        labels = newLabels;
        for (int index: ids)
        {
            idsByIndex.put(index, id);
        }
        return this;
    }

    public String[] getLabels()
    {
        return labels;
    }
    
    public StateDefinition getMeta()
    {
        return meta;
    }

    @Override
    public MetaData setType(@Nls String description, ValueKind type)
    {
        // Adds an unflagged entry to meta.
        return addMetaAttributeFlagged(description, type, false);
    }

    /**
     * Adds an entry to the meta state definition of this descriptor.
     * @param description a description for the value
     * @param type the value kind
     * @param flagged the flag stored with the entry
     * @return this descriptor
     */
    public MetaData addMetaAttributeFlagged(@Nls String description, ValueKind type, boolean flagged)
    {
        meta.addEntry(description, type, flagged);
        return this;
    }

    @Override
    public MetaData setTypeChecked(@Nls String description, ValueKind type, boolean searchable)
    {
        // Goes to the attribute list rather than to meta, and the last constructor argument is
        // always false here.
        attributes.add(new AdditionalDataDescriptor(description, type, searchable, false));
        return this;
    }

    public List<AdditionalDataDescriptor> getAttributes()
    {
        return attributes;
    }

    public List<ColumnDescriptor> getColumns()
    {
        return columns;
    }
    
    @Override
    public MetaData setValues(@Nls String...values)
    {
        // Replaces the names held in meta.
        meta.setNames(values);
        return this;
    }

    public boolean getControlObject()
    {
        return controlObject;
    }

    @Override
    public MetaData setSortable(boolean controlObject)
    {
        // Both control-object flags are added whatever the argument, so passing false still leaves
        // them in the set.
        this.controlObject = controlObject;
        addFlag(ControlSource.CONTROL_OBJECT_FROM_DESCRIPTION);
        addFlag(ControlSource.CONTROL_OBJECT_FROM_ID);
        return this;
    }

    /**
     * Sets the parameter indices stored in the meta state definition.
     *
     * @param indices the indices
     * @return this object for chaining
     */
    @Override
    public MetaData setIndices(int... indices)
    {
        this.meta.setIndexes(indices);
        return this;
    }
    
    public boolean getHotspot()
    {
        return hotspot;
    }
    
    @Override
    public MetaData setVisible(boolean hotspot)
    {
        // Sets hotspot, not visible, and adds HOTSPOT whatever the argument.
        this.hotspot = hotspot;
        addFlag(ControlSource.HOTSPOT);
        return this;
    }
    
    public boolean getRequired()
    {
        return required;
    }
    
    @Override
    public MetaData setRequired(boolean required)
    {
        this.required = required;
        return this;
    }
    
    public boolean getReadOnly()
    {
        return readOnly;
    }
    
    @Override
    public MetaData setEditable(boolean readOnly)
    {
        // Stores the argument directly as readOnly.
        this.readOnly = readOnly;
        return this;
    }

    public MetaData setCollapsed(boolean collapsed)
    {
        this.collapsed = collapsed;
        return this;
    }
    
    public boolean getCollapsed()
    {
        return collapsed;
    }
    
    public boolean getExpanded()
    {
        return expanded;
    }

    public MetaData setExpanded(boolean expanded)
    {
        this.expanded = expanded;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    /**
     * Sets the display name of the probe.
     * 
     * @param displayName the display name
     * @return this descriptor
     */
    @Override
    public MetaData setDescription(String displayName)
    {
        this.displayName = displayName;
        return this;
    }

    /**
     * Sets the opening text of the meta state definition.
     *
     * @param text the text
     * @return this object for chaining
     */
    @Override
    public MetaData setTag(String text)
    {
        meta.setOpenText(text);
        return this;
    }

    /**
     * Sets the closing text of the meta state definition.
     *
     * @param text the text
     * @return this object for chaining
     */
    @Override
    public MetaData setHelp(String text)
    {
        meta.setCloseText(text);
        return this;
    }

    /**
     * Sets the description of the probe.
     *
     * @param name the description
     * @return this object for chaining
     */
    @Override
    public MetaData setName(String name)
    {
        this.description = name;
        return this;
    }
    
    public Collection getFlags()
    {
        // Returns the live set; changes made through it reach writeTo.
        return flags;
    }
    
    /**
     * Add a flag to this descriptor.
     *
     * @param flag the flag to add
     * @return this descriptor
     */
    public MetaData addFlag(ControlSource flag)
    {
        flags.add(flag);
        return this;
    }

    @Override
    public MetaData setSearchable(boolean searchable)
    {
        // Accepts the argument and ignores it.
        return this;
    }

    public boolean getVisible()
    {
        return visible;
    }

    @Override
    public MetaData setMultiValued(boolean visible)
    {
        // Sets visible, which neither writeTo nor equals uses.
        this.visible = visible;
        return this;
    }
    
    public int getNextIndex()
    {
        return nextIndex;
    }
    
    /**
     * Compares the nine switches listed below, then attributes, labels, name, displayName, columns
     * and meta. It leaves out description, controlObject, visible, exported, sorted, alwaysShown,
     * flags and children. Columns compare by ColumnDescriptor.equals, so their index, id and
     * decimals do not matter.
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

        ProbeDescriptor otherDescriptor = (ProbeDescriptor) o;

        if (aggregated != otherDescriptor.aggregated ||
            summary != otherDescriptor.summary ||
            defaultEnabled != otherDescriptor.defaultEnabled ||
            stacked != otherDescriptor.stacked ||
            hotspot != otherDescriptor.hotspot ||
            readOnly != otherDescriptor.readOnly ||
            collapsed != otherDescriptor.collapsed ||
            expanded != otherDescriptor.expanded ||
            required != otherDescriptor.required)
        {
            return false;
        }

        if (attributes != null ? !attributes.equals(otherDescriptor.attributes) : otherDescriptor.attributes != null)
        {
            return false;
        }
        if (!Arrays.equals(labels, otherDescriptor.labels))
        {
            return false;
        }
        if (name != null ? !name.equals(otherDescriptor.name) : otherDescriptor.name != null)
        {
            return false;
        }
        if (displayName != null ? !displayName.equals(otherDescriptor.displayName) : otherDescriptor.displayName != null)
        {
            return false;
        }
        if (columns != null ? !columns.equals(otherDescriptor.columns) : otherDescriptor.columns != null)
        {
            return false;
        }

        if (!meta.equals(otherDescriptor.meta))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses only name, which equals also compares, so equal descriptors always hash alike.
        return name == null ? 0 : name.hashCode();
    }

    public boolean getExported()
    {
        return exported;
    }

    public ProbeDescriptor setExported(boolean exported)
    {
        this.exported = exported;
        return this;
    }

    public boolean getAggregated()
    {
        return aggregated;
    }

    public ProbeDescriptor setAggregated(boolean aggregated)
    {
        this.aggregated = aggregated;
        return this;
    }

    public boolean getSummary()
    {
        return summary;
    }

    public ProbeDescriptor setSummary(boolean summary)
    {
        this.summary = summary;
        return this;
    }

    public boolean isHotspotEnabled()
    {
        // True only when the hotspot switch is on and the probe is enabled by default.
        return hotspot && defaultEnabled;
    }

    /**
     * Set a hint if this probe should be enabled by default (default is true).
     * @param defaultEnabled the default
     * @return this descriptor
     */
    public ProbeDescriptor setDefaultEnabled(boolean defaultEnabled)
    {
        this.defaultEnabled = defaultEnabled;
        return this;
    }

    public boolean getStacked()
    {
        return stacked;
    }

    public ProbeDescriptor setStacked(boolean stacked)
    {
        this.stacked = stacked;
        return this;
    }

    public boolean getSorted()
    {
        return sorted;
    }

    public ProbeDescriptor setSorted(boolean sorted)
    {
        this.sorted = sorted;
        return this;
    }

    public void addMeta(StateDefinition meta)
    {
        // Appends to children, which neither equals nor hashCode looks at and which writeTo places
        // last in the stream.
        this.children.add(meta);
    }
    
    public List<StateDefinition> getChildren()
    {
        return children;
    }
    
    public ProbeDescriptor setAlwaysShown(boolean alwaysShown)
    {
        this.alwaysShown = alwaysShown;
        return this;
    }
    
    public boolean getAlwaysShown()
    {
        return alwaysShown;
    }
    
    
}
