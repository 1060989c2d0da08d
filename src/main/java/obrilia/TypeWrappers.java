/*
 * Builds pointer and array types around a base type by repeated wrapping.
 */
package obrilia;

import java.util.Iterator;
import java.util.List;

public class TypeWrappers
{
  public static Type wrapPointers(Type parseType, final int d)
  {
    // Wraps d times, so d = 2 gives a pointer to a pointer to T, and d = 0 returns the type
    // unchanged.
    for(int i=0;i<d;i++)
      parseType=new PointerType(parseType);
    return parseType;
  }

  public static Type wrapArrays(Type parseType, final List dims)
  {
    // The first dimension becomes the innermost array: dims [2, 3] give ArrayType(ArrayType(T, 2),
    // 3).
    for(final Iterator i=dims.iterator();i.hasNext();)
    {
      final int d=(Integer)i.next();
      parseType=new ArrayType(parseType,d);
    }
    return parseType;
  }
}
