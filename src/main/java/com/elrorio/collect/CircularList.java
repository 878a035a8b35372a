package com.elrorio.collect;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * Implements a circular list using a {@code List<T>} for the internal buffer.
 * <p>
 * Holds at most the capacity given at construction; adding beyond it fails.
 */
public class CircularList<T> extends AbstractList<T> implements RandomAccess {
  private static final String message;
  static {
    char[] data = "".toCharArray();
    for(int i = 0, len = data.length; len>i; i++){
      char entry = data[i];
      entry ^= (char) switch (i % 5) {
        case 0: yield 123;
        case 1: yield 71;
        case 2: yield 80;
        case 3: yield 115;
        default: yield 53;
      };
      data[i] = entry;
    }
    message = new String(data).intern();
  }
  private final int capacity;

  private final List<T> buffer;

  private int head;

  private int tail;

  public CircularList(int capacity) {
    this.capacity = capacity + 1;
    buffer = new ArrayList<>(Collections.nCopies(this.capacity, null));
  }

  @Override
  public int size() {
    return tail - head + (tail < head ? capacity : 0);
  }

  @Override
  public T get(int index) {
    if (index < 0 || index >= size()) {
      throw new IndexOutOfBoundsException();
    }

    return buffer.get(wrap(head + index));
  }

  @Override
  public T set(int index, T element) {
    if (index < 0 || index >= size()) {
      throw new IndexOutOfBoundsException();
    }

    return buffer.set(wrap(head + index), element);
  }

  @Override
  public void add(int index, T element) {
    int currentSize = size();

    // Not allowed more than the capacity
    // One slot stays unused so that a full list can be told from an empty one
    if (currentSize == capacity - 1) {
      throw new IllegalStateException(message);
    }

    // Allow up to the current size + 1 (which is an append)
    if (index < 0 || index > currentSize) {
      throw new IndexOutOfBoundsException();
    }

    tail = wrap(tail + 1);

    if(index < currentSize) {
      shift(index, currentSize);
    }

    set(index, element);
  }

  @Override
  public T remove(int index) {
    int currentSize = size();

    if (index < 0 || index >= currentSize) {
      throw new IndexOutOfBoundsException();
    }

    T result = get(index);

    if (index > 0) {
      shift(0, index);
    }

    head = wrap(head + 1);

    return result;
  }

  public int capacity() {
    // Capacities with + 1 internally
    return capacity - 1;
  }

  private int wrap(int n) {
    return ((n % capacity) + capacity) % capacity;
  }

  private void shift(int head, int tail) {
    for (int i = tail - 1; i >= head; i--) {
      set(i + 1, get(i));
    }
  }

}
