/*
 * Holds a probe's state names, labels and additional-data entry layout, and reads and writes them
 * to a binary stream. The setters return this, so a definition can be built by chaining calls.
 * addEntry also switches the kind to FLEXIBLE. read consumes fields in exactly the order write
 * emits them: open text, close text, kind code, entries, names, extra names, indexes. stateName
 * and findIndex both look up the names array, where index 0 stands for state 10.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.interception.ValueKind;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.flags.ClassNameMapper;
import com.torrenex.agent.base.util.ArrayIo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes the state names, labels and additional data entries of a probe.
 */
public class StateDefinition {

    /**
     * Stream codes for the three supported kinds, converted by kindToCode and codeToKind. A stream
     * holding any other code fails in read.
     */
    private static final int FIRST_TYPE = 1;
    private static final int SECOND_TYPE = 2;
    private static final int THIRD_TYPE = 3;

    /**
     * Starts empty so that addEntry works right away. setEntries replaces the list reference
     * rather than copying into it.
     */
    private List<AdditionalDataDescriptor> entries = new ArrayList<AdditionalDataDescriptor>();

    /**
     * Zero based indexed array of state names. Index 0 names state 10, index 1 state 11....
     */
    private String[] names;

    private int[] indexes;

    private String[] extraNames;
    private String openText = "Open";
    private String closeText = "Close";
    /**
     * Stays DURATION_ONLY until setKind, read or addEntry changes it.
     */
    private EventType kind = EventType.DURATION_ONLY;

    public List<AdditionalDataDescriptor> getEntries() {
        return entries;
    }

    public StateDefinition setEntries(List<AdditionalDataDescriptor> entries) {
        this.entries = entries;
        return this;
    }

    public String[] getNames() {
        return names;
    }

    public StateDefinition setNames(String... names) {
        this.names = names;
        return this;
    }

    public int[] getIndexes() {
        return indexes;
    }

    public StateDefinition setIndexes(int... indexes) {
        this.indexes = indexes;
        return this;
    }

    public String[] getExtraNames() {
        return extraNames;
    }

    public StateDefinition setExtraNames(String[] extraNames) {
        this.extraNames = extraNames;
        return this;
    }

    public String getOpenText() {
        return openText;
    }

    public StateDefinition setOpenText(String openText) {
        this.openText = openText;
        return this;
    }

    public String getCloseText() {
        return closeText;
    }

    public StateDefinition setCloseText(String closeText) {
        this.closeText = closeText;
        return this;
    }

    public EventType getKind() {
        return kind;
    }

    public StateDefinition setKind(EventType kind) {
        this.kind = kind;
        return this;
    }

    public StateDefinition addEntry(String key, ValueKind type, boolean global) {
        // Each call forces FLEXIBLE, even if setKind chose another kind earlier.
        kind = EventType.FLEXIBLE;
        entries.add(new AdditionalDataDescriptor(key, type, false, global));
        return this;
    }


    public void readEntries(DataInput in, int version) throws IOException {
        int count = in.readInt();
        // The list is cleared before it is refilled, so reading twice does not append duplicates.
        // If a read throws partway, the list holds only the entries read so far.
        entries.clear();
        for (int i = 0; i < count; i++) {
            entries.add(AdditionalDataDescriptor.read(in, version));
        }
    }

