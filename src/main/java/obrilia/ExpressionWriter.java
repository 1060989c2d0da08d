package obrilia;

/**
 * Prints an expression tree. Without the infix flag every node prints as NAME(args) and every leaf
 * by its display name, the form of
 * ExpressionPrinter; with it, operators print C-like (a + b, *p, x == 1) and the other nodes as
 * calls. primitiveTypes adds the primitive size after each leaf, verboseTypes the type the
 * analysis found after each node that has one.
 */
public final class ExpressionWriter implements Formatter {

  /** Stands for "no enclosing operator": nothing needs parentheses there. */
  private static final int TOP = Integer.MAX_VALUE;

  private final boolean infix;
  private final boolean primitiveTypes;
  private final boolean verboseTypes;

  public ExpressionWriter(boolean infix, boolean primitiveTypes, boolean verboseTypes) {
    this.infix = infix;
    this.primitiveTypes = primitiveTypes;
    this.verboseTypes = verboseTypes;
  }

  public ExpressionWriter(PrinterOptions options) {
    this(options.infix, options.primitiveTypes, options.verboseTypes);
  }

  public String format(Expression2 exp) {
    final StringBuilder buf = new StringBuilder(100);
    append(exp, TOP, buf);
    return buf.toString();
  }

  private void append(Expression2 e, int outerPrecedence, StringBuilder buf) {
    // Anything that is not an Atom is handled as a CompositeExpr.
    if (e instanceof Atom) {
      buf.append(infix ? ((Atom) e).getText() : ((Atom) e).getDisplayName());
      if (primitiveTypes && e.size != null) {
        buf.append(':').append(e.size);
      }
    } else {
      appendComposite((CompositeExpr) e, outerPrecedence, buf);
    }
    // The type comment follows any node, leaf or composite.
    if (verboseTypes && Context2.instance.hasType(e)) {
      buf.append("/*").append(Context2.instance.getType(e)).append("*/");
    }
  }

  private void appendComposite(CompositeExpr e, int outerPrecedence, StringBuilder buf) {
    final OpInfo opInfo = (OpInfo) OpInfo.opsByClass.get(e.getClass());
    final String name = opInfo != null ? opInfo.name : e.getKindName();
    if (infix && e instanceof CompareExpr) {
      CondCode op = ((CompareExpr) e).getOperator();
      // A lower number binds tighter: == and != at 9, ordering at 8, as in C.
      int precedence = op == CondCode.EQUAL || op == CondCode.NOT_EQUAL ? 9 : 8;
      // Children 0 and 2 are the operands and child 1 is the operator atom, so step 2 skips it.
      appendOperator(e, precedence, " " + ((Atom) e.getChild(1)).getText() + " ", outerPrecedence, buf, 0, 2);
    } else if (infix && e instanceof Load) {
      appendUnary(e, 3, "*", outerPrecedence, buf);
    } else if (infix && e instanceof FunctionCall) {
      // The callee is printed at 1, so any operator callee is bracketed, as in "(*p)(x)".
      append(e.getChild(0), 1, buf);
      appendArgs(e, 1, buf);
    } else if (infix && opInfo != null && opInfo.precedence > 0 && !opInfo.symbol.isEmpty()) {
      if (e.childCount() == 1) {
        appendUnary(e, opInfo.precedence, opInfo.symbol, outerPrecedence, buf);
      } else {
        appendOperator(e, opInfo.precedence, " " + opInfo.symbol + " ", outerPrecedence, buf, 0, 1);
      }
    } else {
      buf.append(infix ? name.toLowerCase() : name);
      appendArgs(e, 0, buf);
    }
  }

  /**
   * The children from first on, each step apart, joined by the symbol.
   */
  private void appendOperator(CompositeExpr e, int precedence, String symbol, int outerPrecedence, StringBuilder buf, int first, int step) {
    // >= brackets a child of equal precedence: "a - (b - c)", and "(a + b) + c" as well.
    final boolean parens = precedence >= outerPrecedence;
    if (parens) buf.append('(');
    for (int i = first; i < e.childCount(); i += step) {
      if (i > first) buf.append(symbol);
      append(e.getChild(i), precedence, buf);
    }
    if (parens) buf.append(')');
  }

  private void appendUnary(CompositeExpr e, int precedence, String symbol, int outerPrecedence, StringBuilder buf) {
    // > lets equal unaries stack without brackets: a load of a load prints "**p".
    final boolean parens = precedence > outerPrecedence;
    if (parens) buf.append('(');
    buf.append(symbol);
    append(e.getChild(0), precedence, buf);
    if (parens) buf.append(')');
  }

  private void appendArgs(CompositeExpr e, int first, StringBuilder buf) {
    buf.append('(');
    for (int i = first; i < e.childCount(); i++) {
      if (i > first) buf.append(", ");
      // Arguments reset to TOP and so never get outer brackets.
      append(e.getChild(i), TOP, buf);
    }
    buf.append(')');
  }
}
