/*
 * Lists the loop shapes that GeneralLoop's classification can report.
 */
package obrilia;

public enum LoopType
{

    InfiniteLoop,
    JumpsInChain,
    MultipleEntryBlocks,
    MultipleExitTargetsInOneBlock,
    MultipleExitTargets,
    Linear,
    HeadControlled,
    TailControlled,

}
