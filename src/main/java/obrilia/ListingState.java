/*
 * Accumulates listing rows and highlighted row numbers while the view appends blocks.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListingState {
    public final List lines;
    public final Set highlights;
    /**
     * Address plus length of the last appended item without context.
     */
    public long dataEnd;

    public ListingState() {
        this.lines = new ArrayList();
        this.highlights = new HashSet();
    }
}
