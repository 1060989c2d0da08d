/*
 * Translates parsed IA-32 style assembly lines into intermediate expressions and assignments, in
 * either a 2-byte (sp) or 4-byte (esp) stack mode fixed at construction. processLine tags a line
 * with an InstructionKind, its parsed jump or call targets and the memory locations it reads,
 * writes or takes the address of. emitFunction walks a function's lines, builds one BlockBuilder
 * per line, appends the resulting instructions to the code list and records jumps separately.
 * Register writes go through emitWriteRegister, which also keeps overlapping wider and narrower
 * registers in step through get/set builtins. Flag effects are spelled out per opcode through
 * helpers inherited from MethodEmitter. initialize registers the builtin signatures and handlers
 * that makeCall later looks up by name.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields such as context, layout, registers and options are not declared here and so come from
 * MethodEmitter; the only per-instance state of its own is the operand size and the stack pointer
 * resolved from it, so one instance serves exactly one mode.
 */
public final class OpBuilder extends MethodEmitter {
	/**
	 * Read once in the static block through SystemProperties.getLevel with the key
	 * debuglevel_parser; debugEnabled is just whether that level is above zero.
	 */
	private static final int debugLevel;
	private static final boolean debugEnabled;
	private static final Logger logger;
	/**
	 * Byte width used to turn stack offsets into slot indices (offset / 4) and, times 8, to pick
	 * the 32-bit case in buildSignFill.
	 */
	private static final int wordBytes = 4;
	/**
	 * Filled by initArgTable, which maps the key "none" to the shared empty noArgs array.
	 */
	private final static Map argTable;
	/**
	 * Holds the names %ebx, %esi and %edi, added in the static block.
	 */
	private static final Set preservedRegs;
	/**
	 * Resolved once in the constructor; emitMove and tryAdjustStack compare operands against it
	 * with equals, while other methods call stackPointerVar afresh.
	 */
	private final Register stackPointer;
	private final OperandSize width;
	/**
	 * locPattern matches an operand that is nothing but a location, e.g. 0x1f40(loc),
	 * 0x1f40[2,4](loc) or 0x1f40.3(loc); locLinePattern accepts the same form anywhere in the text
	 * and captures it as group 1; tildePattern matches one leading '~' so it can be stripped from
	 * a mnemonic.
	 */
	private static final Pattern locPattern = Pattern
			.compile("0x[0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?\\(loc\\)"),
			locLinePattern = Pattern
					.compile(".*(0x[0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?\\(loc\\)).*"),
			tildePattern = Pattern.compile("^[~]");
	private static final String[] noArgs = new String[0];
	private final static int codeZero = 0;
	private final static int codeTwo = 2;
	private final static int codeFour = 4;
	private final static int codeSix = 6;
	private final static int codeSeven = 7;
	private final static int codeNine = 9;
	private final static int codeTen = 10;
	private final static int codeEleven = 11;

	/**
	 * Must run after argTable is created, which the static block ensures by calling it right after
	 * the HashMap is assigned.
	 */
	private static void initArgTable() {
		argTable.put("none", noArgs);
	}

	/**
	 * The Machine handed to MethodEmitter gets its own RegisterTable for the operand size os;
	 * preprocessors later get separate tables of the same size.
	 */
	public OpBuilder(final AsmProgram program, final Context context,
			final BuiltinRegistry layout, final OperandSize os) {
		super(new Machine(new RegisterTable(os)), program, context, layout);
		width = os;
		// Must follow the width assignment: stackPointerVar branches on width and would throw
		// while it is still null.
		stackPointer = stackPointerVar();
	}

	/**
	 * Maps the mode to its stack register: Word gives the 2-byte sp, Long the 4-byte esp; any
	 * other OperandSize throws.
	 */
	private Register stackPointerVar() {
		if (width == OperandSize.Word) {
			return context.getRegister("sp", 2);
		}
		if (width == OperandSize.Long) {
			return context.getRegister("esp", 4);
		}
		throw new RuntimeException("assertion error");
	}

	/**
	 * Each preprocessor gets a fresh RegisterTable for the current width rather than the one held
	 * by the Machine.
	 */
	@Override
	public LinePreprocessor createPreprocessor(final BinaryReader reader) {
		return new Ia32ArrayRules(registers, this, reader, options,
				new RegisterTable(width));
	}

	/**
	 * Builds a load of a stack slot relative to the stack pointer. Example in Long mode: slot 3
	 * gives delta 3 * 4 = 12 and Load(esp + 12) sized 4; in Word mode the same slot is Load(sp +
	 * 6) sized 2. Both the address sum and the load carry the width's size trait.
	 */
	@Override
	public Expression2 stackSlotValue(int slot) {
		// Reread from the context instead of using the cached field; this local shadows it.
		Register stackPointer = stackPointerVar();
		// A stack slot is as wide as the stack pointer: 2 bytes in word mode, 4 in long mode.
		IntConst delta = InstructionEmitter.constant(width.getSize() * slot, width.getSize());
		AddNode expr = new AddNode(stackPointer, delta);
		expr.addSizeTrait2(width.getSize());
		Load ret = new Load(expr);
		ret.addSizeTrait2(width.getSize());
		return ret;
	}

	/**
	 * Returns a Register fetched from the context on each call, not the cached stackPointer field.
	 */
	@Override
	public Register getStackPointer() {
		return stackPointerVar();
	}

	/**
	 * Default entry point for moves: checkPart is true, so a recognised stack adjustment also
	 * trashes the d flag and runs flag cleanup.
	 */
	@Override
	protected void emitMove(final BlockBuilder builder, Expression2 src,
			Expression2 dest) {
		emitMove(builder, src, dest, true);
	}

	/**
	 * Dispatches on the destination: writes to the stack pointer first try the stack-adjust
	 * shortcut, register or null destinations go through emitWriteRegister so overlapping
	 * registers stay in step, and StoreUnknown destinations become memory stores. checkPart is
	 * passed on only to tryAdjustStack.
	 */
	private void emitMove(final BlockBuilder builder, Expression2 src,
			Expression2 dest, final boolean checkPart) {
		if (dest != null && dest.equals(stackPointer)) {
			if (tryAdjustStack(builder, src, dest, checkPart)) {
				return;
			}
		}
		// A null dest is allowed: pushValue passes its Store as src with no destination, and
		// emitWriteRegister then emits an assignment without a target.
		if (dest == null || dest instanceof Register) {
			emitWriteRegister(builder, src, (Register) dest);
		}
		else if (dest instanceof StoreUnknown) {
			StoreUnknown dest2 = (StoreUnknown) dest;
			Expression2 addrExpr = dest2.getChild(0);
			int parGuess = -1;
			if (context.isStackPointer(addrExpr)) {
				parGuess = 0;
			}
			else if (addrExpr instanceof AddNode) {
				AddNode add = (AddNode) addrExpr;
				if (add.childCount() == 2) {
					if (add.getChild(0) instanceof IntConst
							&& context.isStackPointer(add.getChild(1))) {
						long off = ((IntConst) add.getChild(0)).getRawLongValue();
						assert(off % wordBytes == 0 && off > 0 && off < 120);
						parGuess = (int) off / wordBytes;
					}
				}
			}
			// The Store is built by the inherited storeValue from src and the StoreUnknown, then
			// emitted as an assignment without a target register.
			Store store = createStore(src, dest2);
			builder.add(new Assignment(EffectKind.NORMAL, store, null));
		}
		else {
			throw new RuntimeException("Unknown destination class " + dest
					+ " src=" + src);
		}
	}

	/**
	 * Returns true when the write to the stack pointer has been fully handled here, false when the
	 * caller must emit a plain register write. Example: src esp + (16 * -1) gives delta -16, so
	 * the builder receives esp := src followed by PaddingInstruction(-16); with checkPart, the d
	 * flag is trashed and flags cleaned up first. A zero delta emits nothing yet still returns
	 * true.
	 */
	private boolean tryAdjustStack(final BlockBuilder builder,
			final Expression2 src, final Expression2 dest,
			final boolean checkPart) {
		// Only sp + constant, sp + -constant or sp + constant * -1 counts as an adjustment; any
		// other form returns false so the caller performs a normal write.
		if (src instanceof AddNode) {
			AddNode add = (AddNode) src;
			// The stack pointer must be the first child: esp + 16 qualifies, 16 + esp does not.
			if (add.getChild(0).equals(stackPointer)) {
				long delta;
				if (add.getChild(1) instanceof IntConst) {
					delta = ((IntConst) add.getChild(1)).getRawLongValue();
				}
				else if (add.getChild(1) instanceof NegExpr) {
					NegExpr neg = (NegExpr) add.getChild(1);
					if (!(neg.getChild(0) instanceof IntConst)) {
						return false;
					}
					// A NegExpr around a constant, e.g. esp + -(8), yields delta -8; anything but
					// a constant inside the negation gives up.
					delta = -((IntConst) neg.getChild(0)).getRawLongValue();
				}
				else if (add.getChild(1) instanceof SignedMultiply && add.childCount() == 2) {
					// sub builds sp + constant * -1.
					SignedMultiply mul = (SignedMultiply) add.getChild(1);
					// Both factors are checked: the first must be an IntConst and the second
					// exactly -1, so esp + 12 * -1 gives delta -12.
					if (!(mul.getChild(0) instanceof IntConst)
							|| !mul.getChild(1).isValue(-1L)) {
						return false;
					}
					delta = -((IntConst) mul.getChild(0)).getRawLongValue();
				}
				else {
					return false;
				}
				assert(delta >= -1000000 && delta <= 1000000);
				// With a zero delta the write changes nothing, so neither assignment nor padding
				// is emitted, but the move still counts as handled.
				if (delta != 0) {
					if (checkPart) {
						emitTrashFlags(builder, "d");
						emitFlagsCleanup(builder);
					}
					// The assignment keeps the register's new value; the PaddingInstruction
					// carries the same signed byte delta, e.g. -16.
					builder.add(new Assignment(EffectKind.NORMAL, src,
							(Register) dest));
					builder.add(new PaddingInstruction((int) delta));
				}
				return true;
			}
		}
		else if (src instanceof AndExpression) {
			// sp & -16 clears the low four bits, rounding the pointer down to a multiple of 16;
			// this write is dropped entirely, only logged, and reported as handled.
			AndExpression and = (AndExpression) src;
			if (and.getChild(0).equals(stackPointer) && and.getChild(1).isValue(-16L)) {
				logger.debug("Skipping stack alignment: " + builder.getComment());
				return true;
			}
		}
		return false;
	}

	/**
	 * Every call throws a RuntimeException without a message.
	 */
	@Override
	public void processOperand(AsmLine line, int changedSP) {
		throw new RuntimeException();
	}

	/**
	 * Refreshes one narrower view of base after base was written, by assigning
	 * get<piece><width>(base) to the sub-register. Example: after a write to a Reg_4 register,
	 * pieceType Reg_1 gives getLowByteL, Reg_High gives getHighByteL and Reg_2 gives getLowWordL.
	 * Any other piece type, or a base that is neither Reg_2 nor Reg_4, throws.
	 */
	private void emitRegisterGet(final BlockBuilder builder, final Register base,
			final RegisterType pieceType) {
		final RegisterType baseType = ((Machine) context).getRegisterTable()
				.typeOf(base);
		// In Word mode nothing is derived from 4-byte registers.
		if (baseType == RegisterType.Reg_4 && width == OperandSize.Word) {
			return;
		}
		final Register part = ((Machine) context).getSubRegister(base, pieceType);
		// When the machine reports no such sub-register for base, nothing is emitted.
		if (part != null) {
			String getType;
			if (pieceType == RegisterType.Reg_1) {
				getType = "LowByte";
			}
			else if (pieceType == RegisterType.Reg_High) {
				getType = "HighByte";
			}
			else if (pieceType == RegisterType.Reg_2) {
				getType = "LowWord";
			}
			else {
				throw new RuntimeException();
			}
			String getWidth;
			if (baseType == RegisterType.Reg_2) {
				getWidth = "W";
			}
			else if (baseType == RegisterType.Reg_4) {
				getWidth = "L";
			}
			else {
				throw new RuntimeException();
			}
			emitCall(builder, part, "get" + getType + getWidth,
					base);
		}
	}

	/**
	 * Propagates a write of base into the wider register of type baseType by assigning
	 * set<piece><width>(wider, base) to that wider register. Here pieceType is the type of the
	 * register just written, so writing a Reg_1 register into Reg_4 calls setLowByteL, a Reg_High
	 * one calls setHighByteL and a Reg_2 one setLowWordL.
	 */
	private void emitRegisterSet(final BlockBuilder builder, final Register base,
			final RegisterType baseType) {
		final RegisterType pieceType = ((Machine) context).getRegisterTable()
				.typeOf(base);
		// As in emitRegisterGet, Word mode never updates a 4-byte register.
		if (baseType == RegisterType.Reg_4 && width == OperandSize.Word) {
			return;
		}
		String setType;
		if (pieceType == RegisterType.Reg_1) {
			setType = "LowByte";
		}
		else if (pieceType == RegisterType.Reg_High) {
			setType = "HighByte";
		}
		else if (pieceType == RegisterType.Reg_2) {
			setType = "LowWord";
		}
		else {
			throw new RuntimeException();
		}
		String setWidth;
		if (baseType == RegisterType.Reg_2) {
			setWidth = "W";
		}
		else if (baseType == RegisterType.Reg_4) {
			setWidth = "L";
		}
		else {
			throw new RuntimeException();
		}
		final Register part = ((Machine) context).getSubRegister(base, baseType);
		// Checked only after the name is built, so an unsupported type pair throws even when no
		// wider register exists.
		if (part == null) {
			return;
		}
		// The wider register is both the first argument and the result, so its untouched bits come
		// from its previous value.
		emitCall(builder, part, "set" + setType + setWidth, part, base);
	}

