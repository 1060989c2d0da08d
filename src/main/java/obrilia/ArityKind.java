/*
 * Arity categories returned by a node's arity().
 */
package obrilia;

public enum ArityKind
{
  EXACTLY_ONE,
  EXACTLY_TWO,
  EXACTLY_THREE,
  
  AT_LEAST_ONE,
  AT_LEAST_TWO,
  AT_LEAST_TWO_ONE_IS_PROMOTED,
}
