/*
 * Probe description sent to the frontend. It extends ProbeDescriptor with the probe class name and
 * payload type, plus display options such as visibility, search, aggregation, labels and an icon.
 * readFromStream fills these fields from a stream and reads the extended part only when the stream
 * flags it. Instances order by probe name, and control objects are a lazily built view over the
 * inherited columns.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.ProbeType;
import com.torrenex.agent.base.calltree.ColumnDescriptor;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.io.DataInput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains the meta data for a probe sent to the frontend.
 */
public class FrontendProbeMetaData extends ProbeDescriptor implements Comparable {
    public static final String CONTROL_OBJECTS_TITLE = "Control Objects";
    public static final String CONTROL_OBJECT_TITLE = "Control Object";

    /**
     * Built once by getControlObjectAt and then reused; later column changes are not reflected.
     */
    private Cache<ColumnDescriptor> controlObjects;

    private String probeName;
    private int payloadType;
    private boolean extendedMetaDataAvailable;
    private boolean enabledByDefault = true;
    private boolean showInList = true;
    private boolean showInSummary = true;
    /**
     * A null array means every column is visible.
     */
    private boolean[] visibleColumns = null;
    private boolean searchable = false;
    private boolean aggregated = false;
    private String controlObjectsLabel = localize(CONTROL_OBJECTS_TITLE);
    private String controlObjectLabel = localize(CONTROL_OBJECT_TITLE);
    @Nullable private String iconName = null;

    /**
     * name must be non-null. A leading digit marks a script: "12" becomes "script.12". Otherwise
     * "builtin." + name is looked up as a ProbeType, and a match other than ALL_CUSTOM yields its
     * class name; an unknown name is returned unchanged. The length check lets an empty string
     * skip charAt and fall through to the lookup.
     */
    public static String resolveProbeName(final String name) {
        final String result;

        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            result = "script." + name;
        } else {
            final ProbeType pt = ProbeType.fromProbeClassName("builtin." + name);
            if (pt == null || pt == ProbeType.ALL_CUSTOM) {
                result = name;
            } else {
                result = pt.getProbeClassName();
            }
        }
        return result;
    }

    /**
     * No translations ship with the agent, so a title stays as given.
     */
    private static String localize(String text) {
        return text;
    }

    public FrontendProbeMetaData() {
    }

    public FrontendProbeMetaData(final String name, final String probeName, final int payloadType) {
        super(name);
        this.probeName = probeName;
        this.payloadType = payloadType;
    }

    /**
     * The read order of probe name, payload type and extended flag must match the writer; when the
     * flag is false, the inherited fields are left as they are.
     */
    public void readFromStream(final DataInput is, final int version) throws IOException {
        probeName = is.readUTF();
        payloadType = is.readInt();
        extendedMetaDataAvailable = is.readBoolean();
        if (extendedMetaDataAvailable) {
            readFrom(is, probeName, version);
        }
    }

    /**
     * Ordering uses String.compareTo on probe names, so it is case-sensitive; a null name on
     * either side throws.
     */
    public int compareByName(@NotNull final FrontendProbeMetaData other) {
        return getProbeName().compareTo(other.getProbeName());
    }

    /**
     * Provides access to the control objects, i.e. the columns whose type is not 0.
     */
    public ColumnDescriptor getControlObjectAt(final int i) {
        // Assigns dense indexes in column order: columns typed 0, 3, 0, 1 give control object 0 as
        // the second column and 1 as the fourth.
        if (controlObjects == null) {
            controlObjects = new HashIdMap<ColumnDescriptor>();
            int index = 0;
            for (ColumnDescriptor column : getColumns()) {
                if (column.getType() != 0) {
                    controlObjects.put(index++, column);
                }
            }
        }
        return controlObjects.get(i);
    }

    public String getProbeName() {
        return probeName;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public boolean isExtendedMetaDataAvailable() {
        return extendedMetaDataAvailable;
    }

    @Override
    public String toString() {
        return "FrontendProbeMetaData{" +
                "probeName='" + probeName + '\'' +
                ", payloadType=" + payloadType +
                ", extendedMetaDataAvailable=" + extendedMetaDataAvailable +
                ", iconName =" + iconName + "} " +
                super.toString();
    }

    /**
     * Delegates to the inherited meta data's stateName for the given id.
     */
    public String getControlObjectName(int parameterId) {
        return getMeta().stateName(parameterId);
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public void setEnabledByDefault(final boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
    }

    public boolean isShowInList() {
        return showInList;
    }

    public void setShowInList(final boolean showInList) {
        this.showInList = showInList;
    }

    public boolean isShowInSummary() {
        return showInSummary;
    }

    public void setShowInSummary(final boolean showInSummary) {
        this.showInSummary = showInSummary;
    }

    public void setVisibleColumns(final boolean ...bv) {
        this.visibleColumns = bv;
    }

    /**
     * Once an array is set, i must lie within it, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public boolean isColumnVisible(final int i) {
        return visibleColumns == null ? true : visibleColumns[i];
    }

    public boolean isSearchable() {
        return searchable;
    }

    /**
     * Returns this so calls can be chained through the MetaData type.
     */
    public MetaData setSearchable(final boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public String getControlObjectsLabel() {
        return controlObjectsLabel;
    }

    public void setControlObjectsLabel(String controlObjectsLabel) {
        this.controlObjectsLabel = controlObjectsLabel;
    }

    public String getControlObjectLabel() {
        return controlObjectLabel;
    }

    public void setControlObjectLabel(String controlObjectLabel) {
        this.controlObjectLabel = controlObjectLabel;
    }

    public boolean isAggregated() {
        return aggregated;
    }

    /**
     * Keeps a local copy for isAggregated and still passes the value to the base class, returning
     * its result.
     */
    public ProbeDescriptor setAggregated(boolean aggregated) {
        this.aggregated = aggregated;
        return super.setAggregated(aggregated);
    }

    @Nullable
    public String getIconName() {
        return iconName;
    }

    public void setIconName(@Nullable String iconName) {
        this.iconName = iconName;
    }

    @Override
    public int compareTo(@NotNull Object other) {
        // Only FrontendProbeMetaData may be compared; other types cause a ClassCastException.
        return compareByName((FrontendProbeMetaData) other);
    }
}
