/*
 * One end of a RangeTrack's bounds, compared and tested for equality by position alone, so sorting
 * a list of endpoints puts them in coordinate order. The start flag tells the lane sweep in
 * TrackGridPanel whether this endpoint opens or closes its track.
 */
package obrilia;

import com.google.common.primitives.Longs;

@SuppressWarnings("unchecked")
class RangeEndpoint implements Comparable {

    private final long position;
    final boolean start;
    final RangeTrack range;

    RangeEndpoint(long position, boolean start, RangeTrack range) {
        this.position = position;
        this.start = start;
        this.range = range;
    }

    public int comparePosition(RangeEndpoint rh) {
        return Longs.compare(position, rh.position);
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RangeEndpoint p = (RangeEndpoint) o;

        // Endpoints at the same position are equal even if one is a start and one an end, or they
        // belong to different tracks; hashCode agrees with this.
        if (position != p.position)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (position ^ (position >>> 32));
    }

    public int compareTo(Object o) {
        return comparePosition((RangeEndpoint) o);
    }
}
