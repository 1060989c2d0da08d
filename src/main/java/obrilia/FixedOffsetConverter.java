/*
 * Rewrites an address expression whose fixed offset the StackFrameAnalyzer can resolve into an
 * access to the variable covering that offset. Other expressions come back unchanged.
 */
package obrilia;

class FixedOffsetConverter implements Simplifier {
    final RangeTree offsetTable;
    final StackFrameAnalyzer owner;

    FixedOffsetConverter(StackFrameAnalyzer owner, RangeTree offsetTable) {
        this.owner = owner;
        this.offsetTable = offsetTable;
    }

    @Override
    public Expression2 simplify(Expression2 in) {
        // Only AddNode expressions are candidates; a null from findOffset means the address is not
        // a fixed offset.
        if (in instanceof AddNode) {
            Long offset = owner.findOffset(in);
            if (offset != null) {
                // Look up the variable covering this offset
                DataRange o = offsetTable.find(offset);
                if (o == null) {
                    throw new RuntimeException("Failed to find offset " + offset + " in " + offsetTable);
                }

                VarAccessInfo varInfo = (VarAccessInfo) o.payload;
                // With assertions enabled, this fails for an offset whose variable
                // canConvertToReg; loads of such variables are the ones FixedOffsetLoadConverter
                // replaces with registers.
                assert !varInfo.canConvertToReg() : "Found a fixed offset " + in + " not converted.";

                // Replace with an access to the local.
                return owner.convertAccess(varInfo, offset);
            }
        }

        return in;
    }
}
