package obrilia;

import java.util.HashSet;
import java.util.Set;

/**
 * Collected per block in statement order, then jumps.
 */
class BlockRegisterUsage {
    /**
     * Every register read in the block, whether or not it is also written.
     */
    final Set allRegisters = new HashSet();
    /**
     * Registers that are used before they are defined.
     */
    final Set upwardExposed = new HashSet();
    /**
     * Registers that are defined within this block.
     */
    final Set defined = new HashSet();
}
