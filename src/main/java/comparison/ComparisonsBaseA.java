/*
 * Empty package-private link between ComparisonsBase and ComparisonsBaseB; it adds no members.
 */
package comparison;

abstract class ComparisonsBaseA extends ComparisonsBase {
}
