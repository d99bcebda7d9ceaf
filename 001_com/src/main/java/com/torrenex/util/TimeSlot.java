/*
 * Holds an instant in epoch milliseconds and rounds it down to fixed interval boundaries, so two
 * instants can be compared by the interval bucket they fall in.
 */
package com.torrenex.util;

public class TimeSlot
{
    /**
     * Each constant is declared in seconds and stored in milliseconds; the largest, TEN_DAYS, is
     * 864,000,000 ms and still fits an int.
     */
    public enum Interval2
    {
        SECOND(1),
        TEN_SECONDS(10),
        MINUTE(60),
        TWO_MINUTES(120),
        TEN_MINUTES(10 * 60),
        HALF_HOUR(30 * 60),
        HOUR(60 * 60),
        THREE_HOURS(3 * 60 * 60),
        TWELVE_HOURS(12 * 60 * 60),
        DAY(24 * 60 * 60),
        TEN_DAYS(10 * 24 * 60 * 60);
        
        private int millis;
        
        /**
         * Exact match only; any other value returns null.
         */
        public static Interval2 fromMillis(long millis)
        {
            for (Interval2 interval : values())
            {
                if (interval.getMillis() == millis)
                {
                    return interval;
                }
            }
            return null;
        }

        Interval2(int seconds)
        {
            this.millis = seconds * 1000;
        }
        
        public int getSeconds()
        {
            return millis / 1000;
        }
        
        public long getMillis()
        {
            return millis;
        }
    }

    private long millis;
    
    public TimeSlot()
    {
        this(System.currentTimeMillis());
    }
    
    public TimeSlot(long millis)
    {
        this.millis = millis;
    }
    
    public long floorTo(Interval2 interval)
    {
        return floor(millis, interval);
    }
    
    public long getMillis()
    {
        return millis;
    }
    
    /**
     * True when the two instants fall in different buckets: with MINUTE, 59000 floors to 0 and
     * 61000 to 60000, so they differ.
     */
    public boolean differsFrom(Interval2 interval, TimeSlot timeSlot)
    {
        return floorTo(interval) != timeSlot.floorTo(interval);
    }
    
    /**
     * Integer division truncates: 125000 with MINUTE gives 120000, while negative values round
     * toward zero rather than down.
     */
    public static long floor(long millis, Interval2 interval)
    {
        return (millis / interval.getMillis()) * interval.getMillis();
    }
}
