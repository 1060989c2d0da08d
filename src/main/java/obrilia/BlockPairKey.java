package obrilia;

/**
 * Key of a pair of block ids of one container, used to cache the getBlocksBetween results.
 */
final class BlockPairKey {
    /**
     * Containers compare by identity, so equal ids in two distinct container objects give two
     * different keys.
     */
    private final BlockContainer container;
    final int leftId;
    final int rightId;

    BlockPairKey(BlockContainer container, int leftId, int rightId) {
        this.container = container;
        this.leftId = leftId;
        this.rightId = rightId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BlockPairKey))
            return false;
        BlockPairKey other = (BlockPairKey) obj;
        return container == other.container && leftId == other.leftId && rightId == other.rightId;
    }

    @Override
    public int hashCode() {
        // The container is left out of the hash, and order counts: (1, 2) hashes to 33 and (2, 1)
        // to 63.
        return 31 * leftId + rightId;
    }

    @Override
    public String toString() {
        return "(" + leftId + ", " + rightId + ")";
    }
}
