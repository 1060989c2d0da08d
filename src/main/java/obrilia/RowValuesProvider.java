/*
 * Supplies one table row's cell values for an item, given the item's index and the total row
 * count.
 */
package obrilia;

public interface RowValuesProvider<T> {

    Object[] toRowValues(int row, int rows, T object);
}
