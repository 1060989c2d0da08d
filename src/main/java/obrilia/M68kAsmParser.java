/*
 * Translates parsed M68k assembly lines into intermediate assignments, loads, stores and flag
 * updates, and tags each line with a control-flow kind for later analysis. emitFunction walks the
 * lines and gives each one its own BlockBuilder. It first turns pc-relative, pre-decrement and
 * post-increment addressing into explicit register updates, then dispatches on the command to
 * build the data result and the n, z, v, c, x flag expressions. Every register or memory write
 * goes through emitStore, which keeps the byte, word and long views of a data register in step.
 * processLine, which the expansion helpers call again after rewriting operands, records jump and
 * call kinds, target addresses and local-variable accesses on the line. The parse options object
 * behind operandParser and platform is shared by all these steps for parsing operands, naming
 * registers and reading flags.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The M68k front end of MethodEmitter: overrides emission, line classification, the stack pointer
 * model and the preprocessor and rewriter factories.
 */
public class M68kAsmParser extends MethodEmitter {

	private static final Logger log = Logger.forClass(M68kAsmParser.class);

	/**
	 * A level above 0 turns on debug output and a level above 1 turns on verbose output; the level
	 * is read from the debuglevel_parser setting.
	 */
	private static final int debugLevel = SystemProperties.getLevel("debuglevel_parser");
	private static final boolean debugEnabled = debugLevel > 0;
	private static final boolean verboseEnabled = debugLevel > 1;
	private static final boolean traceEnabled = false;
	/**
	 * Whole-operand match for a register-indirect jump target such as "(a0)" or "(d3)";
	 * processLine leaves such targets without an address.
	 */
	private static final Pattern indirectRegPattern = Pattern.compile("\\([ad][0-7]\\)");
	/**
	 * Matches a negative frame-pointer offset such as "$-1c(a6)", meaning a jump target held in
	 * the function frame.
	 */
	private static final Pattern framePointerPattern = Pattern.compile("\\$-[0-9a-f]+\\(a6\\)");
	/**
	 * Matches a local reference such as "$4a0(loc)" or "$4a0.2(loc)"; processLine parses the text
	 * between "$" and "(loc)" as the target address.
	 */
	private static final Pattern localVarPattern = Pattern.compile("\\$[0-9a-f]+(\\.[0-9]+)?\\(loc\\)");
	/**
	 * Group 1 captures a "$hex(loc)" reference anywhere in an operand, including optional "[n,m]"
	 * and ".n" parts; for "#$10(loc)" it captures "$10(loc)".
	 */
	private static final Pattern localOperandPattern = Pattern.compile(".*(\\$[0-9a-f]+(\\[[0-9]+,[0-9]+\\])?(\\.[0-9]+)?\\(loc\\)).*");
	
	/**
	 * The M68k emitter under the names this parser uses for it.
	 */
	private final DefaultParseOptions operandParser = (DefaultParseOptions) context;
	/**
	 * Same object as operandParser; the two expansion helpers use this name when they read the
	 * address size.
	 */
	private final DefaultParseOptions platform = operandParser;

	/**
	 * The DefaultParseOptions made here must be what the inherited context holds, because the
	 * operandParser field casts context, and field initializers run right after this super call
	 * returns.
	 */
	public M68kAsmParser(AsmProgram prg, Context ctx, BuiltinRegistry layout) {
		super(new DefaultParseOptions(), prg, ctx, layout);
	}

	/**
	 * Constants of a byte size; a bare value gets the default size.
	 */
	private static final class OperandFactory {
		/**
		 * Builds a constant with an explicit byte size.
		 */
		static IntConst constant(long value, int size) {
			return InstructionEmitter.intConst(value, size);
		}

		/**
		 * Builds a constant with the default size; the addressing expansions use this form for
		 * their increments.
		 */
		static IntConst constant(long value) {
			return InstructionEmitter.defaultIntConst(value);
		}
	}

	/**
	 * The mask for the most significant bit of a size-byte value, as a long; the n, v and c flag
	 * formulas test against it.
	 */
	private static long signBit(int size) {
		return ((IntConst) InstructionEmitter.signBitConst(size)).getLongValue();
	}

	/**
	 * Every flag named in flags gets the value.
	 */
	private void emitAssign(BlockBuilder code, String flags, Expression2 value) {
		emitFlagWrites(code, flags, value);
	}

	/**
	 * Like its neighbours, forwards unchanged to the inherited helper. Flag strings name one flag
	 * per character, so "vc" means v and c.
	 */
	private void emitClearFlags(BlockBuilder code, String flags) {
		emitFalseFlags(code, flags);
	}

	private void emitFlagsUndefined(BlockBuilder code, String flags) {
		emitUndefinedFlags(code, flags);
	}

	private void emitFlagsCmp(BlockBuilder code, Expression2 dst, Expression2 src, String trashedFlags) {
		emitCompareFlags(code, dst, src, trashedFlags);
	}

	/**
	 * delta is negative when the stack grows (push uses -size) and positive when it shrinks (pop
	 * uses +size).
	 */
	private void emitAdjustStack(BlockBuilder code, int delta) {
		emitStackAdjust(code, delta);
	}

	private void emitCleanupFlags(BlockBuilder code) {
		emitFlagsCleanup(code);
	}

	/**
	 * The common case: z reflects only this result.
	 */
	private void emitNzFlags(BlockBuilder code, Expression2 expr, int size) {
		emitNzFlags(code, expr, size, false);
	}
	
	/**
	 * With sticky_z the new z is the old z AND (value == 0). This is how negx, addx and subx keep
	 * z true across a chain only when every part is zero: an old z of true with a value of 0 stays
	 * true, while any nonzero value makes it false.
	 */
	private void emitNzFlags(BlockBuilder code, Expression2 value, int size, boolean sticky_z) {
		// Negative: most significant bit
		{
			// The mask constant always has size 4, whatever the operand size; only its value
			// depends on size.
			Expression2 expr = OperandFactory.constant(signBit(size), 4);
			expr = new BitTestExpr(expr, value);
			expr.setBoolean();
			emitAssign(code, "n", expr);
		}
		// Zero: value == 0, combined with the previous z if sticky
		{
			Expression2 zero = OperandFactory.constant(0, size);
			zero = new CompareExpr("==", value, zero);
			zero.setBoolean();
			if (sticky_z) {
				zero = new AndExpr(operandParser.flag("z"), zero);
			}
			emitAssign(code, "z", zero);
		}
	}

