/*
 * Bounded circular buffer shared between threads, where push and pop block on the object's monitor
 * until space or an item is available, optionally for a limited time.
 */
package com.zalnoren.mbs.impl.services.webfw.channel;

class GuardedQueue {
	private int capacity   = 8;
	private Object[] queue = null; 
	private int front,rear;

	public GuardedQueue() {
		this(8);
	}

	/**
	 * One slot always stays empty to tell full from empty, so capacity 8 holds at most 7 items.
	 */
	public GuardedQueue(int capacity) {
		this.capacity = capacity;
		queue = new Object[capacity];
		rear = front = 0;
	}

	public synchronized boolean push(Object item) {
		return push(item, -1);
	}

	/**
	 * A maxWaitTime of zero or less waits without limit; a positive one waits once and returns
	 * false if still full. An interrupt also returns false. notifyAll wakes poppers and pushers
	 * alike, as they share one monitor.
	 */
	public synchronized boolean push(Object item, long maxWaitTime) {
		while(isFull()) {
			try {
				if (maxWaitTime <= 0) {
					wait();
				} else {
					wait(maxWaitTime);
					if (isFull()) {
						return false;
					}
				}
			}
			catch(InterruptedException e) {
				return false;
			}
		}
		queue[rear] = item;
		rear = next(rear);
		notifyAll();
		
		return true;
	}

	public synchronized Object pop() {
		return pop(-1);
	}

	/**
	 * Mirrors push, returning null on timeout or interrupt.
	 */
	public synchronized Object pop(long maxWaitTime) {
		while(isEmpty()) {
			try {
				if (maxWaitTime <= 0) {
					wait();
				} else {
					wait(maxWaitTime);
					if (isEmpty()) {
						return null;
					}
				}
			}
			catch(InterruptedException e) {
				return null;
			}
		}
		Object temp = queue[front];
		// Clearing the slot lets peek return null on an empty queue.
		queue[front] = null;
		front = next(front);
		notifyAll();
		return temp;
	}

	public synchronized Object peek() {
		return queue[front];
	}

	public synchronized boolean isEmpty() { 
		return (front == rear); 
	}

	public synchronized boolean isFull() {
		return (next(rear) == front);
	}

	private int next(int index) {  
		// Wraps around, e.g. with capacity 8, index 7 becomes 0.
		return ((index+1 < capacity) ? (index+1) : 0); 
	}
	
	public synchronized void clear() {
		front = rear = 0;
		for (int i = 0; i < queue.length; i++) {
			queue[i] = null;
		}
	}
}
