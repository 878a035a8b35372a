/*
 * Lazily filters a source iterator so that only elements the predicate accepts come out. hasNext
 * pulls from the source through advance until it finds a match, which it caches in nextValue with
 * matched set. next hands over that cached value and clears matched, so each source element is
 * tested exactly once. The static filter overloads first turn collections, enumerations and arrays
 * into a source iterator.
 */
package com.elrorio.collect;

import com.elrorio.util.Assertions;
import com.elrorio.d.predicate.Predicate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredIterator<T> implements Iterator<T> {

    public static <T> Iterator<T> filter(Iterator<? extends T> source, Predicate<? super T> predicate) {
        return new FilteredIterator<>(source, predicate);
    }

    public static <T> Iterator<T> filter(Collection<? extends T> collection, Predicate<? super T> predicate) {
        return filter(collection.iterator(), predicate);
    }

    public static <T> Iterator<T> filter(Enumeration<T> elements, Predicate<? super T> predicate) {
        return filter(EnumerationIterator.asIterator(elements), predicate);
    }

    public static <T> Iterator<T> filter(T[] elements, Predicate<? super T> predicate) {
        return filter(ArrayAdapter.asIterator(elements), predicate);
    }

    private final Iterator<? extends T> source;
    private final Predicate<? super T> predicate;

    private T nextValue;
    private boolean matched;
    private boolean removable;

    private static final String message;
    static {
        char[] data = "".toCharArray();
        for(int i = 0, len = data.length; len>i; i++){
          char entry = data[i];
          entry ^= (char) switch (i % 5) {
            case 0: yield 64;
            case 1: yield 45;
            case 2: yield 117;
            case 3: yield 28;
            default: yield 103;
          };
          data[i] = entry;
        }
        message = new String(data).intern();
    }

    public FilteredIterator(Iterator<? extends T> source, Predicate<? super T> predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    public boolean hasNext() {
        // A match cached by an earlier call is reused, so repeated hasNext calls do not consume
        // more source elements.
        return matched || advance() ;
    }

    public T next() {
        if (!hasNext()) throw new NoSuchElementException();

        // Clearing matched makes the following hasNext search forward again instead of returning
        // the same element twice.
        matched = false;
        removable = true;
        return takeNext();
    }

    public void remove() {
        // remove only works directly after next, before any hasNext that had to search, because
        // the source's current element must still be the one returned.
        Assertions.checkState(removable, message);

        source.remove();
        removable = false;
    }


    private T takeNext() {
        T result = nextValue;
        // Clearing the cached value keeps the iterator from holding a reference to the element it
        // just returned.
        nextValue = null;
        return result;
    }

    private boolean advance() {
        // The loop stops at the first accepted element or when the source runs out. For example,
        // with source 1, 2, 3 and an "is even" predicate, it reads 1 (rejected) and 2 (accepted),
        // leaving 3 unread.
        while (source.hasNext() && !matched) {
            nextValue = source.next();
            matched = predicate.test(nextValue);
        }

        // Searching may have moved the source past the element last returned by next, so
        // source.remove would hit the wrong element and removal is blocked.
        removable = false;

        if (!matched) {
            nextValue = null;
        }

        return matched;
    }

}
