/*
 * Base for turning AsmLine instructions into expression trees, such as Assignment and FunctionCall
 * nodes, that are added to a BlockBuilder. emitLines gets the rule list from the subclass's
 * LinePreprocessor and lets PreprocessRunner rewrite the line list with it. The shared helpers
 * build flag writes into registers named with FLAG_PREFIX, call sequences derived from a
 * MethodSignature, jump-table branches and stack-pointer adjustments. Subclasses supply the
 * per-line translation, moves, assignments and stack access. The constructor calls the abstract
 * initialize after setting its own fields, so a subclass's initialize runs before that subclass's
 * own field initializers and constructor body.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MethodEmitter {
	public InstructionEmitter getContext() {
		return context;
	}

	/**
	 * A flag register name is this prefix plus the flag's character, for example "cmp_p" for flag
	 * "p".
	 */
	protected static final String FLAG_PREFIX="cmp_";
	protected final BuiltinRegistry layout;
	protected final InstructionEmitter context;
	protected final AsmProgram registers;
	protected final Context options;
	/**
	 * longType's size sets the width of clobbered registers in emitCallWithAddress.
	 */
	protected final OperandSize intType, longType;
	protected MethodEmitter(InstructionEmitter context, AsmProgram registers, Context options, BuiltinRegistry layout) {
		this.registers = registers;
		this.options = options;
		this.context = context;
		this.layout = layout;
		intType=context.getLeftRange();
		longType=context.getRightRange();
		initialize();
	}
	public abstract void emitFunction(ProgressFactory method, List locals, List params, List globals, MethodSignature decl, AsmProgram model);

	/**
	 * The rule list comes from the subclass preprocessor for this kind. SYNTAX_SUGAR is passed on
	 * as the runner's verbose flag, which turns off its progress tracker.
	 */
	public final void emitLines(List result, BinaryReader program, ProcessingKind kind) {
		List patterns=createPreprocessor(program).preprocess(kind);
		new PreprocessRunner(registers, this, options, kind==ProcessingKind.SYNTAX_SUGAR).run(result, patterns);
	}


	public abstract LinePreprocessor createPreprocessor(BinaryReader program);
	public abstract Rewriter createRewriter(ProcedureContext methodEmitter);

	/**
	 * Runs processLine with force set on every line whose isProcessable is true, and skips the
	 * rest.
	 */
	public void processAll(List list) {
		for(AsmLine line : (List<AsmLine>)list) {
			if(line.isProcessable()) {
				processLine(line, true);
			}
		}
	}

	public void initFields(List lines) { processAll(lines); }

	public abstract void processLine(AsmLine line, boolean force);




	
	/**
	 * An operator that carries a label is the inverse of that label's condition. For such an
	 * operator the expression is built for the label and wrapped in NotExpr. The expression uses
	 * register cmp_<char> when IsDefined holds for it and the operator's resultType otherwise.
	 * Every node is set to bool size.
	 */
	protected Expression2 flagCondition(String chr) {
		BinaryOperator binOp=context.getOperator(chr);
		boolean invert=false;
		if(binOp.label!=null) {
			invert=true;
			chr=binOp.label;
			binOp=context.getOperator(chr);
		}
		String regName = FLAG_PREFIX +chr;
		Register reg = new Register(regName);
		reg.setBoolSize();
		IsDefined check0 = new IsDefined(reg);
		check0.setBoolSize();
		Register variable = new Register(regName);
		variable.setBoolSize();
		binOp.resultType.setBoolSize();
		Ternary ternary = new Ternary(check0, variable, binOp.resultType);
		ternary.setBoolSize();
		Expression2 result = ternary;
		if(invert) {
			result = new NotExpr(result);
			result.setBoolSize();
		}
		return result;
	}
	
	/**
	 * Adds one FLAG assignment per character of flags, each to the context's flag register for
	 * that character. All the assignments share the one source object, and an empty string adds
	 * nothing.
	 */
	protected void emitFlagWrites(BlockBuilder code, String flags, Expression2 source) {
		for(int i=0;i<flags.length();i++) {
			final Register register = context.getFlagRegister(String.valueOf(flags.charAt(i)));
			source.setBoolSize();
			register.setBoolSize();
			Assignment assignment = new Assignment(EffectKind.FLAG, source, register);
			code.add(assignment);
		}
	}
	/**
	 * Calls emitFlagWrites once per character, so each flag gets its own UndefinedExpression
	 * instead of a shared one; the three helpers below do the same.
	 */
	protected void emitUndefinedFlags(BlockBuilder code, String flags) {
		for(int i=0;i<flags.length();i++) {
			emitFlagWrites(code, String.valueOf(flags.charAt(i)), new UndefinedExpression());
		}
	}
	protected void emitNotModeledFlags(BlockBuilder code, String flags) {
		for(int i=0;i<flags.length();i++) {
			emitFlagWrites(code, String.valueOf(flags.charAt(i)), new NotModeled());
		}
	}
	protected void emitTrashedFlags(BlockBuilder code, String flags) {
		for(int i=0;i<flags.length();i++) {
			emitFlagWrites(code, String.valueOf(flags.charAt(i)), new TrashedExpression());
		}
	}
	/**
	 * Each allowedFlags entry may hold several characters, and each character is trashed
	 * separately.
	 */
	protected void emitAllTrashed(BlockBuilder code) {
		for(String flags : context.allowedFlags) {
			emitTrashedFlags(code, flags);
		}
	}
	/**
	 * Uses a substring test on whole entries. With exceptFlags "zc", the entries "z", "c" and "zc"
	 * are skipped, but "cz" is not.
	 */
	protected void emitNotModeledExcept(BlockBuilder code, String exceptFlags) {
		for(String flags : context.allowedFlags) {
			if(!exceptFlags.contains(flags))
				emitNotModeledFlags(code, flags);
		}
	}
	protected void emitFalseFlags(BlockBuilder code, String flags) {
		for(int i=0;i<flags.length();i++) {
			emitFlagWrites(code, String.valueOf(flags.charAt(i)), InstructionEmitter.flagConstant(false));
		}
	}

	protected void emitTrueFlags(BlockBuilder code, String flags) {
		for(int i=0;i<flags.length();i++) {
			emitFlagWrites(code, String.valueOf(flags.charAt(i)), InstructionEmitter.flagConstant(true));
		}
	}

	/**
	 * Maps 1 to 7 (0b111), 2 to 15 (0b1111) and 4 to 31 (0b11111); any other count throws.
	 */
	protected static int maskFor(int bitcount) {
		switch(bitcount) {
			case 1:
				return 0b111;
			case 2:
				return 0b1111;
			case 4:
				return 0b11111;
			default: throw new RuntimeException("assertion error");
		}
	}

	/**
	 * For each free flag, the write is UndefinedExpression if the operator uses any trashed
	 * character, and otherwise the operator's combine of dst and src. A null combine result writes
	 * nothing. The writes go straight to cmp_ registers rather than through getFlagRegister.
	 */
	protected void emitCompareFlags(BlockBuilder code, Expression2 dst, Expression2 src, String trashedFlags) {
		assert !(src instanceof Store);
		assert !(dst instanceof Store);
		assert dst.size==src.size;
		Collection<String> freeFlags=context.getFreeFlags();
		for(String chr : freeFlags) {
			Expression2 flagEx;
			BinaryOperator binOp=context.getOperator(chr);
			if(binOp.hasAnyChar(trashedFlags)){
				flagEx=new UndefinedExpression();
				flagEx.setBoolSize();
			}else {
				flagEx = binOp.combine(dst, src);
			}
			if(flagEx!=null) {
				Register flagReg = new Register(FLAG_PREFIX +chr);
				flagReg.setBoolSize();
				Assignment assignment = new Assignment(EffectKind.FLAG, flagEx, flagReg);
				code.add(assignment);
			}
		}
	}

	protected void emitNonSignedCompareFlags(BlockBuilder code, Expression2 dst, Expression2 src, String trashedFlags) {
		assert !(src instanceof Store);
		assert !(dst instanceof Store);
		assert trashedFlags.contains("p"); // this flag can not be determined for non-signed arguments

		assert dst.size == src.size;
		Collection<String> freeFlags = context.getFreeFlags();
		for (String chr : freeFlags) {
			Expression2 flagEx;
			BinaryOperator binOp = context.getOperator(chr);
			// Operators marked signed or unsigned are skipped, so only flags with other signedness
			// are written.
			if(binOp.sign==Signedness2.signed || binOp.sign==Signedness2.unsigned){
				continue;
			}
			if (binOp.hasAnyChar(trashedFlags)) {
				flagEx = new UndefinedExpression();
				flagEx.setBoolSize();
			} else {
				flagEx = binOp.combine(dst, src);
			}
			if (flagEx != null) {
				Register flagReg = new Register(FLAG_PREFIX + chr);
				flagReg.setBoolSize();
				Assignment assignment = new Assignment(EffectKind.FLAG, flagEx, flagReg);
				code.add(assignment);
			}
		}
	}

	/**
	 * The marker takes the operand's byte width as its size trait, so it stays as wide as the
	 * wrapped expression.
	 */
	public static Expression2 markUnsigned(Expression2 left) {
		Expression2 expr = new UnsignedMarker(left);
		expr.addSizeTrait2(left.size.getBytes());
		return expr;
	}
	public static Expression2 markSigned(Expression2 left) {
		Expression2 expr = new SignedMarker(left);
		expr.addSizeTrait2(left.size.getBytes());
		return expr;
	}
	/**
	 * These four and the two markers above differ only in name: each wraps its argument in the
	 * matching marker.
	 */
	public static Expression2 signedOp(Expression2 e) { return markSigned(e); }
	public static Expression2 toSigned(Expression2 e) { return markSigned(e); }
	public static Expression2 toUnsigned(Expression2 e) { return markUnsigned(e); }
	public Register getStackPointerValue() { return getStackPointer(); }
	public static Expression2 unsignedOp(Expression2 e) { return markUnsigned(e); }
	/**
	 * Dest is null for calls whose signature is a jump, and the subclass's emitMove must accept
	 * that.
	 */
	protected void emitCallResult(BlockBuilder b, Expression2 value, Expression2 dest) { emitMove(b, value, dest); }
	/**
	 * Gives each free flag's cmp_ register its own NotModeled value, and emitTrashedAll below does
	 * the same with TrashedExpression.
	 */
	protected void emitNotModeledAll(BlockBuilder ticket) {
		Collection<String> freeFlags = context.getFreeFlags();
		for (String chr : freeFlags) {
			Expression2 flagEx = new NotModeled();
			flagEx.setBoolSize();

			Register flagReg = new Register(FLAG_PREFIX +chr);
			flagReg.setBoolSize();
			Assignment assignment = new Assignment(EffectKind.FLAG, flagEx, flagReg);
			ticket.add(assignment);
		}
	}
	protected void emitTrashedAll(BlockBuilder ticket) {
		Collection<String> freeFlags = context.getFreeFlags();
		for (String chr : freeFlags) {
			Expression2 flagEx = new TrashedExpression();
			flagEx.setBoolSize();
			Register flagReg = new Register(FLAG_PREFIX +chr);
			flagReg.setBoolSize();
			Assignment assignment = new Assignment(EffectKind.FLAG, flagEx, flagReg);
			ticket.add(assignment);
		}
	}






	/**
	 * The block has NotModeled writes for all free flags first, then one Undefined write per
	 * character of every allowed flag entry. The builder is given a null parent.
	 */
	public Collection collectFlags() {
		BlockBuilder result=new BlockBuilder(null);
		emitNotModeledAll(result);
		for(String affectedFlags : context.allowedFlags) {
			emitUndefinedFlags(result, affectedFlags);
		}
		return result.build();
	}
	public abstract Collection getFlagNames();

	public abstract void emitCleanup();
	public abstract void initialize();

	/**
	 * params and returnValues are "name=register" strings. Each signature parameter must be named
	 * in params, or a RuntimeException is thrown. Each must also have a positive size, and its
	 * register is read with LEA access. The callee must not pop the stack. A jump signature yields
	 * a void call with no destination. Exactly one return value goes straight into its register.
	 * Any other count stores the call into a 4-byte CALL_RESULT operand, and each non-function
	 * result is then extracted from it by name. Leftover names fail the final assertions.
	 */
	protected void emitCall(BlockBuilder result, MethodSignature signature, List params, List returnValues) {
		Map knownParameters = parseKeyValues(params);
		Map returnValues2 = parseKeyValues(returnValues);
		SlotList parameters = signature.getParams();
		List operands = new ArrayList();
		operands.add(new Symbol(signature.getName(), null));
		for(int i=0;i<parameters.size();i++) {
			Slot slot1 = parameters.get(i);
			VarRef reference = slot1.getLocation();
			// Parameter slots must have unknown locations here; the register comes from params
			// instead.
			assert reference.getKind()== OperandKind3.UNKNOW;
			String regName = (String) knownParameters.remove(slot1.getName());
			if (regName == null) {
				throw new RuntimeException("Don't know '" + slot1.getName() + "' for " + signature + " knownParameters are " + knownParameters.keySet());
			}
			int size = slot1.getType().computeSize(null);
			if(size <=0) {
				throw new RuntimeException("size is "+size+" which is below zero. signature is "+signature+" pair is "+slot1);
			}
			Expression2 value =context.accessOperand(regName, AccessKind2.LEA, size);
			operands.add(value);
		}
		assert knownParameters.isEmpty() : "There are excessive parameter values: "+knownParameters+" for "+signature;
		FunctionCall result2=new FunctionCall(operands);
		SlotList resultSlots=signature.getResults();


		int stackCleanup = signature.getCalleePopsStack();
		assert stackCleanup == 0;
		Map<VarRef, PreservationState> clobbers = signature.getRegisterMap();
		// Checks that every register the callee destroys is one of its result locations.
		for(Map.Entry<VarRef, PreservationState> entry : clobbers.entrySet()){
			assert resultSlots.containsLocation(entry.getKey()) || entry.getValue()!=PreservationState.DESTROYED;
		}
		if(signature.isJump()){
			result2.setVoidSize();
			emitCallResult(result, result2, null);
		}else {
			// The choice goes by the number of given return values, not the number of result
			// slots.
			if (returnValues.size() == 1) {
				Slot resultSlot=resultSlots.get(0);
				VarRef location = resultSlot.getLocation();
				assert location.getKind() == OperandKind3.UNKNOW;
				assert !(resultSlot.getType() instanceof FunctionType);
				String regName = (String) returnValues2.remove(resultSlot.getName());
				assert regName != null : "The parameter '"+resultSlot.getName()+"'  is not given in "+signature;
				emitCallResult(result, result2, context.register(regName, resultSlot.getType().computeSize(null)));
			} else {
				emitCallResult(result, result2, context.operandOf(OperandKind2.CALL_RESULT, 4));
				for (int i = 0; i < resultSlots.size(); i++) {
					Slot slot2 = resultSlots.get(i);
					VarRef location = slot2.getLocation();
					assert location.getKind() == OperandKind3.UNKNOW;
					if (!(slot2.getType() instanceof FunctionType)) {
						NameExp nameEx = new NameExp(slot2.getName());
						nameEx.addSizeTrait2(1);
						ExtractExpr extract = new ExtractExpr(context.operandOf(OperandKind2.CALL_RESULT, 4), nameEx);
						String regName = (String) returnValues2.remove(slot2.getName());
						assert regName != null : "The parameter '" + slot2.getName() + "'  is not given in " + signature;
						emitCallResult(result, extract, context.register(regName, slot2.getType().computeSize(null)));
					}
				}
			}
		}
		assert returnValues2.isEmpty() : "There are excessive return values: "+returnValues2+" for "+signature;
	}

	/**
	 * Splits each entry at '=' and asserts there are exactly two parts, so "p=r1" maps "p" to
	 * "r1". A repeated key keeps its last value.
	 */
	private Map parseKeyValues(List keyValues) {
		Map result=new HashMap();
		for(String part :(List<String>)keyValues) {
			String[] parts= StringUtil2.split(part, '=');
			assert parts.length==2;
			result.put(parts[0], parts[1]);
		}
		return result;
	}

	/**
	 * Register-located parameters are read as operands, and then stack slots 0 to
	 * getStackCount()-1 follow in order. A single result with an unknown location goes to the
	 * register context picks for its size. After the call, every flag is trashed and callee stack
	 * cleanup is applied. Each destroyed register that is not a result is assigned a trashed
	 * value. With several results, each is then extracted from CALL_RESULT into its slot's
	 * register, so these extractions come after all the clobber writes in the block.
	 */
	protected void emitCallWithAddress(BlockBuilder method, MethodSignature funcSignature, Address address) {
		List operands = new ArrayList();
		operands.add(new Symbol(funcSignature.getName(), address));
		SlotList paramNodes = funcSignature.getParams();
		for(int i = 0;i<paramNodes.size();i++){
			Slot paramNode=paramNodes.get(i);
			if(paramNode.getLocation().getKind()== OperandKind3.REGISTER){
				Expression2 value = context.accessOperand(paramNode.getLocation().getName(), AccessKind2.READ, paramNode.getType().computeSize(null));
				operands.add(value);
			}
		}
		int stackCount = funcSignature.getStackCount();
		for(int i=0;i<stackCount;i++){
			operands.add(stackSlotValue(i));
		}
		FunctionCall result=new FunctionCall(operands);
		SlotList resultNodes = funcSignature.getResults();
		Register resultL=null;
		if(funcSignature.isJump()){
			resultL=null;
			result.setVoidSize();
		} else if(resultNodes.size() == 1){
			Slot slot1 = resultNodes.get(0);
			VarRef location = slot1.getLocation();
			if(location.getKind()== OperandKind3.UNKNOW){
				// A result with unknown location is placed in the register that holds a value of the
				// result size (ax, d0), as the callee's return does.
				String regName = context.getRegisterName(slot1.getType().computeSize(null));
				location=new VarRef(regName);
			}
			assert location.getKind()== OperandKind3.REGISTER:"Result of "+funcSignature.getName()+" not in a register";
			resultL=context.register(location.getName(), slot1.getType().computeSize(null));
		} else if(resultNodes.size()>1){
			resultL=context.operandOf(OperandKind2.CALL_RESULT, 4);
		}
		emitCallResult(method, result, resultL);
		// The first call trashes allowed flags through the flag registers, and the second trashes
		// free flags through cmp_ registers.
		emitAllTrashed(method);
		emitTrashedAll(method);

		int stackCleanup = funcSignature.getCalleePopsStack();
		if(stackCleanup!=0){
			emitStackAdjust(method, stackCleanup);
		}
		Map<VarRef, PreservationState> clobbers = funcSignature.getRegisterMap();
		for(Map.Entry<VarRef, PreservationState> entry : clobbers.entrySet()){
			// registers destroyed by the callee and not returned by it become trashed
			if(!resultNodes.containsLocation(entry.getKey()) && entry.getValue()==PreservationState.DESTROYED){
				TrashedExpression trashedExpression = new TrashedExpression();
				Register dst=context.register(entry.getKey().getName(), longType.getSize());
				// The trashed value takes the size of the clobbered register.
				trashedExpression.addEqualTrait(dst);
				method.add(new Assignment(EffectKind.NORMAL, trashedExpression, dst));
			}
		}
		if(resultNodes.size()>1){
			for(int i = 0;i<resultNodes.size();i++){
				Slot slot=resultNodes.get(i);
				VarRef location = slot.getLocation();
				assert location.getKind()== OperandKind3.REGISTER;
				NameExp nameEx = new NameExp(slot.getName());
				nameEx.addSizeTrait2(1);
				ExtractExpr extract = new ExtractExpr(context.operandOf(OperandKind2.CALL_RESULT, 4), nameEx);
				emitCallResult(method, extract, context.slotRegister(slot, null));
			}
		}
	}
	protected abstract void emitMove(BlockBuilder result, Expression2 result2, Expression2 register);
	/**
	 * A null signature gives the context's default register, and a jump gives a void expression. A
	 * single result gives its slot register, or the size-chosen register when its location is
	 * unknown; a stack location throws. Any other count, zero included, gives a
	 * ConstructExpression of the slot registers, which is empty for zero.
	 */
	protected Expression2 resultExpression(MethodSignature signature){
		if(signature==null){
			return context.register(context.defaultRegisterName(), context.defaultSize());
		}
		SlotList resultNodes = signature.getResults();
		if(signature.isJump()) {
			VoidExpression cases = new VoidExpression();
			cases.setVoidSize();
			return cases;
		} else if(resultNodes.size()==1){
			Slot resultNode=resultNodes.get(0);
			VarRef location = resultNode.getLocation();
			int size=resultNode.getType().computeSize(null);
			if(location.getKind()== OperandKind3.REGISTER){
				return context.slotRegister(resultNode, null);
			} else if(location.getKind()== OperandKind3.STACK){
				throw new RuntimeException("assertion error");
			} else if(location.getKind()== OperandKind3.UNKNOW){
				String tempName = context.getRegisterName(size);
				return context.register(tempName, size);
			} else{
				throw new RuntimeException();
			}
		} else{
			List cases = new ArrayList();
			for(int i =0;i<resultNodes.size();i++){
				Slot resultNode = resultNodes.get(i);
				VarRef location = resultNode.getLocation();
				assert location.getKind()== OperandKind3.REGISTER;
				cases.add(context.slotRegister(resultNode, null));
			}
			ConstructExpression result2=new ConstructExpression(cases);
			result2.applyDefaultSize();
			return result2;
		}
	}
	public abstract void processOperand(AsmLine line, int i);
	/**
	 * With block numbers on, the operand "blockNum7" gives 7 and any other operand gives 50; with
	 * them off, the result is the operand's value.
	 */
	protected int blockNumber(AsmLine line, int i) {

		if(useBlockNums){
			String number = line.operands[i];
			if(number.startsWith("blockNum")){

				return Integer.parseInt(number.replace("blockNum", ""));
			}

			return 50;
		}else {
			return line.getOperandValue(i);
		}
	}

	/**
	 * Operand 0 is skipped, and operand i names the block for case value i-1. Cases are grouped by
	 * block in first-seen order. With blocks 3, 5, 3 for operands 1 to 3, block 3 gets
	 * switchCase==0 || switchCase==2 and block 5 gets switchCase==1.
	 */
	protected void emitJumpTable(List blocks, AsmLine line, Expression2 switchCase) {
		Map cases=new LinkedHashMap();

		for(int i=1;i< line.operands.length;i++){
			int value=i-1;
			int blockNum=blockNumber(line, i);
			if(!cases.containsKey(blockNum)){
				cases.put(blockNum, new ArrayList());
			}
			((List)cases.get(blockNum)).add(value);
		}
		for(Object entry : cases.entrySet()){
			Map.Entry kv=(Map.Entry)entry;
			Expression2 cond;
			List conditions=new ArrayList();
			for(Integer caseValue : (List<Integer>)kv.getValue()){
				IntConst ex = InstructionEmitter.immediate(caseValue, switchCase);
				ex.addEqualTrait(switchCase);
				CompareExpr cmp = new CompareExpr("==", switchCase, ex);
				conditions.add(cmp);
			}
			if(conditions.size()==1){
				cond= (Expression2)conditions.get(0);
			} else{
				cond=new OrExpr(conditions);
			}
			blocks.add(new BlockJump(cond, (Integer)kv.getKey()));
		}
	}
	public abstract Expression2 stackSlotValue(int i);
	public abstract Register getStackPointer();
	/**
	 * Off by default; setTestMode turns it on or off.
	 */
	protected boolean useBlockNums = false;
	public void setTestMode(boolean testMode) { setUseBlockNums(testMode); }
	public void parse(ProgressFactory progress, List lines, List code, List jumps, MethodSignature sig, AsmProgram program) { emitFunction(progress, lines, code, jumps, sig, program); }
	protected void emitFlagsCleanup(BlockBuilder code) { emitNotModeledAll(code); }
	public void setUseBlockNums(boolean useBlockNums) {
		this.useBlockNums = useBlockNums;
	}

	/**
	 * The store's signedness and its equal-size trait are set on the operand itself, which is
	 * changed in place.
	 */
	protected Store storeValue(Expression2 operand, StoreUnknown store) {
		Context2.instance.check(store);
		Store result=new Store(store.getStored(0), operand);
		result.setVoidSize();
		if(store.isSigned()){
			operand.setSigned();
		}
		if(store.isUnsigned()) {
			operand.setUnsigned();
		}
		operand.addEqualTraitWithoutConstant(store.getStored(0));
		return result;
	}

	/**
	 * Emits stack pointer = stack pointer + delta, with a constant matching the register's size,
	 * then a PaddingInstruction carrying the same delta. A negative delta adds a negative
	 * constant.
	 */
	protected void emitStackAdjust(BlockBuilder code, int delta) {
		Register reg = getStackPointer();
		IntConst diff = InstructionEmitter.immediate(delta, reg);
		diff.addEqualTrait(reg);
		AddNode add = new AddNode(reg, diff);
		add.addEqualTrait(reg);
		emitAssignment(code, add, reg);
		code.add(new PaddingInstruction(delta));
	}

	public abstract void emitAssignment(BlockBuilder parent, Expression2 left, Register dst);
}
