/*
 * Boots the rollback mod and holds the state that other code reaches through getInstance. Startup
 * loads the config, then localization, then the SQLite database. If the database fails to open,
 * startup stops there: no service, logger, commands or hooks are set up. Otherwise it builds the
 * rollback service and event logger, registers commands, and hooks server start, stop and
 * end-of-tick. Three shared structures live here: the players in inspect mode, short-lived kill
 * records staged by commands and keyed by entity UUID, and a queue of tasks run at the end of the
 * next tick. Server stop closes the database and clears all three.
 */
package JP.BrileTec.BlockRollback.fabric;

import JP.BrileTec.BlockRollback.fabric.command.BlockRollbackFabricCommands;
import JP.BrileTec.BlockRollback.fabric.config.FabricJsonConfig;
import JP.BrileTec.BlockRollback.fabric.rollback.RollbackService;
import JP.BrileTec.BlockRollback.fabric.storage.ActionRecord;
import JP.BrileTec.BlockRollback.fabric.storage.DatabaseManager;
import JP.BrileTec.BlockRollback.fabric.util.FabricLocalization;

import java.nio.file.Path;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlockRollbackFabricMod implements ModInitializer {
    public static final String MOD_ID = "blockrollback";
    private static final Logger LOGGER = LoggerFactory.getLogger("BlockRollback");
    /**
     * Lifetime of a staged command kill in wall-clock milliseconds (15 s); older entries are
     * purged and never returned.
     */
    private static final long COMMAND_KILL_SUPPRESSION_MS = 15_000L;
    private static BlockRollbackFabricMod instance;

    private final Set<UUID> inspectEnabled = ConcurrentHashMap.newKeySet();
    /**
     * Each entry is handed out at most once, because consumePendingCommandKill removes it whether
     * or not it is still fresh.
     */
    private final Map<UUID, PendingCommandKill> pendingCommandKills = new ConcurrentHashMap<>();
    /**
     * Filled by executeNextTick and drained in FIFO order by onEndServerTick.
     */
    private final Queue<Runnable> nextTickTasks = new ConcurrentLinkedQueue<>();

    private Path dataDirectory;
    private FabricJsonConfig jsonConfig;
    private FabricLocalization localization;
    private DatabaseManager databaseManager;
    private RollbackService rollbackService;
    private FabricEventLogger eventLogger;
    /**
     * Volatile so readers see the server last stored by the start, stop or tick handlers.
     */
    private volatile MinecraftServer server;

    @Override
    public void onInitialize() {
        // Set before the collaborators below are built, since they receive this instance.
        instance = this;
        dataDirectory = FabricLoader.getInstance().getConfigDir().resolve("BlockRollback");
        jsonConfig = new FabricJsonConfig(dataDirectory, LOGGER);
        jsonConfig.load();
        localization = new FabricLocalization(dataDirectory, jsonConfig, LOGGER);
        localization.load();
        databaseManager = new DatabaseManager(dataDirectory, jsonConfig, LOGGER);
        // Returning here leaves rollbackService and eventLogger null, and no commands, lifecycle
        // or tick handlers are registered.
        if (!databaseManager.initialize()) {
            LOGGER.error("BlockRollback Fabric bootstrap could not initialize the SQLite database.");
            return;
        }
        rollbackService = new RollbackService(this, databaseManager);
        eventLogger = new FabricEventLogger(this, databaseManager);
        BlockRollbackFabricCommands.register(this);
        eventLogger.register();
        // A later server start in the same process opens the database again after the shutdown below.
        ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> {
            server = startedServer;
            databaseManager.initialize();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(stoppingServer -> {
            server = stoppingServer;
            databaseManager.shutdown();
            inspectEnabled.clear();
            pendingCommandKills.clear();
            nextTickTasks.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
        LOGGER.info("BlockRollback Fabric bootstrap loaded for Minecraft 1.21.x.");
    }

    public static BlockRollbackFabricMod getInstance() {
        return instance;
    }

    /**
     * Config is reloaded first because localization and the database manager were built with the
     * same config object.
     */
    public void reloadFiles() {
        jsonConfig.load();
        localization.load();
        databaseManager.initialize();
    }

    /**
     * Falls back to the raw key while localization is still null, which is only before
     * onInitialize reaches its load step.
     */
    public String tr(String key, Object... args) {
        return localization == null ? key : localization.tr(key, args);
    }

    public boolean isInspectEnabled(UUID playerId) {
        return inspectEnabled.contains(playerId);
    }

    /**
     * Returns whether the set changed, so enabling a player who is already enabled returns false.
     */
    public boolean setInspectEnabled(UUID playerId, boolean enabled) {
        if (enabled) {
            return inspectEnabled.add(playerId);
        }
        return inspectEnabled.remove(playerId);
    }

    /**
     * Returns the new state: true when inspect mode was just turned on.
     */
    public boolean toggleInspectEnabled(UUID playerId) {
        if (inspectEnabled.contains(playerId)) {
            inspectEnabled.remove(playerId);
            return false;
        }
        inspectEnabled.add(playerId);
        return true;
    }

    /**
     * Stale entries are purged on every call so the map stays small; registering the same entity
     * again replaces its record and timestamp.
     */
    public void registerPendingCommandKill(UUID entityId, ActionRecord record) {
        long now = System.currentTimeMillis();
        cleanupPendingCommandKills(now);
        pendingCommandKills.put(entityId, new PendingCommandKill(record, now));
    }

    /**
     * Example: registered at t=0, a call at t=15000 returns the record, since 15000 is not greater
     * than the window, while a call at t=16000 finds it already purged and returns null.
     */
    public ActionRecord consumePendingCommandKill(UUID entityId) {
        long now = System.currentTimeMillis();
        cleanupPendingCommandKills(now);
        PendingCommandKill pending = pendingCommandKills.remove(entityId);
        if (pending == null || now - pending.createdAt() > COMMAND_KILL_SUPPRESSION_MS) {
            return null;
        }
        return pending.record();
    }

    public void executeNextTick(Runnable task) {
        if (task != null) {
            nextTickTasks.offer(task);
        }
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public FabricJsonConfig getJsonConfig() {
        return jsonConfig;
    }

    public FabricLocalization getLocalization() {
        return localization;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public RollbackService getRollbackService() {
        return rollbackService;
    }

    public FabricEventLogger getEventLogger() {
        return eventLogger;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return LOGGER;
    }

    /**
     * The poll loop runs until the queue is empty, so a task queued by another task during the
     * drain runs in this same tick. A failing task is logged and the rest still run.
     */
    private void onEndServerTick(MinecraftServer tickingServer) {
        server = tickingServer;
        Runnable task;
        while ((task = nextTickTasks.poll()) != null) {
            try {
                task.run();
            } catch (Exception exception) {
                LOGGER.warn("BlockRollback scheduled task failed: {}", exception.getMessage(), exception);
            }
        }
        if (eventLogger != null) {
            eventLogger.tick(tickingServer);
        }
        if (rollbackService != null) {
            rollbackService.tick(tickingServer);
        }
    }

    /**
     * Uses a strict comparison, so an entry exactly 15000 ms old survives.
     */
    private void cleanupPendingCommandKills(long now) {
        pendingCommandKills.entrySet().removeIf(entry -> now - entry.getValue().createdAt() > COMMAND_KILL_SUPPRESSION_MS);
    }

    /**
     * createdAt holds System.currentTimeMillis at registration.
     */
    private record PendingCommandKill(ActionRecord record, long createdAt) {
    }
}
