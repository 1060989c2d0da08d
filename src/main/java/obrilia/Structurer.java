/*
 * Runs a list of Validator transforms over one BlockContainer in rounds. Each round applies only
 * the first transform whose accepts reports a change, then starts again from the top of the list.
 * The run stops when no transform applies, and throws when the round count or block count passes
 * limits derived from the initial block count. Before the run, after it, and around each applied
 * transform, every block must have a predecessor, be the entry, or be included.
 */
package obrilia;

import java.util.Iterator;

/**
 * Applies control flow transforms until none of them applies any more.
 */
public class Structurer
{

    private static final Logger logger;
    private final BlockContainer graph;
    private int iterations;

    static {
        logger = Logger.forClass(Structurer.class);
    }

    public Structurer(final BlockContainer container)
    {
        graph = container;
    }

    public void runDefaultTransforms()
    {
        // List order is priority: after any change, earlier transforms are tried again before
        // later ones.
        runTransforms(
                new ReflectEdgeTransform(),
                new ConcatBlocks(),
                new BoolOrMerger(),
                new JumpChainSimplifier(),
                new IfElseRestructurer(),
                new LoopStructurer(false),
                new EmptyBlockRemover(true),
                new LoopStructurer(true),
                new BranchSimplifier(),
                new BlockDuplicator(0, 0, null));
    }

    public void runTransforms(final Validator... transforms)
    {
        checkNoUnusedBlocks();
        final int initialBlocks = graph.getBlocks().size();
        // Starts at −1 so the first round reaches onIteration as 0.
        iterations = -1;
        while (true)
        {
            iterations++;
            onIteration(iterations);
            // Example: 10 initial blocks allow up to max(100, 200) = 200 rounds and at most
            // max(30, 25) = 30 blocks.
            if (iterations == Math.max(100, 2 * initialBlocks * initialBlocks))
                throw new RuntimeException("Too many control flow loops " + iterations + " initial blocks " + initialBlocks);
            else if (graph.getBlocks().size() > Math.max(30d, initialBlocks * 2.5d))
                throw new RuntimeException("Too many blocks in control flow after " + iterations + " loops"
                        + "; initial blocks " + initialBlocks + " current " + graph.getBlocks().size());

            final boolean hasTransform = applyFirstTransform(transforms);
            if (!hasTransform)
                break;

            onTransformApplied(iterations);
        }

        checkNoUnusedBlocks();
    }

    private boolean applyFirstTransform(final Validator[] transforms)
    {
        checkNoUnusedBlocks();
        for (int i = 0; i < transforms.length; i++)
        {
            final Validator transform = transforms[i];
            if (transform.accepts(graph))
            {
                // Checking again right after a change makes a transform that leaves an unused
                // block fail at once.
                checkNoUnusedBlocks();
                return true;
            }
        }
        return false;
    }

    private void checkNoUnusedBlocks()
    {
        // Refreshes reachability before reading isIncluded and predecessors.
        new ReachabilityAnalyzer(graph).analyze();
        for (Iterator it = graph.getBlocks().iterator(); it.hasNext();)
        {
            final BasicBlock block = (BasicBlock) it.next();
            final boolean called = !block.predecessors.isEmpty();
            final boolean isEntry = graph.getEntryId() == block.getId();
            // A block passes if it has a predecessor, is the entry, or is marked included.
            if (!called && !isEntry && !block.isIncluded())
                throw new RuntimeException("Block L" + block.getId() + " is unused: called=" + block.predecessors + " isEntry=" + isEntry + " isIncluded=" + block.isIncluded());
        }
    }

    /**
     * Subclass hooks: this one runs at the start of each round, and onTransformApplied runs after
     * each applied transform.
     */
    protected void onIteration(final int iterations)
    {
    }

    protected void onTransformApplied(final int iterations)
    {
    }

}
