/*
 * Walks the tree under the first path, passing each regular file after the first skip ones to a
 * WorkerPool built with the parsed arguments, a shared ProgramState and 32. ProgramState carries
 * the start time and three atomic counters that printStats reads at the end. The walk stops once
 * the time limit has passed since start. Afterwards main waits on, interrupts and joins the pool,
 * then exits with status 1 if any error was counted, else 0.
 */
package alleNor;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

public class Main {

    public static void main(String[] args) throws Exception {
        var parsedArgs = parseArgs(args);
        if (parsedArgs == null) {
            return;
        }
        var state = new ProgramState(System.currentTimeMillis(), new AtomicLong(), new AtomicLong(),
                new AtomicLong());

        var workerPool = new WorkerPool(parsedArgs, state, 32);

        AtomicLong walkTreeCounter = new AtomicLong();
        Files.walkFileTree(Path.of(parsedArgs.path0()), new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Skipped files also advance the counter, so with skip 3 the fourth regular file
                // is the first one handed over; because of the &&, non-regular entries never
                // advance it.
                if (attrs.isRegularFile() && walkTreeCounter.incrementAndGet() > parsedArgs.skip()) {
                    try {
                        workerPool.put(file);
                    } catch (InterruptedException e) {
                        return FileVisitResult.TERMINATE;
                    }
                }

                // Checked after every visited file, skipped or not, so a walk that only skips
                // files still stops at the limit.
                var timeLimitReached = System.currentTimeMillis() - state.start() >= parsedArgs.timeLimit();
                if (timeLimitReached) {
                    System.out.println("Time limit reached");
                }
                return timeLimitReached ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });

        // Statistics are printed only after join returns.
        workerPool.awaitEmpty();
        workerPool.interrupt();
        workerPool.join();
        printStats(state);
        System.exit(state.countErr().get() > 0 ? 1 : 0);
    }

    private static void printStats(ProgramState state) {
        var duration = Duration.ofMillis(System.currentTimeMillis() - state.start());
        System.out.println("Took: " + duration.toString());
        System.out.println("Files checked: " + state.count().get());
        // This uses integer division by whole seconds, and runs under one second print no
        // throughput; for example, 2 GiB over 4 s prints 512.
        if (duration.toSeconds() > 0) {
            System.out.println("Throughput: " + state.bytes().get() / duration.toSeconds() / 1024 / 1024 + " Mib/s");
        }
        System.out.println("Errors: " + state.countErr().get());
    }

    private static Args parseArgs(String[] args) {
        // Extra arguments are ignored, and a non-numeric skip or limit makes parseInt throw; a
        // null return makes main exit without walking.
        if (args.length < 4) {
            System.err.println("Usage: alleNor.java <Path0> <Path1> <skip> <timeLimit ms>");
            return null;
        }

        Args result = new Args(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        System.out.println(result);
        return result;
    }
}
