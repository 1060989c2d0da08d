package obrilia;

/**
 * Loop shapes returned by classifyLoop. They are checked in this order: infinite, jumps in the
 * chain, multiple entries, linear, then the two multiple-exit cases.
 */
public enum LoopType2 {

    /**
     * No region of the chain has an edge leaving the loop
     */
    InfiniteLoop,

    /**
     * The region chain is not well formed (move control flow around) and thus cannot be
     * represented as loop.
     */
    JumpsInChain,

    /**
     * There are more than one block running into the loop
     */
    MultipleEntryBlocks,

    /**
     * More than one exit target, and at least one block has several edges
     * to exit targets.
     */
    MultipleExitTargetsInOneBlock,

    /**
     * More than one exit target, each block has at most one edge to them
     */
    MultipleExitTargets,

    /**
     * Linear flow which can be obivously represented by for/while loops
     */
    Linear,

}
