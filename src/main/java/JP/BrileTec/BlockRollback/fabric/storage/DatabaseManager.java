/*
 * Stores action records in a SQLite file and answers lookup and rollback queries over them. Writes
 * pass through an in-memory queue that a single daemon thread drains, inserting in batches inside
 * transactions, while each query opens its own short-lived connection. initialize must run before
 * anything else: it loads the driver, resolves the file from config, stops the old writer if the
 * path changed, creates or migrates the schema and starts the writer. shutdown clears the running
 * flag and waits up to five seconds for the queue to drain. Player filters are first normalized,
 * then mapped to a filter mode that chooses both the extra WHERE condition and which action types
 * a rollback may return.
 */
package JP.BrileTec.BlockRollback.fabric.storage;

import JP.BrileTec.BlockRollback.fabric.config.FabricJsonConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class DatabaseManager {
    /**
     * The eleven placeholders are bound in this column order by writerLoop; id is left out so
     * AUTOINCREMENT assigns it.
     */
    private static final String INSERT_SQL = """
            INSERT INTO action_logs
            (timestamp, player_uuid, player_name, world, x, y, z, action_type, before_block, after_block, details)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
    /**
     * Built once when the class loads from the enum constants, quoting each name and joining them
     * with commas into an SQL IN list, e.g. 'BLOCK_PLACE', 'BLOCK_BREAK', ... for every type
     * flagged rollbackable.
     */
    private static final String BLOCK_ROLLBACK_TYPES_IN_SQL = Arrays.stream(ActionType.values())
            .filter(ActionType::isRollbackable)
            .map(type -> "'" + type.name() + "'")
            .collect(Collectors.joining(", "));
    /**
     * Adds the entity-rollbackable types (mob kills, item despawns) to the block types; used only
     * when the filter means everyone.
     */
    private static final String ALL_ROLLBACK_TYPES_IN_SQL = Arrays.stream(ActionType.values())
            .filter(type -> type.isRollbackable() || type.isEntityRollbackable())
            .map(type -> "'" + type.name() + "'")
            .collect(Collectors.joining(", "));
    private static final String MOB_TYPES_IN_SQL = Arrays.stream(ActionType.values())
            .filter(type -> type == ActionType.MOB_KILL || type == ActionType.COMMAND_KILL_MOB)
            .map(type -> "'" + type.name() + "'")
            .collect(Collectors.joining(", "));
    private static final String ITEM_DESPAWN_TYPES_IN_SQL = "'" + ActionType.ITEM_DESPAWN.name() + "'";
    /**
     * Snapshot rows are hidden from both lookup queries, but the type is rollbackable, so rollback
     * queries in ALL and PLAYER mode still return them.
     */
    private static final String HIDDEN_LOOKUP_TYPES_IN_SQL = "'" + ActionType.CONTAINER_SNAPSHOT.name() + "'";

    private final Path dataDirectory;
    private final FabricJsonConfig config;
    private final Logger logger;
    /**
     * Unbounded, so offer in enqueue never blocks the calling thread; the writer thread is its
     * only consumer.
     */
    private final BlockingQueue<ActionRecord> writeQueue = new LinkedBlockingQueue<>();

    /**
     * Volatile because enqueue and writerLoop read it from other threads; shutdown or a writer
     * failure clears it, and startWriter sets it.
     */
    private volatile boolean running;
    private Thread writerThread;
    /**
     * Stays null until initialize succeeds; openConnection resolves it, so queries and the writer
     * depend on initialize having run first.
     */
    private Path databaseFile;

    public DatabaseManager(Path dataDirectory, FabricJsonConfig config, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.config = config;
        this.logger = logger;
    }

    /**
     * Can be called again, e.g. after a config reload. If the configured path is unchanged, the
     * running writer is kept and only the schema step repeats. On any exception it logs and
     * returns false, leaving running as it was.
     */
    public synchronized boolean initialize() {
        try {
            Class.forName("org.sqlite.JDBC");
            Files.createDirectories(dataDirectory);
            Path configuredDatabaseFile = dataDirectory.resolve(config.getDatabaseFile());
            // On the first call databaseFile is null, so this is true, and shutdown returns at
            // once because there is no writer yet.
            boolean databaseChanged = databaseFile == null || !databaseFile.equals(configuredDatabaseFile);
            if (databaseChanged) {
                // The old writer drains its queue into the previous file before the path is
                // switched, because writerLoop's connection was opened against the old file.
                shutdown();
                databaseFile = configuredDatabaseFile;
            }
            // Runs on every call; every statement in it is idempotent (IF NOT EXISTS and column
            // checks), so repeating it is harmless.
            ensureSchema();
            // Prevents a second writer thread when the file is unchanged, and restarts the writer
            // if an SQL error stopped it earlier.
            if (!running) {
                startWriter();
            }
            return true;
        } catch (Exception e) {
            logger.error("Database initialization error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Clearing running first makes enqueue drop new records, while writerLoop keeps going until
     * the queue is empty. join waits at most 5000 ms; if the drain takes longer, the reference is
     * dropped and the daemon thread finishes on its own.
     */
    public synchronized void shutdown() {
        running = false;
        if (writerThread == null) {
            return;
        }
        try {
            writerThread.join(5000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        } finally {
            writerThread = null;
        }
    }

    /**
     * Records are silently dropped while no writer is running, e.g. before initialize, after
     * shutdown, or after the writer failed.
     */
    public void enqueue(ActionRecord record) {
        if (!running || record == null) {
            return;
        }
        writeQueue.offer(record);
    }

    public int getWriteQueueSize() {
        return writeQueue.size();
    }

    public boolean isWriterRunning() {
        return running;
    }

    public Path getDatabaseFile() {
        return databaseFile;
    }

    /**
     * Returns 0 when no file is set, the file is missing, or reading its size fails. Only the main
     * file is measured; in WAL mode, recent writes may still sit in the separate -wal file.
     */
    public long getDatabaseSizeBytes() {
        if (databaseFile == null) {
            return 0L;
        }
        try {
            return Files.exists(databaseFile) ? Files.size(databaseFile) : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Returns 0 on failure, which cannot be told apart from an empty table.
     */
    public long countLogs() {
        String sql = "SELECT COUNT(*) FROM action_logs";
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getLong(1) : 0L;
        } catch (SQLException e) {
            logger.warn("Count logs failed: {}", e.getMessage());
            return 0L;
        }
    }

    public List<ActionRecord> getLogsAtLocation(String world, int x, int y, int z, int limit) {
        return getLogsAtLocation(world, x, y, z, limit, 0);
    }

    /**
     * limit is raised to at least 1 and offset to at least 0, e.g. limit 0 with offset -5 becomes
     * LIMIT 1 OFFSET 0. Rows are ordered newest first by id, which is insertion order, not by
     * timestamp.
     */
    public List<ActionRecord> getLogsAtLocation(String world, int x, int y, int z, int limit, int offset) {
        int safeLimit = Math.max(1, limit);
        int safeOffset = Math.max(0, offset);
        String sql = """
                SELECT id, timestamp, player_uuid, player_name, world, x, y, z, action_type, before_block, after_block, details
                FROM action_logs
                WHERE world = ? AND x = ? AND y = ? AND z = ?
                AND action_type NOT IN (
                """ + HIDDEN_LOOKUP_TYPES_IN_SQL + """
                )
                ORDER BY id DESC
                LIMIT ? OFFSET ?
                """;
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, world);
            statement.setInt(2, x);
            statement.setInt(3, y);
            statement.setInt(4, z);
            statement.setInt(5, safeLimit);
            statement.setInt(6, safeOffset);
            return readRecords(statement);
        } catch (SQLException e) {
            logger.warn("Location lookup failed: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Builds the SQL step by step; each optional clause appends its placeholders in the same order
     * the binding block below fills them.
     */
    public List<ActionRecord> getLogsByPlayer(String playerFilter, long sinceEpochSeconds, String world, Integer centerX, Integer centerZ, Integer radius, int limit, int offset) {
        int safeLimit = Math.max(1, limit);
        int safeOffset = Math.max(0, offset);
        // The area filter applies only when all four values are given and radius is not negative.
        // It is a square on x and z and ignores y, e.g. center (100, -20) with radius 5 gives x
        // 95..105 and z -25..-15.
        boolean useRadius = world != null && centerX != null && centerZ != null && radius != null && radius >= 0;
        String normalizedFilter = normalizeFilter(playerFilter);
        FilterMode filterMode = resolveFilterMode(normalizedFilter);

        StringBuilder sql = new StringBuilder("""
                SELECT id, timestamp, player_uuid, player_name, world, x, y, z, action_type, before_block, after_block, details
                FROM action_logs
                WHERE timestamp >= ?
                """);
        // Adds at most one placeholder, and only in PLAYER mode, which is why the binding below
        // checks the same mode.
        appendFilterClause(sql, filterMode);
        if (useRadius) {
            sql.append(" AND world = ? AND x BETWEEN ? AND ? AND z BETWEEN ? AND ?");
        }
        sql.append(" AND action_type NOT IN (").append(HIDDEN_LOOKUP_TYPES_IN_SQL).append(")");
        sql.append(" ORDER BY id DESC LIMIT ? OFFSET ?");

        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            // Binding order: since, optional player name, optional world plus four bounds, limit,
            // then offset.
            int index = 1;
            statement.setLong(index++, sinceEpochSeconds);
            if (filterMode == FilterMode.PLAYER) {
                statement.setString(index++, normalizedFilter);
            }
            if (useRadius) {
                statement.setString(index++, world);
                statement.setInt(index++, centerX - radius);
                statement.setInt(index++, centerX + radius);
                statement.setInt(index++, centerZ - radius);
                statement.setInt(index++, centerZ + radius);
            }
            statement.setInt(index++, safeLimit);
            statement.setInt(index, safeOffset);
            return readRecords(statement);
        } catch (SQLException e) {
            logger.warn("Lookup failed: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Returns rows of only the types that rollbackTypesSql allows for the filter mode, newest
     * first, with no offset, so lookup-only types never reach a rollback.
     */
    public List<ActionRecord> getRollbackRecords(String playerFilter, long sinceEpochSeconds, String world, Integer centerX, Integer centerZ, Integer radius, int limit) {
        int safeLimit = Math.max(1, limit);
        String normalizedFilter = normalizeFilter(playerFilter);
        FilterMode filterMode = resolveFilterMode(normalizedFilter);
        boolean useRadius = world != null && centerX != null && centerZ != null && radius != null && radius >= 0;

        String sql = "SELECT id, timestamp, player_uuid, player_name, world, x, y, z, action_type, before_block, after_block, details "
                + buildRollbackWhereClause(filterMode, useRadius) + " ORDER BY id DESC LIMIT ?";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // The returned index is the next free placeholder, which the LIMIT value takes.
            int index = bindRollbackWhereValues(statement, 1, normalizedFilter, sinceEpochSeconds, world, centerX, centerZ, radius, filterMode, useRadius);
            statement.setInt(index, safeLimit);
            return readRecords(statement);
        } catch (SQLException e) {
            logger.warn("Rollback lookup failed: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Starts at FROM so the caller can prepend its own SELECT list. The allowed types depend on
     * the mode: ALL allows block and entity types, PLAYER allows block types only, MOBS allows mob
     * kills, and DESPAWN_ITEMS allows item despawns.
     */
    private String buildRollbackWhereClause(FilterMode filterMode, boolean useRadius) {
        StringBuilder where = new StringBuilder("""
                FROM action_logs
                WHERE timestamp >= ?
                AND action_type IN (
                """);
        where.append(rollbackTypesSql(filterMode)).append(")");
        appendFilterClause(where, filterMode);
        if (useRadius) {
            where.append(" AND world = ? AND x BETWEEN ? AND ? AND z BETWEEN ? AND ?");
        }
        return where.toString();
    }

    /**
     * Must bind in the same order that buildRollbackWhereClause appends placeholders. Returns the
     * index just after the last value bound.
     */
    private int bindRollbackWhereValues(PreparedStatement statement, int startIndex, String playerFilter, long sinceEpochSeconds, String world, Integer centerX, Integer centerZ, Integer radius, FilterMode filterMode, boolean useRadius) throws SQLException {
        int index = startIndex;
        statement.setLong(index++, sinceEpochSeconds);
        if (filterMode == FilterMode.PLAYER) {
            statement.setString(index++, playerFilter);
        }
        if (useRadius) {
            statement.setString(index++, world);
            statement.setInt(index++, centerX - radius);
            statement.setInt(index++, centerX + radius);
            statement.setInt(index++, centerZ - radius);
            statement.setInt(index++, centerZ + radius);
        }
        return index;
    }

    /**
     * PLAYER lowercases both sides, so the filter "steve" matches a stored "Steve". ALL adds
     * nothing, and the two tag modes limit the action types instead of naming a player.
     */
    private void appendFilterClause(StringBuilder sql, FilterMode filterMode) {
        switch (filterMode) {
            case PLAYER -> sql.append(" AND LOWER(player_name) = LOWER(?)");
            case ALL -> {
            }
            case MOBS -> sql.append(" AND action_type IN (").append(MOB_TYPES_IN_SQL).append(")");
            case DESPAWN_ITEMS -> sql.append(" AND action_type IN (").append(ITEM_DESPAWN_TYPES_IN_SQL).append(")");
        }
    }

    /**
     * Null, blank or "*" gives ALL, and "#mobs" or "#despawnitem" in any case gives the tag modes.
     * Anything else is treated as a player name, including other tags such as "#TNT", which then
     * matches rows whose player_name is "#TNT" in any case.
     */
    private FilterMode resolveFilterMode(String playerFilter) {
        if (playerFilter == null || playerFilter.isBlank() || playerFilter.equals("*")) {
            return FilterMode.ALL;
        }
        return switch (playerFilter.toLowerCase(Locale.ROOT)) {
            case "#mobs" -> FilterMode.MOBS;
            case "#despawnitem" -> FilterMode.DESPAWN_ITEMS;
            default -> FilterMode.PLAYER;
        };
    }

    /**
     * Returns null for null and the empty string for blank input, so both lead to ALL. Example: "
     * ＃mobs " is trimmed, its leading full-width hash becomes "#", and the result is "#Mobs".
     */
    private String normalizeFilter(String playerFilter) {
        if (playerFilter == null) {
            return null;
        }
        String trimmed = playerFilter.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        // Accept full-width asterisk and hash as their ASCII forms
        if ("＊".equals(trimmed)) {
            return "*";
        }
        if (trimmed.startsWith("＃")) {
            trimmed = "#" + trimmed.substring(1);
        }
        // Known tags get a fixed capitalization. Because PLAYER matching is case-insensitive, this
        // does not change which rows a tag matches.
        return switch (trimmed.toLowerCase(Locale.ROOT)) {
            case "#mobs" -> "#Mobs";
            case "#despawnitem" -> "#DespawnItem";
            case "#tnt" -> "#TNT";
            case "#creeper" -> "#Creeper";
            case "#fire" -> "#Fire";
            case "#fluid" -> "#Fluid";
            case "#natural" -> "#Natural";
            case "#blockexplosion" -> "#BlockExplosion";
            default -> trimmed;
        };
    }

    /**
     * The switch expression covers all four modes, so adding a FilterMode constant without a case
     * here will not compile.
     */
    private String rollbackTypesSql(FilterMode filterMode) {
        return switch (filterMode) {
            case ALL -> ALL_ROLLBACK_TYPES_IN_SQL;
            case PLAYER -> BLOCK_ROLLBACK_TYPES_IN_SQL;
            case MOBS -> MOB_TYPES_IN_SQL;
            case DESPAWN_ITEMS -> ITEM_DESPAWN_TYPES_IN_SQL;
        };
    }

    /**
     * A row whose action_type is null or names no current enum constant makes valueOf throw; the
     * row is skipped, so the list can be shorter than the LIMIT.
     */
    private List<ActionRecord> readRecords(PreparedStatement statement) throws SQLException {
        List<ActionRecord> results = new ArrayList<>();
        try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                ActionType actionType;
                try {
                    actionType = ActionType.valueOf(resultSet.getString("action_type"));
                } catch (Exception ignored) {
                    continue;
                }
                results.add(new ActionRecord(
                        resultSet.getLong("id"),
                        resultSet.getLong("timestamp"),
                        resultSet.getString("player_uuid"),
                        resultSet.getString("player_name"),
                        resultSet.getString("world"),
                        resultSet.getInt("x"),
                        resultSet.getInt("y"),
                        resultSet.getInt("z"),
                        actionType,
                        resultSet.getString("before_block"),
                        resultSet.getString("after_block"),
                        resultSet.getString("details")
                ));
            }
        }
        return results;
    }

    private void ensureSchema() throws SQLException {
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement()) {
            // WAL mode lets query connections read while the writer thread's transaction is open,
            // and NORMAL synchronous reduces fsyncs per commit. The journal mode setting is stored
            // in the database file.
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA synchronous = NORMAL");
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS action_logs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        timestamp INTEGER NOT NULL,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        action_type TEXT NOT NULL,
                        before_block TEXT,
                        after_block TEXT,
                        details TEXT
                    )
                    """);
            // CREATE TABLE IF NOT EXISTS leaves an existing older table unchanged, so missing
            // columns are added here, before the indexes that use them are created.
            migrateLegacyColumns(connection);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_action_logs_time ON action_logs (timestamp)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_action_logs_player_time ON action_logs (player_name, timestamp)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_action_logs_location ON action_logs (world, x, y, z)");
        }
    }

    private void migrateLegacyColumns(Connection connection) throws SQLException {
        Set<String> columns = getColumns(connection, "action_logs");
        // The DEFAULT '' is required because SQLite will not add a NOT NULL column without a
        // non-null default.
        ensureColumn(connection, columns, "player_uuid", "TEXT NOT NULL DEFAULT ''");
        ensureColumn(connection, columns, "before_block", "TEXT");
        ensureColumn(connection, columns, "after_block", "TEXT");
        ensureColumn(connection, columns, "details", "TEXT");
    }

    private Set<String> getColumns(Connection connection, String tableName) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA table_info(" + tableName + ")")) {
            while (resultSet.next()) {
                columns.add(resultSet.getString("name").toLowerCase(Locale.ROOT));
            }
        }
        return columns;
    }

    /**
     * Records the new column in the shared set, so later checks in the same migration pass treat
     * it as present.
     */
    private void ensureColumn(Connection connection, Set<String> columns, String columnName, String definition) throws SQLException {
        String normalizedName = columnName.toLowerCase(Locale.ROOT);
        if (columns.contains(normalizedName)) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE action_logs ADD COLUMN " + columnName + " " + definition);
        }
        columns.add(normalizedName);
    }

    /**
     * running is set before start so that the loop condition is true as soon as the thread begins.
     * As a daemon, the thread does not keep the JVM alive.
     */
    private void startWriter() {
        running = true;
        writerThread = new Thread(this::writerLoop, "BlockRollback-Fabric-DBWriter");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    /**
     * Uses one connection and one prepared statement for the thread's whole life. With autocommit
     * off, each executeBatch and commit pair forms one transaction.
     */
    private void writerLoop() {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
            connection.setAutoCommit(false);
            int batchSize = 0;
            // Keeps looping after running is cleared until the queue is empty, which is how
            // shutdown drains pending records.
            while (running || !writeQueue.isEmpty()) {
                // The one-second timeout lets the loop recheck running, and on timeout it commits
                // any partial batch.
                ActionRecord record = writeQueue.poll(1, TimeUnit.SECONDS);
                if (record == null) {
                    if (batchSize > 0) {
                        statement.executeBatch();
                        connection.commit();
                        batchSize = 0;
                    }
                    continue;
                }

                statement.setLong(1, record.getTimestamp());
                statement.setString(2, record.getPlayerUuid());
                statement.setString(3, record.getPlayerName());
                statement.setString(4, record.getWorld());
                statement.setInt(5, record.getX());
                statement.setInt(6, record.getY());
                statement.setInt(7, record.getZ());
                statement.setString(8, record.getActionType().name());
                statement.setString(9, record.getBeforeBlock());
                statement.setString(10, record.getAfterBlock());
                statement.setString(11, record.getDetails());
                statement.addBatch();
                batchSize++;

                // Commits at 100 rows or whenever the queue is empty. For example, 250 records
                // queued at once commit as 100, 100 and 50, while a slow trickle commits each
                // record on its own.
                if (batchSize >= 100 || writeQueue.isEmpty()) {
                    statement.executeBatch();
                    connection.commit();
                    batchSize = 0;
                }
            }
            if (batchSize > 0) {
                statement.executeBatch();
                connection.commit();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any SQL error ends the loop and clears running, so enqueue stops accepting records and
            // the next initialize starts a new writer.
            running = false;
            logger.error("Database writer stopped unexpectedly: {}", e.getMessage(), e);
        }
    }

    /**
     * Opens a fresh connection to the absolute path on every call; SQLite creates the file if it
     * does not exist.
     */
    private Connection openConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + databaseFile.toAbsolutePath());
    }

    /**
     * Chosen by resolveFilterMode. Decides the extra WHERE condition in appendFilterClause and the
     * allowed rollback types in rollbackTypesSql.
     */
    private enum FilterMode {
        ALL,
        PLAYER,
        MOBS,
        DESPAWN_ITEMS
    }
}