	/**
	 * The equal trait ties the call's size to the destination register before the assignment is
	 * added.
	 */
	private void emitCall(BlockBuilder builder, final Register resultDest,
			final String opName, final Expression2... args) {
		final Expression2 methodCall = makeCall(opName, args);
		methodCall.addEqualTrait(resultDest);
		builder.add(new Assignment(EffectKind.NORMAL, methodCall,
				resultDest));
	}

	/**
	 * Resolves opName through the builtin registry filled in initialize; the asserts require a
	 * fixed argument list and exactly one result, since the call is used as a single value. The
	 * FunctionCall uses the signature's own name.
	 */
	private Expression2 makeCall(final String opName, final Expression2... args) {
		final MethodSignature msig = layout.lookup(opName);
		assert(!msig.isVarArgs());
		assert(msig.getResults().size() == 1);
		return new FunctionCall(new Symbol(msig.getName()), args);
	}

	/**
	 * Translates each AsmLine in order into instructions appended to code; jump opcodes add
	 * BlockJump entries to jumps and leave their builder empty. Each line gets its own
	 * BlockBuilder and its instructions are appended only after the opcode branch finishes; an
	 * unrecognised opcode throws.
	 */
	@Override
	public void emitFunction(ProgressFactory method, List lines, List code,
			List jumps, MethodSignature sig, AsmProgram program) {
		for (int i = 0; i < lines.size(); i++) {
			final AsmLine line = (AsmLine) lines.get(i);
			if (debugEnabled) {
			}
			// baseCode is the context's normalised command used for most dispatch; baseCode2 is
			// the lowercased raw mnemonic with a leading '~' removed, used for the multiply and
			// divide forms such as signedmult224.
			final String baseCode = context.getBaseCommand(line);
			final String baseCode2 = tildePattern.matcher(
					line.mnemonic.toLowerCase()).replaceAll("");
			final int size = context.getOperandSize(line);
			// A leading '~' on the mnemonic marks a form whose flag effects are not emitted, and
			// flags is false then; several branches assert that flags is true.
			final boolean flags = !line.mnemonic.startsWith("~");
			if (debugEnabled) {
			}
			// The builder's comment is the line text; tryAdjustStack logs it when it skips a stack
			// alignment.
			final BlockBuilder builder = new BlockBuilder(line.toString());
			String c2 = line.getText();
			// Any line touching the %fs: segment is kept only as a label holding its text, plus a
			// warning, before opcode dispatch.
			if (c2.contains("%fs:")) {
				builder.add(new LabelInstruction(c2));
				logger.warn("%fs: construct " + c2);
			}
			else if ("mov".equals(baseCode) || "lea".equals(baseCode)) {
				assert(line.args.length == 2);
				final boolean lea = "lea".equals(baseCode);
				// lea parses its source as an address computation (AccessKind2.LEA) rather than a
				// memory read.
				Expression2 src = context.parseOperand(line.args[1],
						lea ? AccessKind2.LEA : AccessKind2.READ, size);
				final Expression2 dest = context.parseOperand(line.args[0],
						AccessKind2.WRITE, size);
				// The computed address is 4 bytes wide; a 2-byte lea keeps only its low word
				// through NarrowExpr.
				if (lea) {
					assert(size == 2 || size == 4);
					assert(src.size == TypeKind.Int4);
					if (size == 2) {
						src = new NarrowExpr(src);
						src.addSizeTrait2(2);
					}
				}
				// A move whose source equals its destination, such as mov eax, eax, emits nothing.
				if (!src.equals(dest)) {
					src.addSizeTrait2(size);
					emitMove(builder, src, dest);
				}
			}
			else if ("push".equals(baseCode)) {
				assert(line.args.length == 1);
				// The operand is read at the instruction's size, which is also the number of bytes
				// the stack moves.
				Expression2 par = context.parseOperand(line.args[0], AccessKind2.READ,
						size);
				pushValue(builder, par, size);
			}
			else if ("pop".equals(baseCode)) {
				assert(line.args.length == 1);
				// pop parses its operand with READ access even though it is written; popValue
				// rejects anything that is not a Register.
				Expression2 par = context.parseOperand(line.args[0], AccessKind2.READ,
						size);
				popValue(builder, par, size);
			}
			else if ("nop".equals(baseCode)) {
			}
			else if ("ret".equals(baseCode)) {
				// The immediate of ret must be hex, e.g. 0x8 parses to 8. When that byte count
				// differs from the signature's callee-popped amount and the program's override is
				// not fixed, a copy with the new size replaces the override and the change is
				// committed at once.
				if (line.args.length == 1 && sig != null) {
					assert(line.args[0].startsWith("0x"));
					int count = Integer.parseInt(line.args[0].substring(2), 16);
					if (sig.getCalleePopsStack() != count) {
						MethodSignature old = program.getOverride(sig);
						if (!old.isFixed()) {
							MethodSignature updated = new RecordBuilder(old)
									.setSize(count).build();
							registers.setSignatureOverride(old, updated);
							registers.commit();
						}
					}
				}
				// Every ret, with or without an immediate, ends in an OperandInstruction holding
				// the result expression for sig.
				Expression2 target = resultExpression(sig);
				builder.add(new OperandInstruction(target));
			}
			else if ("rlvs".equals(baseCode)) {
				assert(line.args.length == 1);
				// The operand must parse to an IntConst, since it is cast to one; its negated
				// value is the stack delta, so an operand of 8 moves the stack by -8.
				Expression2 offset = context.parseOperand(line.args[0],
						AccessKind2.READ, 4);
				emitStackDelta(builder, (int) -((IntConst) offset)
						.getRawLongValue());
				// When flags are kept, c, o, s and z become undefined after the cleanup.
				if (flags) {
					emitFlagsCleanup(builder);
					emitFlagsUndef(builder, "cosz");
				}
			}
			else if ("saveflags".equals(baseCode)) {
				// Copies every allowed flag into its shadow variable, then each cmp_<name> boolean
				// into cmp_<name>_shadow; restoreflags below makes the same copies in the opposite
				// direction over the same name sets.
				for (String part : (Set<String>) context.allowedFlags) {
					final Register mainFlag = context.getFlagVariable(part,
							false), shadowFlag = context.getFlagVariable(part, true);
					builder.add(new Assignment(EffectKind.FLAG, mainFlag,
							shadowFlag));
				}
				for (String flag : (Set<String>) context.getCmpNames()) {
					final Register shadowFlag = new Register(
							"cmp_" + flag + "_shadow"), mainFlag = new Register(
							"cmp_" + flag);
					shadowFlag.markBoolean();
					mainFlag.markBoolean();
					builder.add(new Assignment(EffectKind.FLAG, mainFlag,
							shadowFlag));

				}
			}
			else if ("restoreflags".equals(baseCode)) {
				// Each shadow value is copied back into its main flag, then each cmp_<name>_shadow
				// back into cmp_<name>.
				for (String part : (Set<String>) context.allowedFlags) {
					final Register shadowFlag = context.getFlagVariable(part,
							true), mainFlag = context.getFlagVariable(part, false);
					builder.add(new Assignment(EffectKind.FLAG, shadowFlag,
							mainFlag));
				}
				for (String flag : (Set<String>) context.getCmpNames()) {
					final Register mainFlag = new Register("cmp_"
							+ flag), shadowFlag = new Register(
							"cmp_" + flag + "_shadow");
					mainFlag.markBoolean();
					shadowFlag.markBoolean();
					builder.add(new Assignment(EffectKind.FLAG, shadowFlag,
							mainFlag));
				}
			}
			else if ("setflag".equals(baseCode)) {
				// The second operand is 0, 1, a flag name, or a flag name prefixed with '!' for
				// its negation; e.g. operands c and !z store not z into c.
				assert(line.args.length == 2);
				Register flag = context.getFlag(line.args[0]);
				String value = line.args[1];
				Expression2 valReg;
				if ("0".equals(value)) {
					valReg = InstructionEmitter.bool(false);
				}
				else if ("1".equals(value)) {
					valReg = InstructionEmitter.bool(true);
				}
				else {
					if (value.startsWith("!")) {
						valReg = new NotExpr(context.getFlag(value.substring(1)));
					}
					else {
						valReg = context.getFlag(value);
					}
				}
				builder.add(new Assignment(EffectKind.FLAG, valReg, flag));
				emitFlagsCleanup(builder);
			}
			else if ("cmp".equals(baseCode)) {
				// cmp is modelled as arg1 + -arg2 used only for flags, so no destination is
				// written. The subtraction flags include carry, and emitCmpFlag then derives the
				// comparison flags from arg1 and arg2 with p listed as trashed.
				assert(line.args.length == 2);
				Expression2 arg1 = context.parseOperand(line.args[0],
						AccessKind2.READ, size);
				Expression2 arg2 = context.parseOperand(line.args[1],
						AccessKind2.READ, size);
				Expression2 negArg2 = new NegExpr(arg2);
				negArg2.addSizeTrait2(size);
				Expression2 temp = new AddNode(arg1, negArg2);
				temp.addSizeTrait2(size);
				// The negation also takes the sum's size through the equal trait.
				negArg2.addEqualTrait(temp);
				assert(flags);
				emitSubFlags(builder, size, arg1, arg2, temp, true);
				emitCmpFlag(builder, arg1, arg2, "p");
			}
			else if ("test".equals(baseCode)) {
				assert(line.args.length == 2);
				Expression2 arg1 = context.parseOperand(line.args[0],
						AccessKind2.READ, size);
				Expression2 arg2 = context.parseOperand(line.args[1],
						AccessKind2.READ, size);
				// test is the bitwise and of both operands used only for flags; overflow and carry
				// come out as cleared through the undefined-flag path, and the adjust flag is
				// undefined. The signed and unsigned conditions of an earlier compare no longer
				// hold, so they are dropped before the others are set.
				Expression2 temp = new AndExpression(arg1, arg2);
				temp.addSizeTrait2(size);
				assert(flags);
				emitSignZeroFlags(builder, temp, size);
				emitUndefinedCo(builder, "co");
				emitFlagsUndef(builder, "a");
				emitFlagsCleanup(builder);
				// The comparison flags come from comparing the and result with a zero of the same
				// size, listing c, o and p as trashed.
				emitCmpFlagB(builder, temp, InstructionEmitter.constant((long) 0, size),
						"cop");
			}
			else if ("libcall".equals(baseCode)) {
				String libcallName = line.args[0];
				// The signature is resolved by name through getSignatureOrExternal; no target
				// address is passed.
				emitCallWithAddress(builder, program.getSignatureOrExternal(libcallName, true), null);
				assert(flags);
			}
			else if ("undef".equals(baseCode)) {
				assert(line.args.length == 1);
				// The register is looked up with size -1 and the UndefinedExpression takes its
				// size through the equal trait; writing it via emitMove also updates overlapping
				// registers.
				Expression2 reg = context.getRegister(line.args[0], -1);
				Expression2 undef = new UndefinedExpression();
				undef.addEqualTrait(reg);
				emitMove(builder, undef, reg);
				// Only a Bit-sized register gets the flag cleanup after the write.
				if (reg.size == TypeKind.Bit) {
					emitFlagsCleanup(builder);
				}
				assert(flags);
			}
			else if ("trashflags".equals(baseCode)) {
				assert(line.args.length == 0);
				assert(flags);
				// Trashes the d and i flags, then cleans up.
				emitTrashFlags(builder, "di");
				emitFlagsCleanup(builder);
			}
			else if ("macro".equals(baseCode)) {
				// Splits the operands around the single one starting with '_': those before it are
				// results, those after it are parameters. Example: operands eax, _foo, ebx, ecx
				// give results [eax], macro _foo and parameters [ebx, ecx], and the signature
				// looked up is foo without the underscore. A second '_' operand trips the assert.
				List pre = new ArrayList();
				String macro = null;
				List post = new ArrayList();
				for (String arg : line.args) {
					if (arg.startsWith("_")) {
						assert(macro == null);
						macro = arg;
					}
					else if (macro == null) {
						pre.add(arg);
					}
					else {
						post.add(arg);
					}
				}
				assert(macro != null) : "Bad synatx in " + line;
				emitMacroCall(builder,
						layout.lookup(macro.substring(1)), post, pre);
				assert(flags);
			}
			else if ("add".equals(baseCode) || "adc".equals(baseCode)
					|| "sub".equals(baseCode) || "sbb".equals(baseCode)
					|| "xor".equals(baseCode) || "and".equals(baseCode)
					|| "or".equals(baseCode) || "shl".equals(baseCode)
					|| "shr".equals(baseCode) || "sar".equals(baseCode)) {
				// Binary arithmetic and shifts all read arg1 and arg2, compute temp, optionally
				// emit flags from those three, then write the simplified temp to dest.
				Expression2 arg1, arg2, dest;
				// A one-operand shift shifts by exactly 1, and its operand is parsed at whatever
				// size it names instead of the line's size.
				if (line.args.length == 1
						&& ("shl".equals(baseCode) || "shr".equals(baseCode) || "sar"
								.equals(baseCode))) {
					// shift by one
					arg1 = context.parseOperandAnySize(line.args[0], AccessKind2.READ);
					arg2 = InstructionEmitter.constant((long) 1, size);
					dest = context.parseOperandAnySize(line.args[0], AccessKind2.WRITE);
				}
				else {
					assert(line.args.length == 2);
					int argSize = size;
					// A count in cl is read as a single byte while the other operand keeps the
					// instruction size.
					if ("cl".equals(line.args[1])) {
						argSize = 1;
					}
					arg1 = context.parseOperand(line.args[0], AccessKind2.READ, size);
					arg2 = context.parseOperand(line.args[1], AccessKind2.READ, argSize);
					dest = context.parseOperand(line.args[0], AccessKind2.WRITE,
							size);
					// A sub whose destination ends in sp is reported to Context2 as a stack
					// adjustment.
					if ("sub".equals(baseCode) && line.args[0].endsWith("sp")) {
						Context2.instance.markStackAdjust(dest);
					}
					if ("adc".equals(baseCode) || "sbb".equals(baseCode)) {
						// adc and sbb copy the c flag into the boolean register wf and widen it to
						// an integer added to arg2, so arg2 becomes an AddNode of source and
						// carry; the adc and sbb branches below cast to that shape.
						Register carry = new Register("wf");
						carry.markBoolean();
						builder.add(new Assignment(EffectKind.NORMAL,
								context.getFlag("c"), carry));
						Expression2 carry2 = new BitToIntExpr(carry);
						carry2.addSizeTrait2(argSize);
						arg2 = new AddNode(arg2, carry2);
					}
				}
				arg1.addSizeTrait2(size);
				// A register operand keeps its own size; any other second operand is given the
				// instruction size.
				if (!(arg2 instanceof Register)) {
					arg2.addSizeTrait2(size);
				}
				Expression2 temp;
				if ("add".equals(baseCode)) {
					temp = new AddNode(arg1, arg2);
				}
				else if ("adc".equals(baseCode)) {
					// Flattens (arg2 + carry) and arg1 into one sum, arg1 + arg2 + carry, with the
					// children in the order arg2, carry, arg1.
					AddNode add2 = (AddNode) arg2;
					List children = new ArrayList(add2.getChildren());
					children.add(arg1);
					temp = new AddNode(children);
				}
				else if ("sub".equals(baseCode)) {
					// Subtraction is written as arg1 + arg2 * -1, with -1 sized like arg2; this is
					// the shape tryAdjustStack accepts when the destination is the stack pointer.
					Expression2 mult = InstructionEmitter.constantLike(-1L,
							arg2);
					Expression2 neg = new SignedMultiply(arg2, mult);
					neg.addEqualTrait(arg1);
					temp = new AddNode(arg1, neg);
					temp.addSizeTrait2(size);
					neg.addEqualTrait(temp);
				}
				else if ("sbb".equals(baseCode)) {
					Expression2 mult = InstructionEmitter.constantLike(-1L,
							arg2);
					// Splits arg2 + carry back into its two parts and negates each, giving arg1 +
					// src * -1 + carry * -1; e.g. 10 - 3 with carry set yields 10 - 3 - 1 = 6.
					AddNode arg2BitMult = (AddNode) arg2;
					Expression2 parg1 = arg2BitMult.getChild(0), parg2 = arg2BitMult
							.getChild(1);
					Expression2 mult2 = new SignedMultiply(parg1, mult);
					mult2.addEqualTrait(arg1);
					Expression2 mult3 = new SignedMultiply(parg2, mult);
					mult3.addEqualTrait(arg1);
					temp = new AddNode(arg1, mult2, mult3);
					temp.addSizeTrait2(size);
					mult3.addEqualTrait(temp);
				}
				else if ("xor".equals(baseCode)) {
					temp = new XorExpression(arg1, arg2);
				}
				else if ("or".equals(baseCode)) {
					temp = new Or(arg1, arg2);
				}
				else if ("and".equals(baseCode)) {
					temp = new AndExpression(arg1, arg2);
				}
				else if ("shl".equals(baseCode)) {
					// The count is masked with 31 first, e.g. 33 becomes 1. A 4-byte shift needs
					// nothing more, since a masked count is always below 32.
					Expression2 cleanArg2 = emitAdjustedShiftCount(arg2, 31);
					if (size == 4) {
						temp = new ShiftLeft(arg1, cleanArg2);
					}
					else {
						// Narrower values get zero when the masked count reaches the bit width:
						// for a 2-byte shift by 20, 20 < 16 fails and the result is 0.
						Expression2 check = new CompareExpr(
								CondCode.UNSIGNED_LESS, cleanArg2, InstructionEmitter
										.constantLike(size * 8, cleanArg2));
						check.markBoolean();
						ShiftLeft shift = new ShiftLeft(arg1, cleanArg2);
						shift.addEqualTrait(arg1);
						Expression2 zero = InstructionEmitter.constantLike((long) 0,
								arg1);
						temp = new Ternary(check, shift, zero);
					}
				}
				else if ("shr".equals(baseCode)) {
					// A literal count of 31 becomes the 0/1 integer of arg1 < 0 signed, the top
					// bit of a 4-byte value; e.g. 0x80000000 gives 1.
					if (arg2.isValue(31L)) {
						Expression2 comp = new CompareExpr(CondCode.SIGNED_LESS,
								arg1, InstructionEmitter.constant((long) 0, size));
						temp = new BitToIntExpr(comp);
					}
					else {
						// Other counts use the masked count, a logical right shift and zero for
						// counts at or past the width, for every operand size; the operands,
						// result and destination are marked unsigned.
						Expression2 cleanArg2 = emitAdjustedShiftCount(arg2, 31);
						Expression2 check = new CompareExpr(
								CondCode.UNSIGNED_LESS, cleanArg2, InstructionEmitter
										.constantLike(size * 8, cleanArg2));
						check.markBoolean();
						Expression2 shift = new UnsignedShiftRight(arg1, cleanArg2);
						shift.addEqualTrait(arg1);
						Expression2 zero = InstructionEmitter.constantLike((long) 0,
								arg1);
						temp = new Ternary(check, shift, zero);
						arg1.markUnsigned();
						arg2.markUnsigned();
						temp.addSizeTrait2(size);
						temp.markUnsigned();
						dest.markUnsigned();
					}
				}
				else if ("sar".equals(baseCode)) {
					// Masking as for shl; a 4-byte arithmetic shift is used directly.
					Expression2 cleanArg2 = emitAdjustedShiftCount(arg2, 31);
					if (size == 4) {
						temp = new ShiftRightSigned(arg1, cleanArg2);
					}
					else {
						Expression2 check = new CompareExpr(
								CondCode.UNSIGNED_LESS, cleanArg2, InstructionEmitter
										.constantLike(size * 8, cleanArg2));
						check.markBoolean();
						Expression2 shift = new ShiftRightSigned(arg1, cleanArg2);
						shift.addEqualTrait(arg1);
						IntConst zero = InstructionEmitter.constantLike((long) 0,
								arg1);
						// For other sizes a count at or past the width fills the result with the
						// sign: -1 when arg1 is negative, 0 otherwise; e.g. a 2-byte -5 shifted by
						// 20 gives -1.
						CompareExpr compareZero = new CompareExpr(
								CondCode.SIGNED_LESS, arg1, zero);
						IntConst negOne = InstructionEmitter.constantLike((long) -1,
								arg1);
						Ternary shiftTernary = new Ternary(compareZero,
								negOne, InstructionEmitter.constantLike((long) 0, arg1));
						temp = new Ternary(check, shift, shiftTernary);
					}
					arg1.markSigned();
					arg2.markSigned();
					temp.addSizeTrait2(size);
					temp.markSigned();
					dest.markSigned();
				}
				else {
					throw new RuntimeException("assertion error");
				}
				// The size trait is applied again for every opcode, covering branches above that
				// did not set it.
				temp.addSizeTrait2(size);
				// Flag effects per family: add and adc set arithmetic flags including carry; sub
				// and sbb set subtraction flags plus comparison flags with p trashed; the logic
				// ops set s, z and p, pass o and c to emitFalseFlags and leave a undefined; shifts
				// leave a undefined and mark c, o, s, z and p as not modelled.
				if (flags) {
					if ("add".equals(baseCode) || "adc".equals(baseCode)) {
						emitAddFlags(builder, size, arg1, arg2, temp, true);
						emitFlagsCleanup(builder);
					}
					else if ("sub".equals(baseCode) || "sbb".equals(baseCode)) {
						emitSubFlags(builder, size, arg1, arg2, temp, true);
						emitCmpFlag(builder, arg1, arg2, "p");
					}
					else if ("xor".equals(baseCode)
							|| "and".equals(baseCode) || "or".equals(baseCode)) {
						emitSignZeroFlags(builder, temp, size);
						emitUndefinedCo(builder, "oc");
						emitFlagsUndef(builder, "a");
						emitFlagsCleanup(builder);
					}
					else if ("shl".equals(baseCode) || "shr".equals(baseCode)
							|| "sar".equals(baseCode)) {
						emitFlagsUndef(builder, "a");
						emitFlagsUndefB(builder, "coszp");
						emitFlagsCleanup(builder);
					}
					else {
						throw new RuntimeException("assertion error");
					}
				}
				// flags doubles as checkPart, so a flag-less form (leading '~') that adjusts the
				// stack pointer leaves the flags untouched.
				emitMove(builder, temp.simplified(), dest, flags);
			}
			else if ("inc".equals(baseCode) || "dec".equals(baseCode)
					|| "neg".equals(baseCode) || "not".equals(baseCode)) {
				// The operand is parsed twice, once for reading and once as the write target.
				assert(line.args.length == 1);
				Expression2 arg1 = context.parseOperand(line.args[0],
						AccessKind2.READ, size);
				Expression2 argDup = context.parseOperand(line.args[0],
						AccessKind2.WRITE, size);
				arg1.addSizeTrait2(size);
				Expression2 temp;
				IntConst inc = null;
				if ("inc".equals(baseCode)) {
					inc = InstructionEmitter.constant(1, size);
					temp = new AddNode(arg1, inc);
				}
				else if ("dec".equals(baseCode)) {
					Expression2 dec = InstructionEmitter.constant(-1,
							size);
					inc = InstructionEmitter.constant((long) 1, size);
					temp = new AddNode(arg1, dec);
				}
				else if ("neg".equals(baseCode)) {
					temp = new NegExpr(arg1);
				}
				else if ("not".equals(baseCode)) {
					temp = new Not(arg1);
				}
				else {
					throw new RuntimeException("assertion error");
				}
				temp.addSizeTrait2(size);
				// The old value goes to tmpsrc0_<size> and the new value to tmpsrc1_<size> (e.g.
				// tmpsrc0_4) before the destination is written, so the flag code below sees both
				// values even though the destination overwrites the source.
				Register temp1 = context.getRegister("tmpsrc0_" + size, size);
				temp1.addEqualTrait(arg1);
				emitMove(builder, arg1, temp1);
				Register temp2 = context.getRegister("tmpsrc1_" + size, size);
				temp2.addEqualTrait(temp);
				emitMove(builder, temp, temp2);
				emitMove(builder, temp, argDup);
				if (flags) {
					// inc and dec pass setCarry false, so the carry flag is not written; dec
					// reuses the subtraction helper as old - 1 with the constant 1.
					if ("inc".equals(baseCode)) {
						emitAddFlags(builder, size, temp1, inc, temp2, false);
						emitFlagsCleanup(builder);
					}
					else if ("dec".equals(baseCode)) {
						emitSubFlags(builder, size, temp1, inc, temp2, false);
						emitFlagsCleanup(builder);
					}
					else if ("neg".equals(baseCode)) {
						// NEG is a bit like 0-reg
						emitSignZeroFlags(builder, temp2, size);
						// Carry is set for every nonzero result; overflow only when the result
						// equals the sign-bit constant, e.g. 0x80 for a 1-byte operand, the
						// nonzero value that negates to itself.
						IntConst zero = InstructionEmitter.constant((long) 0, size);
						emitFlag(builder, "c", new CompareExpr(CondCode.NOT_EQUAL,
								temp2, zero));
						Expression2 signBit = InstructionEmitter.signBit(size);
						emitFlag(builder, "o", new CompareExpr(CondCode.EQUAL,
								temp2, signBit));
						// The adjust flag comes from ia32_adjustFlagNeg applied to the low byte of
						// the old value.
						Expression2 temp2Bit = toBit(temp1);
						emitFlag(builder, "a",
								makeCall("ia32_adjustFlagNeg", temp2Bit));
						// Comparison flags come from emitCompareFlags with the old value and the
						// result.
						emitCompareFlags(builder, temp1, temp2);
					}
					else if ("not".equals(baseCode)) {
						// not does not affect flags
					}
					else {
						throw new RuntimeException("assertion error");
					}
				}
			}
			else if ("jmp".equals(baseCode) && isAddressOperand(line, 0)) {
				// A direct jump only records a BlockJump with no condition to the block number of
				// its operand; nothing goes into the builder.
				assert(line.args.length == 1);
				jumps.add(new BlockJump(null, emitLineArg(line, 0)));
			}
			else if ("jmp2".equals(baseCode)) {
				// An indexed jump parses its first operand as the index and passes the line to
				// emitJumpTable to record the targets.
				final Expression2 indexArg = context.parseOperand(line.args[0],
						AccessKind2.READ, size);
				collectJumpTargets(jumps, line, indexArg);
			}
			else if ("j".equals(baseCode) && isAddressOperand(line, 0)) {
				assert(line.args.length == 1);
				// The line's condition code from the context becomes the BlockJump's condition.
				Expression2 flag = conditionExpression(context
						.getCondition(line));
				jumps.add(new BlockJump(flag, emitLineArg(line, 0)));
			}
			else if ("set".equals(baseCode)) {
				assert(line.args.length == 1);
				Expression2 flag = conditionExpression(context
						.getCondition(line));
				// The condition becomes a 1-byte 0 or 1 written to the 1-byte operand.
				Expression2 temp = new BitToIntExpr(flag);
				temp.addSizeTrait2(1);
				emitMove(builder, temp,
						context.parseOperand(line.args[0], AccessKind2.WRITE, 1));
			}
			else if ("movzx".equals(baseCode) || "movsx".equals(baseCode)) {
				assert(line.args.length == 2);
				// The source is 1 byte when the instruction size is 1 and 2 bytes otherwise; the
				// destination is parsed at its own size, which becomes the extension's size, e.g.
				// movzx from a byte into a 4-byte register yields an UnsignedExtend sized 4.
				int argSize = size;
				if (argSize != 1) {
					argSize = 2;
				}
				Expression2 dest = context.parseOperandAnySize(line.args[0],
						AccessKind2.WRITE);
				Expression2 src = context.parseOperand(line.args[1], AccessKind2.READ,
						argSize);
				src.addSizeTrait2(argSize);
				Expression2 temp = src;
				int destSize = dest.size.getBytes();
				if ("movsx".equals(baseCode)) {
					src.markSigned();
					temp = new SignExtend(src);
					temp.addSizeTrait2(destSize);
					temp.markSigned();
				}
				else if ("movzx".equals(baseCode)) {
					src.markUnsigned();
					temp = new UnsignedExtend(src);
					temp.addSizeTrait2(destSize);
					temp.markUnsigned();
				}
				else {
					assert(false) : "opSize=" + size + " " + baseCode + " "
							+ line;
				}
				emitMove(builder, temp, dest);
			}
			else if ("unsignedmult112".equals(baseCode2)
					|| "unsignedmult224".equals(baseCode2)
					|| "signedmult112".equals(baseCode2)
					|| "signedmult224".equals(baseCode2)) {
				assert(line.args.length == 3);
				// The digits give operand and product widths: 224 means two 2-byte operands and a
				// 4-byte product, 112 two 1-byte operands and a 2-byte product. Both operands are
				// extended to the product width before multiplying, so the product cannot wrap;
				// e.g. unsigned 200 * 200 as bytes gives 40000 in 2 bytes.
				int argSize, destSize;
				if (baseCode2.contains("224")) {
					argSize = 2;
					destSize = 4;
				}
				else if (baseCode2.contains("112")) {
					argSize = 1;
					destSize = 2;
				}
				else {
					throw new RuntimeException();
				}
				// Any name without unsigned counts as signed.
				boolean signed = !baseCode2.contains("unsigned");
				Expression2 arg1 = context.parseOperand(line.args[0],
						AccessKind2.READ, argSize);
				Expression2 arg2 = context.parseOperand(line.args[1],
						AccessKind2.READ, argSize);
				Expression2 dest = context.parseOperand(line.args[2], AccessKind2.WRITE,
						destSize);
				Expression2 temp, expandArg1, expandArg2;
				if (signed) {
					expandArg1 = new SignExtend(arg1);
					expandArg2 = new SignExtend(arg2);
				}
				else {
					expandArg1 = new UnsignedExtend(arg1);
					expandArg2 = new UnsignedExtend(arg2);
				}
				expandArg1.addSizeTrait2(destSize);
				expandArg2.addSizeTrait2(destSize);
				temp = signed ? new SignedMultiply(expandArg1, expandArg2)
						: new UnsignedMultiply(expandArg1, expandArg2);
				temp.addSizeTrait2(destSize);
				if (signed) {
					arg1.markSigned();
					arg2.markSigned();
					expandArg1.markSigned();
					expandArg2.markSigned();
					dest.markSigned();
					temp.markSigned();
				}
				else {
					arg1.markUnsigned();
					arg2.markUnsigned();
					expandArg1.markUnsigned();
					expandArg2.markUnsigned();
					dest.markUnsigned();
					temp.markUnsigned();
				}
				emitMove(builder, temp, dest);
			}
			else if ("unsignedmult448".equals(baseCode2)
					|| "signedmult448".equals(baseCode2)) {
				// opSize = 4
				assert(line.args.length == 4);
				// There are two results
				Expression2 arg1 = context.parseOperand(line.args[0],
						AccessKind2.READ, 4);
				// Both 4-byte operands are extended to 8 bytes and multiplied; getLowLongQ and
				// getHighLongQ split the 8-byte product, with args[2] receiving the high half and
				// args[3] the low half.
				Expression2 arg2 = context.parseOperand(line.args[1],
						AccessKind2.READ, 4);
				Expression2 dest1 = context.parseOperand(line.args[2], AccessKind2.WRITE,
						4);
				Expression2 dest2 = context.parseOperand(line.args[3], AccessKind2.WRITE,
						4);
				int destSize = 8;
				boolean signed = !baseCode2.contains("unsigned");
				Expression2 temp, expandArg1, expandArg2;
				if (signed) {
					expandArg1 = new SignExtend(arg1);
					expandArg2 = new SignExtend(arg2);
				}
				else {
					expandArg1 = new UnsignedExtend(arg1);
					expandArg2 = new UnsignedExtend(arg2);
				}
				expandArg1.addSizeTrait2(destSize);
				expandArg2.addSizeTrait2(destSize);
				temp = signed ? new SignedMultiply(expandArg1, expandArg2)
						: new UnsignedMultiply(expandArg1, expandArg2);
				temp.addSizeTrait2(destSize);
				Expression2 temp_l = makeCall("getLowLongQ", temp);
				Expression2 temp_h = makeCall("getHighLongQ", temp);
				if (signed) {
					arg1.markSigned();
					arg2.markSigned();
					expandArg1.markSigned();
					expandArg2.markSigned();
					dest1.markSigned();
					dest2.markSigned();
				}
				else {
					arg1.markUnsigned();
					arg2.markUnsigned();
					expandArg1.markUnsigned();
					expandArg2.markUnsigned();
					dest1.markUnsigned();
					dest2.markUnsigned();
				}
				emitMove(builder, temp_h, dest1);
				emitMove(builder, temp_l, dest2);
			}
			else if ("signeddiv4222".equals(baseCode2)
					|| "unsigneddiv4222".equals(baseCode2)
					|| "signeddiv2111".equals(baseCode2)
					|| "unsigneddiv2111".equals(baseCode2)) {
				/*
				 * arg0 / arg1 = arg2, arg0 % arg1 = arg3
				 */
				assert(line.args.length == 4);
				// 4222 divides a 4-byte dividend by a 2-byte divisor, 2111 a 2-byte dividend by a
				// 1-byte divisor. The divisor is extended to the dividend width, quotient and
				// remainder are computed there and then each is narrowed to the divisor width;
				// e.g. 1000 / 7 yields 142 and 6.
				int arg0Size, arg1Size;
				if (baseCode2.contains("4222")) {
					arg0Size = 4;
					arg1Size = 2;
				}
				else if (baseCode2.contains("2111")) {
					arg0Size = 2;
					arg1Size = 1;
				}
				else {
					throw new RuntimeException();
				}
				Expression2 arg0 = context.parseOperand(line.args[0],
						AccessKind2.READ, arg0Size);
				Expression2 arg1 = context.parseOperand(line.args[1],
						AccessKind2.READ, arg1Size);
				Expression2 dest2 = context.parseOperand(line.args[2], AccessKind2.WRITE,
						arg1Size);
				Expression2 dest3 = context.parseOperand(line.args[3], AccessKind2.WRITE,
						arg1Size);
				boolean signed = !baseCode2.contains("unsigned");
				Expression2 temp3, expandArg1;
				if (signed) {
					expandArg1 = new SignExtend(arg1);
				}
				else {
					expandArg1 = new UnsignedExtend(arg1);
				}
				expandArg1.addSizeTrait2(arg0Size);
				temp3 = signed ? new SignedDivide(arg0, expandArg1)
						: new UnsignedDivide(arg0, expandArg1);
				Expression2 temp4 = signed ? new SignedModulo(arg0, expandArg1)
						: new UnsignedModulo(arg0, expandArg1);
				temp3.addSizeTrait2(arg0Size);
				temp4.addSizeTrait2(arg0Size);
				Expression2 expand_temp3 = new NarrowExpr(temp3);
				expand_temp3.addSizeTrait2(arg1Size);
				Expression2 expand_temp4 = new NarrowExpr(temp4);
				expand_temp4.addSizeTrait2(arg1Size);
				if (signed) {
					arg0.markSigned();
					arg1.markSigned();
					expandArg1.markSigned();
					temp3.markSigned();
					temp4.markSigned();
					expand_temp3.markSigned();
					expand_temp4.markSigned();
					dest2.markSigned();
					dest3.markSigned();
				}
				else {
					arg0.markUnsigned();
					arg1.markUnsigned();
					expandArg1.markUnsigned();
					temp3.markUnsigned();
					temp4.markUnsigned();
					expand_temp3.markUnsigned();
					expand_temp4.markUnsigned();
					dest2.markUnsigned();
					dest3.markUnsigned();
				}
				emitMove(builder, expand_temp3, dest2);
				emitMove(builder, expand_temp4, dest3);
			}
			else if ("signeddiv8444".equals(baseCode2)
					|| "unsigneddiv8444".equals(baseCode2)) {
				assert(line.args.length == 5);
				Expression2 arg0_h = context.parseOperand(line.args[0],
						AccessKind2.READ, 4);
				Expression2 arg0_l = context.parseOperand(line.args[1],
						AccessKind2.READ, 4);
				Expression2 arg1 = context.parseOperand(line.args[2], AccessKind2.READ,
						4);
				Expression2 dest_0 = context.parseOperand(line.args[3],
						AccessKind2.WRITE, 4);
				Expression2 dest_1 = context.parseOperand(line.args[4],
						AccessKind2.WRITE, 4);
				// args[0] is the high and args[1] the low half of the 64-bit dividend; quotient
				// goes to args[3] and remainder to args[4].
				CombineHighLowExpression arg0 = new CombineHighLowExpression(
						arg0_h, arg0_l);
				// The combined 64-bit dividend is divided by the divisor extended to 8 bytes;
				// quotient and remainder are each narrowed to 4 bytes before being written.
				arg0.addSizeTrait2(8);
				boolean signed = !baseCode2.contains("unsigned");
				Expression2 temp3, expandArg1;
				expandArg1 = signed ? new SignExtend(arg1) : new UnsignedExtend(
						arg1);
				expandArg1.addSizeTrait2(8);
				temp3 = signed ? new SignedDivide(arg0, expandArg1)
						: new UnsignedDivide(arg0, expandArg1);
				Expression2 temp4 = signed ? new SignedModulo(arg0, expandArg1)
						: new UnsignedModulo(arg0, expandArg1);
				temp3.addSizeTrait2(8);
				temp4.addSizeTrait2(8);
				Expression2 expand_temp3 = new NarrowExpr(temp3);
				Expression2 expand_temp4 = new NarrowExpr(temp4);
				expand_temp3.addSizeTrait2(4);
				expand_temp4.addSizeTrait2(4);
				if (baseCode2.contains("unsigned")) {
					arg0_h.markUnsigned();
					arg0_l.markUnsigned();
					arg1.markUnsigned();
					expandArg1.markUnsigned();
					temp3.markUnsigned();
					temp4.markUnsigned();
					expand_temp3.markUnsigned();
					expand_temp4.markUnsigned();
					dest_0.markUnsigned();
					dest_1.markUnsigned();
				}
				else {
					arg0_h.markSigned();
					arg0_l.markSigned();
					arg1.markSigned();
					expandArg1.markSigned();
					temp3.markSigned();
					temp4.markSigned();
					expand_temp3.markSigned();
					expand_temp4.markSigned();
					dest_0.markSigned();
					dest_1.markSigned();
				}
				emitMove(builder, expand_temp3, dest_0);
				emitMove(builder, expand_temp4, dest_1);
			}
			else if ("call".equals(baseCode)) {
				// An operand ending in (loc) is a direct call: the rest is parsed as an Address
				// and its signature looked up. Any other operand is an indirect call.
				assert(line.args.length == 1);
				String callArg = line.args[0];
				if (callArg.endsWith("(loc)")) {
					Address loc = AddressFactory
							.parse(callArg.replace("(loc)", ""));
					emitCallWithAddress(builder, program.getSignature(loc,
							false), loc);
				}
				else {
					// An indirect call reads its target at the machine word size, calls
					// _obrilia_redirectCall on it and stores the result in the context's default
					// register.
					int opSize = context.getWordSize();
					// Far calls read a segment word beside the offset.
					if (line.mnemonic.contains("callf")) {
						// E.g. a 4-byte word size becomes a 6-byte read for callf.
						opSize += 2;
					}
					Expression2 STACK_ENTRY = context.parseOperand(callArg,
							AccessKind2.READ, opSize);
					Register tempReg = context.getRegister(context.defaultRegisterName(),
							context.getWordSize());
					FunctionCall tempCall = new FunctionCall(new Symbol(
							"_obrilia_redirectCall"), STACK_ENTRY);
					builder.add(new Assignment(EffectKind.NORMAL,
							tempCall, tempReg));
				}
			}
			else if ("terminated".equals(baseCode)) {
				// The program ends here (ProbeRule: DOS exit); the function returns nothing after it.
				VoidExpression none = new VoidExpression();
				none.setVoidSize();
				builder.add(new OperandInstruction(none));
			}
			else if ("data".equals(baseCode) || "section".equals(baseCode)
					|| "terminated".equals(baseCode)) {
			}
			else if (c2.contains("l.loadall") || c2.contains("l.hlt")
					|| c2.contains("l.lsl") || c2.startsWith("l.f")
					|| c2.contains("pushf") || c2.contains("popf")
					|| c2.contains("smsw") || c2.contains("unknown")
					|| c2.contains("sidt") || c2.contains("sgdt")
					|| c2.contains("arpl") || c2.contains("clts")
					|| c2.contains("lgdt") || c2.contains("lidt")
					|| c2.contains("sldt") || c2.contains("lldt")
					|| c2.contains("ltr") || c2.contains("str")
					|| c2.contains("lmsw") || c2.contains("verr")
					|| c2.contains("verw") || c2.contains("lar")
					|| c2.contains("invd") || c2.contains("wbinvd")
					|| c2.contains("invlpg") || c2.contains("rdmsr")
					|| c2.contains("wrmsr") || line.mnemonic.matches("^[wl]\\.l[defgs]s$")
					|| line.mnemonic.endsWith(".in") || line.mnemonic.endsWith(".out")
					|| line.mnemonic.matches("^.*(in|out)s[bwd].*$") || "l.int".equals(line.mnemonic)
					|| "l.into".equals(line.mnemonic) || line.mnemonic.endsWith(".iret")) {
				// Privileged, port, interrupt and other unmodelled instructions, matched by
				// substrings of the line text or by mnemonic patterns, are kept as labels carrying
				// their text. Matching uses substrings of c2, so any leftover line whose text
				// contains e.g. str also lands here.
				builder.add(new LabelInstruction(c2));
			}
			else {
				// jmp to a non-address operand and enter are also kept only as labels; any other
				// leftover line throws with its text and base command.
				if ("jmp".equals(baseCode) || "enter".equals(baseCode)) {
					builder.add(new LabelInstruction(c2));
				}
				else {
					throw new RuntimeException("Unknown line " + line
							+ " with code '" + c2 + "' and baseCommand '" + baseCode
							+ "'");
				}
			}
			// The instructions of the finished branch are appended here; jump branches contribute
			// nothing.
			code.addAll(builder.getInstructions());
		}
	}

