/*
 * Compares files in parallel: a caller feeds paths in through put, and a fixed set of threads
 * takes them from a bounded queue. Each thread compares its file byte by byte with the counterpart
 * under path1 and records the outcome in the shared ProgramState counters. The pending count links
 * put to awaitEmpty. Calling interrupt and then join stops the threads, since work otherwise loops
 * forever.
 */
package alleNor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Threads that check each file handed in against the file at the same relative path under path1.
 */
class WorkerPool {

    private final Args args;
    private final ProgramState state;
    private final ArrayBlockingQueue<Path> queue;
    private final Thread[] threads;
    // Files handed in and not yet checked; guarded by this.
    private long pending;

    WorkerPool(Args args, ProgramState state, int threadCount) {
        this.args = args;
        this.state = state;
        // Capacity equals the thread count, so put blocks the caller once that many paths wait
        // unclaimed.
        queue = new ArrayBlockingQueue<>(threadCount);
        threads = new Thread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            threads[i] = new Thread(this::work);
            threads[i].start();
        }
    }

    void put(Path file) throws InterruptedException {
        queue.put(file);
        // Counted once handed off, so an interrupted put leaves awaitEmpty nothing to wait on.
        synchronized (this) {
            pending++;
        }
    }

    /**
     * Woken by the worker that brings pending to zero; the loop rechecks after each wake.
     */
    synchronized void awaitEmpty() throws InterruptedException {
        while (pending > 0) {
            wait();
        }
    }

    void interrupt() {
        for (var thread : threads) {
            thread.interrupt();
        }
    }

    /**
     * Returns only after interrupt, because a worker leaves its loop only when take is
     * interrupted.
     */
    void join() throws InterruptedException {
        for (var thread : threads) {
            thread.join();
        }
    }

    private void work() {
        while (true) {
            Path file;
            try {
                file = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            check(file);
            synchronized (this) {
                if (--pending == 0) {
                    notifyAll();
                }
            }
        }
    }

    private void check(Path file) {
        // Swaps the path0 prefix for path1: with path0 a, path1 b and file a/sub0/f1, the copy is
        // b/sub0/f1.
        var copy = Path.of(args.path1()).resolve(Path.of(args.path0()).relativize(file));
        var buf0 = BufferPool.get();
        var buf1 = BufferPool.get();
        try (var in0 = Files.newInputStream(file); var in1 = Files.newInputStream(copy)) {
            int n0;
            do {
                // readNBytes fills each chunk until the file ends, so a short read is no difference.
                n0 = in0.readNBytes(buf0, 0, buf0.length);
                var n1 = in1.readNBytes(buf1, 0, buf1.length);
                state.bytes().addAndGet(n0);
                // Unequal read counts always fail here, so a copy that is longer or shorter is
                // caught in the chunk where one side runs out.
                if (!Arrays.equals(buf0, 0, n0, buf1, 0, n1)) {
                    fail(file, n0 == n1 ? "content differs" : "length differs");
                    return;
                }
            } while (n0 == buf0.length);
        } catch (IOException e) {
            // Covers a missing copy, whose message names the exception class.
            fail(file, e.toString());
        } finally {
            BufferPool.put(buf0);
            BufferPool.put(buf1);
            // Runs on every path, so count includes failed and unreadable files alike.
            state.count().incrementAndGet();
        }
    }

    private void fail(Path file, String cause) {
        state.countErr().incrementAndGet();
        System.out.println("Error: " + file + ": " + cause);
    }
}
