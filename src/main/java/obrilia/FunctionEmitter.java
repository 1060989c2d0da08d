package obrilia;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Writes a routine and the contained expressions and statements as C code.
 */
public class FunctionEmitter {

	protected final BlockContainer graph;
	private final AsmOwner location;
	/**
	 * Selects the "x += y", "x++" and "x--" forms in emitAssignment instead of the plain "x =
	 * expr" form.
	 */
	private final boolean useCompoundAssign;

	private final TypeDeclarationWriter declWriter;
	private final MethodDescriber typeNamer;
	protected final Formatter exprWriter;
	
	/** Indices of the blocks that have already been emitted. */
	private final Set emittedBlocks;
	
	/**
	 * The signature of the function, or null if it is unknown.
	 */
	private final MethodSignature signature;

	private final CodeWriter out;
	
	public FunctionEmitter(BlockContainer graph, AsmOwner location, CodeWriter out,
			@Nullable MethodSignature signature, PrinterOptions options) {
		this.graph = graph;
		this.location = location;
		this.out = out;
		this.useCompoundAssign = options.useCompoundAssign;
		this.signature = signature;
		// Reads the global Context2 method source, which may be null; emitFunction takes the
		// prologue path only when it is not.
		this.declWriter = new TypeDeclarationWriter(out, Context2.instance.getMethodSource());
		this.typeNamer = new MethodDescriber(Context2.instance.getMethodSource());
		this.exprWriter = new ExpressionWriter(options);
		this.emittedBlocks = new HashSet();	
	}
	
	public void emitFunction() {
		if (Context2.instance.getMethodSource() != null
				&& this.graph instanceof MethodDecompiler) {
			MethodDecompiler method = (MethodDecompiler) this.graph;
			Type argType;
			// argType stays null when the entry has no recorded type; emitPrologue then declares
			// no local argument struct.
			if (Context2.instance.hasType(method.getEntry())) {
				argType = Context2.instance.getType(method.getEntry());
			} else {
				argType = null;	
			}
			Type returnType = Context2.instance.getType(method.getReturnExpr());
			declWriter.emitPrologue(argType, returnType, method);
		} else if (signature != null) {
			// The address comment is left out when addresses are hidden.
			if (!AppPaths.current.hideAddresses) {
				out.printlnIndented(0, "// address: " + location.getAddress());
			}
			out.printlnIndented(0, "// full-signature: " + signature);
			out.printlnIndented(0, typeNamer.describeSimple(signature));
			out.printlnIndented(0, "{");
		}
		else {
			out.printlnIndented(0, "{");
		}
		
		emitBlocks();
			
		out.printlnIndented(0, "}");
		out.newLine();
		
		// Runs after all output is written, so a block that was never printed raises an exception
		// after the text has already gone to out.
		checkBlocksReferenced();
	}

	protected void checkBlocksReferenced() {
		for (BasicBlock block : (List<BasicBlock>) graph.getBlocks()) {
			if (!emittedBlocks.contains(block.index)) {
				throw new RuntimeException("The block " + block.index
						+ " is not referenced.");
			}
		}
	}
	
	protected void emitBlocks() {
		for (BasicBlock block : (List<BasicBlock>) graph.getBlocks()) {
			// Included blocks are skipped here; they are expected to be printed by the statement
			// that refers to them, or the final check fails.
			if (block.isIncluded()) {
				continue;
			}
			emitBlock(block, 1);
		}
	}

	/**
	 * @param indent
	 *            the initial indentation level; does not include the indent of
	 *            the label
	 */
	public void emitBlock(BasicBlock block, int indent) {
		emitBlockFull(block, indent, true, true);
	}
	
	/**
	 * @param indent
	 *            the initial indentation level; does not include the indent of
	 *            the label
	 * @param emitJumps whether the outgoing jumps should be emitted.
	 */
	public void emitBlockFull(BasicBlock block, int indent, boolean emitLabel, boolean emitJumps) {
		// Recorded before anything is printed, so a block counts as emitted even if it has no
		// statements or jumps.
		emittedBlocks.add(block.index);
		if (emitLabel) {
			block.emitLabel(out);
		}
		for (Statement stmt : (List<Statement>) block.statements) {
			emitStatement(stmt, indent);
		}
		// An empty included block gets a placeholder line so that its enclosing braces are not
		// left empty.
		if (block.statements.isEmpty() && block.isIncluded()) {
			out.printlnIndented(indent, "// nothing");
		}
		if (emitJumps) {
			// Jumps are printed after the statements, as the block's exit.
			for (BlockJump jump : (List<BlockJump>) block.jumps) {
				emitBranch(jump, indent);
			}
		}
	}

