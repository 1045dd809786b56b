/*
 * Keeps at most capacity elements in arrival order and hands them out oldest first. When the queue
 * is full, offer makes room by removing the oldest element and passing it to an optional
 * EvictionListener, so an insert is never refused. offer and poll serialize on one ReentrantLock,
 * while size and contains use the instance monitor on top of a synchronized list.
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
 * queue, FIFO
 * 
 * 
 * @param <E>
 */
public class BoundedFifoQueue<E> extends AbstractQueue<E> {

	public final int capacity;

	private EvictionListener<E> listener;

	public BoundedFifoQueue(int size) {
		this(size, null);
	}

	public BoundedFifoQueue(int size, EvictionListener<E> listener) {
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
			// Example with capacity 3 holding [a, b, c]: offering d removes a, hands it to the
			// listener and leaves [b, c, d].
			if (size >= capacity) {//若已经达到队列最大数量则删除第一个队列中的数据
				E old = items.remove(0);
				if (listener != null) {
					listener.onEvicted(old);
				}
			}
			items.add(object);//添加对象到队列中
			// The object is always inserted; a full queue evicts instead of refusing.
			return true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 从队列中获取对象
	 */
	@Override
	public E poll() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			if (items.isEmpty()) {
				// An empty queue gives null rather than an exception.
				return null;
			} else {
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
