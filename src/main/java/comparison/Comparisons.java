/*
 * Public entry point that forwards natural comparison and the comparator lookup to
 * ComparisonsBase, which it reaches through the package-private class chain.
 */
package comparison;

import java.util.Comparator;

public abstract class Comparisons extends ComparisonsBaseB {
    public static int compareNatural(Comparable a, Comparable b) {
        return ComparisonsBase.compareNatural(a, b);
    }

    public static Comparator naturalOrder() {
        return ComparisonsBase.naturalOrder();
    }
}
