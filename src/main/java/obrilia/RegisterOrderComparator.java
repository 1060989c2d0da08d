package obrilia;

import java.util.Comparator;

class RegisterOrderComparator implements Comparator {
    final RegisterTable owner;


    RegisterOrderComparator(RegisterTable owner) {
        this.owner = owner;
    }


    /**
     * Subtracts positions in preferredOrder, so eax against ecx gives 0 - 3 = -3; a name not in
     * the list has index -1 and sorts ahead of every listed one.
     */
    public int compareIndex(String regA, String regB) {
        return this.owner.preferredOrder.indexOf(regA) - this.owner.preferredOrder.indexOf(regB);
    }


    @Override
    public int compare(Object o1, Object o2) {
        return this.compareIndex((String) o1, (String) o2);
    }
}
