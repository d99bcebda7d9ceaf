/*
 * Serializable holder for end-user transaction results, together with the interval percentage
 * bounds and the ids of the VMs the data covers.
 */
package com.torrenex.data.transactions;

import com.torrenex.agent.result.EndUserTransaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EndUserData implements TransactionPercentage, Serializable {
    private int minIntervalPercentage;
    private int maxIntervalPercentage;
    private final long[] containedVmIds;
    private List<EndUserTransaction> transactions;

    /**
     * Copies transactions into a new list, so later changes to the caller's collection don't show
     * here, and a null collection throws NullPointerException. The VM id array is kept by
     * reference and returned as the same array.
     */
    public EndUserData(int minIntervalPercentage, int maxIntervalPercentage, long[] containedVmIds, Collection<EndUserTransaction> transactions) {
        this.minIntervalPercentage = minIntervalPercentage;
		this.maxIntervalPercentage = maxIntervalPercentage;
        this.containedVmIds = containedVmIds;
		this.transactions = new ArrayList<EndUserTransaction>(transactions);
    }

    public long[] getContainedVmIds() {
        return containedVmIds;
    }

    public List<EndUserTransaction> getTransactions() {
        return transactions;
    }

		@Override
    public int getMinIntervalPercentage() {
      return minIntervalPercentage;
    }

		@Override
    public int getMaxIntervalPercentage() {
      return maxIntervalPercentage;
		}

    /**
     * Shows only the transactions.
     */
    @Override
    public String toString() {
        return "EndUserData{" +
                "transactions=" + transactions +
                '}';
    }
}
