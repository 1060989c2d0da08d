/*
 * Renders an expression tree as one line. Leaves are formatted by their concrete type, and
 * composite nodes print as the OpInfo name registered for their class, followed by their
 * children's text in parentheses separated by commas. appendExpr recurses through appendCall and
 * passes down the enclosing operator's precedence. When the type solver level property is above
 * zero, every node is prefixed with its label from Context2.
 */
package obrilia;

/**
 * Formats expressions into a one-line textual form.
 */
public final class ExpressionPrinter {

  /**
   * Print the given expression into one line.
   */
  public String format(final Expression2 expr) {
    final StringBuilder buf = new StringBuilder(100);
    // -1 marks the root as having no enclosing operator.
    appendExpr(expr, -1, buf);
    return buf.toString();
  }

  /**
   * Also called to append a child.
   *
   * @param expr
   * @param outerPrecedence
   * @param buffer
   */
  private void appendExpr(final Expression2 expr, final int outerPrecedence, final StringBuilder buffer) {
    if (SystemProperties.getLevel(SystemProperties.KEY_TYPE_SOLVER_LEVEL) > 0)
      buffer.append(Context2.instance.getLabel(expr));

    if (expr instanceof Atom) {
      buffer.append(formatLeaf((Atom) expr));
    }
    else {
      // Lookup is by exact runtime class, so a composite class without its own OpInfo entry yields
      // null and fails the assert when assertions are enabled.
      final OpInfo opInfo = (OpInfo) OpInfo.opsByClass.get(expr.getClass());
      assert opInfo != null;
      appendCall((CompositeExpr) expr, outerPrecedence, buffer, opInfo);
    }
  }

  /**
   * The instanceof tests run in order and the first match wins; an unlisted leaf type throws
   * RuntimeException. For example IntConst 5 prints INT(5) and Argument 2 prints ADDR-OF-ARG(2).
   */
  private String formatLeaf(final Atom expr) {
    if (expr instanceof AllExpression) {
      return "EXP-ALL()";
    }
    else if (expr instanceof CompareOpConst) {
      return ((CompareOpConst) expr).getDisplayName();
    }
    else if (expr instanceof DummyExpr) {
      return "EXP-DUMMY()";
    }
    else if (expr instanceof Symbol) {
      return quote(((Symbol) expr).getName2());
    }
    else if (expr instanceof RegisterRef) {
      return ((RegisterRef) expr).getRegister().toString();
    }
    else if (expr instanceof NameExp) {
      return quote(((NameExp) expr).getName3());
    }
    else if (expr instanceof IntConst) {
      final IntConst cst = (IntConst) expr;
      return "INT(" + cst.getLongValue() + ')';
    }
    else if (expr instanceof Argument) {
      final Argument arg = (Argument) expr;
      return "ADDR-OF-ARG(" + arg.getIndex() + ')';
    }
    else if (expr instanceof Register) {
      final Register reg = (Register) expr;
      return "REGISTER(" + quote(reg.getText()) + ')';
    }
    else if (expr instanceof Variable2) {
      return quote(((Variable2) expr).getSource());
    }
    else if (expr instanceof VariableExpression) {
      final VariableExpression mem = (VariableExpression) expr;
      return "VARIABLE(" + quote(mem.getText()) + ')';
    }
    else if (expr instanceof VoidExpression) {
      return "EXP-VOID()";
    }
    else
      throw new RuntimeException("assertion error: 'unknown class " + expr.getClass() + '\'');
  }

  private void appendCall(final CompositeExpr expr, final int outerPrecedence, final StringBuilder buf, final OpInfo opInfo) {
    final StringBuilder[] childExpressions = new StringBuilder[expr.childCount()];
    final int precedence = precedenceOf(opInfo, expr);

    // Construct the children strings.
    for (int i = 0; i < childExpressions.length; i++) {
      final StringBuilder childBuf = new StringBuilder(100);
      childExpressions[i] = childBuf;
      appendExpr(expr.getArg(i), precedence, childBuf);
    }

    buf.append(opInfo.name);
    buf.append('(');

    for (int i = 0; i < childExpressions.length; i++) {
      final StringBuilder cei = childExpressions[i];
      buf.append(cei);
      if (i < childExpressions.length - 1) buf.append(", ");
    }

    buf.append(')');
  }

  /**
   * Comparisons take precedence from their condition, 9 for EQUAL and NOT_EQUAL and 8 for any
   * other; every other composite uses its OpInfo value.
   */
  private static int precedenceOf(final OpInfo opInfo, final CompositeExpr expr) {
    if (expr instanceof CompareExpr) {
      final CondCode kind = ((CompareExpr) expr).getOperator();
      if (kind == CondCode.EQUAL || kind == CondCode.NOT_EQUAL)
        return 9;
      return 8;
    }

    return opInfo.precedence;
  }

  /**
   * Wraps the name in single quotes without escaping, so a name containing a quote is printed as
   * is.
   */
  public static String quote(final String name) {
    return '\'' + name + '\'';
  }


}
