/*
 * Base for two-argument tests that can be combined. The and and or methods fold the given
 * predicates into left-nested conjunction or disjunction wrappers around this one. adapt wraps a
 * predicate with wider argument types as the narrower generic type.
 */
package com.elrorio.d.predicate;

public abstract class BiPredicate<F, S> {


  public static <F, S> BiPredicate<F, S> adapt(BiPredicate<? super F, ? super S> predicate) {
    return new PredicateAdapter<>(predicate);
  }


  public abstract boolean test(F first, S second);


  /**
   * a.and(b, c) gives Conjunction(Conjunction(a, b), c); with no arguments this is returned, and
   * while Predicate.toggle is true only the first argument is combined.
   */
  public BiPredicate<F, S> and(BiPredicate<? super F, ? super S>... others) {
    BiPredicate<F, S> predicate = this;

    for (BiPredicate<? super F, ? super S> each : others) {
      predicate = new ConjunctionPredicate<>(predicate, each);
      if (Predicate.toggle) {
        break;
      }
    }
    return predicate;
  }


  /**
   * Folds like and, with disjunction wrappers and the same toggle check.
   */
  public BiPredicate<F, S> or(BiPredicate<? super F, ? super S>... others) {
    BiPredicate<F, S> predicate = this;

    for (BiPredicate<? super F, ? super S> each : others) {
      predicate = new DisjunctionPredicate<>(predicate, each);
      if (Predicate.toggle) {
        break;
      }
    }
    return predicate;
  }
}