	/**
	 * Masks a shift count with maxShift, the mask sized like the count; with 31, a count of 35
	 * becomes 3.
	 */
	private Expression2 emitAdjustedShiftCount(Expression2 arg1, int maxShift) {
		IntConst maxValue = InstructionEmitter.constantLike(maxShift, arg1);
		Expression2 cleanArg2 = new AndExpression(arg1, maxValue);
		cleanArg2.addEqualTrait(arg1);
		return cleanArg2;
	}

	/**
	 * An operand counts as a direct target when it starts with 0x, cs: or blockNum.
	 */
	private boolean isAddressOperand(AsmLine line, int index) {
		final String operand = line.args[index];
		return operand.startsWith("0x") || operand.startsWith("cs:")
				|| operand.startsWith("blockNum");
	}

	/**
	 * The stack delta of -size is emitted before the store, so the store's esp operand refers to
	 * the value after the adjustment, e.g. 996 after a 4-byte push from 1000.
	 */
	private void pushValue(final BlockBuilder builder, final Expression2 parsed,
			int size) {
		final Register esp = stackPointerVar();
		final Store store = new Store(esp, parsed);
		store.setVoidSize();
		emitStackDelta(builder, -size);
		emitMove(builder, store, null);
	}

	/**
	 * Loads size bytes from the current stack pointer into the register, then moves the stack by
	 * +size, the reverse order of pushValue. Non-register operands throw IllegalArgumentException.
	 */
	private void popValue(final BlockBuilder builder, final Expression2 parsed,
			int size) {
		if (!(parsed instanceof Register)) {
			throw new IllegalArgumentException();
		}
		final Register esp = stackPointerVar();
		final Load load = new Load(esp);
		load.addSizeTrait2(size);
		final Expression2 registerExpression = parsed;
		emitMove(builder, load, registerExpression);
		emitStackDelta(builder, size);
	}

