package obrilia;

/**
 * How SplitBlock.parse translates the lines of a block; DEFAULT translates every line with the
 * method's emitter.
 */
public final class BlockParser {
    public static final BlockParser DEFAULT = new BlockParser();

    /**
     * The constructor is private, so DEFAULT stays the only instance.
     */
    private BlockParser() {
    }
}
