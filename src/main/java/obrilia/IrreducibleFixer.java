/*
 * Gathers pending calls and turns them into one new state variable: a control block, plus one
 * state assignment per call that is spliced onto that call's edge. Callers queue calls with
 * addPendingCall before calling fixIrreducibleFlow.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class IrreducibleFixer {
	private final List pendingCalls;
	final RegionConstructor builder;
	
	IrreducibleFixer(RegionConstructor builder) {
		this.builder = builder;
		pendingCalls = new ArrayList();
	}

	public void addPendingCall(int fromRegionId, int toRegionId, int callRegionId) {
		pendingCalls.add(new PendingCall(this, fromRegionId, toRegionId, callRegionId));
	}

	public void fixIrreducibleFlow(List regionsNeedingTransform) throws DecompileException {
		String block = builder.variables.nextName(NameKind.LOOP_EXIT_VARIANT);
		BasicBlock controlBlock = builder.makeControlMarker(block, pendingCalls.size(), regionsNeedingTransform);
		// k numbers the calls in queue order, so with two pending calls the assignments receive 0
		// and 1 and the control marker was given a count of 2.
		int k = 0;
		for (Iterator iterator = pendingCalls.iterator(); iterator.hasNext(); k++) {
			PendingCall pendingCall = (PendingCall) iterator.next();
			BasicBlock fromBlock = builder.makeStateAssn(block, k, pendingCall.callRegionId, controlBlock.index);
			builder.patchEdge(pendingCall.fromRegion, pendingCall.toRegion, fromBlock.index, "fix unstructed");
		}
		// Every path ends here by throwing, after the edges are patched, with the new variable's
		// name, the region ids and the control block index.
		throw new DecompileException("Add " + block + " to avoid an irreducible control flow. " + 
				"region ids of calls = " + regionsNeedingTransform + " " + 
				"new control block = " + controlBlock.index
				);
	}
}
