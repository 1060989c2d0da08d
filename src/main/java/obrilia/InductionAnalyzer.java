/*
 * Finds memory regions a method indexes and records each one in ssaInfo as a fixed array, a
 * dynamic array or an access. analyze runs three passes. The loop pass builds dominators, back
 * edges and loop blocks from cfg. It keeps two-input phi assignments that pass a chain of
 * InductionVar checks and turns the load and store addresses built from them into a base, stride
 * and count. The call pass takes sizes from calls to functions named in OpDef.registry. The last
 * pass treats a load or store address that sums a term scaled by a constant above 1 as an array.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds loops and their induction variables and records the array-like
 * memory accesses they describe.
 */
public class InductionAnalyzer
{
	static final Logger log=Logger.getLogger(InductionAnalyzer.class);
	private final MethodDecompiler cfg;
	/**
	 * Receives every finding through the three record methods at the end of the class.
	 */
	private final Context2 ssaInfo;
	
	public InductionAnalyzer(MethodDecompiler cfg,Context2 ssaInfo)
	{
		this.cfg=cfg;
		this.ssaInfo=ssaInfo;
	}
	/**
	 * Each pass reads cfg itself and hands nothing to the next.
	 */
	public void analyze()
	{
		processLoops();
		processCalls();
		processPrecog();
	}
	/**
	 * Visits every node reachable from any block and keeps loads and stores whose address is a
	 * sum. The last child that is a product with a constant above 1 becomes the scaled index, and
	 * all other children, including earlier such products, form the base. Example: p + i*4 + j*8
	 * records base p + i*4 with stride 8 and count 0.
	 */
	private void processPrecog()
	{
		List<Expression2> exprs=new ArrayList<>();
		for(BasicBlock3 bblock:(List<BasicBlock3>)cfg.getBlocks())
			exprs.addAll(bblock.collectReachable());
		for(Expression2 ref:(List<Expression2>)NodeUtils.collectVisited(exprs))
		{
			if(!(ref instanceof Load)&&!(ref instanceof Store))
				continue;
			Expression2 child= ((CompositeExpr)ref).getChild(0);
			if(!(child instanceof AddNode))
				continue;
			AddNode ref2=(AddNode)child;
			AssociativeOp mult_expr_found=null;
			List/*<Expression2>*/ others_found=new ArrayList<>();
			for(int idx=0;idx<ref2.childCount();idx++)
			{
				Expression2 one=ref2.getChild(idx);
				if(one instanceof AssociativeOp)
				{
					AssociativeOp mult_expr=(AssociativeOp)one;
					// A multiplier of 1 or less, including a negative one, leaves the product in
					// the base.
					if(mult_expr.hasConstantOperand()&&mult_expr.getConstantOperand().getLongValue()>1)
					{
						if(mult_expr_found!=null)
							others_found.add(mult_expr_found);
						mult_expr_found=mult_expr;
					}
					else
						others_found.add(one);
				}
				else
					others_found.add(one);
			}
			if(mult_expr_found==null)
				continue;
			// The remainder may hold a single child; it gets setDefaultSize and is simplified before it
			// is recorded.
			AddNode remainder=new AddNode(others_found);
			remainder.setDefaultSize();
			Expression2 simplified=remainder.simplified();
			logMessage("PRECOG:"+mult_expr_found+' '+simplified);
			recordArray(simplified,(int)mult_expr_found.getConstantOperand().getLongValue(),0);
		}
	}
	private void logMessage(String message)
	{
		if(log.isEnabled())
		{
		}
	}
	/**
	 * Groups each FunctionCall whose callee is a Symbol by name. For each OpDef whose label
	 * matches a called function, it asks apply for a size and select for a target. A constant size
	 * n records an array with stride 1 and count n when signed, and an access of n otherwise.
	 */
	private void processCalls()
	{
		List<Expression2> exprs=new ArrayList<>();
		for(BasicBlock3 bblock:(List<BasicBlock3>)cfg.getBlocks())
			exprs.addAll(bblock.collectReachable());
		Map/*<String,Set<FunctionCall>>*/ calls_by_func=new HashMap<>();
		Set<Expression2> exprs2=NodeUtils.collectNodeSet(exprs);
		for(Expression2 one:exprs2)
		{
			if(one instanceof FunctionCall)
			{
				FunctionCall call=(FunctionCall)one;
				if(call.getChild(0) instanceof Symbol)
				{
					String name=((Symbol)call.getChild(0)).getName2();
					if(!calls_by_func.containsKey(name))
						calls_by_func.put(name,new HashSet<>());
					((Set)calls_by_func.get(name)).add(one);
				}
			}
		}
		logMessage("calls="+calls_by_func);
		for(Object one:OpDef.registry)
		{
			OpDef quux=(OpDef)one;
			Set/*<FunctionCall>*/ refs=(Set)calls_by_func.get(quux.label);
			if(refs==null)
				continue;
			for(Iterator/*<FunctionCall>*/ it=refs.iterator();it.hasNext();)
			{
				FunctionCall call=(FunctionCall)it.next();
				Expression2 product=quux.apply(call);
				Expression2 target=quux.select(call);
				logMessage("  product = "+product+" target = "+target);
				if(product instanceof IntConst)
				{
					IntConst count=(IntConst)product;
					if(quux.signed)
						recordArray(target,1,(int)count.getLongValue());
					else
						recordAccess(target,(int)count.getLongValue());
				}
				else if(product instanceof AssociativeOp)
				{
					// Only a product of one constant c and one other factor e is recorded, as a
					// dynamic array with stride c and count e, e.g. n*4 gives stride 4, count n;
					// any other size records nothing.
					AssociativeOp product2=(AssociativeOp)product;
					List/*<IntConst>*/ count_exprs=new ArrayList<>();
					List/*<Expression2>*/ others2=new ArrayList<>();
					for(int idx2=0;idx2<product2.childCount();idx2++)
					{
						Expression2 child=product2.getChild(idx2);
						if(child instanceof IntConst)
							count_exprs.add(child);
						else
							others2.add(child);
					}
					if(count_exprs.size()==1)
					{
						int factor=(int)((IntConst)count_exprs.get(0)).getLongValue();
						assert(others2.size()==1):"write me";
						recordDynArray(target,factor,(Expression2)others2.get(0));
						if(quux.signed)
							log.warn("odd usage of string function");
					}
				}
			}
		}
	}
	/**
	 * The block map must exist before findInductionVariables, which checks variables against it.
	 * Every variable must also be attached to its loop before processLoop reads the loop's list.
	 */
	private void processLoops()
	{
		List/*<Loop>*/ loops=computeLoops();
		Map/*<Integer,Loop>*/ dominates_map=mapLoopBlocks(loops);
		List/*<InductionVar>*/ indvars=findInductionVariables(dominates_map);
		for(Iterator/*<InductionVar>*/ it=indvars.iterator();it.hasNext();)
		{
			InductionVar one=(InductionVar)it.next();
			one.loopBlock.inductionVars.add(one);
		}
		
		for(Iterator/*<Loop>*/ it=loops.iterator();it.hasNext();)
		{
			Loop one=(Loop)it.next();
			processLoop(one);
		}
	}
	/**
	 * Only variables with a nonzero resolution bound the loop.
	 */
	private void processLoop(Loop one)
	{
		List/*<InductionVar>*/ bounded_vars= new ArrayList<>();
		for(Iterator/*<InductionVar>*/ it=one.inductionVars.iterator();it.hasNext();)
		{
			InductionVar var=(InductionVar)it.next();
			if(var.resolution!=0)
				bounded_vars.add(var);
		}
		logMessage("loop "+one+" has "+bounded_vars.size()+" limited variables "+bounded_vars);
		if(bounded_vars.isEmpty())
			return;
		// The first bounding variable supplies the element count for every compatible variable:
		// its tripCount when divisible, else its countExpr.
		InductionVar bv=(InductionVar)bounded_vars.get(0);
		List/*<InductionVar>*/ bounded_vars2= new ArrayList<>();
		for(Iterator/*<InductionVar>*/ it=one.inductionVars.iterator();it.hasNext();)
		{
			InductionVar var=(InductionVar)it.next();
			if(var.isCompatibleWith(bv))
				bounded_vars2.add(var);
		}
		logMessage("  have "+bounded_vars2.size()+" compatible variables "+bounded_vars2);
		for(Iterator/*<InductionVar>*/ it=bounded_vars2.iterator();it.hasNext();)
		{
			InductionVar var=(InductionVar)it.next();
			List/*<Expression2>*/ memory_accesses= new ArrayList<>();
			// Collects the address operands of every load and store in statements that use the
			// phi's first input; only those containing the variable's value are kept below.
			for(Iterator/*<StmtPosition>*/ it2=var.sameBlockUses.iterator();it2.hasNext();)
			{
				StmtPosition one2=(StmtPosition)it2.next();
				CollectingVisitor visitor=new CollectingVisitor();
				visitor.visitInstruction(one2.stmt);
				Set refs=visitor.getDataRefSet();
				for(Iterator it3=refs.iterator();it3.hasNext();)
				{
					Expression2 ref=(Expression2)it3.next();
					if(ref instanceof Load)
						memory_accesses.add(((Load)ref).getChild(0));
					if(ref instanceof Store)
						memory_accesses.add(((Store)ref).getChild(0));
				}
			}
			List memory_accesses2= new ArrayList();
			for(Iterator/*<Expression2>*/ it2=memory_accesses .iterator();it2.hasNext();)
			{
				Expression2 one2=(Expression2)it2.next();
				if(one2.getSubexpressions().contains(var.getValue()))
					memory_accesses2.add(one2);
			}
			if(memory_accesses2.isEmpty())
				continue;
			logMessage("    memory accesses of "+var+" = "+memory_accesses2);
			for(Iterator/*<Expression2>*/ it2=memory_accesses2.iterator();it2.hasNext();)
			{
				Expression2 one2=(Expression2)it2.next();
				Expression2 baseValue=one2.simplified();
				Expression2 v3=null; // reference base address
				int array_stride=0,stride_offset=0;
				// The bare variable starts at its initial value and steps by its increase. A sum
				// is split into the one term that depends on the variable and the rest, which
				// forms the base.
				if(baseValue.equals(var.getValue()))
				{
					v3=var.initialValue;
					array_stride=var.increase;
					stride_offset=0;
				}
				else if(baseValue instanceof AddNode)
				{
					AddNode baseValue_a2=(AddNode)baseValue;
					List factors=new ArrayList();
					List remainder=new ArrayList();
					for(int idx=0;idx<baseValue_a2.childCount();idx++)
					{
						Expression2 expr=baseValue_a2.getChild(idx);
						if(expr.dependsOn(var.getValue()))
							factors.add(expr);
						else
							remainder.add(expr);
					}
					v3=new AddNode(remainder);
					v3.setDefaultSize();
					assert(factors.size()==1);
					Expression2 factor=(Expression2)factors.get(0);
					int factor2=1;
					// The dependent term is the variable itself (stride 1) or a two-child product
					// with the variable on either side and the constant stride as the other child,
					// e.g. i*4 or 4*i gives 4.
					if(factor.equals(var.getValue()))
						factor2=1;
					else
					{
						AssociativeOp factor3=(AssociativeOp)factor;
						assert(factor3.childCount()==2);
						if(factor3.getChild(0).equals(var.getValue()))
							factor2=(int)((IntConst)factor3.getChild(1)).getLongValue();
						else if(factor3.getChild(1).equals(var.getValue()))
							factor2=(int)((IntConst)factor3.getChild(0)).getLongValue();
						else
							assert(false):"multExp="+factor3;
					}
					array_stride=factor2;
					stride_offset=0;
					assert(var.increase==1);
				}
				else
					assert(false):"write me";
				List/*<Expression2>*/ exprs= new ArrayList(Arrays.asList(new Expression2[]{v3,InstructionEmitter.defaultIntConst(stride_offset)}));
				// A negative stride means addresses fall each step, so stride times count is added
				// to move the start to the low end, and the stride is recorded as its absolute
				// value. Example: base p, stride -4 and tripCount 10 give start p - 40, stride 4
				// and 10 elements. The zero offset vanishes in simplification.
				if(bv.divisible)
				{
					int firstTerm=bv.tripCount;
					if(array_stride<0)
						exprs.add(InstructionEmitter.defaultIntConst(array_stride*firstTerm));
					AddNode sum=new AddNode(exprs);
					sum.setDefaultSize();
					Expression2 stridePtr=sum.simplified();
					int stride2=Math.abs(array_stride);
					logMessage("      there is an array of "+firstTerm+" fields (each "+stride2+" bytes) at "+stridePtr);
					recordArray(stridePtr,stride2,firstTerm);
				}
				else
				{
					// With no constant count, the same shift is built symbolically as
					// stride*countExpr.
					Expression2 firstTerm=bv.countExpr;
					if(array_stride<0)
					{
						Expression2 shift=new SignedMultiply(InstructionEmitter.defaultIntConst(array_stride),firstTerm);
						shift.setDefaultSize();
						exprs.add(shift);
					}
					AddNode sum=new AddNode(exprs);
					sum.setDefaultSize();
					Expression2 stridePtr=sum.simplified();
					
					int stride2=Math.abs(array_stride);
					logMessage("      there is an dyn. array of "+firstTerm+" fields (each "+stride2+" bytes) at "+stridePtr);
					recordDynArray(stridePtr,stride2,firstTerm);
				}
			}
		}
	}
	/**
	 * Ids outside all loops stay null. An id in several loops' filtered sets keeps the last of
	 * those loops in list order.
	 */
	private Map/*<Integer,Loop>*/ mapLoopBlocks(List/*<Loop>*/ loops)
	{
		Map/*<Integer,Loop>*/ dominates_map=new HashMap<>();
		for(Iterator/*<BasicBlock>*/ it=cfg.getBlocks().iterator();it.hasNext();)
		{
			BasicBlock bblock=(BasicBlock)it.next();
			dominates_map.put(bblock.id,null);
		}
		for(Iterator/*<Loop>*/ it=loops.iterator();it.hasNext();)
		{
			Loop loop=(Loop)it.next();
			for(Iterator/*<Integer>*/ it2=loop.filteredBlocks.iterator();it2.hasNext();)
			{
				Integer id2=(Integer)it2.next();
				dominates_map.put(id2,loop);
			}
		}
		return dominates_map;
	}
	/**
	 * Every assignment whose right side is a two-input phi becomes a candidate. One sweep over all
	 * assignments and jumps then links each candidate to the definitions of phi inputs 0 and 1, to
	 * statements reading the value or either input, and to jumps that read them. Five filters then
	 * run in a fixed order, so each check only sees survivors of the earlier ones.
	 */
	private List findInductionVariables(Map/*<Integer,Loop>*/ dominates_map)
	{
		List/*<InductionVar>*/ indvars= new ArrayList<>();
		for(Iterator/*<BasicBlock>*/ it=cfg.getBlocks().iterator();it.hasNext();)
		{
			BasicBlock bblock=(BasicBlock)it.next();
			for(Iterator/*<Statement>*/ it2=bblock.statements.iterator();it2.hasNext();)
			{
				Object one=it2.next();
				if(one instanceof Assignment)
				{
					Assignment asgn=(Assignment)one;
					if(asgn.getRhs() instanceof Phi)
					{
						if(((Phi)asgn.getRhs()).childCount()==2)
							indvars.add(new InductionVar(this,asgn,bblock));
					}
				}
			}
		}
		for(Iterator/*<InductionVar>*/ it2=indvars.iterator();it2.hasNext();)
		{
			InductionVar var=(InductionVar)it2.next();
			logMessage("step1(phi(a,b)): "+var.startDef);
		}
		
		for(Iterator it=cfg.getBlocks().iterator();it.hasNext();)
		{
			BasicBlock bblock=(BasicBlock)it.next();
			for(Iterator it2=bblock.statements.iterator();it2.hasNext();)
			{
				Object one=it2.next();
				if(one instanceof Assignment)
				{
					Assignment asgn=(Assignment)one;
					Register reg=asgn.getDefinedRegister();
					for(Iterator it3=indvars.iterator();it3.hasNext();)
					{
						InductionVar one2=(InductionVar)it3.next();
						// An assignment with no defined register can define no input but is still
						// scanned for uses.
						if(reg!=null&&reg.equals(one2.getHeaderValue().getChild(0)))
							one2.setFirstDef(asgn,bblock);
						if(reg!=null&&reg.equals(one2.getHeaderValue().getChild(1)))
							one2.setSecondDef(asgn,bblock);
						// the defining phi itself is not a use
						if(asgn!=one2.startDef.stmt)
						{
							CollectingVisitor visitor=new CollectingVisitor();
							visitor.visitInstruction((Statement)asgn);
							Set unsortedUsageSet=visitor.getDataRefSet();
							if(unsortedUsageSet.contains(one2.getValue()))
								one2.addUse(asgn,bblock);
							
							if(unsortedUsageSet.contains(one2.getHeaderValue().getChild(0)))
								one2.addSameBlockUse((Statement)asgn,bblock);
							
							if(unsortedUsageSet.contains(one2.getHeaderValue().getChild(1)))
								one2.addOtherUse((Statement)asgn,bblock);
						}
					}
				}
			}
			// Each jump of the block is scanned for the phi value and each input, to set the
			// candidate's three guard fields.
			for(Iterator it3=bblock.steps.iterator();it3.hasNext();)
			{
				BlockJump never=(BlockJump)it3.next();
				for(Iterator it4=indvars.iterator();it4.hasNext();)
				{
					InductionVar var=(InductionVar)it4.next();
					CollectingVisitor visitor=new CollectingVisitor();
					visitor.visitReference(never);
					Set unsortedUsageSet=visitor.getDataRefSet();
					if(unsortedUsageSet.contains(var.getValue()))
						var.setLowerGuard(never,bblock);
					if(unsortedUsageSet.contains(var.getHeaderValue().getChild(0)))
						var.setUpperGuard(never,bblock);
					if(unsortedUsageSet.contains(var.getHeaderValue().getChild(1)))
						var.setSteadyGuard(never,bblock);
				}
			}
		}
		for(Iterator it2=indvars.iterator();it2.hasNext();)
		{
			InductionVar var=(InductionVar)it2.next();
			logMessage("step2(usage): "+var.startDef);
			logMessage("  assign phi0: "+var.firstDef);
			logMessage("  assign phi1: "+var.secondDef);
			logMessage("  jump phi: "+var.lowerGuard);
			logMessage("  jump phi0: "+var.upperGuard);
			logMessage("  jump phi1: "+var.steadyGuard);
		}
		// After a removal at idx2 the next element moves into that slot, so idx2 steps back; the
		// four loops below do the same.
		for(int idx2=0;idx2<indvars.size();idx2++)
		{
			InductionVar var=(InductionVar)indvars.get(idx2);
			if(!var.resolveDirection())
			{
				logMessage("remove(filtered non-reference) "+var.startDef);
				indvars.remove(idx2);
				idx2--;
			}
		}
		for(int idx2=0;idx2<indvars.size();idx2++)
		{
			InductionVar var=(InductionVar)indvars.get(idx2);
			if(!var.bindBlocks(dominates_map))
			{
				logMessage("remove(non-linear) "+var.startDef);
				indvars.remove(idx2);
				idx2--;
			}
		}
		for(int idx2=0;idx2<indvars.size();idx2++)
		{
			InductionVar var=(InductionVar)indvars.get(idx2);
			if(!var.resolveGuards(dominates_map))
			{
				logMessage("remove(classifyForm) "+var.startDef);
				indvars.remove(idx2);
				idx2--;
			}
		}
		for(int idx2=0;idx2<indvars.size();idx2++)
		{
			InductionVar var=(InductionVar)indvars.get(idx2);
			if(!var.checkGuardBlocks(dominates_map))
			{
				logMessage("remove(classifyJump) "+var.startDef);
				indvars.remove(idx2);
				idx2--;
			}
		}
		for(int idx2=0;idx2<indvars.size();idx2++)
		{
			InductionVar var=(InductionVar)indvars.get(idx2);
			if(!var.computeIncrease())
			{
				logMessage("remove(range) "+var.startDef);
				indvars.remove(idx2);
				idx2--;
			}
		}
		for(Iterator it2=indvars.iterator();it2.hasNext();)
		{
			InductionVar var=(InductionVar)it2.next();
			logMessage("step3: "+var.startDef);
			logMessage("  init value: "+var.initialValue);
			logMessage("  incr value: "+var.incrementValue);
			logMessage("  loop: "+var.loopBlock);
			logMessage("  jump: "+var.guard);
			logMessage("  form: "+var.resolution);
			logMessage("  range: "+var.baseValue+" - "+var.stepValue+" by "+var.increase+" = "+var.tripCount+" | "+var.countExpr);
			logMessage("  usage phi:  "+var.sameBlockUses);
			logMessage("  usage phi0: "+var.exitUses);
			logMessage("  usage phi1: "+var.loopUses);
		}
		return indvars;
	}
	private List/*<Loop>*/ computeLoops()
	{
		Map/*<Integer,Set<Integer>>*/ dominators_map=new HashMap();
		Set/*<Integer>*/ all_block_ids=new TreeSet<>();
		for(Iterator/*<BasicBlock>*/ it=cfg.getBlocks().iterator();it.hasNext();)
		{
			BasicBlock bblock=(BasicBlock)it.next();
			all_block_ids.add(bblock.id);
		}
		for(Iterator/*<Integer>*/ it=all_block_ids.iterator();it.hasNext();)
		{
			Integer id=(Integer)it.next();
			Set/*<Integer>*/ set=new TreeSet<>();
			set.addAll(all_block_ids);
			dominators_map.put(id,set);
		}
		// Only the entry starts with itself alone as dominator; every other block starts with all
		// ids and narrows each round.
		Set<Integer> entry_ids=new TreeSet<>();
		int entry0=cfg.getEntryId();
		entry_ids.add(entry0);
		dominators_map.put(entry0,entry_ids);
		
		// iterate the dominator sets until they no longer change
		boolean open_blocks;
		do
		{
			open_blocks=false;
			for(Iterator/*<Integer>*/ it=all_block_ids.iterator();it.hasNext();)
			{
				Integer domed_id=(Integer)it.next();
				if(domed_id==entry0)
					continue;
				// The new set is the intersection of the predecessors' sets plus the block itself,
				// so a block with no predecessors keeps all ids.
				Set/*<Integer>*/ set=new TreeSet<>();
				set.addAll(all_block_ids);
				BasicBlock domed_block=(BasicBlock)cfg.getBlock((int)domed_id);
				for(Iterator/*<Integer>*/ it2=domed_block.predecessors.iterator();it2.hasNext();)
				{
					Integer pred_id=(Integer)it2.next();
					set=SetOps.intersection(set,(Set)dominators_map.get(pred_id));
				}
				set.add(domed_id);
				if(!set.equals(dominators_map.get(domed_id)))
					open_blocks=true;
				dominators_map.put(domed_id,set);
			}
		}
		while(open_blocks);
		
		// immediate dominators
		Map<Integer,Integer> immediate_dominator_map=new HashMap<>();
		for(Iterator<Integer> it=all_block_ids.iterator();it.hasNext();)
		{
			Integer id=it.next();
			if(id==entry0)
				continue;
			Set<Integer> dominators=new TreeSet<>();
			dominators.addAll((Collection)dominators_map.get(id));
			dominators.remove(id);
			for(Iterator/*<Integer>*/ it2=dominators.iterator();it2.hasNext();)
			{
				Integer id2=(Integer)it2.next();
				// The closest strict dominator is the one whose own set holds all the others.
				// Example: for a chain 0 → 1 → 2, the strict dominators of 2 are {0, 1}. Block 0
				// fails because {0} lacks 1, and block 1 passes with {0, 1}, so idom(2) = 1.
				boolean foundDd_dominator=true;
				for(Iterator/*<Integer>*/ it3=dominators.iterator();it3.hasNext();)
				{
					Integer id3=(Integer)it3.next();
					if(id2.equals(id3)||((Set)dominators_map.get(id2)).contains(id3))
						continue;
					else
					{
						foundDd_dominator=false;
						break;
					}
				}
				if(foundDd_dominator)
				{
					immediate_dominator_map.put(id,id2);
					break;
				}
			}
		}
		
		// a back edge leads from a block to one of its dominators
		List/*<Loop>*/ loops=new ArrayList/*<Loop>*/();
		for(Iterator/*<Integer>*/ it=all_block_ids.iterator();it.hasNext();)
		{
			Integer latch_id=(Integer)it.next();
			BasicBlock latch_block=(BasicBlock)cfg.getBlock((int)latch_id);
			Set/*<Integer>*/ latch_dominators=(Set)dominators_map.get(latch_id);
			for(Iterator/*<Integer>*/ it2=latch_dominators.iterator();it2.hasNext();)
			{
				Integer header_id=(Integer)it2.next();
				// A block dominates itself, so a block that jumps to itself forms a loop whose
				// header is its latch.
				if(latch_block.successors.contains(header_id))
					loops.add(new Loop(header_id.intValue(),latch_id.intValue()));
			}
		}
		// collect the loop body by walking the predecessors back to the header
		for(Iterator/*<Loop>*/ it=loops.iterator();it.hasNext();)
		{
			Loop candidate=(Loop)it.next();
			Set/*<Integer>*/ stack=new TreeSet();
			stack.add(candidate.latch);
			Set regionIDs=new TreeSet();
			regionIDs.add(candidate.header);
			// Each block taken from the stack joins the region and pushes its predecessors.
			// Subtracting the region drops visited blocks, so when header and latch differ the
			// walk stops at the seeded header. The later steps use filteredBlocks, not body.
			for(;stack.size()>0;stack=SetOps.difference(stack,regionIDs))
			{
				int cur_id=(Integer)stack.iterator().next();
				regionIDs.add(cur_id);
				BasicBlock cur_block=(BasicBlock)cfg.getBlock(cur_id);
				for(Iterator/*<Integer>*/ it2=cur_block.predecessors.iterator();it2.hasNext();)
				{
					Integer pred_id=(Integer)it2.next();
					stack.add(pred_id);
				}
			}
			candidate.body=regionIDs;
		}
		// Walks the immediate dominators from latch to header, which dominates the latch. Example:
		// header 1, latch 3, idom(3) = 2 and idom(2) = 1 give {1, 2, 3}.
		for(Iterator/*<Loop>*/ it=loops.iterator();it.hasNext();)
		{
			Loop loop=(Loop)it.next();
			int block_id=loop.latch;
			Set/*<Integer>*/ filtered_region_ids2= new TreeSet();
			filtered_region_ids2.add(block_id);
			while(block_id!=loop.header)
			{
				block_id=(Integer)immediate_dominator_map.get(block_id);
				filtered_region_ids2.add(block_id);
			}
			loop.filteredBlocks=filtered_region_ids2;
		}
		// A filtered set that contains another loop's set loses those blocks, e.g. outer {1, 2, 3,
		// 4} and inner {2, 3} leave {1, 4}.
		for(int outerIdx=0;outerIdx<loops.size();outerIdx++)
			for(int innerIdx=0;innerIdx<loops.size();innerIdx++)
			{
				Loop outerLoop=(Loop)loops.get(outerIdx);
				Loop innerLoop=(Loop)loops.get(innerIdx);
				if(outerIdx!=innerIdx&&outerLoop.filteredBlocks.containsAll(innerLoop.filteredBlocks))
				{
					outerLoop.filteredBlocks=SetOps.difference(outerLoop.filteredBlocks,innerLoop.filteredBlocks);
					logMessage(outerLoop+" contains nested loop "+innerLoop);
				}
			}
		for(Iterator/*<Loop>*/ it=loops.iterator();it.hasNext();)
		{
			Loop loop=(Loop)it.next();
			logMessage("the filtered blocks of loop "+loop+" are "+loop.filteredBlocks);
		}
		return loops;
	}
	/**
	 * Each record method forwards its arguments unchanged to the matching ssaInfo call.
	 */
	private void recordArray(Expression2 base_expr,int stride1,int stride_count)
	{
		ssaInfo.addArray(base_expr,stride1,stride_count);
	}
	private void recordAccess(Expression2 base_expr,int stride1)
	{
		ssaInfo.addAccess(base_expr,stride1);
	}
	private void recordDynArray(Expression2 base_expr,int stride1,Expression2 stride_count)
	{
		ssaInfo.addDynArray(base_expr,stride1,stride_count);
	}
}
