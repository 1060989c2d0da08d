package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * CoverSolver - computes a set of implicants that cover the ON-set of a truth table.
 */
public class CoverSolver {
  /**
   * -- Fields ---------------------------------------------------------
   */
  private final TruthTable table;
  private final List offIndices; // OFF-set as list

  /**
   * -- Logging --------------------------------------------------------
   */
  private static final  Logger log = Logger.getLogger(CoverSolver.class);

  /**
   * -- Construction ---------------------------------------------------
   */
  public CoverSolver(TruthTable table) {
    this.table = table;
    // Copied into a list once so every implicant check in expand iterates the same OFF-set rows.
    this.offIndices = new ArrayList(this.table.getOffSet());
  }

  /**
   * -- Public methods -------------------------------------------------
   */
  // computeCover - find a cover by expanding and reducing the implicant set

  public Cover computeCover() {
    int countTrue = this.table.countTrue();
    int countFalse = this.table.countFalse();

    Cover cover = new Cover();
    // An empty ON-set yields the single constant-false term, so the minimizer never runs on a
    // table with nothing to cover.
    if(countTrue == 0) {
      // special case: no true output values
      // then add constant false as only product term to cover
      cover.add(new ConstantTerm(false));
    } else if(countFalse == 0) {
      // special case: no false output values
      // then add constant true as only product term
      cover.add(new ConstantTerm(true));
    } else {
      // Only reached with at least one true and one false row, so greedyCover always has something
      // to cover.
      cover = reduce(this.table.toCover());
    }

    return cover;
  }

  /**
   * -- Private --------------------------------------------------------
   */
  private Cover reduce(Cover cover) {
    // get list from cover
    List products = new ArrayList();
    for(Object product1 : cover) {
      ProductTerm product = (ProductTerm) product1;
      products.add(product);
    }

    // expand cubes, drop don't-care terms and select a cover of the on-set
    List expand = expand(products);
    List filtered = filterValid(expand);
    // Each pass picks the term with the most uncovered ON-set rows; ties keep the earlier term in
    // the list.
    List result = greedyCover(filtered);
    assert !result.isEmpty();

    // convert to cover
    Cover reduced = new Cover();
    for(Object aResult : result) {
      ProductTerm term = (ProductTerm) aResult;
      reduced.add(term);
    }

    return reduced;
  }

  // reduce steps

  private List greedyCover(List products) {
    // greedy cover step -> repeatedly select the implicant that covers the most
    // not yet covered on-set members until the whole on-set is covered
    Set onSet = this.table.getOnSet();
    Set covered = new HashSet();
    List result = new ArrayList();
    // The loop ends only when covered equals the ON-set exactly; covered only ever gains ON-set
    // rows, so progress is guaranteed while some term covers a missing row.
    while(!covered.equals(onSet)) {
      // select product that covers most on-set members
      Set best = null;
      int bestIndex = -1;
      for(int index = 0; index < products.size(); index++) {
        ProductTerm product = (ProductTerm) products.get(index);

        Set got = newlyCovered(onSet, covered, product);
        // Strict greater-than keeps the first term found among equally good ones, so the result
        // depends on list order.
        if(!got.isEmpty() && (best == null || got.size() > best.size())) {
          best = got;
          bestIndex = index;
        }
      }
      // Fails if the remaining terms cover no missing ON-set row, which would otherwise loop
      // forever.
      assert best != null;

      // add product and newly covered members
      covered.addAll(best);
      // Removing the chosen term stops it being picked again in a later pass.
      result.add(products.remove(bestIndex));
    }
    return result;
  }

  private Set newlyCovered(Set onSet, Set covered, ProductTerm product) {
    // get all on-set members that are not yet covered by any product but are covered by provided product
    Set newlyCovered = new HashSet();
    for(Object anOnSet : onSet) {
      Integer term = (Integer) anOnSet;
      if(!covered.contains(term) && product.covers(term)) {
        newlyCovered.add(term);
      }
    }
    return newlyCovered;
  }

  private List filterValid(List result) {
    // remove don't-care terms
    List result2 = new ArrayList();
    for(Object aResult : result) {
      ProductTerm term = (ProductTerm) aResult;
      if(!term.isDontCare()) {
        result2.add(term);
      }
    }
    return result2;
  }

  private List expand(List inCubes) {
    // expand list of cubes by joining them
    //
    // for all cubes of the last pass
    //      for all normal/negated literals
    //            invert literal value
    //            if the changed cube covers no off-set member
    //                  add new cube with literal set to not present
    //      if any literal was merged, remove the original cube from the result

    // results
    Set last = new HashSet(filterValid(inCubes)); // first pass: filtered terms
    // A TreeSet orders terms by compareCubes and drops cubes with identical literals.
    Set result = new TreeSet(last);               // all product terms

    // combine pass by pass
    for(int pass = 0; !last.isEmpty(); pass++) {
      Set current = new TreeSet();

      if(log.isDebugEnabled()) {
      }

      for(Object aLast : last) {
        Cube cube = (Cube) aLast;
        boolean merged = false;

        // merge cube with all adjacent terms
        for(int index = 0; index < cube.getVariableCount(); index++) {
          Literal literal = cube.getLiteral(index);
          if(literal == Literal.Normal || literal == Literal.Negated) {
            // check whether the cube with this literal inverted is still an implicant
            Literal oldLiteral = literal == Literal.Normal ? Literal.Negated : Literal.Normal;

            Cube changed = new Cube(cube, index, oldLiteral);
            if(isImplicant(changed)) {
              current.add(new Cube(cube, index, Literal.NotPresent));
              merged = true;
            }
          }
        }

        if(merged) {
          // remove merged original product
          if(!result.remove(cube)) {
            // A merged cube must still be in the result set; its absence means the pass
            // bookkeeping is inconsistent.
            throw new IllegalArgumentException();
          }
        }
      }

      result.addAll(current);
      // Only cubes built in this pass are expanded further, so older cubes are not revisited.
      last = new HashSet(current);
    }

    return new ArrayList(result);
  }

  /**
   * A cube is an implicant when it covers no OFF-set row; ON-set and don't-care rows are both
   * allowed.
   */
  private boolean isImplicant(Cube combined) {
    // check if not covering any off set member
    for(Object offIndice : this.offIndices) {
      Integer term = (Integer) offIndice;
      if(combined.covers(term)) {
        return false;
      }
    }
    return true;
  }
}
