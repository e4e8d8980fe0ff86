/*
 * A fixed-size byte ring buffer between a writer and a blocking reader. write never waits and
 * returns -1 when the bytes would not fit; reads wait on lock until enough bytes arrive, and
 * destroy wakes them to return -1. The monitor on this guards the indices.
 */
package com.galdazo.stella.bio.driver.utils;

public class PipedBuffer {

    private byte[] buffer;
    private volatile int count;
    private volatile int readPos;
    private boolean closed = false;
    private Object lock = new Object();

    public PipedBuffer(int size) {
        buffer = new byte[size];
    }

    public long available() {
        return count;
    }

    public void clear() {
        count = 0;
        readPos = 0;
    }

    public void destroy() {
        closed = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public int read() {
        synchronized (lock) {
            while (count == 0 && !closed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Closed is checked before the data, so bytes still held are not returned after
            // destroy.
            if (closed) {
                return -1;
            }
        }

        synchronized (this) {
            count--;
            byte res = buffer[readPos];
            readPos = (readPos + 1) % buffer.length;
            // Unsigned, so that a 0xFF byte is not taken for the closed marker -1.
            return res & 0xFF;
        }
    }

    public int read(byte[] output, int offset, int len) {
        synchronized (lock) {
            // Waits until all len bytes are present at once, so a len larger than the buffer can
            // only end by destroy.
            while (count < len && !closed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (closed) {
                return -1;
            }
        }

        synchronized (this) {
            // With size 8, readPos 6 and len 4, skip is 2: bytes 6 and 7, then 0 and 1 are copied,
            // and readPos becomes 2.
            int skip = buffer.length - readPos;
            if (skip < len) {
                System.arraycopy(buffer, readPos, output, offset, skip);
                System.arraycopy(buffer, 0, output, offset + skip, len - skip);
            } else {
                System.arraycopy(buffer, readPos, output, offset, len);
            }

            readPos = (readPos + len) % buffer.length;
            count -= len;

            return len;
        }
    }

    public int write(byte[] data, int offset, int len) {
        synchronized (this) {
            if (count + len > buffer.length || closed) {
                return -1;
            }

            // readPos + count is the write position. With size 8, readPos 6, count 1 and len 3,
            // skip is 1, so one byte goes to 7 and two go to 0 and 1. Past the end, skip is not
            // positive and the modulo wraps the position.
            int skip = buffer.length - (readPos + count);
            if (skip > 0 && skip < len) {
                System.arraycopy(data, offset, buffer, readPos + count, skip);
                System.arraycopy(data, offset + skip, buffer, 0, len - skip);
            } else {
                System.arraycopy(data, offset, buffer, (readPos + count) % buffer.length, len);
            }
            count += len;
        }

        synchronized (lock) {
            lock.notifyAll();
        }

        // Returns the fill level after the write, not len.
        return count;
    }
}
