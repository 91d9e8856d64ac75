/*
 * Hands out 16 KiB byte buffers, reusing ones given back through put before allocating new ones;
 * the shared queue is unbounded.
 */
package alleNor;

import java.util.concurrent.LinkedBlockingQueue;

class BufferPool {

    private static final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

    static byte[] get() {
        byte[] buf = queue.poll();
        if (buf == null) {
            buf = new byte[16 * 1024];
        }
        return buf;
    }
    static void put(byte[] buf) {
        queue.offer(buf);
    }
}
