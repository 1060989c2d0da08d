package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects all operands in all instructions of all blocks, separated into code and
 * data references.
 */
public class CollectingVisitor extends ReferenceVisitor {
    public final List codeRefs = new ArrayList();
    public final List dataRefs = new ArrayList();

    public CollectingVisitor() {
        super(false);
    }

    @Override
    public void visitOperand(Expression2 operand, boolean data) {
        assert operand != null;
        if (data) dataRefs.add(operand);
        else codeRefs.add(operand);
    }

    // Other names the passes call.
    public void visitDecompiler(BlockContainer blocks) { visitBlocks(blocks); }
    public void visitBlock(BasicBlock block) { visitRoutine(block); }
    public void visitBlockJump(BlockJump jump) { visitReference(jump); }
    public void visitStatement(Statement statement) { visitInstruction(statement); }
    public Set getRefList() { return getDataRefSet(); }

    /**
     * Returns a new list containing all references.
     *
     * @return A list of all the references. Both, data and code references are included.
     */
    public List getAllRefs() {
        // Code references come before data references.
        List refs = new ArrayList();
        refs.addAll(codeRefs);
        refs.addAll(dataRefs);
        return refs;
    }

    public Set getCodeRefSet() {
        return NodeUtils.collectNodeSet(codeRefs);
    }

    public Set getDataRefSet() {
        return NodeUtils.collectNodeSet(dataRefs);
    }

    public List getDataRefList() {
        return NodeUtils.collectVisited(dataRefs);
    }

    public Set getAllRefSet() {
        return NodeUtils.collectNodeSet(getAllRefs());
    }

    public List getAllRefList() {
        return NodeUtils.collectVisited(getAllRefs());
    }
}
