package com.common.sdk.net.connect.http.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ByteArrayOutputStream implementation that takes its buffers from a ByteArrayPool and returns them to it.
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
	private final ByteArrayPool pool;

	/**
	 * Default size for ByteArrayOutputStream.
	 */
	private static final int DEFAULT_SIZE = 256;

	/**
	 * Creates a new byte array output stream. The buffer capacity is
	 * initially 256 bytes, though its size increases if necessary.
	 *
	 * @param pool
	 *            byte[] source
	 */
	public PooledByteArrayOutputStream(ByteArrayPool pool) {
		this(pool, DEFAULT_SIZE);
	}

	/**
	 * Creates a new byte array output stream, with a buffer capacity of
	 * the specified size (at least 256 bytes).
	 *
	 * @param pool
	 *            byte[] source
	 * @param size
	 *            the initial size.
	 */
	public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
		super();
		this.pool = pool;
		buf = this.pool.getBuf(Math.max(size, DEFAULT_SIZE));
	}

	@Override
	public void close() throws IOException {
		pool.returnBuf(buf);
		buf = null;
		super.close();
	}

	@Override
	public void finalize() {
		pool.returnBuf(buf);
	}

	/**
	 * Grows the buffer to twice the needed size if it cannot hold the additional bytes.
	 *
	 * @param count
	 *            the number of bytes about to be written.
	 */
	private void ensureCapacity(int count) {
		if ((this.count + count) <= buf.length) {
			return;
		}
		byte[] newbuf = pool.getBuf((this.count + count) * 2);
		System.arraycopy(buf, 0, newbuf, 0, this.count);
		pool.returnBuf(buf);
		buf = newbuf;
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len) {
		ensureCapacity(len);
		super.write(buffer, offset, len);
	}

	@Override
	public synchronized void write(int oneByte) {
		ensureCapacity(1);
		super.write(oneByte);
	}
}
