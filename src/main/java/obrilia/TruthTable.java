package obrilia;

import java.util.HashSet;
import java.util.Set;

/**
 * TruthTable - truth table; output for a given value combination can be either true, false or don't care.
 * <p/>
 * Output symbols:
 * <li> True         : 1
 * <li> False        : 0
 * <li> Don't-cares  : .
 */

public class TruthTable {
  private final TruthValue[] outputs;
  private final int numInputs;

  public Cover toCover() {
    // create
    Cover cover = new Cover();
    int rows = getRowCount();
    for(int row = 0; row < rows; row++) {
      // add all term where result is true, and also all where result is don't-care
      if(getOutput(row) == TruthValue.True) {
        ProductTerm newTerm = toCube(row, false);
        cover.add(newTerm);
      }
      if(getOutput(row) == TruthValue.DontMatter) {
        ProductTerm newTerm = toCube(row, true);
        cover.add(newTerm);
      }
    }
    return cover;
  }

  // convert row index to cube
  private ProductTerm toCube(int row, boolean dontCare) {
    // map each input bit of the row to a normal or negated literal
    Literal[] literals = new Literal[getNumInputs()];
    for(int bit = 0; bit < this.numInputs; bit++) {
      boolean valueBit = bitAt(bit, row);
      // Bit i of the row index maps to variable i; with 3 inputs, row 5 (101) gives a, b', c.
      literals[bit] = valueBit ? Literal.Normal : Literal.Negated;
    }
    return new Cube(dontCare, literals);
  }

  private boolean bitAt(int index, int value) {
    // get bit value
    int mask = 1 << index;
    int word = value & mask;
    return word != 0;
  }

  // get on/off set indices

  public Set getOnSet() {
    return indicesOf(TruthValue.True);
  }

  public Set getOffSet() {
    return indicesOf(TruthValue.False);
  }

  public Set indicesOf(TruthValue value) {
    // get indices of rows with the given output
    Set set = new HashSet();
    for(int outIndex = 0; outIndex < this.outputs.length; outIndex++) {
      if(this.outputs[outIndex] == value) {
        set.add(outIndex);
      }
    }
    return set;
  }

  /**
   * TruthTable - create for given number of input variables.
   * @param numInputs number of input values; determines number of truth table rows.
   */
  public TruthTable(int numInputs) {
    this.numInputs = numInputs;
    // The table holds 2^numInputs rows, e.g. 3 inputs give 8; entries start null until setOutput
    // fills them.
    this.outputs = new TruthValue[1 << this.numInputs]; // output row count
  }

  // outputs

  public void setOutput(int index, TruthValue value) {
    // set truth table output for given index to given value
    this.outputs[index] = value;
  }

  public TruthValue getOutput(int row) {
    // output value for given row
    return this.outputs[row];
  }

  public int getRowCount() {
    return this.outputs.length;
  }

  /**
   * -- size -----------------------------------------------------------
   */
  public int getNumInputs() {
    return this.numInputs;
  }

  // counts

  public int countTrue() {
    return countValue(TruthValue.True);
  }

  public int countFalse() {
    return countValue(TruthValue.False);
  }

  public int countDontCare() {
    return countValue(TruthValue.DontMatter);
  }

  private int countValue(TruthValue given) {
    // count table values with given type
    int count = 0;
    for(TruthValue outputs : this.outputs) {
      if(outputs == given) {
        count++;
      }
    }
    return count;
  }

  /**
   * -- ToString -------------------------------------------------------
   */
  public String toTableString() {
    // convert to truth table string
    StringBuilder builder = new StringBuilder("\n");

    // header
    for(int index = this.numInputs - 1; index >= 0; index--) {
      builder.append(VariableNames.variableName(index)).append(" ");
    }
    builder.append("| out").append("\n");

    // rows
    for(int row = 0; row < this.outputs.length; row++) {
      TruthValue result = this.outputs[row];

      for(int index = this.numInputs - 1; index >= 0; index--) {
        builder.append(bitAt(index, row) ? "1" : "0").append(" ");
      }
      builder.append("| ").append(result.getSymbol()).append("\n");
    }
    return builder.toString();
  }

  public String toKarnaughMap() {
    // the input variables are split into a left (row) and an upper (column) group;
    // rows and columns are ordered in gray code
    StringBuilder builder = new StringBuilder("\n");

    // The left group gets the smaller half; 5 inputs give 2 row bits (4 rows) and 3 column bits (8
    // columns).
    int sizeLeft = this.numInputs / 2;
    int rowCount = 1 << sizeLeft;
    int sizeRight = this.numInputs - sizeLeft;
    int columnCount = 1 << sizeRight;

    // print upper variables
    for(int index = sizeRight - 1; index >= 0; index--) {
      builder.append(StringUtil2.repeat(" ", sizeLeft * 2 - 1));
      builder.append(VariableNames.variableName(index + sizeLeft)).append(" |");
      for(int column = 0; column < columnCount; column++) {
        int columnIndex = grayCode(column);
        builder.append(" ").append(bitAt(index, columnIndex) ? "1" : "0");
      }
      builder.append("\n");
    }

    // print left variables labels
    for(int index = sizeLeft - 1; index >= 0; index--) {
      String label = VariableNames.variableName(index);
      builder.append(" ").append(label);
    }
    builder.append("\n");

    // print squares
    for(int row = 0; row < rowCount; row++) {
      int rowIndex = grayCode(row);
      for(int index = sizeLeft - 1; index >= 0; index--) {
        builder.append(" ").append(bitAt(index, rowIndex) ? "1" : "0");
      }
      builder.append(" |");

      for(int column = 0; column < columnCount; column++) {
        int columnIndex = grayCode(column);
        // Column bits sit above row bits, matching the variable numbering printed in the headers.
        int index = (columnIndex << sizeLeft) | rowIndex;
        TruthValue result = this.outputs[index];
        builder.append(" ").append(result.getSymbol());
      }
      builder.append(" \n");
    }
    return builder.toString();
  }

  private int grayCode(int index) {
    // Neighbouring results differ in one bit, e.g. 0,1,2,3 give 0,1,3,2, so adjacent cells differ
    // in one input.
    return  index^(index>>1);
  }

}
