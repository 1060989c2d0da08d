package obrilia;

// read-only view of the regions; lookups and replacements are not supported
class RegionGraphAdapter extends BlockContainer {

    final StructureAnalyzer analyzer;

    RegionGraphAdapter(StructureAnalyzer analyzer) {
        super();

        this.analyzer = analyzer;
    }

    /**
     * Both lookups throw, so index-based access through createBlock or replaceBlock always throws
     * UnsupportedOperationException.
     */
    protected Region regionAt(int id) {
        throw new UnsupportedOperationException();
    }

    protected Region replaceRegion(int id, Region r) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected BasicBlock2 replaceBlock(int index, BasicBlock2 defaultvalue) {
        // This delegates to replaceRegion, so it throws no matter what default value is passed.
        return replaceRegion(index, (Region)defaultvalue);
    }

    @Override
    protected BasicBlock2 createBlock(int index) {
        return regionAt(index);
    }

}