    /**
     * Tries to find an index if the passed in key has the prefix as returned by {@link #labelPrefix(int)}
     *
     * @param key key string
     * @return index or -1 if not found
     */
    public int findIndex(String key) {
        if (key == null || names == null) return -1;
        for (int i = 0; i < names.length; i++) {
            // The first name whose "name: " prefix matches wins. For example, with names
            // {"Read","Write"}, the key "Write: 5" fails "Read: " and matches "Write: ", returning
            // 1.
            if (key.startsWith(labelPrefix(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The name plus name-value separator
     *
     * @param idx the name index
     * @return name + ": " if idx in range, else empty string
     */
    public String labelPrefix(int idx) {
        // findIndex only calls this with in-range indexes, so it always gets a real prefix.
        return names != null && idx >= 0 && idx < names.length ? names[idx] + ": " : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StateDefinition that = (StateDefinition) o;

        // Arrays are compared by content, so two separately built definitions with the same values
        // are equal.
        if (entries != null ? !entries.equals(that.entries) : that.entries != null) return false;
        if (!Arrays.equals(names, that.names)) return false;
        if (!Arrays.equals(indexes, that.indexes)) return false;
        if (!Arrays.equals(extraNames, that.extraNames)) return false;
        if (openText != null ? !openText.equals(that.openText) : that.openText != null) return false;
        if (closeText != null ? !closeText.equals(that.closeText) : that.closeText != null) return false;
        if (kind != null ? !kind.equals(that.kind) : that.kind != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, hashing arrays by content, so equal definitions get
        // equal hashes.
        int result = entries != null ? entries.hashCode() : 0;
        result = 31 * result + (names != null ? Arrays.hashCode(names) : 0);
        result = 31 * result + (indexes != null ? Arrays.hashCode(indexes) : 0);
        result = 31 * result + (extraNames != null ? Arrays.hashCode(extraNames) : 0);
        result = 31 * result + (openText != null ? openText.hashCode() : 0);
        result = 31 * result + (closeText != null ? closeText.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        return result;
    }

    public static int kindToCode(EventType kind) {
        if (kind == EventType.DURATION_ONLY) {
            return FIRST_TYPE;
        } else if (kind == EventType.THROUGHPUT) {
            return SECOND_TYPE;
        } else if (kind == EventType.FLEXIBLE) {
            return THIRD_TYPE;
        } else {
            // An unsupported or null kind makes write fail before any entries are written.
            throw new RuntimeException("unknown type " + kind);
        }
    }

    public static EventType codeToKind(int code) {
        if (code == FIRST_TYPE) {
            return EventType.DURATION_ONLY;
        } else if (code == SECOND_TYPE) {
            return EventType.THROUGHPUT;
        } else if (code == THIRD_TYPE) {
            return EventType.FLEXIBLE;
        } else {
            throw new RuntimeException("unknown type " + code);
        }
    }

    public StateDefinition read(DataInput in, int version) throws IOException {
        // The texts are passed through ClassNameMapper.lookup on read, while write emits them as
        // stored.
        this.openText = ClassNameMapper.lookup(in.readUTF());
        this.closeText = ClassNameMapper.lookup(in.readUTF());
        // Field order here must match write. Swapping any two steps would misread every field that
        // follows.
        this.kind = codeToKind(in.readInt());
        readEntries(in, version);
        this.names = ArrayIo.readStrings(in);
        this.extraNames = ArrayIo.readStrings(in);
        this.indexes = ArrayIo.readInts(in, false);
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(this.openText);
        out.writeUTF(this.closeText);
        // kindToCode is applied after the two texts are already written, so an unknown kind leaves
        // a partly written record.
        out.writeInt(kindToCode(kind));
        writeEntries(out);
        ArrayIo.writeStrings(out, this.names);
        ArrayIo.writeStrings(out, this.extraNames);
        ArrayIo.writeInts(out, this.indexes);
    }

    public void writeEntries(DataOutput out) throws IOException {
        out.writeInt(entries.size());
        for (AdditionalDataDescriptor entry : entries) {
            entry.write(out);
        }
    }

    /**
     * Returns the state name from probe descriptor
     *
     * @param state the state; custom states start at 10
     * @return the name of the state
     */
    public String stateName(int state) {
        // States 0, 1 and 2 have fixed texts, and custom states start at 10. For example, state 11
        // goes to nameAt(1), which returns names[1]. State 5 goes to nameAt(-5), which returns
        // "<invalid type -5>".
        switch (state) {
            case 0:
                return "Default";
            case 1:
                return openText;
            case 2:
                return closeText;
            default:
                return nameAt(state - 10);
        }
    }


    private String nameAt(int idx) {
        // Returns a placeholder instead of throwing, so a bad state still yields a readable name.
        return names != null && idx >= 0 && idx < names.length ? names[idx] : "<invalid type " + idx + ">";
    }

}
