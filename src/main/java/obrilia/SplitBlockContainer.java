/*
 * Block container that keeps the BlockSplitter owning it and routes its createBlock and
 * replaceBlock hooks to findBlock and putBlock.
 */
package obrilia;

/**
 * Temporary container subclass which is used during the block splitting.
 *
 */
class SplitBlockContainer extends BlockContainer {
    final BlockSplitter owner;

    SplitBlockContainer(BlockSplitter owner) {
        super();
        this.owner = owner;
    }

        protected SplitBlock findBlock(int id) {
            throw new RuntimeException("");
        }

        protected SplitBlock putBlock(int id, SplitBlock block) {
            throw new RuntimeException("");
        }

        @Override
        protected BasicBlock2 replaceBlock(int key, BasicBlock2 value) {
            return putBlock(key, (SplitBlock) value);
        }

        @Override
        protected BasicBlock2 createBlock(int id) {
            return findBlock(id);
        }
    }
