/*
 * Holds a track's intervals as a sorted list with overlaps merged, plus one bounding range from
 * the first merged start to the last merged end. getStateAt classifies a row position against
 * both, and TrackGridPanel stores each track's assigned lane and colour order here.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RangeTrack {

    private final DataRange bounds;
    private final List intervals;

    private int lane;
    private int order;

    /**
     * The list must not be empty, since the first and last merged intervals are read right away.
     */
    public RangeTrack(List intervals) {
        this.intervals = mergeOverlaps(intervals);
        // Bounds are read from the merged list, which is sorted and free of overlaps.
        final long start = ((DataRange) this.intervals.get(0)).start();
        final long end = ((DataRange) this.intervals.get(this.intervals.size() - 1)).end();
        this.bounds = new DataRange(start, end - start);
    }

    /**
     * Works on a copy, so the caller's list is not reordered. After each merge, the scan restarts
     * from the beginning, because the merged range may now overlap the one after it.
     */
    private List mergeOverlaps(List intervals) {

        final List mergedList = new ArrayList<DataRange>(intervals);

        for (DataRange interval : (List<DataRange>) intervals) {
            // Each interval is expected to have positive length; this is checked only when
            // assertions are enabled.
            assert interval.length() > 0;
        }

        Collections.sort(mergedList);

        for (int i = 0; i < mergedList.size() - 1; i++) {

            final DataRange current = (DataRange) mergedList.get(i);
            final DataRange next = (DataRange) mergedList.get(i + 1);

            if (current.overlaps(next)) {
                // Removing index i shifts next down into slot i, which the merge then replaces, so
                // two entries become one.
                mergedList.remove(i);
                mergedList.set(i, current.merge(next));
                i = -1;
            }
        }

        return mergedList;
    }

    public DataRange getBounds() {
        return bounds;
    }

    /**
     * The ends of the bounds take priority over gaps. Positions equal to bounds.start() and
     * bounds.last() give ACTIVE_START and ACTIVE_END, other positions inside an interval give
     * ACTIVE, and the remaining positions within the bounds give INACTIVE.
     */
    public RangeState getStateAt(int position) {

        if (!bounds.contains(position))
            return RangeState.NONE;

        if (bounds.start() == position)
            return RangeState.ACTIVE_START;

        if (bounds.last() == position)
            return RangeState.ACTIVE_END;

        for (final DataRange interval : (List<DataRange>) intervals)
            if (interval.contains(position))
                return RangeState.ACTIVE;

        return RangeState.INACTIVE;
    }

    public int getLane() {
        return lane;
    }

    public void setLane(int lane) {
        this.lane = lane;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
