/*
 * Address filter that accepts every address; accept casts its argument to Address first.
 */
package obrilia;

final class AcceptAllFilter extends AddressFilter {
    public boolean accepts(Address address) {
        return true;
    }

    @Override
    public boolean accept(Object o) {
        return accepts((Address) o);
    }
}