	/**
	 * Translates the lines in order and appends each line's instructions to items; branches add
	 * BlockJump entries to jumps. The progress tracker advances once per line.
	 */
	@Override
	public void emitFunction(ProgressFactory mi, List prg, 
			List items, List jumps, MethodSignature sig, AsmProgram asm) {
		ProfileSection mon = mi.createTracker("parsing", prg.size());
		for (AsmLine line : (List<AsmLine>) prg) {
			BlockBuilder code = new BlockBuilder(line.toString());
			String cmd = operandParser.command(line);
			int size = operandParser.operandSize(line);
			// A mnemonic starting with "~" means the line must not touch the flags; most branches
			// skip their flag code when calc_flags is false, and some branches assert that it is
			// true.
			boolean calc_flags = !line.mnemonic.startsWith("~");
			String original_line = line.text();
			// The addressing expansions below overwrite line.operands; this copy is put back at
			// the end of the iteration, so the line keeps its operands as read.
			String[] original_operands = line.operands.clone();
			// Set pc for pc-relative operands
			emitAddressing(code, line);
			// Pre-decrement is expanded before post-increment. Each helper rewrites the operand to
			// a plain "(reg)" form and re-runs processLine, so parsing below sees only plain
			// indirect operands.
			expandPreDecrement(line, size, code);
			expandPostIncrement(line, size, code);
			// size_orig is the width actually written. Example: move.w d0,a1 has size 2 but
			// size_orig 4, so the word source is sign-extended to a long before the store.
			int size_orig = size;
			// For operations involving address registers, the size is
			// always adapted to long
			if (size_orig != 4 && line.operands.length == 2 && operandParser.isAddressRegister(line.operands[1])) {
				size_orig = 4;
			}
			if ("move".equals(cmd) || "lea".equals(cmd)) { // move, lea
				assert line.operands.length == 2 : line.operands.length + " " + Arrays.asList(line.operands);
				boolean lea = "lea".equals(cmd);
				// For lea the source is parsed as an address (LEA access) rather than a read of
				// memory.
				Expression2 source = operandParser.parse(line.operands[0], lea ? AccessKind2.LEA : AccessKind2.READ, size);
				Expression2 dest = operandParser.parse(line.operands[1], AccessKind2.WRITE, size);
				// A move onto itself changes no sizes and, further down, emits no store.
				if (!source.equals(dest)) {
					if (size_orig == size) {
						source.setSize(size);
					} else {
						source.setSize(size);
						source = new SignExtend(source);
						source.setSize(size_orig);
						source.annotate(null, line.toString());
					}
				}
				
				// Normal move, no address register
				if (!line.mnemonic.startsWith("movea") && !line.mnemonic.startsWith("lea") &&
						calc_flags) {
					emitClearFlags(code, "vc");
					emitNzFlags(code, source, size);
					// As tst does, records the moved value compared against a zero of the same
					// size.
					emitFlagsCmp(code, source, OperandFactory.constant(0, size), "");
				}
				if (!source.equals(dest)) {
					emitStore(code, source, dest, size_orig, size_orig);
				}
			} else if ("movec".equals(cmd)) {
				assert line.operands.length == 2 : line.operands.length + " " + Arrays.asList(line.operands);
				Expression2 source = operandParser.parse(line.operands[0], AccessKind2.READ, size);
				Expression2 dest = operandParser.parse(line.operands[1], AccessKind2.WRITE, size);
				// The store below always uses 4 bytes, whatever size the mnemonic gives.
				source.setSize(size);
				// Control registers are modelled as four bytes
				emitStore(code, source, dest, 4, 4);
			} else if ("lsl".equals(cmd) || "lsr".equals(cmd) || "asl".equals(cmd) || "asr".equals(cmd) ||
					"rol".equals(cmd) || "ror".equals(cmd) || "roxl".equals(cmd) || "roxr".equals(cmd) ||
					"add".equals(cmd) || "sub".equals(cmd) || "addx".equals(cmd) || "subx".equals(cmd) ||
					"eor".equals(cmd) || "and".equals(cmd) || "or".equals(cmd)) {
				assert line.operands.length == 2;
				// Naming here is shifted: source is the old value of the destination operand
				// (operand 1), and operand is operand 0. For adda.w-style lines where size_orig is
				// wider, operand is sign-extended to size_orig.
				Expression2 source = operandParser.parse(line.operands[1], AccessKind2.READ, size_orig);
				Expression2 operand = operandParser.parse(line.operands[0], AccessKind2.READ, size);
				Expression2 dest = operandParser.parse(line.operands[1], AccessKind2.WRITE, size_orig);
				if (size_orig == size) {
					source.setSize(size);
				} else {
					operand.setSize(size);
					operand = new SignExtend(operand);
					operand.setSize(size_orig);
					operand.annotate(null, line.toString());
				}
				// We have to write the source to a temporary to have
				// well-defined input to calculate the flags
				Expression2 tmpsrc0 = operandParser.register("tmpsrc0", size_orig);
				// Because the destination is also an input, flag expressions built after the store
				// would otherwise read the new value; tmpsrc0 keeps the old one.
				tmpsrc0.associate(source);
				emitStore(code, source, tmpsrc0, size_orig, size_orig);
				// Registers keep the size they were parsed with; other operand expressions are
				// widened to the destination width.
				if (!(operand instanceof Register)) {
					operand.setSize(size_orig);
				}
				if ("lsr".equals(cmd)) { // modulo needed for lsr
					Expression2 expr = OperandFactory.constant(64, size);
					// Example: a count of 65 becomes 65 mod 64 = 1.
					operand = new UnsignedModulo(operand, expr);
					operand.setSize(size);
					operand.setUnsigned();
				}
				// tmpsrc1 takes the operand's own size, which after the lsr step is size rather
				// than size_orig.
				Expression2 tmpsrc1 = operandParser.register("tmpsrc1", operand.size.getSize());
				tmpsrc1.associate(operand);
				emitAssign(code, operand, tmpsrc1);
								
				// Create expression
				Expression2 result;
				// The signedness of the destination follows the shift kind, so the stored value is
				// treated as unsigned after lsr and as signed after asr.
				if ("lsr".equals(cmd)) {
					dest.setUnsigned();
				} else if ("asr".equals(cmd)) {
					dest.setSigned();
				}
				// Old destination value first, second operand second; for shifts that second
				// argument is the count.
				result = buildAluExpression(cmd, size, size_orig, source, operand);
				result.setSize(size_orig);
				
				emitStore(code, result, dest, size_orig, size_orig);
				// Calculate flags
				if (calc_flags) {
					// The flag helper receives the snapshots tmpsrc0 and tmpsrc1, not the
					// expressions that the store may have overwritten.
					emitShiftRotateFlags(line, code, cmd, size, tmpsrc0, tmpsrc1, result);
				}
			} else if ("bra".equals(cmd) || "jmp".equals(cmd)) {
				assert line.operands.length == 1;
				// No code is emitted; the jump is recorded with a null condition toward the block
				// named by operand 0.
				jumps.add(new BlockJump(null, blockNumber(line, 0)));				
			} else if ("jmp2".equals(cmd)) {
				// Indexed jump through the register named by operand 0, read as a word.
				emitJumpTable(jumps, line, operandParser.register(line.operands[0], 2));
			} else if ("b".equals(cmd)) {
				assert line.operands.length == 1;
				String cond = operandParser.condition(line);
				// The condition suffix of the mnemonic becomes a boolean expression over the
				// flags; the jump is taken when it holds.
				Expression2 cond_expr = flagCondition(cond);
				jumps.add(new BlockJump(cond_expr, blockNumber(line, 0)));
			} else if ("s".equals(cmd)) {
				assert line.operands.length == 1;
				String cond = operandParser.condition(line);
				Expression2 cond_expr;
				Expression2 dest;
				// st and sf store a fixed 255 or 0; every other condition stores 255 when the flag
				// expression holds and 0 otherwise.
				if ("f".equals(cond) || "t".equals(cond)) {
					dest = operandParser.parse(line.operands[0], AccessKind2.WRITE, 1);
					Expression2 res = OperandFactory.constant("t".equals(cond) ? 255 : 0, 1); 
					emitStore(code, res, dest, 1, 1);
				} else {
					cond_expr = flagCondition(cond);
					dest = operandParser.parse(line.operands[0], AccessKind2.WRITE, 1);
					IntConst t = OperandFactory.constant(255, 1);
					IntConst f = OperandFactory.constant(0, 1);
					emitStore(code, new Ternary(cond_expr, t, f), dest, 1, 1);
				}
			} else if ("libcall".equals(cmd)) {
				// Operand 1 names the library routine; its signature is looked up, or an external
				// one is made for it.
				emitCallWithAddress(code, asm.getSignatureOrExternal(line.operands[1], true), null);
			} else if ("cmp".equals(cmd)) {
				assert line.operands.length == 2;
				// cmp.w d0,d1 computes d1 - d0: source is operand 1, and operand 0 is negated and
				// added. The result feeds only the flags and is never stored.
				Expression2 source = operandParser.parse(line.operands[1], AccessKind2.READ, size_orig);
				Expression2 dest = operandParser.parse(line.operands[0], AccessKind2.READ, size);
				if (size_orig == size) {
					source.setSize(size);
				} else {
					dest.setSize(size);
					dest = new SignExtend(dest);
					dest.setSize(size_orig);
					dest.annotate(null, line.toString());
				}
				if (!(dest instanceof Register)) {
					dest.setSize(size_orig);
				}
				Expression2 neg = new NegExpr(dest);
				neg.setSize(size_orig);
				Expression2 result = new AddNode(source, neg);
				result.setSize(size_orig);
				neg.associate(result);
				if (calc_flags) {
					// carry is false, so x keeps its value; only n, z, v and c change.
					emitSubFlags(code, size, source, dest, result, false, false);
					emitFlagsCmp(code, source, dest, "");
				}
			} else if ("btst".equals(cmd)) {
				operandParser.isDataRegister(line.operands[0]);
				boolean operand_reg = operandParser.isDataRegister(line.operands[1]);
				IntConst mask;
				// The bit number is ANDed with the mask before the test. With a data-register
				// destination the mask is 31, so a bit number of 33 tests bit 1; any other
				// destination is read as a byte and masked with 127.
				if (operand_reg) { // destination data register
					assert size == 4;
					mask = OperandFactory.constant(31, size);
				} else {
					size = 1;
					mask = OperandFactory.constant(127, size);
				}
				Expression2 source = operandParser.parse(line.operands[0], AccessKind2.READ, size);
				Expression2 dest = operandParser.parse(line.operands[1], AccessKind2.READ, size);
				Expression2 expr = new AndExpression(source, mask);
				expr.setSize(size);
				// Create z-flag expression
				Expression2 result = new BitTestExpr(expr, dest);
				result.setBoolean();
				// Set z-flag
				assert calc_flags;
				emitAssign(code, "z", result);
				// The cleanup step follows a group of flag writes here and in most other branches.
				emitCleanupFlags(code);
			} else if ("tst".equals(cmd)) {
				Expression2 dest = operandParser.parse(line.operands[0], AccessKind2.READ, size);
				Expression2 expr = OperandFactory.constant(0, size);
				assert calc_flags;
				emitClearFlags(code, "vc");
				emitNzFlags(code, dest, size);
				emitFlagsCmp(code, dest, expr, "");
			} else if ("nop".equals(cmd)) {
			} else if ("data".equals(cmd)) {
			} else if ("section".equals(cmd)) {
			} else if ("saveflags".equals(cmd)) { 
				// Assignment takes the value before the target, so despite the local names each
				// flagRegister(flag, false) is copied into flagRegister(flag, true), and each cmp_
				// register is copied into its cmp_..._shadow twin.
				for (String flag : (Set<String>) operandParser.flagNames) {
					Register shadow = operandParser.flagRegister(flag, false);
					Register normal = operandParser.flagRegister(flag, true);
					code.add(new Assignment(EffectKind.FLAG, shadow, normal));
				}
				for (String flag : (Set<String>) operandParser.cmpFlagNames()) {
					Register src = new Register("cmp_" + flag + "_shadow");
					Expression2 dest = new Register("cmp_" + flag);
					src.setBoolean();
					dest.setBoolean();
					code.add(new Assignment(EffectKind.FLAG, dest, src));
				}
			} else if ("restoreflags".equals(cmd)) {
				// The reverse of saveflags: flagRegister(flag, true) is copied back into
				// flagRegister(flag, false), and each cmp_..._shadow back into its cmp_ register.
				for (String flag : (Set<String>) operandParser.flagNames) {
					Register shadow = operandParser.flagRegister(flag, true);
					Register normal = operandParser.flagRegister(flag, false);
					code.add(new Assignment(EffectKind.FLAG, shadow, normal));
				}
				for (String flag : (Set<String>) operandParser.cmpFlagNames()) {
					Register src = new Register("cmp_" + flag);
					Expression2 dest = new Register("cmp_" + flag + "_shadow");
					src.setBoolean();
					dest.setBoolean();
					code.add(new Assignment(EffectKind.FLAG, dest, src));
				}
			} else if ("reflect".equals(cmd)) {
			} else if ("undefflags".equals(cmd)) {
				assert calc_flags;
				// All five flags become undefined at once.
				emitFlagsUndefined(code, "xnzvc");
				emitCleanupFlags(code);
			} else if ("bsr".equals(cmd) || "jsr".equals(cmd)) {
				assert line.operands.length == 1;
				String operand = line.operands[0];
				// A "(loc)" operand is a direct call to a known address. Any other target goes
				// through _obrilia_redirectCall, and its value is written to the result register.
				if (operand.endsWith("(loc)")) {
					// Example: "$4a0(loc)" gives node "$4a0", which is parsed as "0x4a0".
					String node = operand.replace("(loc)", "");
					assert node.startsWith("$");
					Address address = AddressFactory.parse("0x" + node.substring(1));
					emitCallWithAddress(code, asm.getSignature(address, false), address);
				} else {
					Expression2 op = operandParser.parse(operand, AccessKind2.READ, 4);
					// The redirected call's value lands in whatever result register the parse
					// options name, at their size.
					Register dest = operandParser.register(operandParser.resultRegisterName(), operandParser.resultRegisterSize());
					FunctionCall op2 = new FunctionCall(new Symbol("_obrilia_redirectCall"), op);
					code.add(new Assignment(EffectKind.NORMAL, op2, dest));
				}
			} else if ("push".equals(cmd)) {
				assert line.operands.length == 1;
				Expression2 source = operandParser.parse(line.operands[0], AccessKind2.READ, size);
				// a7 is parsed as an address, so the store writes to the memory it points at. The
				// stack adjustment is emitted first, so push.l stores at the new top after a7 is
				// lowered by 4.
				Expression2 dest = operandParser.parseUnsized("a7", AccessKind2.LEA);
				dest.setSize(size);
				Store store = new Store(dest, source);
				store.setVoid();
				emitAdjustStack(code, -size);
				// A null destination makes emitStore add the store as a bare effect with no target
				// register.
				emitAssign(code, store, (Expression2) null); // emit data
			} else if ("pop".equals(cmd)) {
				assert line.operands.length == 1;
				// pop reads the current top of the stack before a7 is raised by size; the order is
				// the mirror of push.
				Expression2 source = operandParser.parse("(a7)", AccessKind2.READ, size);
				Expression2 dest = operandParser.parse(line.operands[0], AccessKind2.WRITE, size);
				// Only register destinations are accepted; any other destination stops translation
				// with an IllegalArgumentException.
				if (!(dest instanceof Register)) { // we don't support stores
					throw new IllegalArgumentException();
				}
				emitAssign(code, source, dest);
				emitAdjustStack(code, size);
			} else if ("popd".equals(cmd)) {
				assert line.operands.length == 1;
				// The operand must parse to an integer constant, or the cast fails. popd raises
				// the stack pointer by it, and rlvs below lowers it by the same kind of amount.
				IntConst expr = (IntConst) operandParser.parse(line.operands[0], AccessKind2.READ, size);
				Context2.instance.checkConstant(expr);
				emitAdjustStack(code, (int) expr.getLongValue());
			} else if ("rlvs".equals(cmd)) {
				assert line.operands.length == 1;
				IntConst expr = (IntConst) operandParser.parse(line.operands[0], AccessKind2.READ, size);
				Context2.instance.checkConstant(expr);
				emitAdjustStack(code, (int) -expr.getLongValue());
			} else if ("rts".equals(cmd) || "rte".equals(cmd)) {
				// The return carries the result expression derived from the function's signature.
				Expression2 source = resultExpression(sig);
				code.add(new OperandInstruction(source));
			} else if ("dc".equals(cmd) || "ds".equals(cmd)) {
			} else if ("neg".equals(cmd) || "negx".equals(cmd) || "not".equals(cmd)) {
				assert line.operands.length == 1;
				Expression2 source = operandParser.parse(line.operands[0], AccessKind2.READ, size);
				Expression2 dest = operandParser.parse(line.operands[0], AccessKind2.WRITE, size);
				source.setSize(size);
				Expression2 result;
				if ("neg".equals(cmd)) {
					result = new NegExpr(source);
				} else if ("negx".equals(cmd)) {
					Expression2 zero = OperandFactory.constant(0, size);
					Expression2 act = new NegExpr(source);
					act.setSize(size_orig);
					Expression2 op = new BitToIntExpr(operandParser.flag("x"));
					op.setSize(size_orig);
					op = new NegExpr(op);
					op.setSize(size_orig);
					result = new AddNode(zero, act, op);
					result.setSize(size_orig);
					act.associate(result);
				} else if ("not".equals(cmd)) {
					result = new Not(source);
				} else {
					throw new RuntimeException("assertion error");
				}
				result.setSize(size);
				if (calc_flags) {
					if ("neg".equals(cmd) || "negx".equals(cmd)) {
						// Only negx uses the sticky z rule.
						emitNzFlags(code, result, size, "negx".equals(cmd));
						{
							// x and c are set when the result is not zero
							Expression2 zero = OperandFactory.constant(0, size);
							Expression2 expr = new CompareExpr("!=", result, zero);
							emitAssign(code, "xc", expr);
						}
						{
							// v is set when both the source and the result
							// have the most significant bit set
							Expression2 expr = OperandFactory.constant(signBit(size), 4);
							Expression2 s, t;
							s = new BitTestExpr(expr, source);
							s.setBoolean();
							t = new BitTestExpr(expr, result);
							t.setBoolean();
							expr = new AndExpr(s, t);
							expr.setBoolean();
							emitAssign(code, "v", expr);
						}
					} else if ("not".equals(cmd)) {
						// No x
						emitClearFlags(code, "vc");
						emitNzFlags(code, result, size);
					} else {
						throw new RuntimeException("assertion error");
					}
					emitCleanupFlags(code);
				}
				// The store follows the flags, so any flag expression that reads the destination
				// still sees its old value.
				emitStore(code, result, dest, size, size_orig);
			} else if ("ext".equals(cmd)) {
				assert line.operands.length == 1;
				// ext.w reads a byte and sign-extends it to a word; ext.l reads a word and extends
				// it to a long.
				int half_size = size / 2;
				Expression2 source = operandParser.parse(line.operands[0], AccessKind2.READ, half_size);
				Expression2 dest = operandParser.parse(line.operands[0], AccessKind2.WRITE, size);
				source.setSize(half_size);
				source.setSigned();
				Expression2 expr = new SignExtend(source);
				expr.setSize(size);
				expr.setSigned();
				expr.annotate(null, line.toString());
				if (calc_flags) {
					emitClearFlags(code, "vc");
					emitNzFlags(code, expr, size);
					emitCleanupFlags(code);
				}
				emitStore(code, expr, dest, size, size_orig);
			} else if ("divs".equals(cmd) || "divu".equals(cmd)) {
				assert line.operands.length == 2;
				// 32 / 16 bit -> 16 bit quotient and 16 bit remainder
				boolean signed = "divs".equals(cmd);
				// example 1: divs.w  d0, d1
				// example 2: divs.w  (a0), d1
				Expression2 source = operandParser.parse(line.operands[1], AccessKind2.READ, 4);
				Expression2 source2 = operandParser.parse(line.operands[0], AccessKind2.READ, 2);
				Expression2 dest = operandParser.parse(line.operands[1], AccessKind2.WRITE, 4);
				// The 16-bit divisor is widened to 32 bits first, by sign or zero extension
				// depending on divs or divu, so it can divide the 32-bit dividend.
				Expression2 e1 = signed ? new SignExtend(source2) : new UnsignedExtend(source2);
				e1.setSize(4);
				Expression2 e2 = signed ? new SignedDivide(source, e1) : new UnsignedDivide(source, e1);
				e2.setSize(4);
				Expression2 e3 = signed ? new SignedModulo(source, e1) : new UnsignedModulo(source, e1);
				e3.setSize(4);
				Expression2 e4 = new NarrowExpr(e2);
				e4.setSize(2);
				Expression2 e5 = new NarrowExpr(e3);
				e5.setSize(2);
				// The remainder is passed first and the quotient second, matching the M68k layout
				// of remainder in the upper word and quotient in the lower. Example: divu.w #3
				// with d1 = 10 leaves d1 = 0x00010003.
				Expression2 e6 = new CombineHighLowExpression(e5, e4);
				e6.setSize(4);
				// The signedness tags must agree with the divide kind, so the division and the
				// narrowing are read with the right sign.
				if ("divu".equals(cmd)) {
					source.setUnsigned();
					e1.setUnsigned();
					e4.setUnsigned();
					e5.setUnsigned();
				} else if ("divs".equals(cmd)) {
					source.setSigned();
					e1.setSigned();
					e4.setSigned();
					e5.setSigned();
				} else {
					throw new RuntimeException("assertion error");
				}
				if (calc_flags) {
					// c is always cleared; n, z and v are left undefined rather than modelled.
					emitClearFlags(code, "c");
					emitFlagsUndefined(code, "nzv");
					emitCleanupFlags(code);
				}
				emitStore(code, e6, dest, 4, 4);
			} else if ("muls".equals(cmd) || "mulu".equals(cmd)) {
				assert line.operands.length == 2;
				boolean signed = "muls".equals(cmd);
				Expression2 s1 = operandParser.parse(line.operands[0], AccessKind2.READ, 4);
				s1.setSize(4);
				Expression2 s2 = operandParser.parse(line.operands[1], AccessKind2.READ, 4);
				s2.setSize(4);
				// Both operands are cut to their low word and extended back to a long before
				// multiplying. Example: mulu.w with words 0xffff and 2 gives 0x1fffe, and muls.w
				// with the same words gives -2.
				Expression2 s3 = new NarrowExpr(s1);
				s3.setSize(2);
				Expression2 s4 = new NarrowExpr(s2);
				s4.setSize(2);
				Expression2 e1 = signed ? new SignExtend(s3) : new UnsignedExtend(s3);
				Expression2 e2 = signed ? new SignExtend(s4) : new UnsignedExtend(s4);
				e1.setSize(4);
				e2.setSize(4);
				Expression2 dest = operandParser.parse(line.operands[1], AccessKind2.WRITE, 4);
				dest.setSize(4);
				Expression2 result = signed ? new SignedMultiply(e1, e2) : new UnsignedMultiply(e1, e2);
				result.setSize(4);
				if (signed) {
					s3.setSigned();
					s4.setSigned();
					e1.setSigned();
					e2.setSigned();
					result.setSigned();
					dest.setSigned();
				} else {
					s3.setUnsigned();
					s4.setUnsigned();
					e1.setUnsigned();
					e2.setUnsigned();
					result.setUnsigned();
					dest.setUnsigned();
				}
				if (calc_flags) {
					emitClearFlags(code, "c");
					emitFlagsUndefined(code, "nzv");
					emitCleanupFlags(code);
				}
				emitStore(code, result, dest, 4, 4);
			} else if ("macro".equals(cmd)) {
				// Operands before the first "_"-prefixed one are parameters, and those after it
				// form the body. For "d0","_foo","a0" that gives params [d0], the name "_foo"
				// (looked up as "foo") and body [a0]; a second "_" operand trips the assertion.
				List<String> params = new ArrayList<String>();
				String macro_name = null;
				List<String> body = new ArrayList<String>();
				for (String col : line.operands) {
					if (col.startsWith("_")) {
						assert macro_name == null;
						macro_name = col;
						continue;
					}
					if (macro_name == null) {
						params.add(col);
					} else {
						body.add(col);
					}
				}
				assert macro_name != null : "Bad synatx in " + line;
				emitCall(code, layout.lookup(macro_name.substring(1)), body, params);				
				assert calc_flags;
			} else if ("terminated".equals(cmd)) {
				// The program ends here (RuleT: Linux exit); the function returns nothing after it.
				VoidExpression none = new VoidExpression();
				none.setVoidSize();
				code.add(new OperandInstruction(none));
			} else if ("unknown".equals(cmd)) {
				// The unknown line is kept as a label holding its own text. The fallback below
				// does the same, and also asserts when assertions are on.
				code.add(new LabelInstruction(original_line));
			} else {
				code.add(new LabelInstruction(original_line));
				assert false : "unknown command " + line;
			}
			line.operands = original_operands;
			mon.advance(1);
			// The block's instructions are appended in emission order, so address updates, flag
			// writes and stores keep their order.
			items.addAll(code.instructions());
		}
		mon.finish();
	}

