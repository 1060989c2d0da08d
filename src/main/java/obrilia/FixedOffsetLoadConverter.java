/*
 * Simplifier paired with a StackFrameAnalyzer and its offset table: a Load whose address resolves
 * to a fixed offset becomes the register of the variable covering it.
 */
package obrilia;

// Replaces loads from local variables i.e. foo = *(0x234) with foo = localvar
class FixedOffsetLoadConverter implements Simplifier {
    final RangeTree offsetTable;
    final StackFrameAnalyzer owner;

    FixedOffsetLoadConverter(StackFrameAnalyzer owner, RangeTree offsetTable) {
        this.owner = owner;
        this.offsetTable = offsetTable;
    }

    @Override
    public Expression2 simplify(Expression2 in) {
        if (in instanceof Load) {
            Expression2 addr = ((Load) in).getChild(0);

            Long offset = owner.findOffset(addr);
            if (offset != null) {
                DataRange o = offsetTable.find(offset);
                // A resolved offset must fall inside some range of the table.
                assert o != null;

                VarAccessInfo info = (VarAccessInfo) o.payload;
                // Only variables that pass canConvertToReg become registers; any other Load is
                // returned unchanged.
                if (info.canConvertToReg())
                    return info.createLocal();
            }
        }

        return in;
    }
}
