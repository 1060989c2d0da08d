/*
 * Hands out numbered versions of base registers; numbering is kept separately for each base
 * register and starts at zero.
 */
package obrilia;

import java.util.HashMap;
import java.util.Map;

//
// Holds a map of registers to their next version number.
public class SsaNameCounter {
    private final Map counts;

    public SsaNameCounter() {
        this.counts = new HashMap();
    }

    /**
     * Example: the first call for r returns version 0 and the second returns version 1. Each new
     * version is also added as an equal trait of r.
     */
    public Register nextVersion(Register target) {
        assert target.isBase();

        if (!counts.containsKey(target)) {
            counts.put(target, 0);
        }

        int version = (Integer) counts.get(target);

        counts.put(target, version + 1);

        final Register newReg = new Register(target, version);
        target.addEqualTrait(newReg);

        return newReg;
    }
}
