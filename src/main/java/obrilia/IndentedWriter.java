/*
 * Writes indented text to a PrintWriter at two spaces per level; setIndent records how many levels
 * the current line already has.
 */
package obrilia;

import java.io.PrintWriter;

public final class IndentedWriter implements CodeWriter
{
  private final PrintWriter out;
  private int indent;
  
  public IndentedWriter(final PrintWriter out)
  {
    this.out=out;
  }
  
  @Override
  public void newLine()
  {
    printlnIndented(0,"");
  }

  @Override
  public void printIndented(final int level, final String text)
  {
    writeLine(level,text,false);
  }

  @Override
  public void printlnIndented(final int level, final String text)
  {
    writeLine(level,text,true);
  }

  private void writeLine(final int level, final String text, final boolean newLine)
  {
    // Prints level minus indent pairs of spaces, none when indent is at least level, then resets
    // indent to 0. After setIndent(2), printIndented(3, "x") writes one pair before x, and the
    // next call indents fully.
    for(int i=0;i<level-indent;i++)
      out.print("  ");
    indent=0;
    out.print(text);
    if(newLine)
      out.println();
  }

  @Override
  public void setIndent(final int indent)
  {
    this.indent=indent;
  }
  
  
}
