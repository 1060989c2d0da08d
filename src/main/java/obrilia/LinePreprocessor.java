/*
 * Base for the rules that scan a list of AsmLine objects and record what they find in the shared
 * AsmProgram held in registersTable. A subclass implements preprocess to return the list of
 * PatternPreprocessor rules that PreprocessRunner applies, and enabledOf drops the disabled ones
 * from that list. collectRegisters builds the set of addresses control can reach by a branch.
 * annotateJumps uses that set to tag direct jumps and fall-through lines with a JumpKind.
 * annotateJumps leaves alone any address already marked JMP_TO_REFLECT, such as those that
 * findLabelPairs adds.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class LinePreprocessor {
	private static final Logger log=Logger.forClass(LinePreprocessor.class);
	private static final boolean debug=false;
	/**
	 * Receives every transform and address range found here; the methods that add to it call
	 * commit themselves.
	 */
	protected final AsmProgram registersTable;
	protected final InstructionEmitter context;
	protected final MethodEmitter emitter;
	protected final BinaryReader options;
	protected final Context sections;
	protected LinePreprocessor(AsmProgram registers, MethodEmitter emitter, BinaryReader options, Context sections) {
		this.emitter=emitter;
		this.options=options;
		this.sections=sections;
		context=emitter.getContext();
		registersTable=registers;
	}

	/**
	 * MethodEmitter.emitLines hands the returned list to PreprocessRunner.run, which casts each
	 * element to PatternPreprocessor and applies the elements in list order.
	 */
	public abstract List preprocess(ProcessingKind kind);

	/**
	 * Returns the first line's address plus every target of every branch line, sorted and without
	 * duplicates by the TreeSet. An empty list throws at lines.get(0).
	 */
	protected static Set collectRegisters(List lines) {
		// branch targets
		Set result=new TreeSet();
		result.add(((AsmLine)lines.get(0)).getAddress());
		for(AsmLine line : (List<AsmLine>)lines) {
			if(line.isBranch()){
				result.addAll(line.getTargets());
			}
		}
		return result;
	}
	/**
	 * Starts at index 1 so each jump has a previous line to inspect. Only jumps with exactly one
	 * target, sitting at a valid CODE address, give a pair of the jump's address and its target.
	 */
	protected List findLabelPairs(List lines) {
		List labelPairs=new ArrayList();
		for(int i = 1;i<lines.size();i++){
			AsmLine line = (AsmLine) lines.get(i);
			List targets=line.getTargets();
			if(line.isJump() && targets.size()==1){
				AsmLine previousLine = (AsmLine) lines.get(i - 1);
				Address targetA=(Address)targets.get(0);
				if(line.getAddress().isValid() && line.getAddress().getKind()== Kind.CODE){
					labelPairs.add(new LabelPair(line.getAddress(), targetA));
					// A jump that follows a conditional, indirect, jump or label line is also
					// marked JMP_TO_REFLECT.
					if(previousLine.isConditional() || previousLine.isIndirect()|| previousLine.isJump() || previousLine.isLabel()) {
						registersTable.add(new InputTransform("auto",line.getAddress(), JumpKind.JMP_TO_REFLECT));
					}
				}
			}
		}
		return labelPairs;
	}
	/**
	 * A direct one-operand line with a target becomes JMP_TO_JSR if its target is in registers,
	 * and NONE otherwise. Any other line that can fall through into a line whose address is in
	 * registers becomes INSERT_JSR. For example, a plain line at A followed by a branch target at
	 * B gets INSERT_JSR at A. Addresses marked JMP_TO_REFLECT are never retagged, and all
	 * additions are committed at the end.
	 */
	protected void annotateJumps(List lines, Set 					registers) {
		for(int i=0;i<lines.size();i++){
			AsmLine line = (AsmLine)lines.get(i);
			Address address = line.getAddress();

			if(line.isDirect() && line.operands.length==1) {
				List targets = line.getTargets();
				if (!targets.isEmpty() && address.isValid()) {
					Address target = (Address) targets.get(0);
					if (registersTable.getTransformation(address) != JumpKind.JMP_TO_REFLECT) {
						if (registers.contains(target)) {
							registersTable.add(new InputTransform("auto", address, JumpKind.JMP_TO_JSR));
							// Skips the fall-through check, so a line tagged JMP_TO_JSR is not
							// also tagged INSERT_JSR.
							continue;
						} else {
							registersTable.add(new InputTransform("auto", address, JumpKind.NONE));
						}
					}
				}
			}
			if(line.isNoFallthrough() || line.isConditional()){
				// can not insert after this instruction
			} else{
				// The last line has no successor to fall into.
				if(i!=lines.size()-1) {
					if(address.isValid() && address.getKind() == Kind.CODE){
						if(registers.contains(((AsmLine) lines.get(i + 1)).getAddress())){
							if (registersTable.getTransformation(address) != JumpKind.JMP_TO_REFLECT) {
								registersTable.add(new InputTransform("auto", address, JumpKind.INSERT_JSR));
							}
						}
					}
				}
			}
		}
		registersTable.commit();
	}
	/**
	 * The size is a2 minus a1 and must be positive; it is narrowed to int to find the section. The
	 * range is added and committed at once, unless it is already present or the section is not
	 * valid.
	 */
	protected void addRange(Address a1, Address a2, String name){
		assert a1.isValid();
		assert a2.isValid();
		long size=a2.address-a1.address;
		assert size>0;
		Section section=sections.findSection(a1, (int) size);
		assert section!=null:"Can not find section for "+a1+" to "+a2+" (size="+size+")";
		if(!registersTable.containsRange(a1, a2) && section.isValidSection())
		{
			registersTable.add(new AddressRangeInput(name, a1, a2));
			registersTable.commit();
		}
	}
    /**
     * Keeps the argument order and drops every preprocessor whose isEnabled is false.
     */
    protected List enabledOf(PatternPreprocessor... preprocessors) {
		List processors=Arrays.asList(preprocessors);
		ArrayList result=new ArrayList();
		for(PatternPreprocessor  proc : (List<PatternPreprocessor>)processors) {
			if(proc.isEnabled())
				result.add(proc);
		}
		return result;
    }

	protected void markData(Address a1, Address a2, String name) {
		addRange(a1, a2, name);
	}
}
