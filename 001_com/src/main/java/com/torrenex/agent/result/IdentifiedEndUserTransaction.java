/*
 * An end-user transaction tagged with a fixed pair of long ids. DataSetResult.read builds it from
 * the stream before its name is known.
 */
package com.torrenex.agent.result;

public class IdentifiedEndUserTransaction extends EndUserTransaction {

    private final long idHigh;

    private final long idLow;

    public IdentifiedEndUserTransaction(long idHigh, long idLow) {
        this.idHigh = idHigh;
        this.idLow = idLow;
    }

    public long getIdHigh() {
        return idHigh;
    }

    public long getIdLow() {
        return idLow;
    }

}
