/*
 * Orders CombineItems by name, ascending, with String.compareTo, which is case-sensitive; a null
 * name throws.
 */
package app.combine;

import java.util.Comparator;

public class NameAscComparator implements Comparator {

    public int compareByName(CombineItem combineItem, CombineItem combineItem2) {
        return combineItem.name.compareTo(combineItem2.name);
    }
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByName((CombineItem) lhs, (CombineItem) rhs);
    }
}
