/*
 * Scans the blocks of one BlockContainer and proposes restructuring candidates: forwarding blocks,
 * duplicable blocks, if/else groups, repeated jump targets, counted loops and cycles. Each finder
 * walks graph.getBlocks() and calls visit(graph) on a block before reading its jumps, body or
 * predecessors. It then returns a new raw List. Every finder except findForLoops skips blocks
 * whose isIncluded() is true. Besides the graph, the only state is a Reporter for for-loop
 * problems; log discards its messages.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

public class GraphAnalyzer {

	public static final int LIMIT = 9999;
	
	private static final Logger LOG = Logger.forClass(GraphAnalyzer.class);
	
	final BlockContainer<BasicBlock> graph;
	
	private final Reporter reporter = new Reporter();

	
	public GraphAnalyzer(BlockContainer graph) {
		this.graph = graph;
	}
	
	/**
	 * A non-included block with no statements and exactly one jump yields BackEdge(block id, jump
	 * target).
	 */
	public List findReflectingBlocks() {
		List result = new ArrayList();
		for (BasicBlock block: graph.getBlocks()) {
			block.visit(graph);
			if (block.isIncluded()) {
				continue;
			}
			if (block.body.isEmpty() && block.jumps.size() == 1){
				result.add(new BackEdge(block.id, block.jumps.get(0).getTarget()));
			}
		}
		log("found " + result.size() + " reflecting block: " + result);
		return result;
	}
	
	/**
	 * Example: with limits 3 and 4, a block holding 2 statements with 3 predecessors becomes
	 * Candidate(id, 2, 3) if isDuplicable accepts its body.
	 */
	public List findDuplicableBlocks(int maxBlockSize, int maxPredecessorCount) {
		List result = new ArrayList();
		for(BasicBlock block : graph.getBlocks()) {
			block.visit(graph);
			if (block.isIncluded()) {
				continue;
			}
			int addressCount = block.body.size();
			if (addressCount > maxBlockSize) {
				continue;
			}
			int predecessorCount = block.predecessors.size();
			// Blocks with fewer than two predecessors are never candidates; both size limits are
			// inclusive.
			if (predecessorCount >= 2 && predecessorCount <= maxPredecessorCount && isDuplicable(block)) {
				result.add(new Candidate(block.id, addressCount, predecessorCount));
			}
		}
		log("found " + result.size() + " blocks to duplicate: " + result);
		return result;
	}
	
	/**
	 * Accepts a body only if every statement is an Assignment whose source has neither a true nor
	 * a false result, or is a negated OpaqueInstruction. Any other statement rejects the block at
	 * once; an empty body is accepted.
	 */
	private boolean isDuplicable(BasicBlock block) {
		for (Statement statement : block.body) {
			if (statement instanceof Assignment) {
				Assignment assignment = (Assignment) statement;
				if (!assignment.getSrc().hasTrueResult() && !assignment.getSrc().hasFalseResult()) {
					continue;
				}
			}
			else if (statement instanceof OpaqueInstruction) {
				OpaqueInstruction opaque = (OpaqueInstruction) statement;
				if (opaque.isNegated())
					continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Jump targets are collected in jump order, repeats included, and handed to addIfElseGroups
	 * once per non-included block.
	 */
	public List findIfElseChains() {
		List result = new ArrayList();
		for(BasicBlock block : graph.getBlocks()) {
			block.visit(graph);
			if (block.isIncluded())
				continue;
			List targets = new ArrayList();
			for (BlockJump jump : block.jumps) {
				targets.add(jump.getTarget());
			}
			addIfElseGroups(result, block.id, targets);
		}
		log("found " + result.size() + " GeneralIfElse: " + result);
		return result;
	}		
	
	/**
	 * Groups jump targets of fromId by a shared sole successor other than fromId. A target
	 * counts only if it is not included and has exactly one successor and one predecessor.
	 * Example: targets [5,6,7], where 5 and 6 each have sole successor 3 and 7's is fromId,
	 * gives one group with candidate 3 and children {5,6}.
	 */
	public void addIfElseGroups(List result, int fromId, List targets) {
		int jumpCount = targets.size();
		if (jumpCount < 2)
			return;
		
		// initialize successor cache
		int[] successors = new int[jumpCount];
		for (int i = 0; i < successors.length; i++) {
			successors[i]= -1;
		}
		
		ClassSet<Integer> visitors = new ClassSet<Integer>();
		int blockCount = targets.size();
		for (int i = 0; i < blockCount; i++) {
			int targetId = (Integer) targets.get(i);
			BasicBlock target = (BasicBlock) graph.getBlock(targetId);
			// Only a target with a single predecessor and a single successor can be a branch arm;
			// successors[i] stays -1 otherwise, and also when the successor leads back to fromId.
			if (!target.isIncluded() && target.predecessors.size() == 1 && target.successors.size() == 1) {
				int successorId = target.successors.first(); 
				if (successorId != fromId) {
					successors[i] = successorId;
					visitors.add(successorId);
				}
			}
		}
		
		for (int candidate : visitors.keys()) {
			// A successor reached by two or more arms forms a group. One reached by a single arm
			// counts only when it is itself a direct target of fromId, the if-without-else shape.
			// Example: targets [5,3] with 5's sole successor 3 give candidate 3 with children {5}.
			int candidateVisitCount = visitors.count(candidate);
			// create group of ifs
			if (candidateVisitCount >= 2 || candidateVisitCount == 1 && targets.contains(candidate)) {
				// match this candidate to jump target
				Set children = new HashSet();
				int successorCount = targets.size();
				for (int i = 0; i < successorCount; i++) {
					int target = (Integer) targets.get(i);
					if (successors[i] == candidate) {
						children.add(target);
					}
				}
				result.add(new GeneralIfElse(this, fromId, candidate, children));
			}
		}
		
		return;
	}
	
	/**
	 * searches merged conditions like "if(D & 0){block 43} or if (D & 0 && E & 0){block 44}" 
	 */
	public List findBoolOrs() {
		List result = new ArrayList();
		for(BasicBlock block : graph.getBlocks()) {
			block.visit(graph);
			if (block.isIncluded())
				continue;
			if (block.jumps.size() < 2)
				continue;
			
			// integer={block-id to jump},integer2={number of jumps to that block}
			Map targetCount = new HashMap();
			for (BlockJump jump : block.jumps) {
				int target = jump.getTarget();
				if (!targetCount.containsKey(target)) {
					targetCount.put(target, 0);
				}
				targetCount.put(target, ((Integer)targetCount.get(target)).intValue()+1);
			}
			
			// Each target reached by at least two jumps of the same block becomes one
			// MergeCandidate; jumps to [43,44,43] yield only MergeCandidate(block, 43).
			for (Map.Entry e : (Set<Map.Entry>) targetCount.entrySet()) {
				if (((Integer)e.getValue()).intValue() >= 2) {
					result.add(new MergeCandidate(this, block.id, ((Integer)e.getKey()).intValue()));
				}
			}
		}
		log("found " + result.size() + " GeneralBoolOr: " + result);
		return result;
	}
	
	
	/**
	 * Included blocks are not skipped here. Any Throwable raised while handling a block is
	 * rethrown wrapped in a RuntimeException carrying that block's id.
	 */
	public List findForLoops() {
		List result = new ArrayList();
		for (BasicBlock block : graph.getBlocks()) {
			block.visit(graph);
			try {
				for (TailLoopBranch loop : (List<TailLoopBranch>) loopStatementsIn(block)) {
					addForLoop(result, loop, block);
				}
			}
			catch(Throwable e) {
				throw new RuntimeException("Exception in block "+block.id, e);
			}
		}
		log("found " + result.size() + " GeneralFor: " + result);
		return result;
	}
	
	/**
	 * Builds a FoldCandidate only for a relational comparison of a variable against an IntConst
	 * that meets three conditions. The variable is not assigned in block. It is assigned once in
	 * the loop target from a register. That register is assigned once in the target. Example: B
	 * holds 'r = 0' and loop 'x < 10' to T, and T holds 'x = r' and 'r = r + 1'; this gives
	 * FoldCandidate(B, loop, r = r + 1, x = r, r = 0).
	 */
	private void addForLoop(List result, TailLoopBranch loop, BasicBlock block) {
		if (!(loop.getValue() instanceof CompareExpr))
			return;
		CompareExpr compare = (CompareExpr) loop.getValue();
		CondCode operator = compare.getOperator();
		if (!(operator.isLess() || operator.isLessEqual() || operator.isMore() || operator.isMoreEqual()))
			return;
		
		// get condition and boundary
		Expression2 cond;
		Expression2 bound;
		// The operands are children 0 and 2. cond ends up as the side that is not an IntConst, and
		// a comparison with no constant side is rejected.
		cond = compare.getChild(0);
		bound = compare.getChild(2);
		if (cond instanceof IntConst) {
			cond = bound;
		}
		else if (bound instanceof IntConst) {
			// ok
		}
		else {
			return;
		}
		
		// no setter of bound outside the body (the block holding the loop), else no candidate
		if (assignmentsTo(cond, block).size() != 0)
			return;
		
		// find setter of bound in the body (the loop's target block)
		List boundSetters = assignmentsTo(cond, (BasicBlock) graph.getBlock(loop.getTargetId()));
		if (boundSetters.size() == 1) {
			Assignment boundSetter = (Assignment) boundSetters.get(0);
			
			// find initialization
			if (boundSetter.getSrc() instanceof Register) {
				Register reg = (Register) boundSetter.getSrc();
				List regSetters = assignmentsTo(reg, block);
				// The first assignment to the register in block is taken as its initialization;
				// with assertions enabled, any count other than one fails here.
				assert regSetters.size() == 1;
				Assignment init = (Assignment) regSetters.get(0);
				
				// find alteration in body
				List setters = assignmentsTo(reg, (BasicBlock) graph.getBlock(loop.getTargetId()));
				if (setters.size() == 1) {
					Assignment alteration = (Assignment) setters.get(0);
					result.add(new FoldCandidate(block.id, loop, alteration, boundSetter, init));
				}
				else {
					reporter.reportProblem("Setters of " + reg + " in block " + block + " are " + setters);
				}
			}
		}		
		return;
	}
	
	/**
	 * Collects, in body order, the assignments in inBlock whose destination equals expr;
	 * assignments without a destination are skipped.
	 */
	private List assignmentsTo(Expression2 expr, BasicBlock inBlock) {
		List result = new ArrayList();
		for (Statement statement : inBlock.body) {
			if (statement instanceof Assignment) {
				Assignment assignment = (Assignment) statement;
				if (assignment.getDest() != null && expr.equals(assignment.getDest())) {
					result.add(assignment);
				}
			}
		}
		return result;
	}

	private List loopStatementsIn(BasicBlock block) {
		List result = new ArrayList();
		for(Statement statement : block.body) {
			if (statement instanceof TailLoopBranch) {
				result.add((TailLoopBranch) statement);
			}
		}
		return result;
	}

	// Other names the callers use.
	public List findBackEdges() { return findReflectingBlocks(); }
	public List findCandidates(int maxBlockSize, int maxPredecessorCount) { return findDuplicableBlocks(maxBlockSize, maxPredecessorCount); }
	public List findMergeCandidates() { return findBoolOrs(); }

	private void log(String msg) {
	}
	
	
	/**
	 * For each jump where positionRelativeTo is not negative, the loop is the set of ids in both
	 * block.reachingBlocks and block.reachedBlocks. That set depends only on block, so later jumps
	 * rebuild the same loop and the result.contains check drops the repeats.
	 */
	public List findLoops() {
		List result = new ArrayList();
		for(BasicBlock block : graph.getBlocks()) {
			block.visit(graph);
			if (block.isIncluded())
				continue;
			for (BlockJump jump : block.jumps) {
				BasicBlock target = (BasicBlock) graph.getBlock(jump.getTarget());
				
				int direction = block.positionRelativeTo(target);
				
				if (direction < 0)
					continue;
				
				// loops are the cycles intersection of the forward and reverse graph
				SortedSet chain = new TreeSet();
				for (BasicBlock candidate : graph.getBlocks()) {
					if (block.reachingBlocks.get(candidate.getId()) && block.reachedBlocks.get(candidate.getId())) {
						chain.add(candidate.getId());
					}
				}
				if (chain.isEmpty())
					continue;
	
				GeneralLoop e = new GeneralLoop(this, chain);
				if (!result.contains(e)) {
					result.add(e);
					// Inner cycles are enumerated only for loops of fewer than 7 blocks, because
					// the number of paths explored grows quickly with loop size.
					if (e.chain.size() < 7) {
						addLoopSubsets(result, e);
					}
				}
			}
		}
		log("found " + result.size() + " GeneralLoops: " + result);
		return result;
	}

	/**
	 * Starts a depth-first path from each block of the loop. Example: chain {1,2,3} with jumps 1
	 * to 2, 2 to 1, 2 to 3 and 3 to 1 adds only {1,2}. Paths such as [1,2,3] reach the chain's
	 * size and stop, and the full chain is the loop itself.
	 */
	private void addLoopSubsets(List result, GeneralLoop loop) {
		Stack cycle = new Stack();
		Iterator iter = loop.chain.iterator();
		while(iter.hasNext()) {
			int rootId = ((Integer) iter.next()).intValue();
			cycle.push(rootId);
			searchCycles(result, loop, cycle);
			cycle.pop();
		}
	}

	/**
	 * chain is the current path with the last block on top. It is extended only while shorter than
	 * the loop and only along jumps that stay inside the loop. A jump back to a block already on
	 * the path closes a cycle.
	 */
	private void searchCycles(List result, GeneralLoop loop, Stack chain) {
		if (chain.size() < loop.chain.size()) {
			Integer currentId = (Integer) chain.peek();
			BasicBlock currentBlock = (BasicBlock) graph.getBlock(currentId);
			for (BlockJump successor : currentBlock.jumps) {
				int successorId = successor.getTarget();
				if (loop.chain.contains(successorId)) {
					if (chain.contains(successorId)) {
						// cycle found
						recordCycle(result, chain, successorId);
					}
					else {
						// explore further
						chain.push(successorId);
						searchCycles(result, loop, chain);
						chain.pop();
					}
				}
			}
		}
	}

	/**
	 * The cycle is the path suffix from head's position to the top. A TreeSet gives the same ids
	 * whichever block the cycle was entered from, and a cycle already in result is not added
	 * again.
	 */
	private void recordCycle(List result, Stack chain, int head) {
		// found a cycle 
		SortedSet cycle = new TreeSet();
		for (int c = chain.indexOf(head); c < chain.size(); c++) {
			cycle.add(((Integer) chain.get(c)).intValue());
		}
		GeneralLoop child = new GeneralLoop(this, cycle);
		if (!result.contains(child)) {
			result.add(child);
		}
	}

}
