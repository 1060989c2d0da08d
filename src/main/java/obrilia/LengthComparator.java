/*
 * Orders TypeAlias entries by cName length, longest first: 'unsigned int' (12) sorts before 'int'
 * (3), and equal lengths compare as 0.
 */
package obrilia;

import java.util.Comparator;

final class LengthComparator implements Comparator
{
  public int compareByLength(final TypeAlias o1, final TypeAlias o2)
  {
    final int n1=o1.cName.length();
    final int n2=o2.cName.length();
    
    if(n1<n2)
      return +1;
    if(n1>n2)
      return -1;
    return 0;
  }
  
  @Override
  public int compare(final Object o1, final Object o2)
  {
    return compareByLength((TypeAlias)o1,(TypeAlias)o2);
  }
}