	/**
	 * Sets pc to the line's own address before any operand is parsed, so pc-relative operands have
	 * a base. The test is a plain substring match on the line text.
	 */
	private void emitAddressing(BlockBuilder code, AsmLine line) {
		if (!line.text().contains("pc")) return;
		Register pc = operandParser.register("pc", 4);
		RegisterRef ref = new RegisterRef(line.getAddress());
		AddressExpression expr = new AddressExpression(ref);
		expr.setAddressSize();
		code.add(new Assignment(EffectKind.NORMAL, expr, pc));
	}

	/**
	 * operand is the snapshot of the old destination and shift is the snapshot of the second
	 * operand. The mnemonic prefix tests come first, so adda and suba leave the flags alone before
	 * the add and sub cases are reached.
	 */
	private void emitShiftRotateFlags(AsmLine line, BlockBuilder code,
			String cmd, int size, Expression2 operand, Expression2 shift, 
			Expression2 result) {
		if (line.mnemonic.startsWith("adda") || line.mnemonic.startsWith("suba")) {
			// Don't update flags for address register operation
		} else if (line.mnemonic.startsWith("and") || 
				line.mnemonic.startsWith("eor") || line.mnemonic.startsWith("or")) {
			emitClearFlags(code, "vc");
			emitNzFlags(code, result, size);
			emitCleanupFlags(code);
		} else if ("add".equals(cmd) || "addx".equals(cmd)) {
			emitAddFlags(code, size, operand, shift, result, "addx".equals(cmd));
			emitCleanupFlags(code);
		} else if ("sub".equals(cmd) || "subx".equals(cmd)) {
			// sub passes carry = true, so x receives the same borrow as c; the compared pair is
			// also recorded.
			emitSubFlags(code, size, operand, shift, result, true, "subx".equals(cmd));
			emitFlagsCmp(code, operand, shift, "");
		} else if ("lsl".equals(cmd) || "asl".equals(cmd)) {
			Expression2 count = shift;
			Expression2 value = operand;
			Expression2 zero = OperandFactory.constant(0, size);
			// The last bit shifted out is bit (size*8 - count), and only when count <= size*8.
			// Example: lsl.b by 3 shifts out bits 7, 6 and 5, and bit 8 - 3 = 5 is tested.
			Expression2 max = OperandFactory.constant(size * 8, size);
			Expression2 cond1 = new CompareExpr(CondCode.UNSIGNED_LESS_EQUAL, count, max);
			cond1.setBoolean();
			Expression2 expr;
			expr = new Subtract(max, count);
			expr.setSize(size);
			expr = new BitTestExpr(expr, value);
			expr.setBoolean();
			Expression2 lastOut = new AndExpr(cond1, expr);
			Expression2 set_c;
			{
				Expression2 isZero = new CompareExpr("==", count, zero);
				isZero.setBoolean();
				NotExpr notZero = new NotExpr(isZero);
				notZero.setBoolean();
				Expression2 set_x = new AndExpr(isZero,
						operandParser.flag("x"));
				set_x.setBoolean();
				set_c = new AndExpr(notZero, lastOut);
				set_c.setBoolean();
				// Set x
				emitAssign(code, "x", new OrExpr(set_x, set_c));
			}
			// Set c
			emitAssign(code, "c", set_c);
			// Set n, z
			emitNzFlags(code, result, size);
			// Set v
			emitFlagsUndefined(code, "v"); 
			emitCleanupFlags(code);
		} else if ("lsr".equals(cmd) || "asr".equals(cmd)) {
			assert line.operands.length == 2;
			Expression2 count = shift;
			Expression2 value = operand;
			Expression2 zero = OperandFactory.constant(0, size);
			Expression2 max = OperandFactory.constant(size * 8, size);
			// The last bit shifted out to the right is bit (count - 1); lsr.w by 4 tests bit 3.
			// For asr, a count above size*8 makes the term true regardless of the bit; for lsr
			// that case gives false.
			Expression2 e1 = OperandFactory.constant(-1, size);
			e1 = new AddNode(count, e1);
			e1.setSize(size);
			Expression2 e2 = new CompareExpr(CondCode.UNSIGNED_LESS_EQUAL, count, max);
			e2.setBoolean();
			if ("asr".equals(cmd)) {
				e1 = new BitTestExpr(e1, value);
				e1.setBoolean();
				e2 = new NotExpr(e2);
				e2.setBoolean();
				e1 = new OrExpr(e2, e1);
			} else {
				e1 = new BitTestExpr(e1, value);
				e1.setBoolean();
				e1 = new AndExpr(e2, e1);
			}
			Expression2 expr = new CompareExpr("!=", count, zero);
			expr.setBoolean();
			e2 = new NotExpr(expr);
			e2.setBoolean();
			e2 = new AndExpr(e2, operandParser.flag("x"));
			expr = new AndExpr(expr, e1);
			// As with left shifts, a zero count clears c and keeps x, and a nonzero count makes x
			// equal to c.
			e1 = new OrExpr(e2, expr);
			emitAssign(code, "x", e1);
			emitAssign(code, "c", expr);
			emitNzFlags(code, result, size);
			emitFlagsUndefined(code, "v");
			emitCleanupFlags(code);
		} else if ("rol".equals(cmd) || "ror".equals(cmd) || "roxl".equals(cmd) || "roxr".equals(cmd)) {
			// All flags are treated as undefined
			emitFlagsUndefined(code, "xnzvc");
			emitCleanupFlags(code);
		}
	}
	
