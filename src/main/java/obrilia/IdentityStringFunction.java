/*
 * Guava Function returning its argument cast to String; non-String input throws
 * ClassCastException.
 */
package obrilia;

import com.google.common.base.Function;

import javax.annotation.Nullable;

final class IdentityStringFunction implements Function {
  public String identity(@Nullable String input) {
    return input;
  }

  @Override
  public Object apply(Object item) {
    return identity((String) item);
  }
}
