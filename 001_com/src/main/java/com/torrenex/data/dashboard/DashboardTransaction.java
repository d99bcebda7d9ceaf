/*
 * Counts transactions of one name and transaction type, split by outcome, and adds up their time.
 * Callers can record counts with count or countOverdue, merge in another counter with add, or read
 * a count back by event type with getCount. Equality and hashing use only the name and type, so
 * two counters with different counts can still be equal.
 */
package com.torrenex.data.dashboard;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;

import java.util.Objects;

public class DashboardTransaction extends TransactionCount {

    private String name;
    private final TransactionType transactionType;

    // constructor ======================================================================================================

    public DashboardTransaction(String name, TransactionType transactionType) {
        // The implicit no-arg super constructor leaves every count and the time at zero.
        this.name = name;
        this.transactionType = transactionType;
    }

    // getters ==========================================================================================================

    public String getName() {
        return name;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    // operations =======================================================================================================

    @Override
    public long getNormal() {
        return normal;
    }

    @Override
    public long getSlow() {
        return slow;
    }

    @Override
    public long getVerySlow() {
        return verySlow;
    }

    @Override
    public long getError() {
        return error;
    }

    @Override
    public long getOverdue() {
        return overdue;
    }

    /**
     * The name is part of equals and hashCode, so renaming changes both results.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adds all six fields of the other counter, time included; the name and type stay as they are.
     */
    public void add(TransactionCount transactionCount) {
        normal += transactionCount.normal;
        slow += transactionCount.slow;
        verySlow += transactionCount.verySlow;
        error += transactionCount.error;
        overdue += transactionCount.overdue;
        time += transactionCount.time;
    }

    @Override
    public String toString() {
        return "DashboardTransaction{" +
                "name='" + name + '\'' +
                "} " + super.toString();
    }

    /**
     * Only the overdue count grows here; time is not changed.
     */
    public void countOverdue(long overdue) {
        this.overdue += overdue;
    }

    /**
     * Time is added before the switch, so for any event type without a case here, only time
     * changes. Overdue counts arrive through countOverdue instead.
     */
    public void count(TransactionTreePolicyType eventType, long count, long time) {
        this.time += time;
        switch (eventType) {
            case NORMAL:
                normal += count;
                break;
            case SLOW:
                slow += count;
                break;
            case VERY_SLOW:
                verySlow += count;
                break;
            case ERROR:
                error += count;
                break;
        }
    }

    public long getCount(PolicyEventType eventType) {
        switch (eventType) {
            case ERROR:
                return error;
            case OVERDUE:
                return overdue;
            case VERY_SLOW:
                return verySlow;
            case SLOW:
                return slow;
            case NORMAL:
                return normal;
        }
        // This is reached only when none of the five cases matches, and the message is the
        // constant's name; a null eventType fails at the switch instead.
        throw new RuntimeException(eventType.name());
    }

    // Object ===========================================================================================================

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DashboardTransaction that = (DashboardTransaction) o;

        if (!Objects.equals(name, that.name)) return false;
        return transactionType == that.transactionType;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, and a null field adds zero.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        return result;
    }

}
