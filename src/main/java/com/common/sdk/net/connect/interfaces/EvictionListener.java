package com.common.sdk.net.connect.interfaces;

/**
 * Notified when a bounded queue drops an element to make room for a new one.
 */
public interface EvictionListener<E> {

	public void onEvicted(E element);

}
