/*
 * Models a span of long positions as an inclusive start plus a count. The inclusive end is
 * start+count-1 and the exclusive end is start+count. Overlap and adjacency queries treat a
 * zero-count range as covering nothing. The derived-range methods return the shared EMPTY sentinel
 * when there is no result, and callers detect it by identity. Splitting cuts a range around hits
 * found in a RangeTree, recursing on the pieces before and after each hit. Equality, hashing and
 * ordering use start and count only, never the payload.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A range of positions given by its start and count, with an optional payload.
 */
public class DataRange<T> implements Comparable
{
    /**
     * Sentinel with start -1 and count 0, so getEnd() is -2. prefixBefore, suffixAfter and
     * intersect return this exact instance, and split tests for it with !=.
     */
    public static final DataRange EMPTY = new DataRange(-1, 0);
    /**
     * Start position of the range (inclusive).
     */
    private final long            start;

    /**
     * Length of the range. May be zero.
     */
    private final long            count;

    /**
     * Optional caller data. prefixBefore, suffixAfter and union copy it into their results;
     * intersect and the copy constructor do not.
     */
    public T                      payload;

    /**
     * Copies the start and count of the given range.
     */
    public DataRange(DataRange other)
    {
        assert other != null;
        this.start = other.getStart();
        this.count = other.getCount();
        assert count >= 0;
    }

    public DataRange(long start, long count)
    {
        assert count >= 0;
        this.start = start;
        this.count = count;
    }

    public DataRange(long start, long count, @SuppressWarnings("hiding") T payload)
    {
        this(start, count);
        this.payload = payload;
    }

    /**
     * Returns the inclusive start location.
     */
    public long getStart()
    {
        return start;
    }

    public long getCount()
    {
        return count;
    }

    public long getEnd()
    {
        // For a zero-count range this is start-1; for example, start 5 with count 0 gives 4.
        return getStart() + getCount() - 1;
    }

    /**
     * Returns the exclusive end location (which is start + count).
     */
    public long getExclusiveEnd()
    {
        return getStart() + getCount();
    }

    public boolean contains(long position)
    {
        if (getCount() == 0)
        {
            return false;
        }

        // Both bounds are inclusive: start 10 with count 4 contains 10 through 13.
        return (position >= getStart() && position <= getEnd());
    }

    public boolean covers(DataRange other)
    {
        assert other != null;

        // Checked first so two equal ranges cover each other even when both are empty.
        if (equals(other))
        {
            return true;
        }
        if (getCount() == 0)
        {
            return false;
        }
        // A non-empty range covers any empty range, wherever that empty range starts.
        if (other.getCount() == 0)
        {
            return true;
        }

        return getStart() <= other.getStart() && getEnd() >= other.getEnd();
    }

    public boolean overlaps(DataRange other)
    {
        return overlapLength(other) > 0;
    }

    public long overlapLength(DataRange other)
    {
        if ((getCount() == 0) || (other.getCount() == 0))
        {
            return 0;
        }

        long max = Math.max(getStart(), other.getStart());
        long min = Math.min(getEnd(), other.getEnd());
        // Clamped at zero for disjoint ranges. [10..19] with [15..29] gives max 15, min 19, length
        // 5. [10..19] with [25..29] gives 19-25+1 = -5, clamped to 0.
        return Math.max(0, min - max + 1);
    }

    public boolean isAdjacentTo(DataRange other)
    {
        assert other != null;

        if ((getCount() == 0) || (other.getCount() == 0))
        {
            return false;
        }

        long max = Math.max(getStart(), other.getStart());
        long min = Math.min(this.getEnd(), other.getEnd());
        // True only when the ranges touch with no gap and no overlap. [10..19] with [20..29] gives
        // max 20, min 19, and 20 == 19+1. Overlapping ranges have max <= min and give false.
        return max == min + 1;
    }

    /**
     * Returns the common subrange of the supplied ranges.
     */
    public DataRange intersect(DataRange other)
    {
        assert other != null;

        // overlaps guarantees a positive count here. [10..19] with [15..29] yields start 15, count
        // 5, with no payload.
        if (overlaps(other))
        {
            long max = Math.max(getStart(), other.getStart());
            long min = Math.min(getEnd(), other.getEnd());
            return new DataRange(max, min - max + 1);
        }
        else
        {
            return DataRange.EMPTY;
        }
    }

    public DataRange prefixBefore(DataRange other)
    {
        assert other != null;

        // A prefix exists only when the ranges overlap and this one starts first. It runs from
        // this start up to, but not including, the other start. [10..19] before [15..29] gives
        // start 10, count 5, keeping this payload.
        if ((!overlaps(other)) || (getStart() >= other.getStart()))
        {
            return DataRange.EMPTY;
        }

        DataRange dr = new DataRange(getStart(), other.getStart() - getStart());
        dr.payload = payload;
        return dr;
    }

