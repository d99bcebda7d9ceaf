/*
 * Fluent contract for probe metadata in which every setter returns a MetaData, so calls can be
 * chained. The static create is the only concrete code here: it builds a ProbeDescriptor from the
 * aspect string, so this abstract base depends on that class.
 */
package com.torrenex.agent.base.interception;

public abstract class MetaData {

    public static MetaData create(String aspect) {
        return new com.torrenex.agent.base.calltree.ProbeDescriptor(aspect);
    }

    public abstract MetaData setName(String name);

    public abstract MetaData setVisible(boolean flag);

    public abstract MetaData setRequired(boolean flag);

    public abstract MetaData setEditable(boolean flag);

    public abstract MetaData setSortable(boolean flag);

    public abstract MetaData setSearchable(boolean flag);

    public abstract MetaData setMultiValued(boolean flag);

    public abstract MetaData setDescription(String description);

    public abstract MetaData setCategory(String category);

    public abstract MetaData setGroup(String group);

    /**
     * Pairs a type string with a Unit and a float multiplier for that unit.
     */
    public abstract MetaData setScale(String type, Unit unit, float unitScale);

    public abstract MetaData setType(String aspect, ValueKind type);

    public abstract MetaData setTypeChecked(String aspect, ValueKind type, boolean asBoolean);

    /**
     * Varargs: a call with no strings arrives as an empty array, and setIndices below behaves the
     * same way for ints.
     */
    public abstract MetaData setValues(String... values);

    public abstract MetaData setIndices(int... indices);

    public abstract MetaData setTag(String tag);

    public abstract MetaData setHelp(String help);
}
