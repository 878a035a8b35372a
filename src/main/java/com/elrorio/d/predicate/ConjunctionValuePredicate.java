/*
 * Combines two one-argument predicates with a short-circuiting AND: the right predicate is tested
 * only when the left returns true.
 */
package com.elrorio.d.predicate;

/** True when both of two predicates hold. */
class ConjunctionValuePredicate<V> extends Predicate<V> {

    private final Predicate<? super V> left;
    private final Predicate<? super V> right;

    ConjunctionValuePredicate(Predicate<? super V> left, Predicate<? super V> right) {
        this.left = left;
        this.right = right;
    }

    public boolean test(V value) {
        return left.test(value) && right.test(value);
    }
}