	/**
	 * Sets comparison flags after neg, treating it as 0 - old: first the non-signed compare of the
	 * result with zero (p, o and c trashed), then cmp_b = old > 0 unsigned, true for any nonzero
	 * old value, cmp_be always true, cmp_l = old > 0 signed, cmp_le = old >= 0 signed and cmp_s =
	 * result < 0 signed. Example: old 5 gives b, l, le and s all true.
	 */
	private void emitCompareFlags(BlockBuilder builder, Expression2 arg1, Expression2 arg2) {
		IntConst zero = InstructionEmitter.constantLike((long) 0, arg2);
		zero.addEqualTrait(arg2);
		emitCmpFlagB(builder, arg2, zero, "poc");
		Expression2 temp4 = unsignedOp(arg1);
		Expression2 cmpb = new CompareExpr(CondCode.UNSIGNED_MORE, temp4,
				unsignedOp(zero));
		Register cmpb_reg = new Register("cmp_b");
		cmpb_reg.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, cmpb, cmpb_reg));
		BoolConst cmpbe = InstructionEmitter.bool(true);
		Register cmpbe_reg = new Register("cmp_be");
		cmpbe_reg.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, cmpbe, cmpbe_reg));
		temp4 = signedOp(arg1);
		Expression2 cmpl = new CompareExpr(CondCode.SIGNED_MORE, temp4,
				signedOp(zero));
		Register cmpl_reg = new Register("cmp_l");
		cmpl_reg.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, cmpl, cmpl_reg));
		temp4 = signedOp(arg1);
		Expression2 cmple = new CompareExpr(CondCode.SIGNED_MORE_EQUAL,
				temp4, signedOp(zero));
		Register cmple_reg = new Register("cmp_le");
		cmple_reg.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, cmple, cmple_reg));
		temp4 = signedOp(arg2);
		Expression2 cmps = new CompareExpr(CondCode.SIGNED_LESS, temp4,
				signedOp(zero));
		Register cmps_reg = new Register("cmp_s");
		cmps_reg.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, cmps, cmps_reg));
	}

	/**
	 * The sign flag is the top bit of the value at the given size, the zero flag tests equality
	 * with 0 and the parity flag is taken from the low byte.
	 */
	// Names the translation above uses for the MethodEmitter helpers.
	private void emitFlag(BlockBuilder b, String flags, Expression2 e) { emitFlagWrites(b, flags, e); }
	private void emitFlagsUndef(BlockBuilder b, String flags) { emitUndefinedFlags(b, flags); }
	private void emitFlagsUndefB(BlockBuilder b, String flags) { emitNotModeledFlags(b, flags); }
	private void emitTrashFlags(BlockBuilder b, String flags) { emitTrashedFlags(b, flags); }
	private void emitUndefinedCo(BlockBuilder b, String flags) { emitFalseFlags(b, flags); }
	private void emitCmpFlag(BlockBuilder b, Expression2 dst, Expression2 src, String trashed) { emitCompareFlags(b, dst, src, trashed); }
	private void emitCmpFlagB(BlockBuilder b, Expression2 dst, Expression2 src, String trashed) { emitNonSignedCompareFlags(b, dst, src, trashed); }
	private void emitStackDelta(BlockBuilder b, int delta) { emitStackAdjust(b, delta); }
	private Store createStore(Expression2 src, StoreUnknown dest) { return storeValue(src, dest); }
	private int emitLineArg(AsmLine line, int i) { return blockNumber(line, i); }
	private void collectJumpTargets(List jumps, AsmLine line, Expression2 index) { emitJumpTable(jumps, line, index); }
	private Expression2 conditionExpression(String cc) { return flagCondition(cc); }
	private void emitMacroCall(BlockBuilder b, MethodSignature sig, List params, List results) { emitCall(b, sig, params, results); }
	/**
	 * name, test, mask, insertLeft, insertRight and lowBitsMask are package-visible aliases for
	 * the expression builders at the end of this class; insertLeft maps to emitGetHighLongQ and
	 * insertRight to emitGetLowLongQ with the same argument order.
	 */
	NamedExp name(Expression2 e, String partName) { return buildIntrinsicCall(e, partName); }
	Expression2 test(Expression2 value, Expression2 bit) { return buildHighBitMask(value, bit); }
	Expression2 mask(Expression2 value, Expression2 count, long bits) { return buildSignFill(value, count, bits); }
	Expression2 insertLeft(Expression2 carry, Expression2 value, long bits, Expression2 count) { return emitGetHighLongQ(carry, value, bits, count); }
	Expression2 insertRight(Expression2 carry, Expression2 value, long bits, Expression2 count) { return emitGetLowLongQ(carry, value, bits, count); }
	Expression2 lowBitsMask(Expression2 count, Expression2 sizeLike) { return buildAdjustedShift(count, sizeLike); }

	/**
	 * Index of the top bit for a size in bytes: 1 gives 7, 2 gives 15, 4 gives 31.
	 */
	private static int signBitIndex(int size) {
		return size * 8 - 1;
	}

	/**
	 * The bit-index constant is always 4 bytes wide whatever the tested size; parity is delegated
	 * to emitParityFlag, which looks only at the low byte.
	 */
	private void emitSignZeroFlags(BlockBuilder builder, Expression2 reg, final int size) {
		Expression2 spos = new BitTestExpr(InstructionEmitter.constant((long) signBitIndex(size), 4),
				reg);
		spos.markBoolean();
		emitFlag(builder, "s", spos);
		Expression2 zpos = new CompareExpr("==", reg,
				InstructionEmitter.constant((long) 0, size));
		zpos.markBoolean();
		emitFlag(builder, "z", zpos);
		emitParityFlag(builder, reg);
	}

	/**
	 * Flags after adding arg1 and arg2 into temp: s, z and p from temp, a from the low bytes, and
	 * o (plus c when setCarry) from ia32_overflowFlagAdd and ia32_carryFlagAdd applied to the top
	 * bits of the three values. For a 1-byte 0x70 + 0x70 = 0xE0 the top bits passed are 0, 0 and
	 * 1.
	 */
	private void emitAddFlags(BlockBuilder builder, final int size, Expression2 arg1,
			Expression2 arg2, Expression2 temp, boolean setCarry) {
		emitSignZeroFlags(builder, temp, size);
		emitAdjustFlag(builder, arg1, arg2, temp);
		int argNo = signBitIndex(size);
		Expression2 arg1_top = new BitTestExpr(InstructionEmitter.constant((long) argNo, 4),
				arg1);
		Expression2 arg2_top = new BitTestExpr(InstructionEmitter.constant((long) argNo, 4),
				arg2);
		Expression2 temp_top = new BitTestExpr(InstructionEmitter.constant((long) argNo, 4),
				temp);
		arg1_top.markBoolean();
		arg2_top.markBoolean();
		temp_top.markBoolean();
		emitFlag(builder, "o", makeCall("ia32_overflowFlagAdd", arg1_top,
				arg2_top, temp_top));
		if (setCarry) {
			emitFlag(builder, "c", makeCall("ia32_carryFlagAdd", arg1_top,
					arg2_top, temp_top));
		}
	}

	/**
	 * Derives comparison flags from an addition: cmp_b when the unsigned result is below arg1,
	 * i.e. it wrapped (1-byte 0xF0 + 0x20 = 0x10 < 0xF0), cmp_be when it is at most arg1 or zero,
	 * cmp_l as the result's sign differing from the computed signed overflow, cmp_le as that or a
	 * zero result, and cmp_s as a negative result.
	 */
	private void emitCarryFlags(BlockBuilder builder, Expression2 arg1, Expression2 arg2,
			Expression2 temp) {
		IntConst zeroConst = InstructionEmitter.constantLike((long) 0, temp);
		zeroConst.addEqualTrait(temp);
		// The non-signed comparison of the result with zero comes first, with p trashed.
		emitCmpFlagB(builder, temp, zeroConst, "p");

		Expression2 temp1 = unsignedOp(arg1);
		Expression2 temp2 = unsignedOp(temp);

		Expression2 boolB = new CompareExpr(CondCode.UNSIGNED_LESS,
				temp2, temp1);

		Register boolBReg = new Register("cmp_b");
		boolBReg.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, boolB, boolBReg));

		temp1 = unsignedOp(arg1);
		temp2 = unsignedOp(temp);
		Expression2 zBit = InstructionEmitter.constantLike((long) 0, temp2);
		zBit.addEqualTrait(temp2);
		Expression2 lt = new CompareExpr(CondCode.UNSIGNED_LESS_EQUAL,
				temp2, temp1);
		Expression2 eq = new CompareExpr("==", temp2, unsignedOp(zBit));
		Expression2 boolBE = new OrExpr(lt, eq);

		Register boolBEReg = new Register("cmp_be");
		boolBEReg.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, boolBE, boolBEReg));

		temp1 = signedOp(arg1);
		Expression2 temp2_2 = signedOp(arg2);
		Expression2 temp3 = signedOp(temp);

		Expression2 zBitSign = InstructionEmitter.constantLike((long) 0, temp3);
		zBitSign.addEqualTrait(temp3);

		Expression2 lt1 = new CompareExpr(CondCode.SIGNED_LESS, temp1,
				signedOp(zBitSign));
		Expression2 lt2 = new CompareExpr(CondCode.SIGNED_LESS, temp2_2,
				signedOp(zBitSign));
		Expression2 lt3 = new CompareExpr(CondCode.SIGNED_LESS, temp3,
				signedOp(zBitSign));

		Expression2 neq1 = new CompareExpr("==", lt1, lt2);
		Expression2 neq2 = new CompareExpr("!=", lt1, lt3);

		Expression2 andNode = new AndExpr(neq1, neq2);
		Expression2 neq3 = new CompareExpr("!=", andNode, lt3);

		Register boolL = new Register("cmp_l");
		boolL.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, neq3, boolL));

		// The signed terms are rebuilt from scratch for cmp_le rather than reusing the cmp_l
		// nodes.
		temp1 = signedOp(arg1);
		temp2_2 = signedOp(arg2);
		temp3 = signedOp(temp);

		zBitSign = InstructionEmitter.constantLike((long) 0, temp3);
		zBitSign.addEqualTrait(temp3);

		lt1 = new CompareExpr(CondCode.SIGNED_LESS, temp1, markSigned(zBitSign));
		lt2 = new CompareExpr(CondCode.SIGNED_LESS, temp2_2, markSigned(zBitSign));
		lt3 = new CompareExpr(CondCode.SIGNED_LESS, temp3, markSigned(zBitSign));

		neq1 = new CompareExpr("==", lt1, lt2);
		neq2 = new CompareExpr("!=", lt1, lt3);

		andNode = new AndExpr(neq1, neq2);
		neq3 = new CompareExpr("!=", andNode, lt3);

		Expression2 eq2 = new CompareExpr("==", temp3, signedOp(zBitSign));
		Expression2 orNode = new OrExpr(neq3, eq2);

		Register boolLE = new Register("cmp_le");
		boolLE.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, orNode, boolLE));

		temp2 = signedOp(temp);
		zBit = InstructionEmitter.constantLike((long) 0, temp2);
		zBit.addEqualTrait(temp2);
		lt2 = new CompareExpr(CondCode.SIGNED_LESS, temp2, markSigned(zBit));

		Register boolS = new Register("cmp_s");
		boolS.markBoolean();
		builder.add(new Assignment(EffectKind.FLAG, lt2, boolS));
	}

	/**
	 * The adjust flag comes from ia32_adjustFlagAddSub on the low byte of each operand and of the
	 * result.
	 */
	private void emitAdjustFlag(BlockBuilder builder, Expression2 arg1, Expression2 arg2,
			Expression2 temp) {
		Expression2 expr1 = toBit(arg1);
		Expression2 expr2 = toBit(arg2);
		Expression2 temp_bit = toBit(temp);
		emitFlag(builder, "a", makeCall("ia32_adjustFlagAddSub", expr1,
				expr2, temp_bit));

	}

	/**
	 * Returns the low byte: Int1 values pass through unchanged, wider ones are wrapped in a
	 * NarrowExpr sized 1.
	 */
	private Expression2 toBit(Expression2 reg) {
		if (reg.size == TypeKind.Int1) {
			return reg;
		}

		Expression2 reg2 = new NarrowExpr(reg);
		reg2.addSizeTrait2(1);
		return reg2;

	}

	/**
	 * Same structure as emitAddFlags, with ia32_overflowFlagSub for o; carry is computed directly
	 * as arg1 < arg2 unsigned, so 3 - 5 sets it and 5 - 3 does not.
	 */
	private void emitSubFlags(BlockBuilder builder, final int size, Expression2 arg1,
			Expression2 arg2, Expression2 eax, boolean setCarry) {
		emitSignZeroFlags(builder, eax, size);
		emitAdjustFlag(builder, arg1, arg2, eax);
		int argNo = signBitIndex(size);
		Expression2 arg1_top = new BitTestExpr(InstructionEmitter.constant((long) argNo, 4),
				arg1);
		Expression2 arg2_top = new BitTestExpr(InstructionEmitter.constant((long) argNo, 4),
				arg2);
		Expression2 eax_top = new BitTestExpr(InstructionEmitter.constant((long) argNo, 4),
				eax);
		arg1_top.markBoolean();
		arg2_top.markBoolean();
		eax_top.markBoolean();
		emitFlag(builder, "o", makeCall("ia32_overflowFlagSub", arg1_top,
				arg2_top, eax_top));
		if (setCarry) {
			CompareExpr carry = new CompareExpr(CondCode.UNSIGNED_LESS, arg1,
					arg2);
			carry.markBoolean();
			emitFlag(builder, "c", carry);
		}
	}

	/**
	 * Parity is computed by ia32_parity on the low byte only.
	 */
	private void emitParityFlag(BlockBuilder builder, Expression2 reg) {
		Expression2 reg2 = toBit(reg);
		emitFlag(builder, "p", makeCall("ia32_parity", reg2));
	}

	/**
	 * Each procedure gets a SelectiveRewriter wrapping an ExprRewriter driven by a FlowHandler for
	 * the current width.
	 */
	@Override
	public Rewriter createRewriter(final ProcedureContext ctx) {
		final FlowHandler flags = new FlowHandler(width, ctx);
		return new SelectiveRewriter(false, false, new ExprRewriter(flags));
	}

	/**
	 * Classifies a line: sets its InstructionKind, the parsed target address per operand and, for
	 * ordinary instructions, the memory locations it touches. Only jump and call operands are
	 * parsed as targets; for other kinds points stays all null.
	 */
	@Override
	public void processLine(final AsmLine line, final boolean multipleStarts) {
		final String baseCode = context.getBaseCommand(line);
		int firstArg = 0, numArgs = 0;
		InstructionKind kind;
		List argLists = null;
		if ("jmp".equals(baseCode) || "jmp2".equals(baseCode)) {
			kind = InstructionKind.UncondJump;
			// jmp2 skips its first operand, the index, and treats all remaining ones as targets,
			// e.g. four operands give targets in points[1] to points[3].
			if ("jmp2".equals(baseCode)) {
				firstArg = 1;
				kind = InstructionKind.IndexedJump;
				numArgs = line.args.length - 1;
			}
			else {
				assert(line.args.length == 1) : line;
				numArgs = 1;
			}
		}
		else if ("j".equals(baseCode)) {
			kind = InstructionKind.CondJump;
			if (!"j".equals(baseCode)) {
				throw new RuntimeException("assertion error");
			}
			assert(line.args.length == 1) : "Conditional jumps should only have one argument and not "
					+ Arrays.toString(line.args) + ". Line is " + line;
			numArgs = 1;
		}
		else if ("call".equals(baseCode)) {
			kind = InstructionKind.Call;
			assert(line.args.length == 1);
			numArgs = 1;
		}
		else if ("ret".equals(baseCode) || "retf".equals(baseCode)) {
			kind = InstructionKind.Return;
		}
		else if ("nop".equals(baseCode)) {
			kind = InstructionKind.Nop;
		}
		else if ("reflect".equals(baseCode)) {
			kind = InstructionKind.Reflect;
		}
		else if ("unknown".equals(baseCode)) {
			kind = InstructionKind.Unknown;
		}
		else if ("data".equals(baseCode)) {
			kind = InstructionKind.Data;
		}
		else if ("section".equals(baseCode)) {
			kind = InstructionKind.NonCodeSection;
		}
		else if ("terminated".equals(baseCode)) {
			kind = InstructionKind.Terminated;
		}
		else {
			kind = InstructionKind.Normal;
			argLists = collectLocations(line);
		}
		// points has one slot per operand so indexes match line.args; slots without a parsed
		// target stay null.
		final Address[] points = new Address[line.args.length];
		if (numArgs > 0) {
			for (int i = firstArg; i < firstArg + numArgs; i++) {
				final String arg = line.args[i];
				// A target like 0x2000(loc) is parsed as 2000 after dropping (loc) and the 0x
				// prefix.
				if (locPattern.matcher(arg).matches()) {
					points[i] = AddressFactory.parse(arg.replace("(loc)",
							"").substring(2));
				}
				else if (kind == InstructionKind.UncondJump) {
				}
				else if (kind == InstructionKind.Call) {
					// A call whose operand is not a location becomes an indirect call; a
					// non-location jmp operand is simply left without a target.
					kind = InstructionKind.IndirectCall;
				}
				else {
					assert(false) : line;
				}
			}
		}
		line.setAnalysis(kind, points, argLists);
	}

	/**
	 * Lists which operand indexes each opcode reads, writes or uses as an address, then turns
	 * those containing a location into OperandLocation entries. Opcodes not listed yield an empty
	 * list.
	 */
	private List collectLocations(final AsmLine line) {
		final String op = context.getBaseCommand(line);
		final List reads = new ArrayList(), writes = new ArrayList(), addressTaken = new ArrayList();
		if ("mov".equals(op) || "movzx".equals(op) || "movsx".equals(op)) {
			assert(line.args.length == 2);
			writes.add(0);
			reads.add(1);
		}
		else if ("add".equals(op) || "adc".equals(op) || "sub".equals(op)
				|| "sbb".equals(op) || "xor".equals(op) || "and".equals(op)
				|| "or".equals(op) || "shl".equals(op) || "shr".equals(op)
				|| "sar".equals(op)) {
			writes.add(0);
			reads.add(0);
			reads.add(1);
		}
		else if ("lea".equals(op)) {
			assert(line.args.length == 2);
			writes.add(0);
			addressTaken.add(1);
		}
		else if ("push".equals(op)) {
			assert(line.args.length == 1);
			reads.add(0);
		}
		else if ("pop".equals(op)) {
			assert(line.args.length == 1);
			writes.add(0);
		}
		else if ("cmp".equals(op) || "test".equals(op)) {
			assert(line.args.length == 2);
			reads.add(0);
			reads.add(1);
		}
		else if ("inc".equals(op) || "dec".equals(op) || "neg".equals(op)
				|| "not".equals(op)) {
			assert(line.args.length == 1);
			writes.add(0);
			reads.add(0);
		}
		else if ("set".equals(op)) {
			assert(line.args.length == 1);
			writes.add(0);
		}
		// Reads are added first, then writes, then address-taken entries, so an operand both read
		// and written appears twice.
		final ArrayList locs = new ArrayList();
		addLocations(locs, AccessKind.READ, reads, line);
		addLocations(locs, AccessKind.WRITE, writes, line);
		addLocations(locs, AccessKind.ADDRESS_TAKEN, addressTaken, line);
		return locs;
	}

	/**
	 * For each listed operand containing a location, adds an OperandLocation with the given access
	 * kind. An operand that is exactly a location, e.g. 0x10(loc), stands for the address itself,
	 * so a READ becomes ADDRESS_TAKEN; since kind is the parameter, the change holds for the rest
	 * of this call. Otherwise the location must sit inside an operand ending in ].
	 */
	private void addLocations(List output, AccessKind kind,
			final List locIndexes, final AsmLine line) {
		for (final Integer indexObj : (List<Integer>) locIndexes) {
			int index = indexObj;
			final String argText = line.args[index];
			final Matcher matcher = locLinePattern.matcher(argText);
			if (matcher.matches()) {
				final String loc = matcher.group(1);
				if (loc.equals(argText)) {
					assert(kind == AccessKind.READ);
					kind = AccessKind.ADDRESS_TAKEN;
				}
				else {
					assert(argText.endsWith("]"));
				}
				final Address locAddr = AddressFactory.parse(loc.replace(
						"(loc)", "").substring(2));
				final OperandLocation locationCall = new OperandLocation(
						locAddr, kind);
				output.add(locationCall);
			}
		}

	}

	/**
	 * Returns one assignment per register name in the register table, each setting the register
	 * (looked up with size -1) to an InitialValue named initial_value_of_<name>. Inserting at
	 * index 0 puts them in reverse of the set's iteration order.
	 */
	@Override
	public Collection getFlagNames() {
		final Machine machine = (Machine) context;
		final List code = new ArrayList();
		for (String reg : (Set<String>) machine.getRegisterTable().getRegisterNames()) {
			Assignment assignment = new Assignment(EffectKind.NORMAL,
					new InitialValue("initial_value_of_"
							+ reg), context.getRegister(
							reg, -1));
			code.add(0, assignment);
		}
		return code;
	}

	/**
	 * Public entry to the same aliased register write that emitMove uses.
	 */
	@Override
	public void emitAssignment(BlockBuilder builder, Expression2 arg, Register expr) {
		emitWriteRegister(builder, arg, expr);
	}

	/**
	 * Writes expr into expr2, then keeps overlapping registers in step: a 4-byte write refreshes
	 * its low word, low byte and high byte; a 2-byte write is set into the 4-byte register and its
	 * bytes refreshed; a byte write is set into the 4-byte and 2-byte registers; flag registers
	 * need nothing; other types throw. A null target gives a plain assignment without one.
	 */
	private void emitWriteRegister(BlockBuilder builder, Expression2 expr, Register expr2) {
		if (expr2 != null) {
			RegisterType type = ((Machine) this.context).getRegisterTable()
					.typeOf(expr2);
			builder.add(new Assignment(EffectKind.NORMAL, expr, expr2));
			if (type == RegisterType.Reg_4) {
				emitRegisterGet(builder, expr2, RegisterType.Reg_2);
				emitRegisterGet(builder, expr2, RegisterType.Reg_1);
				emitRegisterGet(builder, expr2, RegisterType.Reg_High);
			}
			else if (type == RegisterType.Reg_2) {
				emitRegisterSet(builder, expr2, RegisterType.Reg_4);
				emitRegisterGet(builder, expr2, RegisterType.Reg_1);
				emitRegisterGet(builder, expr2, RegisterType.Reg_High);
			}
			else if (type == RegisterType.Reg_1 || type == RegisterType.Reg_High) {
				emitRegisterSet(builder, expr2, RegisterType.Reg_4);
				emitRegisterSet(builder, expr2, RegisterType.Reg_2);
			}
			else if (type == RegisterType.Reg_Flag) {
			}
			else {
				throw new RuntimeException("assertion error");
			}
		}
		else {
			builder.add(new Assignment(EffectKind.NORMAL, expr, null));

		}
	}

	@Override
	public void emitCleanup() {
	}

	/**
	 * Creates one handler per builtin family and registers every builtin signature in the layout
	 * registry; handlers are shared between word and long variants, e.g. one IsBitSetOp serves
	 * isBitSetW and isBitSetL. Each signature string gives results in braces, then the name and
	 * typed parameters, then {fixed}. The names makeCall uses in this class, such as getLowByteL,
	 * ia32_parity and ia32_overflowFlagAdd, are registered here.
	 */
	@Override
	public void initialize() {
		final IsBitSetOp isBitSet = new IsBitSetOp(this);
		final HalfShift halfShift = new HalfShift(this);
		final ClearBitOp clearBit = new ClearBitOp(this);
		final SetBitOp setBit = new SetBitOp(this);
		final CombineFlagsByteOp combineFlagsByteOp = new CombineFlagsByteOp(this);
		final CombineFlagsWordOp combineFlagsWordOp = new CombineFlagsWordOp(this);
		final CombineFlagsLongOp combineFlagsLongOp = new CombineFlagsLongOp(this);
		final SeparateFlagsByteOp separateFlagsByteOp = new SeparateFlagsByteOp(
				this);
		final SeparateFlagsWordOp separateFlagsWordOp = new SeparateFlagsWordOp(
				this);
		final SeparateFlagsLongOp separateFlagsLongOp = new SeparateFlagsLongOp(
				this);
		final ByteSwapOp byteSwapOp = new ByteSwapOp(this);
		final RepeatSignBitWordOp repeatSignBitWordOp = new RepeatSignBitWordOp(
				this);
		final SignLessThanZero repeatSignBitLongOp = new SignLessThanZero(this);
		final GetLowByteW getLowByteW = new GetLowByteW(this);
		final GetLowByteL getLowByteL = new GetLowByteL(this);
		final GetLowWordL getLowWordL = new GetLowWordL(this);
		final GetLowLongQ getLowLongQ = new GetLowLongQ(this);
		final GetHighByteW getHighByteW = new GetHighByteW(this);
		final GetHighByteL getHighByteL = new GetHighByteL(this);
		final GetHighWordL getHighWordL = new GetHighWordL(this);
		final GetHighLongQ getHighLongQ = new GetHighLongQ(this);
		final SetLowByteW setLowByteW = new SetLowByteW(this);
		final SetHighByteW setHighByteW = new SetHighByteW(this);
		final SetLowByteL setLowByteL = new SetLowByteL(this);
		final SetHighByteL setHighByteL = new SetHighByteL(this);
		final SetLowWordL setLowWordL = new SetLowWordL(this);
		final SetHighWordL setHighWordL = new SetHighWordL(this);
		final ParityOp parityOp = new ParityOp(this);
		final AdjustFlagAddSubOp adjustAddSub = new AdjustFlagAddSubOp(this);
		final AdjustFlagNegOp adjustNeg = new AdjustFlagNegOp(this);
		final CarryFlagAddOp carryAdd = new CarryFlagAddOp(this);
		final CarryFlagSubOp carrySub = new CarryFlagSubOp(this);
		final OverflowFlagAddOp overflowAdd = new OverflowFlagAddOp(this);
		final OverflowFlagSubOp overflowSub = new OverflowFlagSubOp(this);
		final FindLeastSignificantBitOp findLeastSignificantBitOp = new FindLeastSignificantBitOp(
				this);
		final FindMostSignificantBitOp findMostSignificantBitOp = new FindMostSignificantBitOp(
				this);
		final RotateLeftOp rotateLeftOp = new RotateLeftOp(this);
		final RotateRightOp rotateRightOp = new RotateRightOp(this);
		final RotateLeftWithExtraBitOp rotateLeftWithExtraBitOp = new RotateLeftWithExtraBitOp(
				this);
		final RotateRightWithExtraBitOp rotateRightWithExtraBitOp = new RotateRightWithExtraBitOp(
				this);
		final ShiftTwoRegsLeftOp shiftTwoRegsLeftOp = new ShiftTwoRegsLeftOp(this);
		final ShiftTwoRegsRightOp shiftTwoRegsRightOp = new ShiftTwoRegsRightOp(
				this);
		final CarryAddRewrite carryAddRewrite = new CarryAddRewrite(this);
		final BuiltinRegistry registry = layout;
		// ia32_aaa is the only entry added through addBuiltin, with carryAddRewrite as its
		// handler; plain register calls add signatures without a handler.
		registry.addBuiltin("{bit newA, bit newC, u1 newAl, u1 newAh} ia32_aaa(d1 al, d1 ah, bit a){fixed}", carryAddRewrite);
		registry.register("{u1 newAl, u1 newAh} ia32_aad(u1 al, u1 ah, d1 v){fixed}");
		registry.register("{u1 newAl, u1 newAh} ia32_aam(u1 al, u1 ah, d1 v){fixed}");
		registry.register("{bit newA, bit newC, u1 newAl, u1 newAh} ia32_aas(d1 al,d1 ah, bit a){fixed}");
		registry.register("{bit newC, bit newA, bit newS, bit newZ, bit newP, u1 newAl} ia32_daa(d1 al, bit a, bit c){fixed}");
		registry.register("{bit newC, bit newA, bit newS, bit newZ, bit newP, u1 newV} ia32_das(d1 al, bit a, bit c){fixed}");
		registry.register("void ia32_checkBoundsW(s2 value, s2 lower, s2 upper){fixed}");
		registry.register("void ia32_checkBoundsL(s4 value, s4 lower, s4 upper){fixed}");
		registry.registerWithHandler(
				"{u2 pos,bit zero} ia32_findLeastSignificantBitSetW(d2 v){fixed}",
				findLeastSignificantBitOp);
		registry.registerWithHandler(
				"{u4 pos,bit zero} ia32_findLeastSignificantBitSetL(d4 v){fixed}",
				findLeastSignificantBitOp);
		registry.registerWithHandler(
				"{u2 pos,bit zero} ia32_findMostSignificantBitSetW(d2 v){fixed}",
				findMostSignificantBitOp);
		registry.registerWithHandler(
				"{u4 pos,bit zero} ia32_findMostSignificantBitSetL(d4 v){fixed}",
				findMostSignificantBitOp);
		registry.registerWithHandler("{bit result} isBitSetW(d2 value, u2 bitNo){fixed}",
				isBitSet);
		registry.registerWithHandler("{bit result} isBitSetL(d4 value, u4 bitNo){fixed}",
				isBitSet);
		registry.registerWithHandler("{d2 result} negateBitW(d2 value, u2 bitNo){fixed}",
				halfShift);
		registry.registerWithHandler("{d4 result} negateBitL(d4 value, u4 bitNo){fixed}",
				halfShift);
		registry.registerWithHandler("{d2 result} clearBitW(d2 value, u2 bitNo){fixed}",
				clearBit);
		registry.registerWithHandler("{d4 result} clearBitL(d4 value, u4 bitNo){fixed}",
				clearBit);
		registry.registerWithHandler("{d2 result} setBitW(d2 value, u2 bitNo){fixed}",
				setBit);
		registry.registerWithHandler("{d4 result} setBitL(d4 value, u4 bitNo){fixed}",
				setBit);
		registry.registerWithHandler(
				"{d1 result} ia32_combineFlagsB(bit s, bit z, bit a, bit p, bit c){fixed}",
				combineFlagsByteOp);
		registry.registerWithHandler(
				"{bit s, bit z, bit a, bit p, bit c} ia32_separateFlagsB(d1 value){fixed}",
				separateFlagsByteOp);
		registry.registerWithHandler(
				"{d2 result} ia32_combineFlagsW(bit i, bit d, bit o, bit s, bit z, bit a, bit p, bit c){fixed}",
				combineFlagsWordOp);
		registry.registerWithHandler(
				"{bit o, bit d, bit i, bit s, bit z, bit a, bit p, bit c} ia32_separateFlagsW(d2 value){fixed}",
				separateFlagsWordOp);
		registry.registerWithHandler(
				"{d4 result} ia32_combineFlagsL(bit o, bit d, bit i, bit s, bit z, bit a, bit p, bit c){fixed}",
				combineFlagsLongOp);
		registry.registerWithHandler(
				"{bit o, bit d, bit i, bit s, bit z, bit a, bit p, bit c} ia32_separateFlagsL(d4 value){fixed}",
				separateFlagsLongOp);
		registry.registerWithHandler("{bit newC, d1 newV} rotateLeftB(d1 v, u1 count){fixed}",
				rotateLeftOp);
		registry.registerWithHandler("{bit newC, d2 newV} rotateLeftW(d2 v, u1 count){fixed}",
				rotateLeftOp);
		registry.registerWithHandler("{bit newC, d4 newV} rotateLeftL(d4 v, u1 count){fixed}",
				rotateLeftOp);
		registry.registerWithHandler("{bit newC, d1 newV} rotateRightB(d1 v, u1 count){fixed}",
				rotateRightOp);
		registry.registerWithHandler("{bit newC, d2 newV} rotateRightW(d2 v, u1 count){fixed}",
				rotateRightOp);
		registry.registerWithHandler("{bit newC, d4 newV} rotateRightL(d4 v, u1 count){fixed}",
				rotateRightOp);
		registry.registerWithHandler(
				"{bit newC, d1 newV} rotateLeftWithExtraBitB(bit c, d1 v, u1 count){fixed}",
				rotateLeftWithExtraBitOp);
		registry.registerWithHandler(
				"{bit newC, d2 newV} rotateLeftWithExtraBitW(bit c, d2 v, u1 count){fixed}",
				rotateLeftWithExtraBitOp);
		registry.registerWithHandler(
				"{bit newC, d4 newV} rotateLeftWithExtraBitL(bit c, d4 v, u1 count){fixed}",
				rotateLeftWithExtraBitOp);
		registry.registerWithHandler(
				"{bit newC, d1 newV} rotateRightWithExtraBitB(bit c, d1 v, u1 count){fixed}",
				rotateRightWithExtraBitOp);
		registry.registerWithHandler(
				"{bit newC, d2 newV} rotateRightWithExtraBitW(bit c, d2 v, u1 count){fixed}",
				rotateRightWithExtraBitOp);
		registry.registerWithHandler(
				"{bit newC, d4 newV} rotateRightWithExtraBitL(bit c, d4 v, u1 count){fixed}",
				rotateRightWithExtraBitOp);
		registry.register("void memfillB(d1 *addr, d1 value, u4 n){fixed}");
		registry.register("void memfillW(d1 *addr, d2 value, u4 n){fixed}");
		registry.register("void memfillL(d1 *addr, d4 value, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countDifferentElementsB(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countDifferentElementsW(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countDifferentElementsL(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countDifferentElementsRevB(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countDifferentElementsRevW(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countDifferentElementsRevL(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countEqualElementsB(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countEqualElementsW(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countEqualElementsL(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countEqualElementsRevB(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countEqualElementsRevW(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{bit equal, bit less, u4 elementsCompared} countEqualElementsRevL(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("{d4 result} indexOfB(d1 *src, d1 value, u4 n){fixed}");
		registry.register("{d4 result} indexOfW(d1 *src, d2 value, u4 n){fixed}");
		registry.register("{d4 result} indexOfL(d1 *src, d4 value, u4 n){fixed}");
		registry.register("{d4 result} indexOfRevB(d1 *src, d1 value, u4 n){fixed}");
		registry.register("{d4 result} indexOfRevW(d1 *src, d2 value, u4 n){fixed}");
		registry.register("{d4 result} indexOfRevL(d1 *src, d4 value, u4 n){fixed}");
		registry.register("{d4 result} countRepeatsB(d1 *src, d1 value, u4 n){fixed}");
		registry.register("{d4 result} countRepeatsW(d1 *src, d2 value, u4 n){fixed}");
		registry.register("{d4 result} countRepeatsL(d1 *src, d4 value, u4 n){fixed}");
		registry.register("{d4 result} countRepeatsRevB(d1 *src, d1 value, u4 n){fixed}");
		registry.register("{d4 result} countRepeatsRevW(d1 *src, d2 value, u4 n){fixed}");
		registry.register("{d4 result} countRepeatsRevL(d1 *src, d4 value, u4 n){fixed}");
		registry.registerWithHandler(
				"{d2 newHi} shiftTwoRegsLeftW(d2 hi, d2 lo, u1 count){fixed}",
				shiftTwoRegsLeftOp);
		registry.registerWithHandler(
				"{d4 newHi} shiftTwoRegsLeftL(d4 hi, d4 lo, u1 count){fixed}",
				shiftTwoRegsLeftOp);
		registry.registerWithHandler(
				"{d2 newLo} shiftTwoRegsRightW(d2 hi, d2 lo, u1 count){fixed}",
				shiftTwoRegsRightOp);
		registry.registerWithHandler(
				"{d4 newLo} shiftTwoRegsRightL(d4 hi, d4 lo, u1 count){fixed}",
				shiftTwoRegsRightOp);
		registry.register("{d4 res1, d4 res2, d4 res3, d4 res4} ia32_cpuid(d4 value){fixed}");
		registry.register("{d4 high, d4 low} ia32_rdtsc(void){fixed}");
		registry.register("{d1 dest, d1 accu} ia32_cmpxchgB(d1 accu, d1 src, d1 dest){fixed}");
		registry.register("{d2 dest, d2 accu} ia32_cmpxchgW(d2 accu, d2 src, d2 dest){fixed}");
		registry.register("{d4 dest, d4 accu} ia32_cmpxchgL(d4 accu, d4 src, d4 dest){fixed}");
		registry.register("{bit exchanged, d4 memValueHigh, d4 memValueLow} ia32_cmpxchg8b(d4 *addr, d4 cmpHigh, d4 cmpLow, d4 newValueHigh, d4 newValueLow){fixed}");
		registry.registerWithHandler("{d4 result} ia32_bswap(d4 value){fixed}", byteSwapOp);
		registry.register("void ia32_deferredInterrupt(d4 addr, d1 interrupt, d1 al, d1 ah, d2 ax){fixed}");
		registry.registerWithHandler("{d2 result} ia32_repeatSignBitW(s2 value){fixed}",
				repeatSignBitWordOp);
		registry.registerWithHandler("{d4 result} ia32_repeatSignBitL(s4 value){fixed}",
				repeatSignBitLongOp);
		registry.register("{d4 result} redirectCall(d4 funcPtr){fixed}");
		registry.register("{d1 result} ia32_inB(u2 port){fixed}");
		registry.register("{d2 result} ia32_inW(u2 port){fixed}");
		registry.register("{d4 result} ia32_inL(u2 port){fixed}");
		registry.register("void ia32_outB(u2 port, d1 value){fixed}");
		registry.register("void ia32_outW(u2 port, d2 value){fixed}");
		registry.register("void ia32_outL(u2 port, d4 value){fixed}");
		registry.register("void ia32_inArrayB(u2 port, u4 n, d1 *dest){fixed}");
		registry.register("void ia32_inArrayRevB(u2 port, u4 n, d1 *dest){fixed}");
		registry.register("void ia32_inArrayW(u2 port, u4 n, d2 *dest){fixed}");
		registry.register("void ia32_inArrayRevW(u2 port, u4 n, d2 *dest){fixed}");
		registry.register("void ia32_inArrayL(u2 port, u4 n, d4 *dest){fixed}");
		registry.register("void ia32_inArrayRevL(u2 port, u4 n, d4 *dest){fixed}");
		registry.register("void ia32_outArrayB(u2 port, d4 n, d1 *src){fixed}");
		registry.register("void ia32_outArrayRevB(u2 port, d4 n, d1 *src){fixed}");
		registry.register("void ia32_outArrayW(u2 port, d4 n, d2 *src){fixed}");
		registry.register("void ia32_outArrayRevW(u2 port, d4 n, d2 *src){fixed}");
		registry.register("void ia32_outArrayL(u2 port, d4 n, d4 *src){fixed}");
		registry.register("void ia32_outArrayRevL(u2 port, d4 n, d4 *src){fixed}");
		registry.registerWithHandler("{d2 result} setLowByteW(d2 base, d1 newValue){fixed}",
				setLowByteW);
		registry.registerWithHandler("{d4 result} setLowByteL(d4 base, d1 newValue){fixed}",
				setLowByteL);
		registry.registerWithHandler("{d2 result} setHighByteW(d2 base, d1 newValue){fixed}",
				setHighByteW);
		registry.registerWithHandler("{d4 result} setHighByteL(d4 base, d1 newValue){fixed}",
				setHighByteL);
		registry.registerWithHandler("{d4 result} setLowWordL(d4 base, d2 newValue){fixed}",
				setLowWordL);
		registry.registerWithHandler("{d4 result} setHighWordL(d4 base, d2 newValue){fixed}",
				setHighWordL);
		registry.registerWithHandler("{d1 result} getLowByteW(d2 base){fixed}",
				getLowByteW);
		registry.registerWithHandler("{d1 result} getLowByteL(d4 base){fixed}",
				getLowByteL);
		registry.registerWithHandler("{d1 result} getHighByteW(d2 base){fixed}",
				getHighByteW);
		registry.registerWithHandler("{d1 result} getHighByteL(d4 base){fixed}",
				getHighByteL);
		registry.registerWithHandler("{d2 result} getLowWordL(d4 base){fixed}",
				getLowWordL);
		registry.registerWithHandler("{d2 result} getHighWordL(d4 base){fixed}",
				getHighWordL);
		registry.registerWithHandler("{d4 result} getLowLongQ(d8 base){fixed}",
				getLowLongQ);
		registry.registerWithHandler("{d4 result} getHighLongQ(d8 base){fixed}",
				getHighLongQ);
		registry.registerWithHandler("{bit result} ia32_parity(d1 value){fixed}",
				parityOp);
		registry.registerWithHandler("{bit result} ia32_adjustFlagAddSub(d1 arg1Part, d1 arg2Part, d1 destPart){fixed}",
				adjustAddSub);
		registry.registerWithHandler("{bit result} ia32_adjustFlagNeg(d1 srcPart){fixed}",
				adjustNeg);
		registry.registerWithHandler("{bit result} ia32_carryFlagAdd(bit msbArg1, bit msbArg2, bit msbResult){fixed}",
				carryAdd);
		registry.registerWithHandler("{bit result} ia32_carryFlagSub(bit msbSrc, bit msbDest, bit msbResult){fixed}",
				carrySub);
		registry.registerWithHandler("{bit result} ia32_overflowFlagAdd(bit msbArg1, bit msbArg2, bit msbResult){fixed}",
				overflowAdd);
		registry.registerWithHandler("{bit result} ia32_overflowFlagSub(bit msbSrc, bit msbDest, bit msbResult){fixed}",
				overflowSub);
		// strcpy and memcpy take the source pointer before the destination.
		registry.register("void strcpy(d1 *src, d1* dest){fixed}");
		registry.register("{d1 equal, d1 less} memcmp(d1 *s1, d1 *s2, u4 n){fixed}");
		registry.register("void memcpy(d1 *src,d1 *dest, u4 n){fixed}");
	}

	/**
	 * Builds the value for insertRight from carry (expr), value (expr2), bit count l and count
	 * (expr3): (value << (l + 1 - count)) | (value >>> count) | a BitSetExpr at index l - count
	 * over a zero of value's size with carry. Example l = 16, count = 3: shift 14 left, 3 right,
	 * index 13. Every node takes value's size.
	 */
	Expression2 emitGetLowLongQ(Expression2 expr, Expression2 expr2,
			long l, Expression2 expr3) {
		Expression2 expr4 = new Subtract(
				InstructionEmitter.constantLike(l + 1, expr3), expr3);
		expr4.addEqualTrait(expr2);
		Expression2 expr5 = new ShiftLeft(expr2, expr4);
		expr5.addEqualTrait(expr2);
		Expression2 expr6 = new UnsignedShiftRight(expr2,
				expr3);
		expr6.addEqualTrait(expr2);
		Expression2 expr7 = new Subtract(
				InstructionEmitter.constantLike(l, expr3), expr3);
		expr7.addEqualTrait(expr2);
		Expression2 expr8 = new BitSetExpr(expr7,
				InstructionEmitter.constantLike((long) 0, expr2), expr);
		expr8.addEqualTrait(expr2);
		expr = new Or(expr5, expr6, expr8);
		expr.addEqualTrait(expr2);
		return expr;
	}

	/**
	 * Counterpart for insertLeft: (value << count) | (value >>> (l + 1 - count)) | a BitSetExpr at
	 * index count - 1 with carry. Example l = 16, count = 3: shift 3 left, 14 right, index 2.
	 */
	Expression2 emitGetHighLongQ(Expression2 expr, Expression2 expr2, long l,
			Expression2 expr3) {
		Expression2 expr4 = new Subtract(
				InstructionEmitter.constantLike(l + 1, expr3), expr3);
		expr4.addEqualTrait(expr2);
		Expression2 expr5 = new UnsignedShiftRight(expr2,
				expr4);
		expr5.addEqualTrait(expr2);
		Expression2 expr6 = new ShiftLeft(expr2, expr3);
		expr6.addEqualTrait(expr2);
		Expression2 expr7 = new Subtract(expr3,
				InstructionEmitter.constantLike(1, expr3));
		expr7.addEqualTrait(expr2);
		Expression2 expr8 = new BitSetExpr(expr7,
				InstructionEmitter.constantLike((long) 0, expr2), expr);
		expr8.addEqualTrait(expr2);
		expr = new Or(expr6, expr5, expr8);
		expr.addEqualTrait(expr2);
		return expr;
	}

	/**
	 * Builds (1 << count) - 1 at the size of the second operand, a mask of the low count bits;
	 * count 5 gives 31.
	 */
	Expression2 buildAdjustedShift(Expression2 expr, Expression2 expr2) {
		IntConst one = InstructionEmitter.constantLike((long) 1, expr2);
		Expression2 expr3 = new ShiftLeft(one, expr);
		expr3.addEqualTrait(expr2);
		expr3 = new Subtract(expr3, one);
		expr3.addEqualTrait(expr2);
		return expr3;
	}

	/**
	 * Masks the second operand with the top bit index of the first operand's size: 15 for 2-byte
	 * values, 31 for 4-byte ones; other sizes throw. Example: a 2-byte value and 20 give 20 & 15 =
	 * 4.
	 */
	Expression2 buildHighBitMask(Expression2 expr, Expression2 expr2) {
		IntConst intConst = null;
		if (expr.size == TypeKind.Int2) {
			intConst = InstructionEmitter.constant((long) 15, 2);
		}
		else if (expr.size == TypeKind.Int4) {
			intConst = InstructionEmitter.constant((long) 31, 4);
		}
		else {
			throw new RuntimeException();
		}
		Expression2 expr2High = new AndExpression(expr2, intConst);
		expr2High.addEqualTrait(expr);
		return expr2High;
	}

	/**
	 * Reduces count (expr2) to 0..31 and, unless l is 32, takes it modulo l + 1: for l = 16 a
	 * count of 20 becomes 20 mod 17 = 3. The result is zero-extended when its size differs from
	 * the value's (expr).
	 */
	Expression2 buildSignFill(Expression2 expr, Expression2 expr2, long l) {
		Expression2 expr2Fill = new AndExpression(InstructionEmitter.constantLike(31L, expr2),
				expr2);
		expr2Fill.addEqualTrait(expr2);
		Expression2 expr2Mod;
		if (l == wordBytes * 8) {
			expr2Mod = expr2Fill;
		}
		else {
			expr2Mod = new UnsignedModulo(expr2Fill, InstructionEmitter
					.constantLike(l + 1, expr2Fill));
			expr2Mod.addEqualTrait(expr2Fill);
		}
		if (expr.size == expr2Mod.size) {
			return expr2Mod;
		}
		else {
			Expression2 expr2Ext = new UnsignedExtend(expr2Mod);
			expr2Ext.addEqualTrait(expr);
			return expr2Ext;
		}
	}

	/**
	 * Wraps an expression in a NamedExp whose 1-byte NameExp carries intrinsicName; the wrapper
	 * takes the wrapped expression's size through the equal trait.
	 */
	NamedExp buildIntrinsicCall(final Expression2 expressionToWrap, final String intrinsicName) {
		final NameExp intrinsicSymbol = new NameExp(intrinsicName);
		intrinsicSymbol.addSizeTrait2(1);
		final NamedExp intrinsicCall = new NamedExp(intrinsicSymbol,
				expressionToWrap);
		intrinsicCall.addEqualTrait(expressionToWrap);
		return intrinsicCall;
	}

	/**
	 * Marks each given expression as boolean.
	 */
	void markAsUsed(Expression2... expr) {
		for (Expression2 expr2 : expr) {
			expr2.markBoolean();
		}
	}

	static {
		// Runs after the field initialisers, so argTable exists before initArgTable fills it.
		debugLevel = SystemProperties.getLevel("debuglevel_parser");
		debugEnabled = debugLevel > 0;
		logger = Logger.forClass(OpBuilder.class);
		argTable = new HashMap();
		preservedRegs = new HashSet();
		initArgTable();
		preservedRegs.add("%ebx");
		preservedRegs.add("%esi");
		preservedRegs.add("%edi");
	}
}
