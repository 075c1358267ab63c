/*
 * Bounded FIFO of StringBuilders where every operation holds one lock; when the queue is full,
 * enqueue drops the oldest item before adding.
 */
package com.rentatro.kms.logdog;

import java.util.LinkedList;
import java.util.Queue;

public class LogdogQueue {
    private final Queue<StringBuilder> queue;
    private final int maxQueueSize;
    private final Object lock = new Object();

    public LogdogQueue(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
        queue = new LinkedList<>();
    }

    public void enqueue(StringBuilder item) {
        synchronized (lock) {
            // With maxQueueSize 3 and three items queued, a fourth evicts the first; calling
            // dequeue here re-enters the lock, which Java allows.
            if (queue.size() >= maxQueueSize) {
                // If the queue is full, remove the oldest element
                dequeue();
            }
            queue.offer(item);
        }
    }
    public StringBuilder dequeue() {
        synchronized (lock) {
            return queue.poll();
        }
    }
    public StringBuilder peek() {
        synchronized (lock) {
            return queue.peek();
        }
    }
    public boolean isEmpty() {
        synchronized (lock) {
            return queue.isEmpty();
        }
    }
}
