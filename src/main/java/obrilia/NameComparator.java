/*
 * Orders LabeledInput objects by text with case-sensitive String.compareTo; other argument types
 * throw ClassCastException.
 */
package obrilia;

import java.util.Comparator;

final class NameComparator implements Comparator {
    public int compareNames(LabeledInput a, LabeledInput b) {
        return a.getText().compareTo(b.getText());
    }
    @Override
    public int compare(Object o, Object o1) {
        return compareNames((LabeledInput) o, (LabeledInput) o1);
    }
}
