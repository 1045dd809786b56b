/*
 * Fixed-capacity BlockingQueue that behaves as a stack. offer and put insert at index 0 of items,
 * and poll, take, peek and drainTo all read from index 0, so the newest element leaves first. When
 * the queue is full, an insert drops the last element, the oldest, and hands it to the optional
 * EvictionListener instead of blocking or failing. Mutating operations and peek hold lock, and
 * take waits on notEmpty, which insertAtHead signals.
 */
package com.common.sdk.net.connect.http.util;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import com.common.sdk.net.connect.interfaces.EvictionListener;

/**
 * a simple Bounded queue
 */
public class BoundedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {
    
    /**
     * Maximum element count; with capacity 3 holding [c, b, a], offering d yields [d, c, b] and
     * evicts a.
     */
    public final int capacity;
    
    private EvictionListener<E> evictionListener;
    
    public BoundedBlockingQueue(int capacity) {
        this(capacity, null);
    }
    
    public BoundedBlockingQueue(int capacity, EvictionListener<E> evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
        lock = new ReentrantLock();
        notEmpty = lock.newCondition();
    }

    /**
     * Index 0 is the newest element; size and contains synchronize on this object rather than on
     * lock.
     */
    public List<E> items = Collections.synchronizedList(new ArrayList<E>());
    
    final ReentrantLock lock;
    
    private final Condition notEmpty;

    @Override
    public synchronized int size() {
        return items.size();
    }

    @Override
    public synchronized boolean contains(Object o) {
        if (!items.isEmpty() && items.contains(o)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Must run with lock held, since notEmpty.signal requires it; eviction happens before the add,
     * so a full list stays at capacity.
     */
    private void insertAtHead(E e) {
        E evicted = null;
        if (items.size() >= capacity) {
            evicted = items.remove(items.size() - 1);
            if (evictionListener != null) {
                evictionListener.onEvicted(evicted);
            }
        }
        
        items.add(0, e);
        notEmpty.signal();
    }
    
    private E removeHead() {
        if (!items.isEmpty()) {
            return items.remove(0);
        }
        
        return null;
    }
    
    /**
     * Always returns true, because a full queue evicts rather than rejects, so put, which calls
     * this, never blocks.
     */
    @Override
    public boolean offer(E e) {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            insertAtHead(e);
            return true;
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public E poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return removeHead();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (items.isEmpty()) {
                return null;
            }
            return items.get(0);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Returns the live list's iterator without taking lock.
     */
    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }
    
    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    /**
     * Moves up to maxElements from the head, newest first, into c; a null c or a non-positive
     * maxElements returns 0, and passing this queue as c throws IllegalArgumentException.
     */
    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        if (c == null) {
            return 0;
        }
        
        if (c == this) {
            throw new IllegalArgumentException();
        }
        
        if (maxElements <= 0) {
            return 0;
        }
        
        final ReentrantLock lock = this.lock;
        lock.lock();
        
        try {
            int n = Math.min(maxElements, items.size());
            Iterator<E> iterator = items.iterator();
            for (int i = 0; i < n; i++) {
                c.add(iterator.next());
                iterator.remove();
            }
            
            return n;
        } finally {
            lock.unlock();
        }
    }

    /**
     * not implemented exception
     */
    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    /**
     * not implemented exception
     */
    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(E e) throws InterruptedException {
        offer(e);
    }

    /**
     * Computed without lock, so the value may be stale under concurrent use.
     */
    @Override
    public int remainingCapacity() {
        return capacity - items.size();
    }

    /**
     * Waits interruptibly until an element arrives; the loop rechecks emptiness because a waiter
     * can wake to find another consumer has already taken the element.
     */
    @Override
    public E take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (items.size() == 0) {
                notEmpty.await();
            }
            
            return removeHead();
        } finally {
            lock.unlock();
        }
    }

}
