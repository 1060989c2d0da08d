/*
 * Abstract predicate over arbitrary objects: subclasses supply accept, accepts simply forwards to
 * it, and filter returns a new ArrayList holding the accepted elements of the given list in its
 * iteration order.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AddressFilter {

    public AddressFilter() {
    }

    public abstract boolean accept(Object object);

    /** Another name for accept. */
    public boolean accepts(Object object) {
        return accept(object);
    }

    public List filter(List list) {
        List filteredList = new ArrayList();
        Object o;
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            if (accept(o = iterator.next()))
                filteredList.add(o);
        }

        return filteredList;
    }
}
