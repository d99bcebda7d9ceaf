/*
 * Keeps per-metric running averages in parallel arrays indexed by metric slot. The caller fills
 * currentValues, calls accumulate once per sampling tick, and then calls takeAverages, which
 * computes each average and resets the sums. Long.MIN_VALUE marks a value that is missing, both on
 * input and in the averages.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.base.calltree.ColumnDescriptor;
import com.torrenex.agent.base.interception.Unit;

import java.util.Arrays;
import java.util.List;

class SamplingData {

    long[] currentValues;
    long[] averageSum;
    int[] averageDivisor;
    long[] average;
    int[] weights;

    public SamplingData(int metricsCount, List<ColumnDescriptor> descriptors) {
        currentValues = new long[metricsCount];
        averageDivisor = new int[metricsCount];
        averageSum = new long[metricsCount];
        average = new long[metricsCount];
        weights = new int[metricsCount];
        Arrays.fill(weights, 1);
        if (descriptors != null) {
            // index advances for every metric column, so the weight goes to that column's metric
            // slot, not to slot i.
            int index = 0;
            for (int i = 0; i < descriptors.size(); i++) {
                ColumnDescriptor descriptor = descriptors.get(i);
                // Columns of type 0 take no metric slot; only the other columns advance index.
                if (descriptor.getType() != 0) {
                    if (descriptor.getUnit() == Unit.PER_SECOND) {
                        weights[index] = 100;
                    }
                    index++;
                }
            }
        }
    }

    public long[] takeAverages() {
        // The returned array is reused and overwritten by the next call. Integer division
        // truncates, so a sum of 31 over 3 ticks at weight 1 gives 10, and at weight 100 gives
        // 1033.
        for (int i = 0; i < currentValues.length; i++) {
            // A slot with no accumulated ticks reports Long.MIN_VALUE instead of dividing by zero.
            if (averageDivisor[i] == 0) {
                average[i] = Long.MIN_VALUE;
            } else {
                average[i] = averageSum[i] * weights[i] / averageDivisor[i];
            }
            averageSum[i] = 0;
            averageDivisor[i] = 0;
        }
        return average;
    }

    public void accumulate() {
        for (int i = 0; i < currentValues.length; i++) {
            // Skips missing values, so they count toward neither the sum nor the divisor.
            if (currentValues[i] > Long.MIN_VALUE) {
                averageDivisor[i]++;
                averageSum[i] += currentValues[i];
            }
        }
    }

    @Override
    public String toString() {
        return "Data{" +
                "currentValues=" + Arrays.toString(currentValues) +
                ", averageSum=" + Arrays.toString(averageSum) +
                ", averageDivisor=" + Arrays.toString(averageDivisor) +
                ", average=" + Arrays.toString(average) +
                '}';
    }
}
