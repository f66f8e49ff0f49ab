/*
 * Tests DatabaseManager against a SQLite file in a temporary directory. Records go in through
 * enqueue and a writer thread inserts them, so write polls countLogs until the rows appear. Query
 * results are compared through the label each record carries in its details column. The tests
 * cover lookup and rollback filters, the square radius and paging, a writer that stops on an
 * insert error, and a table from before the newer columns. Each test opens its own manager and
 * shuts it down at the end.
 */
package JP.BrileTec.BlockRollback.fabric.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JP.BrileTec.BlockRollback.fabric.config.FabricJsonConfig;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseManagerTest {
    private static final Logger LOGGER = LoggerFactory.getLogger("test");
    private static final String OVERWORLD = "minecraft:overworld";

    @TempDir
    Path dir;

    /**
     * The config is loaded from the same directory before the manager reads it; if initialize
     * fails, the test stops here.
     */
    private DatabaseManager open() {
        FabricJsonConfig config = new FabricJsonConfig(dir, LOGGER);
        config.load();
        DatabaseManager db = new DatabaseManager(dir, config, LOGGER);
        assertTrue(db.initialize());
        return db;
    }

    /** The label goes in the details column so results can be compared by label. */
    private static ActionRecord rec(String label, long time, String name, String world, int x, int y, int z, ActionType type) {
        // Id is passed as 0, the uuid is "uuid-" plus the name, and before/after are fixed texts.
        return new ActionRecord(0L, time, "uuid-" + name, name, world, x, y, z, type, "before", "after", label);
    }

    private static void write(DatabaseManager db, ActionRecord... records) throws InterruptedException {
        // The expected total is taken before enqueuing, so it still holds when earlier writes in
        // the same test left rows behind.
        long expected = db.countLogs() + records.length;
        for (ActionRecord record : records) {
            db.enqueue(record);
        }
        // The wait ends quietly on timeout; the exact check after it then fails on too few rows
        // and also on too many.
        awaitUntil(() -> db.countLogs() >= expected);
        assertEquals(expected, db.countLogs());
    }

    /** Waits up to 5 seconds for the writer thread to bring about the condition. */
    private static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms, so a slow writer costs at most about 5 seconds.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    private static List<String> labels(List<ActionRecord> records) {
        return records.stream().map(ActionRecord::getDetails).toList();
    }

    private static void seedMixedTypes(DatabaseManager db) throws InterruptedException {
        // Nine rows at one block, "old" at time 1000 and the rest at 2000, with types chosen so
        // that each filter below picks a different subset.
        write(db,
                rec("old", 1000, "Steve", OVERWORLD, 0, 64, 0, ActionType.BLOCK_BREAK),
                rec("place", 2000, "Steve", OVERWORLD, 0, 64, 0, ActionType.BLOCK_PLACE),
                rec("mob", 2000, "Alex", OVERWORLD, 0, 64, 0, ActionType.MOB_KILL),
                rec("tnt", 2000, "#TNT", OVERWORLD, 0, 64, 0, ActionType.EXPLOSION),
                rec("cmdMob", 2000, "Alex", OVERWORLD, 0, 64, 0, ActionType.COMMAND_KILL_MOB),
                rec("despawn", 2000, "Alex", OVERWORLD, 0, 64, 0, ActionType.ITEM_DESPAWN),
                rec("snapshot", 2000, "Steve", OVERWORLD, 0, 64, 0, ActionType.CONTAINER_SNAPSHOT),
                rec("put", 2000, "Steve", OVERWORLD, 0, 64, 0, ActionType.CONTAINER_ITEM_PUT),
                rec("interact", 2000, "Steve", OVERWORLD, 0, 64, 0, ActionType.INTERACT_RIGHT));
    }

    private static List<String> lookup(DatabaseManager db, String filter, long since) {
        // No world or centre, 50 rows from offset 0.
        return labels(db.getLogsByPlayer(filter, since, null, null, null, null, 50, 0));
    }

    private static List<String> rollback(DatabaseManager db, String filter) {
        // Since 0, no radius, limit 50.
        return labels(db.getRollbackRecords(filter, 0, null, null, null, null, 50));
    }

    @Test
    void lookupFiltersHideSnapshotsAndSortNewestFirst() throws InterruptedException {
        DatabaseManager db = open();
        seedMixedTypes(db);
        // Lookups leave out CONTAINER_SNAPSHOT, and rows tied at time 2000 come back in reverse
        // write order.
        List<String> allButSnapshot = List.of("interact", "put", "despawn", "cmdMob", "tnt", "mob", "place", "old");

        // Names match without regard to case, so steve and STEVE both find Steve's rows.
        assertEquals(List.of("interact", "put", "place", "old"), lookup(db, "steve", 0));
        // Since 1500 drops "old", logged at 1000.
        assertEquals(List.of("interact", "put", "place"), lookup(db, "STEVE", 1500));
        assertEquals(allButSnapshot, lookup(db, "*", 0));
        // The full-width asterisk acts like "*".
        assertEquals(allButSnapshot, lookup(db, "＊", 0));
        assertEquals(List.of("cmdMob", "mob"), lookup(db, "#Mobs", 0));
        // A full-width ＃ also starts a tag, and the tag name ignores case.
        assertEquals(List.of("cmdMob", "mob"), lookup(db, "＃mobs", 0));
        assertEquals(List.of("despawn"), lookup(db, "#DespawnItem", 0));
        // Not a filter tag: matched literally against the player name.
        assertEquals(List.of("tnt"), lookup(db, "#TNT", 0));
        // A location lookup also hides the snapshot, and one block higher there is nothing.
        assertEquals(allButSnapshot, labels(db.getLogsAtLocation(OVERWORLD, 0, 64, 0, 50, 0)));
        assertEquals(List.of(), labels(db.getLogsAtLocation(OVERWORLD, 0, 65, 0, 50, 0)));
        db.shutdown();
    }

    @Test
    void rollbackFiltersSelectRollbackableTypes() throws InterruptedException {
        DatabaseManager db = open();
        seedMixedTypes(db);

        // Only restorable types come back for Steve: snapshot, place and break, but neither the
        // container put nor the interact.
        assertEquals(List.of("snapshot", "place", "old"), rollback(db, "Steve"));
        // Alex's rows are the mob kill, the command kill and the despawn; his name selects none of
        // them, though "*" and the tags do.
        assertEquals(List.of(), rollback(db, "alex"));
        // "*" also brings the #TNT explosion and the snapshot.
        assertEquals(List.of("snapshot", "despawn", "cmdMob", "tnt", "mob", "place", "old"), rollback(db, "*"));
        assertEquals(List.of("cmdMob", "mob"), rollback(db, "#Mobs"));
        assertEquals(List.of("despawn"), rollback(db, "#DespawnItem"));
        assertEquals(List.of("snapshot", "place"), labels(db.getRollbackRecords("Steve", 1500, null, null, null, null, 50)));
        db.shutdown();
    }

    @Test
    void radiusIsASquareInOneWorldAndPagesGoNewestFirst() throws InterruptedException {
        DatabaseManager db = open();
        // The centre is (100, -50) with radius 10: corners at x 90/110 and z -60/-40 lie inside at
        // any y, while x 111, z -61 or another world lie outside.
        write(db,
                rec("center", 10, "Steve", OVERWORLD, 100, 64, -50, ActionType.BLOCK_BREAK),
                rec("lowCorner", 10, "Steve", OVERWORLD, 90, -60, -60, ActionType.BLOCK_BREAK),
                rec("highCorner", 10, "Steve", OVERWORLD, 110, 300, -40, ActionType.BLOCK_BREAK),
                rec("eastOut", 10, "Steve", OVERWORLD, 111, 64, -50, ActionType.BLOCK_BREAK),
                rec("northOut", 10, "Steve", OVERWORLD, 100, 64, -61, ActionType.BLOCK_BREAK),
                rec("nether", 10, "Steve", "minecraft:the_nether", 100, 64, -50, ActionType.BLOCK_BREAK));
        List<String> inside = List.of("highCorner", "lowCorner", "center");
        // The square runs from x 90 to 110 and z -60 to -40 inclusive and ignores y, so the
        // corners at y -60 and 300 count; the "*" rollback query uses the same square.
        assertEquals(inside, labels(db.getLogsByPlayer("Steve", 0, OVERWORLD, 100, -50, 10, 50, 0)));
        assertEquals(inside, labels(db.getRollbackRecords("*", 0, OVERWORLD, 100, -50, 10, 50)));
        // Without a world or centre, all six of Steve's rows match.
        assertEquals(6, lookup(db, "Steve", 0).size());

        // Five rows with the same block, time and type, so their order depends only on write
        // order.
        write(db,
                rec("p1", 20, "Pager", OVERWORLD, 5, 70, 5, ActionType.BLOCK_PLACE),
                rec("p2", 20, "Pager", OVERWORLD, 5, 70, 5, ActionType.BLOCK_PLACE),
                rec("p3", 20, "Pager", OVERWORLD, 5, 70, 5, ActionType.BLOCK_PLACE),
                rec("p4", 20, "Pager", OVERWORLD, 5, 70, 5, ActionType.BLOCK_PLACE),
                rec("p5", 20, "Pager", OVERWORLD, 5, 70, 5, ActionType.BLOCK_PLACE));
        // Limit 2 with offsets 0, 2 and 4 pages through p5 to p1, and the last page holds only p1.
        assertEquals(List.of("p5", "p4"), labels(db.getLogsByPlayer("Pager", 0, null, null, null, null, 2, 0)));
        assertEquals(List.of("p3", "p2"), labels(db.getLogsByPlayer("Pager", 0, null, null, null, null, 2, 2)));
        assertEquals(List.of("p1"), labels(db.getLogsByPlayer("Pager", 0, null, null, null, null, 2, 4)));
        // Offset 3 skips p5, p4 and p3 in the location query too.
        assertEquals(List.of("p2", "p1"), labels(db.getLogsAtLocation(OVERWORLD, 5, 70, 5, 2, 3)));
        // getRollbackRecords takes a limit but no offset.
        assertEquals(List.of("p5", "p4"), labels(db.getRollbackRecords("Pager", 0, null, null, null, null, 2)));
        db.shutdown();
    }

    @Test
    void writerStopsOnAnInsertErrorAndInitializeStartsAnother() throws Exception {
        DatabaseManager db = open();
        String url = "jdbc:sqlite:" + dir.resolve("logs.db").toAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            // A second connection adds a trigger that aborts every insert, so the writer's next
            // insert fails.
            statement.execute("CREATE TRIGGER refuse BEFORE INSERT ON action_logs BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        }
        db.enqueue(rec("refused", 10, "Steve", OVERWORLD, 0, 64, 0, ActionType.BLOCK_BREAK));
        // The writer thread ends after the failed insert, and isWriterRunning reports it.
        awaitUntil(() -> !db.isWriterRunning());
        assertFalse(db.isWriterRunning());
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute("DROP TRIGGER refuse");
        }
        // Calling initialize again on the same manager starts a new writer. The exact count
        // checked in write shows that the refused record is not written again.
        assertTrue(db.initialize());
        write(db, rec("written", 20, "Steve", OVERWORLD, 0, 64, 0, ActionType.BLOCK_BREAK));
        db.shutdown();
    }

    @Test
    void legacyTableGetsMissingColumns() throws Exception {
        // Creates a table without player_uuid, before_block, after_block or details, and one row
        // in it, before the manager opens the file.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("logs.db").toAbsolutePath());
             Statement statement = connection.createStatement()) {
            statement.execute("""
                    CREATE TABLE action_logs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        timestamp INTEGER NOT NULL,
                        player_name TEXT NOT NULL,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        action_type TEXT NOT NULL
                    )
                    """);
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("logs.db").toAbsolutePath());
             PreparedStatement insert = connection.prepareStatement("INSERT INTO action_logs"
                     + " (timestamp, player_name, world, x, y, z, action_type) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            Object[] values = {100, "Old", "minecraft:overworld", 1, 2, 3, "BLOCK_BREAK"};
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            insert.executeUpdate();
        }

        DatabaseManager db = open();
        Set<String> columns = new HashSet<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("logs.db").toAbsolutePath());
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA table_info(action_logs)")) {
            while (resultSet.next()) {
                columns.add(resultSet.getString("name"));
            }
        }
        // Opening the manager added all four missing columns.
        assertTrue(columns.containsAll(Set.of("player_uuid", "before_block", "after_block", "details")), columns.toString());

        ActionRecord old = db.getLogsAtLocation(OVERWORLD, 1, 2, 3, 10, 0).get(0);
        // The old row reads back with an empty uuid, not null.
        assertEquals("", old.getPlayerUuid());
        assertEquals("Old", old.getPlayerName());
        assertEquals(ActionType.BLOCK_BREAK, old.getActionType());

        write(db, rec("new", 200, "New", OVERWORLD, 1, 2, 3, ActionType.BLOCK_PLACE));
        // New rows fill the added details column, and the newest row at the block comes first.
        assertEquals("new", db.getLogsAtLocation(OVERWORLD, 1, 2, 3, 10, 0).get(0).getDetails());
        db.shutdown();
    }
}