	public void emitBranch(BlockJump jump, int indent) {
		// With no condition this is a plain goto; for target 7 and condition c, the conditional
		// form prints "if(c) goto L7;".
		if (jump.getCondition() == null) {
			out.printlnIndented(indent, "goto L" + jump.getTarget() + ';');
		} else {
			out.printlnIndented(indent, "if(" + exprString(jump.getCondition()) + ") goto L"
					+ jump.getTarget() + ';');
		}
	}
	
	public void emitStatement(Statement stmt, int indent) {
		assert stmt != null;
		// The order of these checks matters wherever one statement class extends another; for
		// example, TaggedAssignStatement is tested before Assignment so that it gets the compound
		// form.
		if (stmt instanceof TaggedAssignStatement) {
			emitAssignment((TaggedAssignStatement) stmt, indent);
		} else if (stmt instanceof Assignment) {
			emitExprStatement((Assignment) stmt, indent);
		} else if (stmt instanceof BreakStatement) {
			emitBreak(indent);
		} else if (stmt instanceof ContinueStatement) {
			emitContinue(indent);
		} else if (stmt instanceof TailLoopBranch) {
			emitDoWhile((TailLoopBranch) stmt, indent);
		} else if (stmt instanceof ConditionalJump) {
			emitIf((ConditionalJump) stmt, indent);
		} else if (stmt instanceof LabelInstruction) {
			emitAsm((LabelInstruction) stmt, indent);
		} else if (stmt instanceof OperandInstruction) {
			emitReturn((OperandInstruction) stmt, indent);
		} else if (stmt instanceof ConditionalBranch) {
			emitWhile((ConditionalBranch) stmt, indent);
		} else if (stmt instanceof IfStatement) {
			emitFor((IfStatement) stmt, indent);
		} else if (stmt instanceof PaddingInstruction) {
			emitStackAdjust((PaddingInstruction) stmt, indent);
		} else if (stmt instanceof NopInstruction) {
			emitSetup(indent);
		} else if (stmt instanceof TearDownFramePointerStmt) {
			emitTeardown(indent);
		} else if (stmt instanceof ReferencingInstruction) {
			emitAssert((ReferencingInstruction) stmt, indent);
		} else if (stmt instanceof OpaqueInstruction) {
			emitTest((OpaqueInstruction) stmt, indent);
		} else {
			throw new RuntimeException("Unknown statement class "
					+ stmt.getClass());
		}
	}

	private void emitTeardown(int indent) {
		out.printlnIndented(indent, "TEARDOWN-FP;");		
	}

	private void emitSetup(int indent) {
		out.printlnIndented(indent, "SETUP-FP;");		
	}

	private void emitAssert(ReferencingInstruction assert1, int indent) {
		out.printlnIndented(indent, "ASSERT " + exprString(assert1.getCondition()) + ';');	
		
	}

	private void emitTest(OpaqueInstruction test, int indent) {
		out.printlnIndented(indent, "test(" + test.getLeftOperand() + ", " + test.getRightOperand() + ", " + test.isNegated() + ");");
	}

	private void emitStackAdjust(PaddingInstruction padding, int indent) {
		out.printlnIndented(indent, "STACK + " + padding.getAmount() + ';');		
	}

	private void emitWhile(ConditionalBranch loop, int indent) {
		out.printlnIndented(indent, "while(" + exprString(loop.getCondition()) + ") {");
		emitBlockAt(loop.getBlockId(), indent);
		out.printlnIndented(indent, "}");
	}
	
	private void emitFor(IfStatement loop, int indent) {
		// The condition expression is printed as the loop variable.
		String variable = exprString(loop.getCondition());
		String increment, comparison;
		// The sign of the step picks the operator. Step 2 with start 0 and limit 10 prints "for(i
		// = 0; i < 10; i+=2)", and step -3 prints "i-=3" with ">=". A step of 0 throws.
		if (loop.getStep() == 1) {
			increment = "++";
			comparison = "<";
		} else if (loop.getStep() > 0) {
			increment = "+=" + loop.getStep();
			comparison = "<";
		} else if (loop.getStep() == -1) {
			increment = "--";
			comparison = ">=";
		} else if (loop.getStep() < 0) {
			increment = "-=" + (-loop.getStep());
			comparison = ">=";
		} else {
			throw new RuntimeException();
		}
		out.printlnIndented(indent, String.format("for(%s = %d; %s %s %d; %s%s) {",
				variable, loop.getStart(), variable, comparison, loop.getLimit(),
				variable, increment
		));
		emitBlockAt(loop.getBlockId(), indent);
		out.printlnIndented(indent, "}");
	}

	private void emitReturn(OperandInstruction ret, int indent) {
		Expression2 value = ret.getValue();
		// A VoidExpression value prints a bare return with no operand.
		if (value instanceof VoidExpression) {
			out.printlnIndented(indent, "return;");
		} else {
			out.printlnIndented(indent, "return " + exprString(value) + ';');
		}
	}

	private void emitAsm(LabelInstruction label, int indent) {
		out.printlnIndented(indent, "asm(\"" + label.getText() + "\");");		
	}

