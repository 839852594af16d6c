/*
 * Singleton comparator that orders Comparable values descending by swapping the arguments to
 * b.compareTo(a); e.g. compare(1, 2) is positive. Its reversed() returns NaturalOrder.INSTANCE,
 * and Preconditions rejects nulls.
 */
package comparison;

import java.util.Comparator;

import runtime.Preconditions;

final class ReverseOrder implements Comparator {
    public int compareReverse(Comparable a, Comparable b) {
        Preconditions.checkNotNull(a, "a");
        Preconditions.checkNotNull(b, "b");
        return b.compareTo(a);
    }

    @Override
    public final Comparator reversed() {
        return NaturalOrder.INSTANCE;
    }

    public static final ReverseOrder INSTANCE = new ReverseOrder();

    private ReverseOrder() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareReverse((Comparable) o1, (Comparable) o2);
    }
}