	/**
	 * operand is the old destination value and shift is the second operand, so sub computes
	 * operand + (-shift) and subx computes operand - shift - x. The caller sets the final size of
	 * the result.
	 */
	private Expression2 buildAluExpression(String cmd, int size, int size_orig,
			Expression2 operand, Expression2 shift) {		
		Expression2 result;
		if ("add".equals(cmd)) {
			result = new AddNode(operand, shift);
		} else if ("addx".equals(cmd)) {
			Expression2 expr = new BitToIntExpr(operandParser.flag("x"));
			expr.setSize(size_orig);
			result = new AddNode(operand, shift, expr);
		} else if ("sub".equals(cmd)) {
			Expression2 neg = new NegExpr(shift);
			neg.setSize(size_orig);
			result = new AddNode(operand, neg);
			result.setSize(size_orig);
			neg.associate(result);
		} else if ("subx".equals(cmd)) {
			Expression2 neg = new NegExpr(shift);
			neg.setSize(size_orig);
			Expression2 expr = new BitToIntExpr(operandParser.flag("x"));
			expr.setSize(size_orig);
			expr = new NegExpr(expr);
			expr.setSize(size_orig);
			result = new AddNode(operand, neg, expr);
			result.setSize(size_orig);
			neg.associate(result);
		} else if ("eor".equals(cmd)) {
			result = new XorExpression(operand, shift);
		} else if ("or".equals(cmd)) {
			result = new Or(operand, shift);
		} else if ("and".equals(cmd)) {
			result = new AndExpression(operand, shift);
		} else if ("lsl".equals(cmd) || "asl".equals(cmd)) {
			result = new ShiftLeft(operand, shift);
		} else if ("lsr".equals(cmd)) {
			operand.setUnsigned();
			result = new UnsignedShiftRight(operand, shift);
			result.setSize(size);
			result.setUnsigned();
		} else if ("asr".equals(cmd)) {
			result = new ShiftRightSigned(operand, shift);
			operand.setSigned();
			shift.setSigned();
			result.setSize(size);
			result.setSigned();
		} else if ("ror".equals(cmd)) {
			result = new RotateRight(operand, shift);
		} else if ("rol".equals(cmd)) {
			result = new RotateLeft(operand, shift);
		} else if ("roxr".equals(cmd)) {
			result = new RotateRightWithCarry(operand, shift);
		} else if ("roxl".equals(cmd)) {
			result = new RotateLeftWithCarry(operand, shift);
		} else {
			throw new RuntimeException();
		}
		return result;
	}

