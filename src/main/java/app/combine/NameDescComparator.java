/*
 * Orders CombineItems by name, descending, by swapping the operands of String.compareTo;
 * case-sensitive, and a null name throws.
 */
package app.combine;

import java.util.Comparator;

public class NameDescComparator implements Comparator {

    public int compareByNameDesc(CombineItem combineItem, CombineItem combineItem2) {
        return combineItem2.name.compareTo(combineItem.name);
    }
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByNameDesc((CombineItem) lhs, (CombineItem) rhs);
    }
}
