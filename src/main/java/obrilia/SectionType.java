/*
 * Kinds of Section; Section.isText treats only TEXT as code.
 */
package obrilia;

public enum SectionType
{
    TEXT,
    DATA,
    BSS,
}
