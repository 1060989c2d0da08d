/*
 * Orders AsmOwner labels by address: compare hands both labels to compareByAddress, which leaves
 * the ordering to the left label address's compareLocation.
 */
package obrilia;

import java.util.Comparator;

final class AddressOrderComparator implements Comparator<AsmOwner>
{

    public int compareByAddress(AsmOwner left, AsmOwner right)
    {
        // Compare labels by address
        return left.getAddress().compareLocation(right.getAddress());
    }

    public int compare(AsmOwner left, AsmOwner right)
    {
        return compareByAddress(left, right);
    }
}
