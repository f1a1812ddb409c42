/*
 * Checks GuardedQueue, a bounded queue whose push and pop wait up to a timeout, returning false or
 * null when it runs out. Wrap-around past the array end keeps the order, and a waiting push takes
 * a place freed by another thread.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

import static org.junit.Assert.*;

import org.junit.Test;

public class GuardedQueueTest {

	@Test
	public void fullEmptyTimeoutsAndWrapAround() {
		// a queue of capacity 3 holds 2
		GuardedQueue queue = new GuardedQueue(3);
		assertTrue(queue.isEmpty());
		assertNull(queue.pop(50));
		assertTrue(queue.push("a", 50) && queue.push("b", 50));
		assertTrue(queue.isFull());
		long start = System.currentTimeMillis();
		// The full queue waits out the 50 ms timeout before refusing; 40 ms allows for timer
		// coarseness.
		assertFalse(queue.push("c", 50));
		assertTrue(System.currentTimeMillis() - start >= 40);
		assertEquals("a", queue.peek());
		assertEquals("a", queue.pop(50));
		// past the end of the array
		assertTrue(queue.push("c", 50));
		assertEquals("b", queue.pop(50));
		assertTrue(queue.push("d", 50));
		assertEquals("c", queue.pop(50));
		assertEquals("d", queue.pop(50));
		assertTrue(queue.isEmpty());
		queue.push("e", 50);
		queue.clear();
		assertTrue(queue.isEmpty() && queue.peek() == null);
	}

	@Test
	public void waitingPushTakesTheFreedPlace() throws Exception {
		GuardedQueue queue = new GuardedQueue(2);
		queue.push("a");
		// The pop frees a place after about 100 ms, well inside the 5000 ms push wait.
		Thread popper = new Thread(() -> { try { Thread.sleep(100); } catch (InterruptedException e) { } queue.pop(); });
		popper.start();
		assertTrue(queue.push("b", 5000));
		popper.join();
		assertEquals("b", queue.pop(50));
	}
}
