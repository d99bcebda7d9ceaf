package com.torrenex.data.transactions;

/**
 * Data that cover only part of the requested interval, in percent at its start and end.
 */
public interface TransactionPercentage {

    int getMinIntervalPercentage();

    int getMaxIntervalPercentage();
}