	/**
	 * Byte example: 0x80 + 0x80 = 0x00. Both input sign bits are set and the result's is clear, so
	 * v is set by the first term and c and x by the carry terms.
	 */
	private void emitAddFlags(BlockBuilder code, int size, Expression2 a,
			Expression2 b, Expression2 result, boolean with_x) {
		emitNzFlags(code, result, size, with_x);
		IntConst mask = OperandFactory.constant(signBit(size), 4);
		Expression2 pa, pb, pr;
		pa = new BitTestExpr(mask, a);
		pb = new BitTestExpr(mask, b);
		pr = new BitTestExpr(mask, result);
		pa.setBoolean();
		pb.setBoolean();
		pr.setBoolean();
		{
			Expression2 e = new AndExpr(pa, pb, new NotExpr(pr));
			Expression2 f = new AndExpr(new NotExpr(pa), new NotExpr(pb), pr);
			Expression2 g = new OrExpr(e, f);
			emitAssign(code, "v", g);
			
			e = new AndExpr(pa, pb);
			f = new AndExpr(pb, new NotExpr(pr));
			g = new AndExpr(pa, new NotExpr(pr));
			e = new OrExpr(e, f, g);
			emitAssign(code, "cx", e);
		}
	}

	/**
	 * a is the minuend and b the subtrahend. Example: 0x80 - 0x01 = 0x7f sets v (pa, not pb, not
	 * pr), and 0x00 - 0x01 = 0xff sets c (not pa and pb). x copies c only when carry is true.
	 */
	private void emitSubFlags(BlockBuilder code, int size, Expression2 a,
			Expression2 b, Expression2 result, boolean carry, boolean with_x) {
		emitNzFlags(code, result, size, with_x);
		IntConst mask = OperandFactory.constant(signBit(size), 4);
		Expression2 pa, pb, pr;
		pa = new BitTestExpr(mask, a);
		pb = new BitTestExpr(mask, b);
		pr = new BitTestExpr(mask, result);
		pa.setBoolean();
		pb.setBoolean();
		pr.setBoolean();
		{
			Expression2 e = new AndExpr(pa, new NotExpr(pr), new NotExpr(pb));
			Expression2 f = new AndExpr(new NotExpr(pa), pr, pb);
			Expression2 g = new OrExpr(e, f);
			emitAssign(code, "v", g);
			
			e = new AndExpr(new NotExpr(pa), pb);
			f = new AndExpr(new NotExpr(pa), pr);
			g = new AndExpr(pb, pr);
			e = new OrExpr(e, f, g);
			g = e;
			emitAssign(code, "c", g);
			if (carry) {
				emitAssign(code, "x", g);
			}
		}
	}

