/*
 * A block container tied to a region builder; findRegion and replaceRegion throw
 * UnsupportedOperationException, so createBlock and replaceBlock, which route through them, throw
 * as well unless a subclass overrides those two hooks.
 */
package obrilia;

class BuilderContainer extends BlockContainer {
    final RegionBuilder builder;

    BuilderContainer(RegionBuilder builder) {
        this.builder = builder;
    }

    protected Region findRegion(int id) {
        throw new UnsupportedOperationException();
    }

    protected Region replaceRegion(int id, Region replacement) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected BasicBlock2 replaceBlock(int id, BasicBlock2 replacement) {
        return replaceRegion(id, (Region) replacement);
    }

    /**
     * The predecessor ID is passed straight to findRegion, and the region found is returned as the
     * new block.
     */
    @Override
    protected BasicBlock2 createBlock(int predId) {
        Region region = findRegion(predId);
        return region;
    }
}
