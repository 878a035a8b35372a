/*
 * Lets a predicate declared over supertypes of F and S stand as a BiPredicate of exactly F and S.
 */
package com.elrorio.d.predicate;

/** Hands the test on to another predicate. */
class PredicateAdapter<F, S> extends BiPredicate<F, S> {

    private final BiPredicate<? super F, ? super S> delegate;

    PredicateAdapter(BiPredicate<? super F, ? super S> delegate) {
        this.delegate = delegate;
    }

    public boolean test(F first, S second) {
        return delegate.test(first, second);
    }
}