	@Override
	protected void emitMove(BlockBuilder code, Expression2 src, Expression2 dest) {
		emitAssign(code, src, dest);
	}

	/**
	 * When both sizes are known they must be the same object; with a null destination the size
	 * comes from the source.
	 */
	protected void emitAssign(BlockBuilder code, Expression2 src,
			Expression2 dest) {
		if (src.size != null && dest != null && dest.size != null) {
			assert src.size == dest.size : "src=" + src + " dest=" + dest;
		}
		int size = dest == null ? src.size.getSize() : dest.size.getSize();
		emitStore(code, src, dest, size, size);
	}

	/**
	 * Adds delta to the hex offset of every "$off(a7)" operand. Example: "$8(a7)" with delta 4
	 * becomes "$c(a7)". Any operand containing "a7" is expected to have this exact form.
	 */
	@Override
	public void processOperand(AsmLine line, int delta) {
		if (!line.text().contains("a7")) return;
		for (int j = 0; j < line.operands.length; j++) {
			String part = line.operands[j];
			if (!part.contains("a7")) continue;
			Pattern p = Pattern.compile("^\\$([0-9a-f]+)?\\(a7\\)$");
			Matcher m = p.matcher(part);
			assert m.matches() : line;
			String offset = m.group(1);
			int result = Integer.parseInt(offset, 16) + delta;
			String repl = String.format("$%x(a7)", result);
			line.operands[j] = repl;
		}
	}

	/**
	 * Sizes must match. A size of 0 turns the value into a void expression. Address registers must
	 * receive a full long; data register writes are followed by updates that keep the other views
	 * of the register equal to the written one.
	 */
	private void emitStore(BlockBuilder code, Expression2 src,
			Expression2 dest, int src_size, int dest_size) {
		assert dest_size == src_size;
		if (dest_size > 0) {
			src.setSize(dest_size);
		} else {
			src.setVoid();
		}
		if (dest == null || (dest instanceof Register)) {
			Register reg = (Register) dest;
			if (dest != null) {
				dest.setSize(src_size);
				code.add(new Assignment(EffectKind.NORMAL, src, reg));
				if (operandParser.isAddressReg(reg)) {
					assert src_size == 4;
				} else if (operandParser.isDataReg(reg)) {
					// move.b into d0 writes the byte view and then merges it into the word and
					// long views; a word write narrows to the byte view and merges into the long.
					if (src_size == 1) {
						// Move byte into the word and the long
						emitByteInsert(code, reg, 1, 2);
						emitByteInsert(code, reg, 1, 4);
					} else if (src_size == 2) {
						// Move word into a long
						emitByteExtract(code, reg, 2, 1);
						emitByteInsert(code, reg, 2, 4);
					} else if (src_size == 4) {
						// Update the word and byte views of a long
						emitByteExtract(code, reg, 4, 2);
						emitByteExtract(code, reg, 4, 1);
					} else {
						throw new RuntimeException("assertion error");
					}
				}
			} else {
				code.add(new Assignment(EffectKind.NORMAL, src, null));
			}
		} else if (dest instanceof StoreUnknown) {
			// Memory destinations are turned into a store built from the value and emitted as an
			// effect with no target register.
			Store store = storeValue(src, (StoreUnknown) dest);
			code.add(new Assignment(EffectKind.NORMAL, store, null));
		} else {
			assert false : dest + " = " + src;
		}
	}

