package JP.BrileTec.BlockRollback.fabric;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Jobs 1 (start) and 26 (shutdown). */
class StartTest {
    @Test
    void startWritesDefaultsLanguageAndDatabaseAndRegistersBr() throws Exception {
        String out = ServerHarness.run("cmd br status");
        // Reads from the start of the buffer, since the bootstrap line was printed when the server
        // started, before this test ran.
        assertTrue(Console.output(0).contains("BlockRollback Fabric bootstrap loaded"));
        assertTrue(out.contains("Collecting status"));
        JsonObject config = JsonParser.parseString(Files.readString(ServerHarness.DATA.resolve("config.json"))).getAsJsonObject();
        assertEquals("en_us", config.get("language").getAsString());
        assertEquals(200, config.getAsJsonObject("rollback").get("applyPerTick").getAsInt());
        assertTrue(Files.readString(ServerHarness.DATA.resolve("lang/en_us.lang")).contains("help.lookup="));
        // Counting fails with "no such table" unless the start created action_logs.
        assertDoesNotThrow(() -> ServerHarness.count(ServerHarness.DATA.resolve("logs.db"), "id > ?", 0));
    }

    @Test
    void databaseThatCannotOpenIsLoggedAndNothingIsRegistered(@TempDir Path dir) throws Exception {
        // A folder where the database file should be cannot be opened as a database.
        Files.createDirectories(dir.resolve("config/BlockRollback/logs.db"));
        // Runs in its own JVM and folder so the failed start leaves the shared server alone.
        String out = ServerHarness.runProcess(dir, "join Ivy op\ncmd br\nas Ivy br help\n");
        assertTrue(out.contains("could not initialize the SQLite database"), out);
        assertFalse(out.contains("bootstrap loaded"));
        // With br never registered, the player's command falls through to the unknown-command
        // reply.
        assertTrue(out.contains("[Ivy] Unknown or incomplete command"), out);
    }

    @Test
    void endOfInputWritesQueuedRecordsAndClosesTheDatabase(@TempDir Path dir) throws Exception {
        // The fill runs on a server started again in the same process, after a shutdown.
        ServerHarness.runProcess(dir, "restart\ncmd fill 0 64 0 9 73 9 minecraft:stone\n");
        Path database = dir.resolve("config/BlockRollback/logs.db");
        // The 10 by 10 by 10 fill gives 1000 rows, all present once the process has exited, so
        // queued records were written at end of input.
        assertEquals(1000, ServerHarness.count(database, "action_type = ?", "COMMAND_FILL"));
        // Closing the last connection checkpoints and removes the write-ahead log.
        assertFalse(Files.exists(Path.of(database + "-wal")));
    }
}
