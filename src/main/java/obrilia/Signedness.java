/*
 * Lists four signedness kinds: BIT, SIGNED, UNSIGNED and OTHER.
 */
package obrilia;

public enum Signedness
{
  BIT,
  SIGNED,
  UNSIGNED,
  OTHER;
}