	private void emitIf(ConditionalJump jump, int indent) {
		out.printlnIndented(indent, "if(" + exprString(jump.getCondition()) + ") {");
		
		// The then-block is printed one level deeper, inside the braces.
		emitBlockAt(jump.getTarget(), indent);
		boolean openBrace = true;
		if (jump.getElseTarget() != -1) {
			BasicBlock elseBlock = (BasicBlock) graph.getBlock(jump.getElseTarget());
			// An else block that holds a single conditional jump is printed as an "else if" chain.
			boolean elseIsIf = elseBlock.statements.size() == 1
					&& elseBlock.statements.get(0) instanceof ConditionalJump;
			if (elseIsIf) {
				out.printIndented(indent, "} else ");
				out.setIndent(indent);
				// Passing indent - 1 prints the else block at this if's own level, so the chained
				// if lines up with it. Its closing brace then also closes this if, which is why
				// openBrace is cleared.
				emitBlockAt(jump.getElseTarget(), indent - 1);
				openBrace = false;
			} else {
				out.printlnIndented(indent, "} else {");
				emitBlockAt(jump.getElseTarget(), indent);
			}
		}
		if (openBrace) {
			out.printlnIndented(indent, "}");
		}
	}

	private void emitDoWhile(TailLoopBranch loop, int indent) {
		out.printlnIndented(indent, "do {");
		emitBlockAt(loop.getBlockId(), indent);
		out.printlnIndented(indent, "} while(" + exprString(loop.getCondition()) + ");");
	}

	private void emitContinue(int indent) {
		out.printlnIndented(indent, "continue;");
	}
	
	private void emitBreak(int indent) {
		out.printlnIndented(indent, "break;");		
	}
	
	private void emitExprStatement(Assignment assign, int indent) {
		Expression2 value = assign.getValue();
		Register dest = assign.getDest();
		// With no destination, the value is printed as a statement and its result is discarded
		// through a (void) cast.
		if (dest == null) {
			out.printlnIndented(indent, "(void) " + exprString(value) + ';');	
		} else {
			String prefix = "";
			// With printShortTypes set, the destination's type is printed before it, or "NYA" when
			// no type is recorded.
			if (AppPaths.current.printShortTypes) {
				prefix = typeString(dest) + ' ';
			}
			out.printlnIndented(indent, prefix + exprString(dest) + " = " + exprString(value) + ';');	
		}
	}
	
	private void emitAssignment(TaggedAssignStatement assign, int indent) {
		Expression2 value = assign.getValue();
		Register dest = assign.getDest();
		assert dest != null;
		String prefix = "";
		if (AppPaths.current.printShortTypes) {
			prefix = typeString(dest)+ ' ';
		}
		if (useCompoundAssign) {
			// An AddNode with operand 1 or -1 becomes ++ or --; any other operand uses the
			// compound operator, so dest x with an AddNode operand of 5 prints "x += 5;".
			if(assign.getValue() instanceof AddNode
					&& assign.getOperand().isValue(1L)) {
				out.printlnIndented(indent, prefix + exprString(dest) + "++;");	
			} else if(assign.getValue() instanceof AddNode
					&& assign.getOperand().isValue(-1L)) {
				out.printlnIndented(indent, prefix + exprString(dest) + "--;");	
			} else {
				out.printlnIndented(indent, prefix + exprString(dest) + " "
						+ assignOperator(assign.getValue()) + " "
						+ exprString(assign.getOperand()) + ';');
			}
		} else {
			// Without compound assignment, the full value expression is printed on the right-hand
			// side.
			out.printlnIndented(indent, prefix + exprString(dest) + " = "
					+ exprString(value) + ';');
		}
	}

	private String assignOperator(Expression2 value) {
		// Maps the value node's class to a compound operator; a class without a mapping throws.
		if (value instanceof AddNode)
			return "+=";
		else if (value instanceof AssociativeOp)
			return  "*=";
		else if (value instanceof SimplifyingBinaryExpr)
			return  "/=";
		else if (value instanceof AndExpression)
			return  "&=";
		else if (value instanceof Or)
			return  "|=";
		else if (value instanceof XorExpression)
			return "^=";
		else
			throw new RuntimeException();
	}

	private String typeString(Expression2 expr) {
		// "NYA" is the text printed when Context2 has no type recorded for the expression.
		Type type = Context2.instance.getType(expr);
		if (type != null) {
			return typeNamer.describeType(type);
		} else {
			return "NYA";
		}
	}
	
	private String exprString(Expression2 expr) {
		return exprWriter.format(expr);
	}

	private void emitBlockAt(int target, int indent) {
		// Goes through emitBlock, so the target is labelled, recorded as emitted and printed one
		// level deeper.
		emitBlock((BasicBlock) graph.getBlock(target), indent + 1);
	}

	public MethodDescriber getTypeNamer() {
		return this.typeNamer;
	}

}
