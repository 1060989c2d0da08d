package obrilia;

import java.util.Arrays;

/**
 * Cube - product terms in SOP form.
 *
 * Implementation notes:
 *   - variable count of every compared cube must be equal
 */
public class Cube extends ProductTerm {

  private final Literal[] literals;
  private final int literalCount;

  public Cube(boolean dontCare, Literal[] literals) {
    super(dontCare);
    this.literals = literals;
    // The literal count is fixed here; the array must not be changed afterwards or the count goes
    // stale.
    this.literalCount = countLiterals();
  }

  public Cube(Cube oldCube, int index, Literal value) {
    this(oldCube.isDontCare(), withLiteral(oldCube, index, value));
  }

  private static Literal[] withLiteral(Cube oldCube, int index, Literal value) {
    // create cube as copy of old with modified literal
    Literal[] literals = Arrays.copyOf(oldCube.literals, oldCube.literals.length);
    literals[index] = value;
    return literals;
  }

  public Literal getLiteral(int index) {
    return this.literals[index];
  }

  @Override
  public boolean covers(int row) {
    // check all literals for row bit values
    for(int index = 0; index < this.literals.length; index++) {
      Literal literal = this.literals[index];
      if(literal == Literal.Normal || literal == Literal.Negated) {
        // get row bit
        boolean rowBit = (((1 << index) & row) != 0);
        if(literal == Literal.Normal && !rowBit ||
                literal == Literal.Negated && rowBit) {
          // row bit contradicts literal
          return false;
        }
      }
    }
    return true;
  }

  private int countLiterals() {
    // count present literals
    int result = 0;
    for(Literal literal : this.literals) {
      if(literal == Literal.Normal || literal == Literal.Negated) {
        result++;
      }
    }
    return result;
  }

  public int getLiteralCount() {
    return this.literalCount;
  }

  public int getVariableCount() {
    return this.literals.length;
  }

  @Override
  public String toString() {
    // print
    StringBuilder builder = new StringBuilder();
    for(int index = 0; index < this.literals.length; index++) {
      Literal literal = this.literals[index];
      String name = VariableNames.variableName(index);

      if(literal == Literal.Normal) {
        builder.append(name);
      } else if(literal == Literal.Negated) {
        builder.append(name).append("'");
      }
    }

    if(isDontCare()) {
      return "(" + builder.toString() + ")";
    }
    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;

    Cube cube = (Cube) o;

    // Equality ignores the don't-care flag, so a don't-care cube and an ordinary cube with the
    // same literals are equal in sets.
    if(!Arrays.equals(this.literals, cube.literals)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return this.literals != null ? Arrays.hashCode(this.literals) : 0;
  }

  public int compareCubes(ProductTerm otherProduct) {
    // compare product terms with each other;
    // used for sorting terms in ascending order.
    //
    // order:
    //    1. cubes compare higher than constant terms
    //    2. don't cares compare higher than other cubes
    //    3. NotPresent compares higher than set variables
    //    4. Negated compares higher than Normal
    if(otherProduct instanceof ConstantTerm) {
      return 1;
    }
    // A don't-care cube sorts after every ordinary cube, so it is not equal to one under compareTo
    // even when equals holds.
    if(otherProduct.isDontCare() != isDontCare()) {
      return isDontCare() ? 1 : -1;
    }
    Cube otherCube = (Cube) otherProduct;

    assert this.literals.length == otherCube.literals.length;
    for(int index = 0; index < this.literals.length; index++) {
      Literal leftLiteral = this.literals[index];
      Literal rightLiteral = otherCube.literals[index];

      if(leftLiteral != rightLiteral) {
        // The first differing literal decides the order; NotPresent sorts highest, then Negated,
        // then Normal.
        if(leftLiteral == Literal.NotPresent) return 1;
        if(rightLiteral == Literal.NotPresent) return -1;
        if(leftLiteral == Literal.Negated) return 1;
        if(rightLiteral == Literal.Negated) return -1;
        assert false; // invalid literal
      }
    }
    return 0;
  }

  @Override
  public int compareTo(Object o) {
    return compareCubes((ProductTerm) o);
  }

}
