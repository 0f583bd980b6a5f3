/*
 * Queues bytes added by put and hands them out in chunks of at most 20: peek moves a chunk off the
 * list into a held array and returns that same array on later calls until remove takes it, and
 * only then is the next chunk pulled.
 */
package com.prirevel;

import java.util.LinkedList;

class TTBlockingFIFO {

    final private LinkedList<Byte> buffer = new LinkedList<>();
    private static final int PEEK_SIZE = 20;
    private byte[] peek = new byte[0];

    public synchronized byte[] remove() {
        byte[] peekValue = peek;
        peek = new byte[0];
        return peekValue;
    }

    public boolean put(byte[] bytes) {
        synchronized (buffer) {
            for (byte b : bytes) {
                buffer.add(b);
            }
            return true;
        }
    }

    synchronized byte[] peek() {
        synchronized (buffer) {
            if (peek.length == 0) {
                int size = Math.min(buffer.size(), PEEK_SIZE);
                byte[] pd = new byte[size];
                for (int i = 0; i < size; i++) {
                    pd[i] = buffer.pop();
                }
                peek = pd;
            }
            if (peek.length != 0) {
                return peek;
            } else {
                // Null, not an empty array, means nothing is buffered.
                return null;
            }
        }
    }

    public void clear() {
        synchronized (buffer) {
            buffer.clear();
        }
    }
}
