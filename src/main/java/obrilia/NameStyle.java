/*
 * Chooses which parts of each slot describeParams prints.
 */
package obrilia;

enum NameStyle {
  TYPE_NAME,
  TYPE,
  TYPE_NAME_TRANSFERPLACE
}
