/*
 * Records one region of a loop chain in walk order, with flags for its edges back to the loop
 * start (continue) and out to the loop exit (break).
 */
package obrilia;

public class LoopItem2 {
    public final int mainRegion;

    public final boolean hasBreak;
    /**
     * This holds -1 when the edge goes straight to the loop's exit region. Otherwise it holds the
     * outside successor that dereferences to that exit.
     */
    public final int breakRegion;

    public final boolean hasContinue;
    /**
     * This holds -1 when the edge targets the start region directly. Otherwise it holds the
     * outside successor that dereferences to the start.
     */
    public final int continueRegion;

    final LoopRegion3 loop;

    public LoopItem2(LoopRegion3 loop, int mainRegion,
                     boolean hasBreak, int breakRegion,
                     boolean hasContinue, int continueRegion) {

        this.loop = loop;
        this.mainRegion = mainRegion;
        this.hasBreak = hasBreak;
        this.breakRegion = breakRegion;
        this.hasContinue = hasContinue;
        this.continueRegion = continueRegion;
    }

    public String toString() {
        return "LoopItem{" +
                "mainRegion=" + mainRegion +
                ", hasBreak=" + hasBreak +
                ", breakRegion=" + breakRegion +
                ", hasContinue=" + hasContinue +
                ", continueRegion=" + continueRegion +
                '}';
    }
}
