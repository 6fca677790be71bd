package de.fenmenex.automaton;

import com.hypixel.hytale.server.core.HostConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Boots the host console in the test server folder and plays lines, keeping what it printed. */
final class Host implements AutoCloseable {
    private static final PrintStream REAL_OUT = System.out;

    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private final HostConsole console;

    private Host() throws Exception {
        System.setOut(new PrintStream(new Tee(captured), true, StandardCharsets.UTF_8));
        console = HostConsole.boot();
    }

    /** A fresh server folder (no worlds, no plugin files), booted. */
    static Host fresh() throws Exception {
        wipe();
        return new Host();
    }

    /** Boots on the server folder as the last run left it. */
    static Host again() throws Exception { return new Host(); }

    static void wipe() throws IOException {
        for (String dir : new String[] {"plugins", "universe"}) {
            Path p = Path.of(dir);
            if (!Files.exists(p)) continue;
            try (Stream<Path> all = Files.walk(p)) {
                for (Path f : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
    }

    /** Plays the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        int from = captured.size();
        for (String line : lines) console.handle(line);
        return captured.toString(StandardCharsets.UTF_8).substring(from);
    }

    /** The short uuid of the first entity of the role in the output. */
    static String uuid(String out, String role) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w{8}) " + role + " at").matcher(out);
        if (!m.find()) throw new AssertionError(role + " not in " + out);
        return m.group(1);
    }

    /** How often needle stands in out. */
    static long count(String out, String needle) { return out.split(java.util.regex.Pattern.quote(needle), -1).length - 1L; }

    String output() { return captured.toString(StandardCharsets.UTF_8); }

    @Override
    public void close() {
        console.stop();
        System.setOut(REAL_OUT);
    }

    private static final class Tee extends OutputStream {
        private final OutputStream copy;

        Tee(OutputStream copy) { this.copy = copy; }

        @Override
        public synchronized void write(int b) {
            ((ByteArrayOutputStream) copy).write(b);
            REAL_OUT.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            ((ByteArrayOutputStream) copy).write(b, off, len);
            REAL_OUT.write(b, off, len);
        }
    }
}
