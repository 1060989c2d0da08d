/*
 * Declares indentation-aware output: indented printing, optional line ends, blank lines and a
 * stored indent.
 */
package obrilia;

public interface CodeWriter
{
  void newLine();
  void printIndented(int level, String text);
  void printlnIndented(int level, String text);
  void setIndent(int indent);
}
