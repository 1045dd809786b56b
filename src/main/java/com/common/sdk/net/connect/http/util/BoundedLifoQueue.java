/*
 * Keeps at most capacity elements with the newest at the front and hands the newest out first.
 * When the queue is full, offer removes the element at the back, which is the oldest, passes it to
 * an optional EvictionListener, then inserts the new one at index 0. offer and poll serialize on
 * one ReentrantLock, while size and contains use the instance monitor.
 */
package com.common.sdk.net.connect.http.util;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import com.common.sdk.net.connect.interfaces.EvictionListener;

/**
 * queue, LIFO
 *
 * 
 * @param <E>
 */
public class BoundedLifoQueue<E> extends AbstractQueue<E> {

	public final int capacity;

	private EvictionListener<E> listener;

	public BoundedLifoQueue(int size) {
		this(size, null);
	}

	public BoundedLifoQueue(int size, EvictionListener<E> listener) {
		capacity = size;
		this.listener = listener;
		lock = new ReentrantLock();
	}

	public List<E> items = Collections.synchronizedList(new ArrayList<E>());
	final ReentrantLock lock;

	@Override
	public synchronized int size() {
		return items.size();
	}

	@Override
	public synchronized boolean contains(Object object) {
		if (!items.isEmpty() && items.contains(object)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean offer(E object) {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			int size = items.size();
			// Example with capacity 3 holding [c, b, a]: offering d evicts a and leaves [d, c, b],
			// so the next poll returns d.
			if (size >= capacity) {
				// 移除最后一个
				E old = items.remove(items.size() - 1);
				if (listener != null) {
					listener.onEvicted(old);
				}
			}
			// 把最新请求添加到了第一个
			items.add(0, object);
			// The object is always inserted; a full queue evicts instead of refusing.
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
			if (items.isEmpty()) {
				// An empty queue gives null rather than an exception.
				return null;
			} else {
				// 获取并移除第一个
				return items.remove(0);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E peek() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<E> iterator() {
		throw new UnsupportedOperationException();
	}
}
