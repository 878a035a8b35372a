/*
 * Drains iterators: forEachRemaining passes each remaining element to an action, and toArray
 * collects the elements into a list first, because their count is unknown until the end.
 */
package com.elrorio.collect;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/** Drains iterators. */
public final class ArrayConverter {

    private ArrayConverter() {
    }

    public static <T> void forEachRemaining(Iterator<T> iterator, Consumer<? super T> action) {
        while (iterator.hasNext()) {
            action.accept(iterator.next());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Iterator<? extends T> iterator, Class<T> type) {
        List<T> items = new ArrayList<>();
        forEachRemaining(iterator, items::add);
        // The array is sized to the list, so toArray fills it in place and returns it with the
        // runtime type given.
        return items.toArray((T[]) Array.newInstance(type, items.size()));
    }
}
