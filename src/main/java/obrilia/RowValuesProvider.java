package obrilia;

/**
 * Turns one row object into the cell values of its table row.
 */
public interface RowValuesProvider {

    Object[] toRowValues(int row, int rows, Object object);
}
