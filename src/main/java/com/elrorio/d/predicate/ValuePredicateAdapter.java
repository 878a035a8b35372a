package com.elrorio.d.predicate;

/** Hands the test on to another predicate. */
class ValuePredicateAdapter<V> extends Predicate<V> {

    private final Predicate<? super V> delegate;

    ValuePredicateAdapter(Predicate<? super V> delegate) {
        this.delegate = delegate;
    }

    public boolean test(V value) {
        return delegate.test(value);
    }
}
