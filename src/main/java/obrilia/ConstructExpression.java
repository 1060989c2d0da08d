/*
 * Expression node built from at least two named field expressions, with children of mixed kinds.
 * Both constructors pass their fields through validateNamed. That check asserts each child is a
 * NamedExp only when assertions are enabled; otherwise any Expression2 is accepted unchecked. The
 * varargs constructor copies the array into a fresh ArrayList before delegating. simplifyImpl
 * returns the node unchanged.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ConstructExpression extends CompositeExpr {

  public ConstructExpression(Collection namedFields) {
    super(validateNamed(namedFields));
    register();
  }

  public ConstructExpression(NamedExp... namedFields) {
    this(rebuild(FileUtils.listOf(namedFields)));
  }

  private static Collection rebuild(List namedFields) {
    ArrayList collection = new ArrayList();
    for (NamedExp n : (List<NamedExp>) namedFields) collection.add(n);
    return collection;
  }

  private static Collection validateNamed(Collection namedFields) {
    for (Expression2 expr : (Collection<Expression2>) namedFields) {
      assert expr instanceof NamedExp
          : "The expression " + expr + " is not a NamedExpression but " + expr.getClass().getName();
    }
    return namedFields;
  }

  @Override
  public ArityKind arity() {
    return ArityKind.AT_LEAST_TWO;
  }

  @Override
  public ChildrenKind getChildrenKind() {
    return ChildrenKind.MIXED;
  }

  @Override
  public String getKindName() {
    return "CONSTRUCT";
  }

  @Override
  protected Expression2 simplifyImpl(List newChildren) {
    return this;
  }
}
