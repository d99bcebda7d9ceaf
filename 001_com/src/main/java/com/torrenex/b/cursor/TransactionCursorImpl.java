/*
 * Holds a position in the transaction view: VM, start time, interval, data type, availability and
 * latest flag. It also carries a cursor state and the gap to a neighbouring position, which
 * computeGap sets. Subclasses take over a source cursor's position with copyFrom, while copy and
 * clone make a shallow field-by-field duplicate. equals and hashCode use the position fields only,
 * so cursors that differ in state, gap or site flags compare equal.
 */
package com.torrenex.b.cursor;

import com.torrenex.util.Direction;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.util.Objects;

/**
 * A position of the transaction view, used to navigate between successive transaction trees.
 */
public class TransactionCursorImpl implements TransactionCursor, Cloneable {

    /**
     * The current availability state of the transaction in the cursor
     */
    private Availability availability = Availability.TRUE;

    private boolean latest;

    /**
     * Start time of the cursor position
     */
    private long startTime;

    /**
     * Current interval type
     */
    private TransactionTreeInterval interval;

    /**
     * Current data type
     */
    private TransactionDataType dataType;

    /**
     * The VM which holds the transaction data
     */
    private VM vm;

    /**
     * NONE until set; CallSiteCursor and MappedCursor choose it from their inputs.
     */
    private CursorState state = CursorState.NONE;

    private boolean explicit;
    /**
     * Set by setExplicit(true) or copied by copyFrom; setting explicit back to false leaves it
     * set.
     */
    private boolean multiSite;

    /**
     * Written only by computeGap.
     */
    private long gap;

    public TransactionCursorImpl () {
    }

    /**
     * Copies the position fields and multiSite but not explicit, state or gap, so the receiving
     * cursor keeps its own values for those.
     */
    protected void copyFrom (TransactionCursorImpl other) {
        this.availability = other.availability;
        this.latest = other.latest;
        this.startTime = other.startTime;
        this.interval = other.interval;
        this.dataType = other.dataType;
        this.vm = other.vm;
        this.multiSite = other.multiSite;
    }

    public TransactionCursorImpl copy() {
        try {
            // Object.clone makes a shallow copy: every field, including state and gap, is copied,
            // and referenced objects such as the VM are shared.
            return (TransactionCursorImpl) super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();    // this should never happen since we implement Cloneable
            return null;
        }
    }

    /**
     * Returns whether this cursor was created explicitly
     */
    public boolean isExplicit() {
        return explicit;
    }

    /**
     * Indicate that this cursor was created explicitly; an explicit cursor also counts as multi-site
     */
    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
        if (explicit)
            this.multiSite = true;
    }

    /**
     * Returns true if this cursor stands for a group of call sites
     */
    public boolean isMultiSite() {
        return multiSite;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    public boolean isLatest() {
        return latest;
    }

    public Availability getAvailability () {
        return availability;
    }

    public long getStartTime() {
        return startTime;
    }

    public TransactionTreeInterval getInterval() {
        return interval;
    }

    public void setAvailability (Availability availability) {
        this.availability = availability;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setInterval(TransactionTreeInterval interval) {
        this.interval = interval;
    }

    public TransactionDataType getDataType() {
        return dataType;
    }

    public void setDataType(TransactionDataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the time gap between the current view and the successive/predecessor view
     */
    @Override
    public long getGap() {
        return gap;
    }

    @Override
    public VM getVm() {
        return vm;
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.NONE;
    }

    public void setVm (VM vm) {
        this.vm = vm;
    }

    @Override
    public String toString() {
        return "TransactionCursorImpl{" +
                "dataAvailable=" + availability.isUsable() +
                ", latest=" + latest +
                ", startTime=" + startTime +
                ", interval=" + interval +
                ", vm=" + vm +
                '}';
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj)
            return true;
        // Comparing classes means a subclass cursor never equals a base cursor with the same
        // position.
        if (obj == null || getClass() != obj.getClass())
            return false;

        final TransactionCursorImpl other = (TransactionCursorImpl) obj;
        // Only usability is compared, so FALSE and DEV_MODE cursors with otherwise equal fields
        // are equal.
        if (this.availability.isUsable() != other.availability.isUsable())
            return false;
        if (this.latest != other.latest)
            return false;
        if (this.startTime != other.startTime)
            return false;
        if (this.interval != other.interval)
            return false;
        if (this.dataType != other.dataType)
            return false;
        if (!Objects.equals(this.vm, other.vm))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Must use the same fields as equals. Interval and dataType may be null here.
        int hash = availability.isUsable() ? 1 : 0;
        hash = 31 * hash + (latest ? 1 : 0);
        // Folds the 64-bit start time into 32 bits by XOR of its halves, as Long.hashCode does.
        hash = 31 * hash + (int) (this.startTime ^ (this.startTime >>> 32));
        hash = 31 * hash + Objects.hashCode(this.interval);
        hash = 31 * hash + Objects.hashCode(this.dataType);
        hash = 31 * hash + (this.vm != null ? this.vm.hashCode() : 0);
        return hash;
    }

    public TransactionCursor computeGap(Direction direction, TransactionCursorImpl next) {
        // Reset first, so an unusable side leaves the gap at zero instead of a value from an
        // earlier call.
        gap = 0;
        if (availability.isUsable() && next.getAvailability().isUsable()) {
            final long delta = direction == Direction.NEXT ? getStartTime() - next.getStartTime()
                                                           : next.getStartTime() - getStartTime();
            // Example: with a time extent of 60 and a delta of 100, the gap is 40; a delta of 50,
            // or a negative one, leaves 0. interval must be set whenever both sides are usable.
            if (delta > interval.getTimeExtent()) {
                gap = delta - interval.getTimeExtent();
            }
        }
        // Returns this so the call can be chained.
        return this;
    }

    public void setState (CursorState state) {
        this.state = state;
    }

    public CursorState getState() {
        return state;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * The state of the {@link TransactionCursorImpl}
     */
    public enum CursorState {
        /**
         * present is true only for SINGLE and GROUP.
         */
        NONE(false),
        SINGLE(true),
        GROUP(true),
        MISSING(false);

        private final boolean present;

        CursorState (boolean present) {
            this.present = present;
        }

        public boolean isPresent() {
            return present;
        }
    }
}
