/*
 * End-to-end tests that run Main as a separate process on two temporary trees, a and b, then check
 * its printed summary, error lines and exit code. Helpers build the trees and launch the process.
 * Each test sets up files, runs once and asserts on the captured output.
 */
package alleNor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program as a user does, in a child JVM, since Main calls System.exit. */
class MainTest {

    @TempDir
    Path dir;

    record Run(int exit, String out, String err) {}

    static Run run(String... args) throws Exception {
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Uses the test JVM's own java binary and class path, so the child finds the compiled
        // Main.
        var command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), "alleNor.Main"));
        command.addAll(List.of(args));
        var process = new ProcessBuilder(command).start();
        // Stdout is read to its end before waitFor, draining that pipe while the child runs.
        var out = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), out, new String(process.getErrorStream().readAllBytes()));
    }

    Run check(String skip, String timeLimit) throws Exception {
        // Passes skip and timeLimit as given, after the two roots, in the order the usage line
        // lists.
        return run(dir.resolve("a").toString(), dir.resolve("b").toString(), skip, timeLimit);
    }

    void write(String tree, String name, byte[] content) throws Exception {
        var file = dir.resolve(tree).resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    // Files of up to 40001 bytes in two subfolders, the same in both trees.
    void writeEqualTrees(int files) throws Exception {
        for (int i = 0; i < files; i++) {
            // File i holds i*10000+1 zero bytes with its last byte set to i; f2, for example, has
            // 20001 bytes ending in 2 and is stored under sub0.
            var content = new byte[i * 10000 + 1];
            content[i * 10000] = (byte) i;
            write("a", "sub" + i % 2 + "/f" + i, content);
            write("b", "sub" + i % 2 + "/f" + i, content);
        }
    }

    @Test
    void usageOnFewerThanFourArguments() throws Exception {
        // Three arguments, one short of the four the usage line lists.
        var result = run("a", "b", "0");
        assertTrue(result.err().contains("Usage: alleNor.java <Path0> <Path1> <skip> <timeLimit ms>"));
        assertFalse(result.out().contains("Files checked"));
    }

    @Test
    void equalTreesHaveNoErrors() throws Exception {
        writeEqualTrees(4);
        var result = check("0", "60000");
        var out = result.out();
        assertTrue(out.contains("Files checked: 4\n") && out.contains("Errors: 0\n"), out);
        assertEquals(0, result.exit());
    }

    @Test
    void differencesAreCountedAndNamed() throws Exception {
        // All four files in a are 20000 zero bytes. In b, equal gets an exact copy, shorter gets a
        // copy one byte short and changed gets a copy with byte 18000 set, while missing gets no
        // copy.
        var content = new byte[20000];
        for (var name : List.of("equal", "shorter", "missing", "changed")) {
            write("a", name, content);
        }
        write("b", "equal", content);
        write("b", "shorter", new byte[19999]);
        content[18000] = 1;
        write("b", "changed", content);
        var result = check("0", "60000");
        var out = result.out();
        assertTrue(out.contains("shorter: length differs") && out.contains("changed: content differs"), out);
        // NoSuchFileException comes from opening the absent copy; the equal file must print no
        // error line.
        assertTrue(out.contains("missing: java.nio.file.NoSuchFileException") && !out.contains("equal:"), out);
        assertTrue(out.contains("Errors: 3\n"), out);
        // The test expects exit code 1 once any error is counted, against 0 for equal trees.
        assertEquals(1, result.exit());
    }

    @Test
    void skipPassesOverTheFirstFiles() throws Exception {
        writeEqualTrees(5);
        // Of five files, skipping two leaves three checked.
        assertTrue(check("2", "60000").out().contains("Files checked: 3\n"));
    }

    @Test
    void timeLimitStopsTheWalk() throws Exception {
        writeEqualTrees(3);
        // With a limit of 0 ms, the run is expected to stop after a single file and report it.
        var out = check("0", "0").out();
        assertTrue(out.contains("Time limit reached\n") && out.contains("Files checked: 1\n"), out);
    }
}
