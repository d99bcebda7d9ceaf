/*
 * Extends a MetricId with a sequence number that takes part in equality, hashing and the text
 * form. toString encodes the probe index, sequence, timestamp and flags through the inherited
 * encodeRaw, while toCompactString passes zero for the last two. parse turns the "R1:" text form
 * back into a key and stores its third number as the timestamp.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.flags.MetricId;

public class MetricKey extends MetricId
{
    private final long sequence;

    public MetricKey(MetricId id, long sequence)
    {
        super(id);
        this.sequence = sequence;
    }

    public MetricKey(int flagId, long sequence)
    {
        super(flagId);
        this.sequence = sequence;
    }

    public long getSequence()
    {
        return sequence;
    }

    @Override
    public String toString()
    {
        return encodeRaw(getProbeIndex(), sequence, getTimestamp(), getFlags());
    }

    public String toCompactString()
    {
        return encodeRaw(getProbeIndex(), sequence, 0, 0);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // getClass is used rather than instanceof, so a MetricKey never equals a plain MetricId or
        // an instance of another subclass.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }

        MetricKey that = (MetricKey) o;

        if (sequence != that.sequence)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Folds the 64-bit sequence into 32 bits the same way Long.hashCode does.
        result = 31 * result + (int) (sequence ^ (sequence >>> 32));
        return result;
    }

    // Parses "R1:" followed by three base-36 numbers, each terminated by ':'; returns null if malformed.
    public static MetricKey parse(String s)
    {
        try
        {
            if (s == null || !s.startsWith("R1:"))
            {
                return null;
            }
            int p, q;
            // p starts on the prefix colon at index 2. Each field is the text between p and the
            // next colon, and p then moves to that colon. Example: "R1:a:1z:0:" gives flags 10,
            // sequence 71 and timestamp 0; anything after the third colon is ignored.
            p = "R1:".length() - 1;
            int flags;
            q = s.indexOf(':', p + 1);
            if (q <= -1)
            {
                return null;
            }
            // Text that is not base 36 or is out of range for an int throws, and the catch below
            // turns that into null.
            flags = Integer.parseInt(s.substring(p + 1, q), 36);
            p = q;
            long sequence;
            q = s.indexOf(':', p + 1);
            if (q <= -1)
            {
                return null;
            }
            sequence = Long.parseLong(s.substring(p + 1, q), 36);
            p = q;
            long edgeId;
            q = s.indexOf(':', p + 1);
            if (q <= -1)
            {
                return null;
            }
            edgeId = Long.parseLong(s.substring(p + 1, q), 36);
            // Flags and sequence go through the constructor; the third number becomes the
            // timestamp.
            MetricKey id = new MetricKey(flags, sequence);
            id.setTimestamp(edgeId);
            return id;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

}
