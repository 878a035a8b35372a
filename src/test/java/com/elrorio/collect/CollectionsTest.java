/*
 * Tests the collection helpers. Int, long and object ring buffers must keep only the newest items
 * in order, and a bounded CircularList must refuse to grow. TreeNode is built and searched by
 * value, FilteredIterator filters arrays and lists through composed predicates and supports
 * remove, and enumeration adapters from two packages turn Enumerations into iterators and
 * iterables.
 */
package com.elrorio.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.d.predicate.Predicate;
import com.elrorio.util.EnumerationIterable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class CollectionsTest {

    /**
     * Drains whatever the iterator has left into a new list, keeping order.
     */
    private static <T> List<T> list(Iterator<T> it) {
        List<T> out = new ArrayList<>();
        it.forEachRemaining(out::add);
        return out;
    }

    @Test
    void ringBuffersKeepTheNewestItemsOldestFirst() {
        IntRingBuffer ints = new IntRingBuffer(3);
        LongRingBuffer longs = new LongRingBuffer(3);
        ObjectRingBuffer<String> objects = new ObjectRingBuffer<>(3);
        // Five adds into a capacity of three push out 1 and 2, so 3, 4, 5 remain, oldest first;
        // the long and object buffers behave the same way.
        for (int i = 1; i <= 5; i++) {
            ints.add(i);
            longs.add(i * 10L);
            objects.add("o" + i);
        }
        IntIterator ii = ints.iterator();
        LongIterator li = longs.iterator();
        List<Integer> gotInts = new ArrayList<>();
        List<Long> gotLongs = new ArrayList<>();
        while (ii.hasNext()) {
            gotInts.add(ii.next());
        }
        while (li.hasNext()) {
            gotLongs.add(li.next());
        }
        assertEquals(Arrays.asList(3, 4, 5), gotInts);
        assertEquals(Arrays.asList(30L, 40L, 50L), gotLongs);
        assertEquals(Arrays.asList("o3", "o4", "o5"), list(objects.iterator()));

        // A buffer that is not full yields only what was added, not empty slots.
        ObjectRingBuffer<String> partial = new ObjectRingBuffer<>(3);
        partial.add("a");
        assertEquals(Collections.singletonList("a"), list(partial.iterator()));
    }

    @Test
    void circularListIsBoundedAndWraps() {
        CircularList<Integer> list = new CircularList<>(3);
        for (int i = 1; i <= 3; i++) {
            list.add(i);
        }
        // At capacity three, a fourth add throws IllegalStateException instead of dropping an
        // item.
        assertThrows(IllegalStateException.class, () -> list.add(4));
        // Each pass frees index 0, then appends: 2,3,4 → 3,4,5 → 4,5,6 → 5,6,7.
        for (int i = 4; i <= 7; i++) {
            list.remove(0);
            list.add(i);
        }
        assertEquals(Arrays.asList(5, 6, 7), list);
        list.remove(0);
        // After removing 5, the list is [6,7]; inserting at index 1 places 9 between them.
        list.add(1, 9);
        assertEquals(Arrays.asList(6, 9, 7), list);
    }

    @Test
    void treeNodeWalksItsChildren() {
        TreeNode<String> root = TreeNode.of("root");
        // addChild returns the new child, so a1 hangs under a.
        root.addChild("a").addChild("a1");
        root.link("a", "a2");
        // b is not yet in the tree; after this link it shows up as root's second child.
        root.link("b", "b1");
        assertEquals(Arrays.asList("a1", "a2"), new ArrayList<>(root.childValues("a")));
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(root.childValues("root")));
        assertEquals("a", root.find("a2").getParent().getValue());
        // An unknown value gives an empty list, not null or an exception.
        assertEquals(Collections.emptyList(), root.childValues("none"));
        // addParent puts a new node above root and returns that new node.
        TreeNode<String> top = root.addParent("top");
        assertEquals("top", root.getParent().getValue());
        assertEquals(Collections.singletonList("root"), new ArrayList<>(top.childValues("top")));
    }

    @Test
    void filteredIteratorSkipsRefusedItems() {
        Predicate<Integer> even = new Predicate<Integer>() {
            public boolean test(Integer v) {
                return v % 2 == 0;
            }
        };
        Predicate<Integer> big = new Predicate<Integer>() {
            public boolean test(Integer v) {
                return v > 3;
            }
        };
        Integer[] values = {1, 2, 3, 4, 5, 6};
        // Even values from 1..6 are 2, 4, 6. and() needs both tests, which leaves 4 and 6; or()
        // needs either, which adds 5 through big.
        assertEquals(Arrays.asList(2, 4, 6), list(FilteredIterator.filter(values, even)));
        assertEquals(Arrays.asList(4, 6), list(FilteredIterator.filter(Arrays.asList(values), even.and(big))));
        assertEquals(Arrays.asList(2, 4, 5, 6), list(FilteredIterator.filter(Arrays.asList(values), even.or(big))));

        List<Integer> source = new ArrayList<>(Arrays.asList(values));
        Iterator<Integer> it = FilteredIterator.filter(source, even);
        // remove before any next must throw IllegalStateException. After next returns 2, remove
        // deletes 2 from the backing list.
        assertThrows(IllegalStateException.class, it::remove);
        it.next();
        it.remove();
        assertEquals(Arrays.asList(1, 3, 4, 5, 6), source);
    }

    @Test
    void enumerationAdaptersJoinBothPackages() {
        Vector<String> v = new Vector<>(Arrays.asList("x", "y"));
        // Both adapters keep the Vector's order.
        assertEquals(Arrays.asList("x", "y"), list(EnumerationIterator.asIterator(v.elements())));
        List<Object> seen = new ArrayList<>();
        for (Object o : EnumerationIterator.asIterable(v.elements())) {
            seen.add(o);
        }
        assertEquals(Arrays.asList("x", "y"), seen);
        // An empty enumeration gives an iterator with no items that refuses remove with
        // UnsupportedOperationException.
        Iterator<Object> it = EnumerationIterable.fromEnumeration(new Vector<>().elements()).iterator();
        assertFalse(it.hasNext());
        assertThrows(UnsupportedOperationException.class, it::remove);
    }
}
