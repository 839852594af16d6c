/*
 * Singleton comparator that orders Comparable values ascending by calling a.compareTo(b). Its
 * reversed() returns the ReverseOrder singleton, and that class points back here. Preconditions
 * rejects a null argument before compareTo runs.
 */
package comparison;

import java.util.Comparator;

import runtime.Preconditions;

final class NaturalOrder implements Comparator {
    public int compareNatural(Comparable a, Comparable b) {
        Preconditions.checkNotNull(a, "a");
        Preconditions.checkNotNull(b, "b");
        return a.compareTo(b);
    }

    @Override
    public final Comparator reversed() {
        return ReverseOrder.INSTANCE;
    }

    public static final NaturalOrder INSTANCE = new NaturalOrder();

    private NaturalOrder() {
    }

    @Override
    public int compare(Object o1, Object o2) {
        // The cast fails for objects that are not Comparable, before the null checks are reached.
        return this.compareNatural((Comparable) o1, (Comparable) o2);
    }
}
