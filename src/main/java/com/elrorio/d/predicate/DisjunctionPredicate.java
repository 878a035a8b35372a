/*
 * Combines two two-argument predicates with a logical OR. The right predicate runs only when the
 * left fails, so a true left result skips it entirely.
 */
package com.elrorio.d.predicate;

/** True when either of two predicates hold. */
class DisjunctionPredicate<F, S> extends BiPredicate<F, S> {

    private final BiPredicate<? super F, ? super S> left;
    private final BiPredicate<? super F, ? super S> right;

    DisjunctionPredicate(BiPredicate<? super F, ? super S> left, BiPredicate<? super F, ? super S> right) {
        this.left = left;
        this.right = right;
    }

    public boolean test(F first, S second) {
        return left.test(first, second) || right.test(first, second);
    }
}
