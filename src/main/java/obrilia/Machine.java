/*
 * Translates IA-32 assembly lines into expression trees for the shared InstructionEmitter
 * machinery, handing register questions to the RegisterTable passed to the constructor.
 * extractBaseCommand first reduces a mnemonic to a base command, and it consults the
 * condition-code table built in initConditions. getOperandSize then picks the operation width from
 * suffixes, register operands or size prefixes. Operand strings are parsed into immediates,
 * segment:offset symbols, location references or segment-based memory sums, with nodes tagged by
 * byte size. The constructor must assign the command and flag sets and then call initialize, since
 * the condition table only exists after that call.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class Machine extends InstructionEmitter {
	private static final Logger log = Logger.forClass(Machine.class);
	private static final boolean debug = false;

	/**
	 * Instruction prefixes removed from the front of a mnemonic when followed by a space;
	 * extractBaseCommand tries each one once, in this order.
	 */
	private final static String[] prefixes = {"repe", "repne", "lock"};
	/**
	 * Mnemonics that extractBaseCommand returns unchanged once prefixes and suffixes are stripped;
	 * pseudo-commands such as macro and trashflags sit alongside real instructions. Conditional
	 * jumps and set/cmov forms are absent because they are matched against the condition codes
	 * instead.
	 */
	private final static String[] knownCommands = {
		"macro", "libcall",
		"terminated", "data", "section", "unknown", "setflag", "undef", "trashflags", "saveflags", "restoreflags",
		"lea", "mov", "movsx", "movzx", "xchg", "movsw", "cbw", "cwd", "sahf",
		"jmp",  "jmp2",
		"call", "ret", "iretd",
		"enter", "leave", "retf",
		"push", "pop", "pusha", "popa", "pushad", "popad", "pushf", "popf", "pushfd", "popfd",
		"test", "cmp",
		"not", "or", "and", "xor", "neg",
		"add", "sub", "inc", "dec", "mul", "imul", "div", "idiv", "sbb", "stc", "adc", "das",
		"aam", "aaa", "aad", "daa",
		"signedmult", "unsignedmult", "signeddiv", "unsigneddiv",
		"rol", "ror", "shl", "shr", "sal", "sar", "rcl", "rcr", "shld", "shrd",
		"bt", "bts", "btr", "btc",
		"lodsb", "lodsw", "lodsd",
		"movsb", "movsw", "movsd",
		"stosb", "stosw", "stosd",
		"insb", "insw", "insd",
		"outsb", "outsw", "outsd",
		"scasb", "scasw", "scasd",
		"cmpsb", "cmpsw", "cmpsd",
		"fabs", "fadd", "faddp", "faddq", "fchs", "fclex", "fcom", "fcomp", "fcompp", "fcompq", "fcos",
		"fdiv", "fdivp", "fdivq", "fdivr", "fdivrp", "fdivrq",
		"fild", "fildw", "fildq", "fimul", "finit", "fistp", "fistpq",
		"fld", "fld1", "fldcw", "fldlg2", "fldln2", "fldpi", "fldq", "fldt", "fldz",
		"fmul", "fmulp", "fmulq", "fpatan",
		"frndint", "fsave", "fsin", "fsqrt",
		"fst", "fstcw", "fstenv", "fstp", "fstpq", "fstq", "fstsw", "fstpt",
		"fsub", "fsubp", "fsubq", "fsubr", "fsubrp", "ftst", "fwait", "fxam",
		"fxch", "fyl2x",

		"fucompp", "fucom", "fucomp",


		"cld", "std", "clc", "stc", "cmc", "cli", "sti",
		"lsl", "les", "lfs", "lds", "lgs", "lss",
		"in", "out",
		"smsw", "sidt", "clts", "lar", "lgdt", "lidt", "lldt", "lmsw", "ltr", "sgdt", "sldt", "str",
		"verr", "verw", "invd", "wbinvd", "invlpg", "rdmsr", "wrmsr",
		"nop", // this isn't quite right, there are variants with arguments
		"int", "into", "iret", "hlt", "loadall",
		"arpl", "jcxz", "jecxz", "loop", "loopne", "loope", "repe", "repne", "bsf", "bsr", "rcl", "xlat",
		"bound", "aas", "lahf",

		"xadd", "cmpxchg", "cmpxchg8b",

		"bswap",
		"cpuid",
		"rdtsc"


	};
	/**
	 * Matches a leading size marker such as "l." or "b."; the marker is two characters, which is
	 * what the substring in extractBaseCommand relies on.
	 */
	private final static Pattern sizeSuffixPattern = Pattern.compile("^[?bwl]\\..*$");
	/**
	 * Matches a cs:, es:, fs: or ss: override, which is stripped as three characters.
	 */
	private final static Pattern segmentPrefixPattern = Pattern.compile("^[cefs]s:.*$");

	@Override
	protected String extractBaseCommand(String mnemonic) {
		String result = mnemonic.toLowerCase();

		if (result.startsWith("~")) {
			result = result.substring(1);
		}
		if (result.endsWith(".b") || result.endsWith(".w") || result.endsWith(".l")) {
			result = result.substring(0, result.length() - 2);
		}
		if (sizeSuffixPattern.matcher(result).matches()) {
			result = result.substring("l.".length());
		}
		if (segmentPrefixPattern.matcher(result).matches()) {
			result = result.substring("cs:".length());
		}

		for (String prefix : prefixes) {
			String needle = prefix + " ";
			if (result.startsWith(needle)) {
				result = result.substring(needle.length());
			}
		}
		if ("callf".equals(result)) {
			result = "call";
		}
		if ("calln".equals(result)) {
			result = "call";
		}
		// Far and interrupt returns share the ret handling.
		if ("iretd".equals(result) || "iret".equals(result) || "retf".equals(result)) {
			result = "ret";
		}
		// jcxz and jecxz are reported as "j" here, before the condition-code lookup, because their
		// suffix is not a key of the condition table.
		if ("jcxz".equals(result) || "jecxz".equals(result)) {
			return "j";
		}
		// A nop with operands collapses to plain nop.
		if (result.startsWith("nop ")) {
			return "nop";
		}

		// Only names containing div or mult lose their trailing digits, e.g. "signeddiv32" becomes
		// "signeddiv" and "unsignedmult16" becomes "unsignedmult".
		boolean m2 = result.matches("^.*(div|mult).*[0-9]$");
		if (m2) {
			while (result.matches("^.*[0-9]$")) {
				result = result.substring(0, result.length() - 1);
			}
		}

		for (String s : knownCommands) {
			if (result.equals(s)) {
				return result;
			}
		}

		// jmp and jmp2 were already returned as known commands; "jnz" returns "j" because "nz" is
		// a condition key, while any other j-name throws.
		if (result.startsWith("j")) {
			for (Object entry : this.conditionCodes.keySet()) {
				String cc = (String) entry;
				if (result.equals("j" + cc)) {
					return "j";
				}
			}
			throw new IllegalArgumentException("Strange command starting with j: " + result);
		}
		// baseCommands holds set and cmov (see the constructor), so "setge" returns "set" and
		// "cmovc" returns "cmov". The first base command that is a prefix decides, and a suffix
		// outside the condition table throws rather than trying later entries.
		for (String s : baseCommands) {
			if (result.startsWith(s)) {
				for (Object entry1 : this.conditionCodes.keySet()) {
					String cc = (String) entry1;
					if (result.equals(s + cc)) {
						return s;
					}
				}

				throw new IllegalArgumentException("Strange command starting with set: " + result);
			}
		}

		throw new IllegalArgumentException("Unknown command '" + result + "' orig='" + mnemonic +  "'");
	}

	@Override
	public int getOperandSize(AsmLine line) {
		if (line.mnemonic.endsWith(".b")) {
			return 1;
		}
		if (line.mnemonic.endsWith(".w")) {
			return 2;
		}
		if (line.mnemonic.endsWith(".l")) {
			return 4;
		}
		String name = getBaseCommand(line);
		boolean isShiftOrSimilar = "shr".equals(name)
				|| "shl".equals(name)
				|| "sar".equals(name)
				|| "sal".equals(name)
				|| "ror".equals(name)
				|| "rol".equals(name);

		for (int i = 0; i < line.operands.length; i++) {
			String operand = line.operands[i];
			if (operand.endsWith("]")) {
				continue; // memory reference
			}
			// The count operand of a shift or rotate does not set the width: in "shl eax, cl" the
			// cl is skipped and eax gives 4; in "shl [x], cl" both operands are skipped and the
			// prefix decides.
			if (isShiftOrSimilar && i == 1) {
				if ("cl".equals(operand)) {
					continue;
				}
			}
			if (machine.containsRegister(operand)) {
				return machine.getRegisterSize(operand);
			}
		}
		if (line.mnemonic.startsWith("b.")) {
			return 1;
		}
		if (line.mnemonic.startsWith("w.")) {
			return 2;
		}
		if (line.mnemonic.startsWith("l.")) {
			return 4;
		}

		if ("j".equals(name)
				|| "jmp".equals(name)
				|| "jmp2".equals(name)
				|| "call".equals(name)
				|| "ret".equals(name)
				|| "libcall".equals(name)
				|| "rlvs".equals(name)
				|| "nop".equals(name)
				|| "terminated".equals(name)
				|| "data".equals(name)
				|| "section".equals(name)
				|| "macro".equals(name)
				|| "trashflags".equals(name)
				|| "saveflags".equals(name)
				|| "restoreflags".equals(name)
				|| "setflag".equals(name)
				|| "unknown".equals(name)
				|| "undef".equals(name)
				|| "stc".equals(name)

				) {
			return -1;
		}
		assert false : "don't know the opsize for " + line;
		return 4;
	}

	/**
	 * Architecture width from the register table; drives the default register, stack-pointer test,
	 * word size and pointer size.
	 */
	private final OperandSize operandSize;
	/**
	 * Register table that answers register lookups for this machine.
	 */
	private final RegisterTable machine;

	/**
	 * The superclass receives OperandSize.Long regardless of the table, while operandSize keeps
	 * the table's own architecture. initialize is called last, after baseCommands, extraCommands
	 * and allowedFlags are in place.
	 */
	public Machine(RegisterTable machine) {
		super(OperandSize.Long, machine.getArch());
		this.machine = machine;
		this.operandSize = machine.getArch();

		baseCommands = new String[] {"set", "cmov" };
		extraCommands = new String[] {"j"};
		allowedFlags = new TreeSet<String>();
		allowedFlags.add("c");
		allowedFlags.add("p");
		allowedFlags.add("a");
		allowedFlags.add("z");
		allowedFlags.add("s");
		allowedFlags.add("o");
		allowedFlags.add("d");
		allowedFlags.add("i");

		initialize();
	}

	/**
	 * Maps each condition suffix to an operator over the flag registers. The third argument lists
	 * the flag letters the expression reads, and on negated entries the last argument is the key
	 * of the complementary entry, e.g. "ge" points to "l". Signed less is s xor o written as (s
	 * and not o) or (not s and o): s=1, o=0 gives true, s=1, o=1 gives false.
	 */
	private void initConditions() {
		conditionCodes = new HashMap<>();
		conditionCodes.put("z", new BinaryOperator("==", Signedness2.noSign, "z", flagOperand("z")));
		conditionCodes.put("nz", new BinaryOperator("!=", Signedness2.noSign, "z", new NotExpr(flagOperand("z")), "z"));
		conditionCodes.put("pe", new BinaryOperator("parity", Signedness2.noSign, "p", flagOperand("p")));
		conditionCodes.put("po", new BinaryOperator("notParity", Signedness2.noSign, "p", new NotExpr(flagOperand("p")), "pe"));
		Expression2 notOverflow = new NotExpr(flagOperand("o"));
		notOverflow.setBoolSize();
		Expression2 notSign = new NotExpr(flagOperand("s"));
		notSign.setBoolSize();

		AndExpr andSo = new AndExpr(flagOperand("s"), notOverflow);
		AndExpr andNo = new AndExpr(notSign, flagOperand("o"));

		Expression2 lessExpr = new OrExpr(andSo, andNo);
		lessExpr.setBoolSize();
		conditionCodes.put("l", new BinaryOperator("s<", Signedness2.signed, "so", lessExpr));
		conditionCodes.put("ge", new BinaryOperator("s>=", Signedness2.signed, "so", new NotExpr(lessExpr), "l"));

		// le adds equality to signed less and g is its negation, so s equal to o with z=0 makes g
		// true.
		OrExpr lessOrEqual = new OrExpr(lessExpr, flagOperand("z"));
		conditionCodes.put("le", new BinaryOperator("s<=", Signedness2.signed, "soz", lessOrEqual));
		conditionCodes.put("g", new BinaryOperator("s>", Signedness2.signed, "soz", new NotExpr(lessOrEqual), "le"));

		// Unsigned below-or-equal is c or z, and a (above) is its negation: c=0, z=0 makes a true.
		OrExpr belowOrEqual = new OrExpr(flagOperand("c"), flagOperand("z"));
		conditionCodes.put("be", new BinaryOperator("u<=", Signedness2.unsigned, "cz", belowOrEqual));
		conditionCodes.put("a", new BinaryOperator("u>", Signedness2.unsigned, "cz", new NotExpr(belowOrEqual), "be"));
		conditionCodes.put("c", new BinaryOperator("u<", Signedness2.unsigned, "c", flagOperand("c"))); // below
		conditionCodes.put("nc", new BinaryOperator("u>=", Signedness2.unsigned, "c", new NotExpr(flagOperand("c")), "c")); // above or equal
		conditionCodes.put("s", new BinaryOperator("s<", Signedness2.signed, "s", flagOperand("s"))); // sign
		conditionCodes.put("ns", new BinaryOperator("s>=", Signedness2.signed, "s", new NotExpr(flagOperand("s")), "s")); // not sign
		// Overflow and direction entries use subclasses whose combine returns the flag expression
		// regardless of the compared operands.
		conditionCodes.put("o", new OverflowSetCondition(this, "overflowSet", Signedness2.unknown, "o", flagOperand("o")));
		conditionCodes.put("no", new OverflowClearCondition(this, "overflowClear", Signedness2.unknown, "o", new NotExpr(flagOperand("o")), "o"));
		conditionCodes.put("ds", new DirectionSetCondition(this, "directionSet", Signedness2.noSign, "d", flagOperand("d")));
	}


	/**
	 * Width in bytes of the architecture's registers, the same value getWordSize and
	 * getPointerSize return.
	 */
	public int registerWidth() {
		return operandSize.getSize();
	}

	@Override
	public String formatRegister(Register register) {
		return machine.getRegisterName(register);
	}

	@Override
	protected boolean isSymbol(String name) {
		return machine.isRegisterPair(name);
	}

	@Override
	protected boolean isRegisterOperand(String regname) {
		return machine.containsRegister(regname);
	}

	@Override
	public boolean isFlagRegister(Register register) {
		return machine.getRegisterType(register) == RegisterType.Reg_Flag;
	}

	@Override
	public int getRegisterSize(String regName) {
		return machine.getRegisterSize(regName);
	}

	@Override
	public Expression2 parseImmediate(String s, int size) {
		assert s.startsWith("0x");
		long value = Long.parseLong(s.substring(2), 16);
		// reinterpret as a signed 32-bit value
		if (value > 0x7fffffff) {
			value -= 0x100000000L;
		}

		assert value <= 0x7fffffff;
		assert value >= -0x80000000;
		return makeImmediate(value, size);
	}

	@Override
	protected Expression2 parseSymbol(String addr, int size) {
		String[] parts = StringUtil2.splitOn(addr, ':');
		assert parts.length == 2;
		assert isRegister(parts[0]);
		assert isRegister(parts[1]);

		Register segmentRegister = createRegister2(parts[0], -1);
		Register offsetRegister = createRegister2(parts[1], -1);
		if (machine.isSegment(parts[0])) {
			SegmentToAddress segmentToAddress = new SegmentToAddress(segmentRegister);
			segmentToAddress.addSizeTrait2(4);


			Expression2 offset2 = new WidenExpression(offsetRegister);
			offset2.addSizeTrait2(4);

			AddNode add = new AddNode(segmentToAddress, offset2);
			add.addSizeTrait2(4);
			return add;
		}
		assert machine.getRegisterType(parts[0]) == RegisterType.Reg_2;
		assert machine.getRegisterType(parts[1]) == RegisterType.Reg_2;

		Expression2 segment2 = new WidenExpression(segmentRegister);
		segment2.addSizeTrait2(4);
		Expression2 offset2 = new WidenExpression(offsetRegister);
		offset2.addSizeTrait2(4);

		ShiftLeft shl = new ShiftLeft(segment2, makeImmediate(16, 4));
		shl.addSizeTrait2(4);

		Or add = new Or(shl, offset2);
		add.addSizeTrait2(4);
		return add;
	}

	@Override
	protected RegisterRef parseLocRegister(String op, int size) {

		RegisterRef register;
		if (op.startsWith("l")) {
			String name = op.replace("(loc)", "");
			register = new RegisterRef(new LowerCaseName(name));
		} else if (op.startsWith("0x")) {
			String name = op.replace("(loc)", "");
			register = new RegisterRef(AddressFactory.parse(name.substring(2)));
		} else {
			throw new RuntimeException("createGlobal(s='" + op + "')");
		}
		return register;
	}

	@Override
	protected boolean isImmediate(String moveFrom) {
		return moveFrom.startsWith("0x") && !moveFrom.endsWith("(loc)");
	}


	@Override
	protected List splitOperands(String rawAddress) {
		throw new RuntimeException();
	}



	@Override
	public void initialize() {
		initConditions();
		computeFreeFlags();
	}

	@Override
	public Expression2 parseRegister(String operand, int size) {
		return createRegister2(operand, size);
	}

	@Override
	public Register getRegister(String register, int size) {
		if (machine.containsRegister(register)) {
			String mappedName = machine.getSuffix(register);
			Register mapped = new Register(mappedName);
			RegisterType registerType = machine.getRegisterType(register);
			if (registerType == RegisterType.Reg_Flag) {
				mapped.setBoolSize();
			} else {
				int registerTypeSize = registerType.getSize();
				if ((size != -1) && (size != registerTypeSize)) {
					throw new RuntimeException(String.format("createRegister('%s', given-size=%d, size-from-reg-type=%d)",
						register, size, registerTypeSize));
				}
				mapped.addSizeTrait2(registerTypeSize);
			}
			return mapped;
		}

		throw new RuntimeException("Unknown register '" + register + "' have " + machine.getRegisterNames());
	}

	@Override
	public String getRegisterNameFor(OperandKind2 kind, int size) {
		return machine.getSuffixFor(kind, size);
	}

	@Override
	public Register resizeRegister(Register register, int size) {
		throw new RuntimeException();
	}


	@Override
	public String defaultRegisterName() {
		if (operandSize == OperandSize.Word) {
			return "ax";
		}
		if (operandSize == OperandSize.Long) {
			return "eax";
		}
		throw new RuntimeException();
	}

	@Override
	public int getWordSize() {
		return operandSize.getSize();
	}

	@Override
	public int getPointerSize() {
		return operandSize.getSize();
	}

	@Override
	public boolean isAddressable(Expression2 register) {
		return true;
	}

	@Override
	public boolean isRegisterName(String key) {
		return machine.isNativeSize(key);
	}

	@Override
	public boolean isStackPointer(Expression2 expression) {
		if (expression instanceof Register) {
			Register register = (Register) expression;
			String name = machine.getRegisterName(register);
			if ((operandSize == OperandSize.Word) && name.equals("sp")) {
				return true;
			}
			if ((operandSize == OperandSize.Long) && name.equals("esp")) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getPrefix() {
		return "eflags";
	}

	@Override
	public List orderRegisters(Set registers) {
		Set names = new TreeSet();
		for (Object register1 : registers) {
			Register register = (Register) register1;
			names.add(formatRegister(register));
		}
		names.remove("esp");
		names.remove("ds");
		names.remove("ss");

		for (String reg: new String[]{"ax", "bx", "cx", "dx"}) {
			if (names.contains('e' + reg) && names.contains(reg)) {
				names.remove(reg);
			}
		}
		List result = new ArrayList(names);
		machine.sortByPreference(result);
		return result;
	}

	@Override
	protected Expression2 parseMemory(String address, AccessKind2 use, int size) {
		assert (size == -1) || (size == 4);
		int indexSize = 4;
		List result = new ArrayList();
		String[] parts = StringUtil2.splitOn(address, ':');
		if (parts.length != 2) {
			throw new RuntimeException("Segment missing in " + address + " result=" + Arrays.toString(parts));
		}
		assert machine.isSegment(parts[0]);
		SegmentToAddress segment = new SegmentToAddress(createRegister2(parts[0], -1));
		segment.addSizeTrait2(4);
		result.add(segment);

		String address2 = parts[1];
		assert address2.startsWith("[");
		assert address2.endsWith("]");
		String address3 = address2.substring(1);
		// Turning "-" into "+-" lets one split on '+' keep the sign: "bx+si-0x4" splits into bx,
		// si and -0x4.
		address3 = address3.substring(0, address3.length() - 1).replace("-", "+-");

		String[] bits = StringUtil2.splitOn(address3, '+');
		// 16-bit addressing: the offset is summed at 16 bits (it wraps at 64K) and widened once.
		for (String s : bits) {
			if (isRegister(s) && createRegister2(s, -1).size.getBytes() == 2) {
				indexSize = 2;
			}
		}
		for (String s : bits) {
			if (isRegister(s)) {
				Expression2 exp = createRegister2(s, -1);
				// Narrower registers are widened to the index size; a register wider than it, as
				// when eax is mixed with bx, fails the assertion.
				if (exp.size.getBytes() != indexSize) {
					assert exp.size.getBytes() < indexSize: String.format("createComplex('%s', size=%d) exp.size=%s", address3, indexSize, exp.size);
					exp = new WidenExpression(exp);
					exp.addSizeTrait2(indexSize);
				}
				result.add(exp);
			} else if (s.contains("*")) {
				String[] bits2 = StringUtil2.splitOn(s, '*');
				assert bits2.length == 2;
				// The scaled register is used at its own size and is not widened.
				Register register = createRegister2(bits2[0], -1);
				int scale = Integer.parseInt(bits2[1]);
				assert (scale == 1) || (scale == 2) || (scale == 4) || (scale == 8) : "createComplex('" + address + "', " + size + ") " + scale;

				IntConst scaleNode = makeImmediate(scale, indexSize);
				AssociativeOp mult = new UnsignedMultiply(register, scaleNode);
				mult.addSizeTrait2(indexSize);

				result.add(mult);
			} else {
				boolean addValue = true;
				if (s.startsWith("-")) {
					addValue = false;
					s = s.substring(1);
				}

				Expression2 value;
				// Constants and locations are sized at the index width, so -0x4 in 16-bit mode
				// becomes a 2-byte negation.
				if (isLocRelative(s)) {
					value = parseLocOperand(s, indexSize, use);
				} else {
					assert isImmediate(s) : "createComplex('" + address + "', " + size + ") " + s;
					value = parseImmediate(s, indexSize);
				}
				value.addSizeTrait2(indexSize);
				if (!addValue) {
					value = new NegExpr(value);
					value.addSizeTrait2(indexSize);
				}
				result.add(value);
			}
		}
		// The offset terms after the segment are summed at 2 bytes and widened once, so
		// ds:[bx+si-0x4] becomes segment + widen(bx + si + -(0x4)). A single term is widened
		// without an AddNode.
		if (indexSize != 4) {
			List terms = new ArrayList(result.subList(1, result.size()));
			result.subList(1, result.size()).clear();
			Expression2 offset = terms.size() == 1 ? (Expression2) terms.get(0) : new AddNode(terms);
			offset.addSizeTrait2(indexSize);
			indexSize = 4;
			Expression2 widened = new WidenExpression(offset);
			widened.addSizeTrait2(indexSize);
			result.add(widened);
		}


		Expression2 e;
		if (result.size() == 1) {
			e = (Expression2) result.get(0);
		} else {
			e = new AddNode(result);
		}
		// indexSize is 4 here on both paths, so the returned address is tagged as 4 bytes.
		e.addSizeTrait2(indexSize);
		return e;
	}

	public boolean hasSubRegister(Register register) {
		throw new RuntimeException();
	}

	@Override
	public String getRegisterName(int size) {
		return machine.getNameForSize(size);
	}

	/**
	 * Asks the table for the register's counterpart of the given type; a null name from the table
	 * is returned as null instead of a register.
	 */
	public Register getSubRegister(Register register, RegisterType type) {
		String newName = machine.getSizedCopy(register, type);
		if (newName == null) {
			return null;
		}
		return createRegister2(newName, -1);
	}

	@Override
	protected boolean isIndirect(String name) {
		return name.contains("[");
	}

	@Override
	public String getName() {
		return "ia32";
	}

	@Override
	public int getRegisterCount() {
		return machine.getRegisterNames().size();
	}

	/**
	 * Used by the condition subclasses at combine time as well as by initConditions.
	 */
	Register flagOperand(String flag) {
		return getFlag(flag);
	}

	Register createRegister2(String register, int size) {
		return getRegister(register, size);
	}

	boolean isRegister(String regname) {
		return isRegisterOperand(regname);
	}

	public RegisterTable getRegisterTable() {
		return machine;
	}

	@Override
	protected SortedMap sortedRegisterNames() {
		SortedMap map = new TreeMap();
		for (Object o : machine.getRegisterNames()) {
			String name = (String) o;
			map.put(getRegister(name, -1).getText(), name);
		}
		return map;
	}
}