	/**
	 * Writes the low to bytes of the from-sized view into the to-sized view; after a long write
	 * the word and byte views are refreshed this way.
	 */
	private void emitByteExtract(BlockBuilder code, Register dest, int from,
			int to) {
		// Narrow the register view to the smaller size
		Register expr = operandParser.subRegister(dest, from);
		Expression2 e = new NarrowExpr(expr);
		e.setSize(to);
		expr = operandParser.subRegister(dest, to);
		code.add(new Assignment(EffectKind.NORMAL, e, expr));
	}

	/**
	 * Keeps the upper bytes of the wider view and replaces its low bytes. For from 1 and to 2 this
	 * computes (word & 0xff00) | widen(byte); to_byte and whole name the same view.
	 */
	private void emitByteInsert(BlockBuilder code, Register dest, int from, int to) {
		// Move from-byte into a to-byte
		Register from_byte = operandParser.subRegister(dest, from);
		Register to_byte = operandParser.subRegister(dest, to);
		Register whole = operandParser.subRegister(dest, to);
		Expression2 expr = new AndExpression(to_byte, maskForSize(to, from, to));
		expr.setSize(to);
		
		Expression2 e = new WidenExpression(from_byte);
		e.setSize(to);

		expr = new Or(expr, e);
		expr.setSize(to);
		
		code.add(new Assignment(EffectKind.NORMAL, expr, whole));
	}
	
	/**
	 * "(a0)+" in move.w becomes aorig0 = a0, then a0 = a0 + 2, and the operand is rewritten to
	 * "(aorig0)", so the access uses the address as it was before the increment. The temps are
	 * numbered per line, at most two may be expanded, and each expanded register must appear only
	 * once in the original operands.
	 */
	private void expandPostIncrement(AsmLine line, int size, BlockBuilder code) {
		int off = platform.addressSize();
		List<String> expanded = new ArrayList<String>();
		boolean changed = false;
		String[] orig = null;
		for (int j = 0; j < line.operands.length; j++) {
			String part = line.operands[j];
			if (!part.endsWith("+")) continue;
			if (orig == null) {
				orig = Arrays.copyOf(line.operands, line.operands.length);
			}
			assert part.startsWith("(");
			assert part.endsWith(")+");
			String reg = part.substring(1, part.length() - 2);
			String temp_name = "aorig" + expanded.size();
			Register temp_reg = operandParser.register(temp_name, off);
			Register orig_reg = operandParser.register(reg, off);
			emitStore(code, orig_reg, temp_reg, off, off);
			IntConst offset = OperandFactory.constant(size);
			Expression2 expr = new AddNode(orig_reg, offset);
			expr.setAddressSize();
			// Increase orig_reg
			emitStore(code, expr, orig_reg, off, off);
			expanded.add(reg);
			
			// Replace operand with replaced value
			line.operands[j] = '(' + temp_name + ')';
			changed = true;
		}
		if (!changed) return;
		assert expanded.size() <= 2;
		String s = Arrays.toString(orig);
		for (String reg : expanded) {
			assert StringUtil2.countOccurrences(s, reg) == 1;
		}
		// The line is reset and reclassified so that its analysis matches the rewritten operands.
		line.reset();
		processLine(line, false);
	}


	/**
	 * "-(a7)" in move.l becomes a7 = a7 - 4 emitted before the access, and the operand is
	 * rewritten to "(a7)". The line is then reset and reclassified, as with post-increment.
	 */
	private void expandPreDecrement(AsmLine line, int size, BlockBuilder code) {
		int off = platform.addressSize();
		boolean changed = false;
		for (int j = 0; j < line.operands.length; j++) {
			String part = line.operands[j];
			if (!part.startsWith("-(")) continue;
			assert part.startsWith("-(");
			assert part.endsWith(")");
			String reg = part.substring(2, part.length() - 1);
			IntConst offset = OperandFactory.constant(size);
			Expression2 expr = new Subtract(operandParser.register(reg, off), offset);
			expr.setAddressSize();
			// Decrease the register before the access
			emitStore(code, expr, operandParser.register(reg, off), off, off);
			
			// Replace operand with replaced value
			line.operands[j] = '(' + reg + ')';
			changed = true;
		}
		if (!changed) return;
		line.reset();
		processLine(line, false);
	}
		
	@Override
	public LinePreprocessor createPreprocessor(BinaryReader parent) {
		// Lines pass through M68kOptimizer, which gets the registers, this parser and the options.
		return new M68kOptimizer(registers, this, parent, options);
	}
	
	@Override
	public Expression2 stackSlotValue(int slot) {
		Register l = operandParser.register("a7", 4);
		IntConst offset = OperandFactory.constant(4 * slot, 4);
		Expression2 y = new AddNode(l, offset);
		y.setSize(4);
		Expression2 result = new Load(y);
		result.setSize(4);
		return result;
	}
	
	@Override
	public Register getStackPointer() {
		return operandParser.register("a7", 4);
	}

	@Override
	public Rewriter createRewriter(ProcedureContext ctx) {
		SizedRegisterReplacer replacer = 
				new SizedRegisterReplacer(ctx);
		return new SelectiveRewriter(false, false, new ExprRewriter(replacer));
	}
	
	@Override
	public void processLine(AsmLine line, boolean last) {
		InstructionKind kind;
		int curArg = 0;
		int argCount = 0;
		List<OperandLocation> reads = null;
		
		String cmd = operandParser.command(line);
		if ("bra".equals(cmd) || "jmp".equals(cmd) || "jmp2".equals(cmd)) { // unconditional jump
			if ("jmp2".equals(cmd)) {
				kind = InstructionKind.IndexedJump;
				curArg = 1;
				argCount = line.operands.length - 1;
			} else {
				assert line.operands.length == 1 : line;
				kind = InstructionKind.UncondJump;
				curArg = 0;
				argCount = 1;
			}
		} else if ("b".equals(cmd) || "db".equals(cmd)) { // conditional jump, deferred conditional jump
			kind = InstructionKind.CondJump;
			if ("b".equals(cmd)) {
				assert line.operands.length == 1;
				curArg = 0;
				argCount = 1;
			} else if ("db".equals(cmd)) {
				curArg = 1;
				argCount = 1;
			} else {
				throw new RuntimeException("assertion error");
			}
		} else if ("jsr".equals(cmd) || "bsr".equals(cmd)) {
			if (line.operands[0].contains("(loc)")) {
				kind = InstructionKind.Call;
			} else {
				kind = InstructionKind.IndirectCall;
			}
			assert line.operands.length == 1;
			curArg = 0;
			argCount = 1;
		} else if ("rte".equals(cmd) || "rts".equals(cmd) || "rtr".equals(cmd)) {
			kind = InstructionKind.Return;
		} else if ("nop".equals(cmd)) {
			kind = InstructionKind.Nop;
		} else if ("reflect".equals(cmd)) {
			kind = InstructionKind.Reflect;
		} else if ("unknown".equals(cmd)) {
			kind = InstructionKind.Unknown;
		} else if ("data".equals(cmd)) {
			kind = InstructionKind.Data;
		} else if ("section".equals(cmd)) {
			kind = InstructionKind.NonCodeSection;
		} else if ("terminated".equals(cmd)) {
			kind = InstructionKind.Terminated;
		} else {
			reads = collectOperandAccesses(line);
			kind = InstructionKind.Normal;
		}
		// One slot per operand; a slot stays null unless its operand is a "$hex(loc)" reference.
		// Targets in registers or in the frame stay null, and any other target form is allowed
		// only for an unconditional jump.
		Address[] targets = new Address[line.operands.length];
		if (argCount > 0) {
			for (int i = curArg; i < curArg + argCount; i++) {
				String text = line.operands[i];
				if (indirectRegPattern.matcher(text).matches()) {
					// Target in a register
				} else if (framePointerPattern.matcher(text).matches()) {
					// Target in the function frame
				} else if (localVarPattern.matcher(text).matches()) {
					// Target at a known location
					Address addr = AddressFactory.parse(text.replace("(loc)", "").substring(1));
					targets[i] = addr;
				} else {
					assert kind == InstructionKind.UncondJump : line;
				}
			}
		}
		line.setAnalysis(kind, targets, reads);
	}
	
