/*
 * Collects long samples and returns their mean, plus a filtered mean that drops values more than
 * one standard deviation from the plain mean; every result uses whole-number arithmetic.
 */
package com.solravex.utils.stats;

import java.util.ArrayList;

public class LongStatistics {
    ArrayList<Long> values;

    public LongStatistics() {
        values = new ArrayList<Long>();
    }

    long mean() {
        if(values.size() == 0)
            return 0;

        long total = 0;

        for(Long value: values) {
            total = total + value;
        }

        // Integer division truncates, so samples 1 and 2 give a mean of 1.
        return total / values.size();
    }

    public void addValue(long v) {
        values.add(v);
    }

    long variance() {
        if(values.size() == 0)
            return 0;

        long mean = mean();
        long total = 0;

        for(Long value: values) {
            total = total + ((value - mean)*(value - mean));
        }

        return total / values.size();
    }

    long standardDeviation() {
        // The square root is cut to a whole number: a variance of 10 gives 3.
        return (long)Math.sqrt(variance());
    }

    public long filteredMean() {
        if(values.size() == 0)
            return 0;

        long stdDev = standardDeviation();
        long mean = mean();
        long total = 0;
        int count = 0;

        for(int i=0; i< values.size();i++) {
            // The band is inclusive: with mean 10 and deviation 3, values 7 through 13 are
            // averaged.
            if(values.get(i) <= mean + stdDev && values.get(i) >= mean - stdDev) {
                total = total + values.get(i);
                count++;
            }
        }

        if(count == 0)
            return 0;

        return total /count;
    }

    public void clear() {
        values.clear();
    }

    public int size() {
        return values.size();
    }
}
