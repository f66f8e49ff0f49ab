package JP.BrileTec.BlockRollback.fabric;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import standin.Console;

/**
 * One stand-in server per test JVM, started as the console starts it, in target/test-run. Tests
 * drive it through the console's own line runner, each with its own players and positions.
 */
final class ServerHarness {
    /**
     * Shared by every test in the JVM; console() wipes it before the first start so earlier runs
     * leave no config or database behind.
     */
    static final Path RUN = Path.of("target", "test-run").toAbsolutePath();
    static final Path DATA = RUN.resolve("config").resolve("BlockRollback");
    private static Console console;

    private ServerHarness() {
    }

    /**
     * Synchronized so concurrent callers still start a single server.
     */
    static synchronized Console console() {
        if (console == null) {
            try {
                if (Files.exists(RUN)) {
                    try (Stream<Path> files = Files.walk(RUN)) {
                        // Reverse order deletes files before their folders; failed deletes are
                        // ignored.
                        files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                    }
                }
                Files.createDirectories(RUN);
                console = Console.start(RUN);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        return console;
    }

    /** Runs the lines and returns what was printed meanwhile. */
    static String run(String... lines) {
        Console server = console();
        // Output is one growing buffer; the mark limits the result to text printed by these lines.
        int mark = Console.outputSize();
        for (String line : lines) {
            server.run(line);
        }
        return Console.output(mark);
    }

    /** Runs the lines, then ticks until the printed text holds the expected one (at most 60 ticks). */
    static String await(String expected, String... lines) {
        Console server = console();
        int mark = Console.outputSize();
        for (String line : lines) {
            server.run(line);
        }
        // On timeout the output is returned anyway, so the caller's assertion shows what was
        // printed.
        for (int i = 0; i < 60 && !Console.output(mark).contains(expected); i++) {
            server.run("tick");
        }
        return Console.output(mark);
    }

    /** Counts the rows of action_logs matching the condition, whose ? take the values in order. */
    static long count(Path database, String where, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM action_logs WHERE " + where)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                return result.getLong(1);
            }
        }
    }

    /** Ticks until the count in logs.db is the expected one (at most 60 ticks), then returns the count. */
    static long awaitCount(long expected, String where, Object... values) throws Exception {
        return awaitCount(DATA.resolve("logs.db"), expected, where, values);
    }

    static long awaitCount(Path database, long expected, String where, Object... values) throws Exception {
        long count = 0;
        // The count is taken before each tick, so no tick runs when it already matches; after 60
        // ticks the last count is returned unchecked.
        for (int i = 0; i < 60 && (count = count(database, where, values)) != expected; i++) {
            console().run("tick");
        }
        return count;
    }

    /** Runs the body with one text of config.json replaced and the config reloaded, then restores both. */
    static void withConfig(String text, String replacement, ThrowingRunnable body) throws Exception {
        Path config = DATA.resolve("config.json");
        String original = Files.readString(config);
        // Replaces every occurrence; if the text is absent the file is rewritten unchanged.
        Files.writeString(config, original.replace(text, replacement));
        run("cmd br reload");
        try {
            body.run();
        } finally {
            Files.writeString(config, original);
            run("cmd br reload");
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Starts the console as its own JVM (with this JVM's agent) in dir, feeding it the input. */
    static String runProcess(Path dir, String input) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // Passes this JVM's flags, agent included, on to the child.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("standin.Console");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing the stream gives the console its end of input, which the shutdown test relies
        // on.
        process.getOutputStream().close();
        // Output is drained before waiting, so the child cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        return output;
    }
}