	/**
	 * Lists, by operand index, what each command reads, writes or takes the address of. Commands
	 * not listed give an empty result.
	 */
	private List<OperandLocation> collectOperandAccesses(AsmLine line) {
		String cmd = operandParser.command(line);
		List<Integer> reads = new ArrayList<Integer>();
		List<Integer> writes = new ArrayList<Integer>();
		List<Integer> references = new ArrayList<Integer>();
		if ("move".equals(cmd) || "movec".equals(cmd)) {
			assert line.operands.length == 2;
			reads.add(0);
			writes.add(1);
		} else if ("lea".equals(cmd)) {
			assert line.operands.length == 2;
			references.add(0);
			writes.add(1);
		} else if ("lsl".equals(cmd) || "lsr".equals(cmd) || "asl".equals(cmd) || "asr".equals(cmd) ||
				"rol".equals(cmd) || "ror".equals(cmd) || "roxl".equals(cmd) || "roxr".equals(cmd) ||
				"add".equals(cmd) || "sub".equals(cmd) || "addx".equals(cmd) || "subx".equals(cmd) ||
				"eor".equals(cmd) || "and".equals(cmd) || "or".equals(cmd)) {
			assert line.operands.length == 2;
			reads.add(0);
			reads.add(1);
			writes.add(1);
		} else if ("s".equals(cmd)) {
			assert line.operands.length == 1;
			writes.add(0);
		} else if ("cmp".equals(cmd)) {
			assert line.operands.length == 2;
			reads.add(0);
			reads.add(1);
		} else if ("btst".equals(cmd)) {
			assert line.operands.length == 2;
			reads.add(0);
			reads.add(1);
		} else if ("tst".equals(cmd)) {
			assert line.operands.length == 1;
			reads.add(0);
		} else if ("push".equals(cmd)) { // stores on stack
			assert line.operands.length == 1;
			reads.add(0);
		} else if ("pop".equals(cmd)) { // store values from stack
			assert line.operands.length == 1;
			writes.add(0);
		} else if ("neg".equals(cmd) || "negx".equals(cmd) || "not".equals(cmd)) {
			assert line.operands.length == 1;
			reads.add(0);
			writes.add(0);
		} else if ("ext".equals(cmd)) {
			assert line.operands.length == 1;
			reads.add(0);
			writes.add(0);
		} else if ("divs".equals(cmd) || "divu".equals(cmd)) {
			assert line.operands.length == 2;
			reads.add(0);
			writes.add(0);
			writes.add(1);
		} else if ("muls".equals(cmd) || "mulu".equals(cmd)) {
			assert line.operands.length == 2;
			reads.add(0);
			writes.add(0);
			writes.add(1);
		}
		
		List<OperandLocation> data = new ArrayList<OperandLocation>();
		addOperandLocations(data, AccessKind.READ, reads, line);
		addOperandLocations(data, AccessKind.WRITE, writes, line);
		addOperandLocations(data, AccessKind.ADDRESS_TAKEN, references, line);
		return data;
	}

	/**
	 * Only operands holding a "$hex(loc)" reference produce an entry. An immediate such as
	 * "#$10(loc)" uses the address as a value, so it is recorded as address taken; any other
	 * matching operand must consist of the reference alone.
	 */
	private void addOperandLocations(List<OperandLocation> data,
			AccessKind kind, List<Integer> reads, AsmLine line) {
		for (int ref : reads) {
			String operand = line.operands[ref];
			Matcher m = localOperandPattern.matcher(operand);
			if (m.matches()) {
				String identifier = m.group(1);
				if (operand.startsWith("#")) {
					assert kind == AccessKind.READ;
					kind = AccessKind.ADDRESS_TAKEN;
				} else {
					assert operand.equals(identifier);
				}
				Address addr = AddressFactory.parse(identifier.replace("(loc)", "").substring(1));
				data.add(new OperandLocation(addr, kind));
			}
		}
	}

	@Override
	public Collection getFlagNames() {
		List<Assignment> result = new ArrayList<Assignment>();
		for (int d = 0; d < 8; d++) {
			result.add(0, new Assignment(EffectKind.NORMAL, new InitialValue("initial_value_of_d" + d + "b"), operandParser.register("d" + d, 1)));
			result.add(0, new Assignment(EffectKind.NORMAL, new InitialValue("initial_value_of_d" + d + "w"), operandParser.register("d" + d, 2)));
			result.add(0, new Assignment(EffectKind.NORMAL, new InitialValue("initial_value_of_d" + d + "l"), operandParser.register("d" + d, 4)));
		}
		for (int a = 0; a < 7; a++) {
			result.add(0, new Assignment(EffectKind.NORMAL, new InitialValue("initial_value_of_a" + a + "l"), operandParser.register("a" + a, 4)));
		}
		result.add(0, new Assignment(EffectKind.NORMAL, new InitialValue("initial_value_of_sp"), operandParser.register("a7", 4)));
		return result;
	}

	@Override
	public void emitAssignment(BlockBuilder code, Expression2 src, Register dest) {
		emitAssign(code, src, (Expression2) dest);
	}

	@Override
	public void emitCleanup() {
	}

	@Override
	public void initialize() {
		// Registers five builtins in the same layout that macro lookups in emitFunction use.
		BuiltinRegistry b = layout;
		b.addBuiltin("void deferredLibraryCall(d4 addr, d4 base){fixed}");
		b.addBuiltin("void memcpy(d1 *dest,d1 *src, u4 n){fixed}");
		b.addBuiltin("void strcpy(d1 *dest, d1* src){fixed}");
		b.addBuiltin("{u4 len} strlen(d1 *s){fixed}");
		b.addBuiltin("{d4 result} redirectCall(d4 funcPtr){fixed}");
	}

	/**
	 * Returns a mask keeping the bytes of a size_detail-wide view above the low size bytes: 0xff00
	 * for a byte in a word, 0xffffff00 for a byte in a long and 0xffff0000 for a word in a long.
	 * The last two are negative int literals and widen with high bits set; the constant then takes
	 * size_orig bytes, and any other size pair throws.
	 */
	public static IntConst maskForSize(int size_detail, int size, int size_orig)
	{
		long l;
		if (size == 2) {
			if (size_detail != 4) {
				throw new RuntimeException();
			}
			l = 0xffff0000;
		} else if (size == 1) {
			if (size_detail == 4) {
				l = 0xffffff00;
			} else if (size_detail == 2) {
				l = 0xff00;
			} else {
				throw new RuntimeException();
			}
		} else {
			throw new RuntimeException();
		}
		return OperandFactory.constant(l, size_orig);
	}

}
