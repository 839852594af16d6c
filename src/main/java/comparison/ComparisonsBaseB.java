/*
 * Empty package-private link that Comparisons extends; it adds nothing beyond ComparisonsBaseA.
 */
package comparison;

abstract class ComparisonsBaseB extends ComparisonsBaseA {
}
