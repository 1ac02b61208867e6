package com.lorredex.push;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * stores messages in memory
 *         class that acts like a circular buffer.
 */
@SuppressWarnings({"unchecked"})
public final class RingBuffer<E> extends AbstractCollection<E> {
    /**
     * stored elements.
     */
    private Object[] elements;
    /**
     * index for next element to be inserted.
     */
    private int tail;
    /**
     * index for next element to be removed.
     */
    private int head;
    /**
     * current number of elements.
     */
    private int count;

    /**
     * generic constructor.
     * @param capacity maximum number of elements.
     */
    public RingBuffer(final int capacity) {
        // Capacity must be positive; with 0, add fails at once. add never checks capacity, so
        // callers check isFull first.
        this.elements = new Object[capacity];
        this.count = 0;
        this.head = 0;
        this.tail = 0;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int position = 0;

            @Override
            public boolean hasNext() {
                return position < count;
            }

            @Override
            public E next() {
                // Starts at head and wraps; with capacity 4, head 3 and count 2, it visits indices
                // 3 then 0.
                E r = (E) elements[(head + position) % elements.length];
                position++;
                return r;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * remove and return element from the head.
     * @return element
     */
    public E remove() {
        // Callers check size() > 0 first, since empty input is not checked here. The slot is not
        // cleared, so the removed object stays referenced until overwritten.
        E r = (E) this.elements[this.head];
        this.head = (this.head + 1) % this.elements.length;
        this.count--;
        return r;
    }

    /**
     * add an element to the tail.
     * @return always true.
     */
    public boolean add(final E anObject) {
        // Writes at tail, then wraps it: with capacity 4, tail 3 becomes 0.
        this.elements[this.tail] = anObject;
        this.tail = (this.tail + 1) % this.elements.length;
        this.count++;

        return true;
    }

    @Override
    public int size() {
        return this.count;
    }

    /**
     * @return true if Ringbuffer is full.
     */
    public boolean isFull() {
        if (this.count == this.elements.length) {
            return true;
        }
        return false;
    }

    /**
     * non-destructive peek at the item at the head of the buffer.
     * @return the header of the buffer
     */
    public E peek() {
        // No emptiness check; on an empty buffer this returns null or a previously removed
        // element.
        return (E) this.elements[this.head];
    }
}
