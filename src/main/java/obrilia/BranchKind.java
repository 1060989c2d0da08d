package obrilia;

/**
 * Ways jumps relate to a general if-else.
 */
public enum BranchKind
{

    /**
     * The jump goes neither to an if block nor to the join block.
     */
    unrelated,

    /**
     * A jump to an ifBlockId.
     */
    ifJump,

    /**
     * A jump to the join block.
     */
    fallThrough

}