    public DataRange suffixAfter(DataRange other)
    {
        assert other != null;

        // A suffix exists only when the ranges overlap and this one ends later; it starts just
        // past the other range's inclusive end. [10..29] after [15..19] gives start 20, count 10.
        if ((!overlaps(other)) || (getEnd() <= other.getEnd()))
        {
            return DataRange.EMPTY;
        }

        long suffixStart = other.getExclusiveEnd();
        long suffixEnd = getExclusiveEnd();
        DataRange dr = new DataRange(suffixStart, suffixEnd - suffixStart);
        dr.payload = payload;
        return dr;
    }

    public String toString()
    {
        // Prints the inclusive span, then the start in decimal and in hex, then the count.
        return String.format("{pp=[%d-%d], start = %d/=0x%x , count = %d}", start, getEnd(), start, start, count);
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        // Requires the exact same class, so a subclass instance never equals a plain DataRange
        // with the same start and count.
        if ((other == null) || (getClass() != other.getClass()))
        {
            return false;
        }

        DataRange incomingRange = (DataRange) other;

        if (count != incomingRange.count)
        {
            return false;
        }

        return start == incomingRange.start;
    }

    public int hashCode()
    {
        // Folds each 64-bit field into 32 bits by xoring its halves, matching equals, which uses
        // only start and count.
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (count ^ (count >>> 32));
        return result;
    }

    /**
     * Orders by start, then by count: (10, count 2) sorts before (10, count 5), and both sort
     * before (11, count 1).
     */
    public int compareRanges(DataRange other)
    {
        if (start < other.start)
        {
            return -1;
        }

        if (start > other.start)
        {
            return 1;
        }

        if (count < other.count)
        {
            return -1;
        }

        if (count > other.count)
        {
            return 1;
        }

        return 0;
    }

    /**
     * Concatenates the splits of the input ranges, in input order.
     */
    public static List splitAll(List ranges, RangeTree referenceRanges)
    {
        List expandedList = new ArrayList();
        Iterator rangeIterator = ranges.iterator();
        while (rangeIterator.hasNext())
        {
            DataRange dataRange = (DataRange) rangeIterator.next();
            expandedList.addAll(dataRange.split(referenceRanges));
        }
        return expandedList;
    }

    public List split(RangeTree referenceRanges)
    {
        List result = new ArrayList();

        // Walks this range one position at a time until referenceRanges.find returns a range. The
        // pieces before and after that range are then split recursively, and the overlapping part
        // is dropped. If find returns [15..19] while scanning [10..29], the result is [10..14]
        // plus [20..29].
        for (long location = this.start; location <= getEnd(); location++)
        {
            DataRange intersectingRange = referenceRanges.find(location);
            if (intersectingRange != null)
            {
                DataRange prefix = prefixBefore(intersectingRange);
                DataRange suffix = suffixAfter(intersectingRange);

                if (prefix != DataRange.EMPTY)
                {
                    result.addAll(prefix.split(referenceRanges));
                }
                if (suffix != DataRange.EMPTY)
                {
                    result.addAll(suffix.split(referenceRanges));
                }

                return result;
            }
        }

        // Reached when no position produced a hit, so the range itself, payload included, is the
        // only result. A zero-count range skips the loop and also ends up here.
        result.add(this);

        return result;
    }

    public boolean overlapsAny(Collection ranges)
    {
        Iterator rangeIterator = ranges.iterator();
        while (rangeIterator.hasNext())
        {
            DataRange dataRange = (DataRange) rangeIterator.next();
            // Stops at the first overlapping range; an empty collection gives false.
            if (overlaps(dataRange))
            {
                return true;
            }
        }

        return false;
    }

    public DataRange union(DataRange other)
    {
        assert other != null;
        // Precondition: the ranges overlap or touch, so the result spans no gap. [10..19] with
        // [20..29] gives start 10, exclusive end 30, count 20.
        assert overlaps(other) || isAdjacentTo(other);

        long minStart = Math.min(getStart(), other.getStart());
        long maxEnd = Math.max(getExclusiveEnd(), other.getExclusiveEnd());
        DataRange union = new DataRange(minStart, maxEnd - minStart);
        union.payload = payload;
        return union;
    }

    public int compareTo(Object obj)
    {
        // The cast throws ClassCastException for anything other than a DataRange.
        return compareRanges((DataRange) obj);
    }

    public static List split(List ranges, RangeTree referenceRanges)
    {
        return splitAll(ranges, referenceRanges);
    }

    public long getSize()
    {
        return getCount();
    }

    /**
     * The id is simply the start position.
     */
    public long getId()
    {
        return getStart();
    }

    public long start()
    {
        return getStart();
    }

    public long length()
    {
        return getCount();
    }

    /**
     * end() is exclusive while last() is inclusive: for start 10 with count 5, end() is 15 and
     * last() is 14.
     */
    public long end()
    {
        return getExclusiveEnd();
    }

    public long last()
    {
        return getEnd();
    }

    public DataRange merge(DataRange other)
    {
        return union(other);
    }
}
