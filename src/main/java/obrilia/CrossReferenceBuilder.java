/*
 * Walks every function's blocks and each block's instruction lines taken from the FunctionBuilder
 * state. It emits a CallConstraint for each call instruction and an AccessConstraint for each
 * operand location of a normal instruction, all marked global. getConstraints returns null until
 * build has run, and each build replaces the list with a fresh one.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * CrossReferenceBuilder - collects call and access constraints of all functions.
 */
public class CrossReferenceBuilder {

  private final FunctionBuilder state;
  private List constraints;

  public CrossReferenceBuilder(FunctionBuilder state) {
    this.state = state;
  }

  public void build() {
    this.constraints = new ArrayList();

    collect(this.constraints);
  }

  public List getConstraints() {
    return this.constraints;
  }

  private void collect(List outConstraints) {
    // create cross-reference for functions and their addresses
    BlockAddressMap addressBlocks = state.getNumbering();
    BlockContainer blocks = state.getBlocks();
    Map functions = state.getFunctionBlocks();

    // The tracker is sized to the number of functions, advanced once per function and finished
    // after the loop.
    ProfileSection section = Progress.getFactory().createTracker("Create cross reference", functions.size());

    // for each function
    for(Object entry1 : functions.entrySet()) {
      Map.Entry entry = (Map.Entry) entry1;

      // apply per block
      for(Object aEntry : (SortedSet) entry.getValue()) {
        Integer block = (Integer) aEntry;
        SplitBlock splitBlock = (SplitBlock) blocks.get(block);


        // apply per instruction
        for(Object aLines : splitBlock.lines) {
          AsmLine code = (AsmLine) aLines;

          if(code.getKind() == InstructionKind.Call) {
            // A call must resolve to exactly one target; zero or several targets abort the whole
            // build.
            if(code.getTargetsList().size() != 1) {
              throw new RuntimeException();
            }

            assert(code.getArgs().length == 1);

            // The call site takes the function key as index, that key's mapped block address, the
            // calling block number and the single target as callee; the result site uses target
            // index 0 and the first target address.
            CallSite callSite = new CallSite((Integer) entry.getKey(), addressBlocks.getBlock((Integer) entry.getKey()),
                    block, code.getTargetsList().get(0));
            Site result = new Site(code.getTargetIndex(0), code.getTargetAddresses()[0]);
            outConstraints.add(new CallConstraint(true, callSite, result));
          }

          if(code.getKind() == InstructionKind.Normal) {
            for(Object aLocation : code.getLocations()) {
              OperandLocation location = (OperandLocation) aLocation;
              // Access sites are built only from the function key, so every access in one function
              // shares the same index and address.
              Site site = new Site((Integer) entry.getKey(), addressBlocks.getBlock((Integer) entry.getKey()));
              MemoryAccess access = new MemoryAccess(location.getVariable(), location.getAccessKind());
              outConstraints.add(new obrilia.AccessConstraint(true, site, access));
            }
          }
        }
      }
      section.advance(1);
    }
    section.finish();
  }
}
