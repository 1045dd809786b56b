/*
 * Tests, under plain JUnit without Robolectric, the bounded FIFO, LIFO and blocking queues and
 * their eviction listeners. It also covers ByteArrayPool's reuse and trimming, a
 * PooledByteArrayOutputStream that grows, and a NoOpCache that keeps nothing.
 */
package com.common.sdk.net.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.common.sdk.net.connect.cache.NoOpCache;
import com.common.sdk.net.connect.cache.ResourceCache;
import com.common.sdk.net.connect.http.util.BoundedBlockingQueue;
import com.common.sdk.net.connect.http.util.BoundedFifoQueue;
import com.common.sdk.net.connect.http.util.BoundedLifoQueue;
import com.common.sdk.net.connect.http.util.ByteArrayPool;
import com.common.sdk.net.connect.http.util.PooledByteArrayOutputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The queues, pools and the no-op cache that the request queue and image loading rest on.
 */
public class UtilTest {

    @Test
    public void fifoAndLifoQueuesEvictToTheListenerWhenFull() {
        List<String> evicted = new ArrayList<>();
        // Capacity 2. Each evicted item goes to the list, which both queues share.
        BoundedFifoQueue<String> fifo = new BoundedFifoQueue<>(2, evicted::add);
        assertTrue(fifo.offer("a"));
        assertTrue(fifo.offer("b"));
        // add on a full queue returns true, evicting the head "a" to make room.
        assertTrue("a full queue takes the item", fifo.add("c"));
        assertEquals("b", fifo.poll());
        assertEquals("c", fifo.poll());
        assertNull(fifo.poll());

        // Holding a and b, adding c evicts "a", the oldest, while poll hands out the newest first.
        BoundedLifoQueue<String> lifo = new BoundedLifoQueue<>(2, evicted::add);
        lifo.offer("a");
        lifo.offer("b");
        lifo.add("c");
        assertEquals("c", lifo.poll());
        assertEquals("b", lifo.poll());
        assertNull(lifo.poll());
        // Each queue evicted exactly one item, "a".
        assertEquals(List.of("a", "a"), evicted);
    }

    @Test
    public void blockingQueueTakeWakesOnOfferAndEvictsTheOldest() throws Exception {
        List<Integer> evicted = new ArrayList<>();
        BoundedBlockingQueue<Integer> queue = new BoundedBlockingQueue<>(2, evicted::add);
        AtomicReference<Integer> taken = new AtomicReference<>();
        // The taker blocks in take until an item arrives.
        Thread taker = new Thread(() -> {
            try {
                taken.set(queue.take());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        taker.start();
        // The pause gives the taker time to block before the offer; join waits at most two
        // seconds.
        Thread.sleep(100);
        queue.offer(1);
        taker.join(2000);
        assertEquals(Integer.valueOf(1), taken.get());

        // After the take the queue is empty, so offering 2, 3 and 4 into capacity 2 evicts only 2.
        queue.offer(2);
        queue.offer(3);
        queue.offer(4);
        assertEquals(List.of(2), evicted);
        List<Integer> drained = new ArrayList<>();
        assertEquals(2, queue.drainTo(drained));
        // drainTo returns the count, 2, and hands the items out newest first: 4, then 3.
        assertEquals(List.of(4, 3), drained);
    }

    @Test
    public void byteArrayPoolReusesBuffersAndTrimsToItsLimit() {
        // The pool holds at most 100 bytes of buffers.
        ByteArrayPool pool = new ByteArrayPool(100);
        byte[] small = new byte[30];
        byte[] large = new byte[60];
        pool.returnBuf(small);
        pool.returnBuf(large);
        // 30 bytes is too small for 40, so the 60-byte buffer is the smallest that fits.
        assertSame("the smallest buffer that fits", large, pool.getBuf(40));

        pool.returnBuf(large);
        byte[] newest = new byte[50];
        // The pool now holds 30 + 60 + 50 = 140 bytes. Trimming the oldest first removes the
        // 30-byte buffer (leaving 110) and then the 60-byte one (leaving 50).
        pool.returnBuf(newest);
        assertSame("the older buffers were trimmed", newest, pool.getBuf(20));
        // The pool is empty after the previous get, so a new buffer of exactly the size asked for
        // is made.
        assertEquals(20, pool.getBuf(20).length);
    }

    @Test
    public void pooledStreamKeepsItsBytesWhenItGrows() throws Exception {
        // The initial size of 4 bytes forces the stream to grow on each of the two writes.
        PooledByteArrayOutputStream out = new PooledByteArrayOutputStream(new ByteArrayPool(4096), 4);
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps at 256, so the bytes repeat a 0 to 255 pattern that shows any
            // misplaced chunk.
            data[i] = (byte) i;
        }
        out.write(data, 0, 600);
        out.write(data, 600, 400);
        assertArrayEquals(data, out.toByteArray());
        out.close();
    }

    @Test
    public void noOpCacheNeverHits() {
        NoOpCache cache = new NoOpCache();
        // The entry put here is dropped, so the get below finds nothing.
        cache.putEntry("k", new ResourceCache.CacheEntry());
        assertNull(cache.getEntry("k"));
    }
}
