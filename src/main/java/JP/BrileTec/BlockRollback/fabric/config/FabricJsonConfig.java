/*
 * Reads and writes config.json in the given directory, using Gson with pretty printing. load
 * replaces the in-memory data, falls back to defaults when the file is missing or unreadable, and
 * fills null or blank values. It also raises an old version number, then saves the result. After a
 * load the file therefore holds every key with a usable value. Getters can be called before any
 * load because they return built-in defaults when data is null, and they clamp numbers to a
 * minimum. The private nested classes mirror the JSON layout, and their field names are the JSON
 * keys.
 */
package JP.BrileTec.BlockRollback.fabric.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;

public final class FabricJsonConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A stored version below this is raised to it; a higher stored version is left unchanged.
     */
    private static final int CURRENT_VERSION = 3;

    private final Path path;
    private final Logger logger;
    /**
     * Null until the first load; every getter handles that case.
     */
    private ConfigData data;

    public FabricJsonConfig(Path dataDirectory, Logger logger) {
        this.path = dataDirectory.resolve("config.json");
        this.logger = logger;
    }

    public void load() {
        // Cleared first so a failed read yields fresh defaults rather than the previously loaded
        // values.
        data = null;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // Gson builds each section through its no-arg constructor, so keys missing from
                // the file keep the field initialiser defaults. An empty file parses to null,
                // which the next check handles.
                data = GSON.fromJson(reader, ConfigData.class);
            } catch (IOException exception) {
                logger.warn("Failed to read config.json: {}", exception.getMessage());
            }
        }
        if (data == null) {
            data = new ConfigData();
        }
        if (data.configVersion == null || data.configVersion < CURRENT_VERSION) {
            data.configVersion = CURRENT_VERSION;
        }
        // Only language and databaseFile get blank checks; consoleWorld is checked for null only.
        if (data.language == null || data.language.isBlank()) {
            data.language = "en_us";
        }
        if (data.databaseFile == null || data.databaseFile.isBlank()) {
            data.databaseFile = "logs.db";
        }
        // A section whose key is explicitly null comes back null from Gson, despite the field
        // initialisers, so each one is restored.
        if (data.log == null) {
            data.log = new LogData();
        }
        if (data.inspect == null) {
            data.inspect = new InspectData();
        }
        if (data.rollback == null) {
            data.rollback = new RollbackData();
        }
        if (data.commandTracking == null) {
            data.commandTracking = new CommandTrackingData();
        }
        // Writing back stores the normalised values, e.g. a blank language is saved as en_us, and
        // a missing file is created with every default.
        save();
    }

    public void save() {
        if (data == null) {
            data = new ConfigData();
        }
        try {
            // The parent directory is created first so the first save on a fresh install can write
            // the file.
            Files.createDirectories(path.getParent());
            // CREATE with TRUNCATE_EXISTING overwrites the whole file, so keys Gson does not know
            // about are dropped.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException exception) {
            // A write failure is only logged; the in-memory values stay in use.
            logger.warn("Failed to write config.json: {}", exception.getMessage());
        }
    }

    public String getLanguage() {
        return data == null || data.language == null || data.language.isBlank() ? "en_us" : data.language;
    }

    public String getDatabaseFile() {
        return data == null || data.databaseFile == null || data.databaseFile.isBlank() ? "logs.db" : data.databaseFile;
    }

    /**
     * Each boolean getter defaults to true when data or its section is missing, matching the field
     * defaults.
     */
    public boolean isLogBlockPlaceBreak() {
        return data == null || data.log == null || data.log.blockPlaceBreak;
    }

    public boolean isLogBuckets() {
        return data == null || data.log == null || data.log.buckets;
    }

    public boolean isLogContainerTransactions() {
        return data == null || data.log == null || data.log.containerTransactions;
    }

    public boolean isLogItemDespawn() {
        return data == null || data.log == null || data.log.itemDespawn;
    }

    public boolean isLogMobKill() {
        return data == null || data.log == null || data.log.mobKill;
    }

    public boolean isLogInteractions() {
        return data == null || data.log == null || data.log.interactions;
    }

    public boolean isLogExplosions() {
        return data == null || data.log == null || data.log.explosions;
    }

    public boolean isLogFire() {
        return data == null || data.log == null || data.log.fire;
    }

    public boolean isLogFluidFlow() {
        return data == null || data.log == null || data.log.fluidFlow;
    }

    public boolean isLogNaturalBlockUpdates() {
        return data == null || data.log == null || data.log.naturalBlockUpdates;
    }

    public boolean isUseAdjacentInspectWhenHoldingBlock() {
        return data == null || data.inspect == null || data.inspect.useAdjacentWhenHoldingBlock;
    }

    public int getRollbackDefaultRadius() {
        // Negative values are clamped to 0, so -5 becomes 0.
        return data == null || data.rollback == null ? 20 : Math.max(0, data.rollback.defaultRadius);
    }

    public int getRollbackMaxRadius() {
        return data == null || data.rollback == null ? 100 : Math.max(0, data.rollback.maxRadius);
    }

    public int getRollbackMaxRecordsPerRun() {
        // Has a floor of 100 records, so a configured 10 gives 100.
        return data == null || data.rollback == null ? 50_000 : Math.max(100, data.rollback.maxRecordsPerRun);
    }

    public int getRollbackApplyPerTick() {
        // At least 1, so a configured 0 still applies one record per tick.
        return data == null || data.rollback == null ? 200 : Math.max(1, data.rollback.applyPerTick);
    }

    public boolean isCommandTrackingFill() {
        return data == null || data.commandTracking == null || data.commandTracking.fill;
    }

    public int getCommandTrackingFillMaxBlocks() {
        // At least 1 block; the fallback matches the field default of 32768.
        return data == null || data.commandTracking == null ? 32_768 : Math.max(1, data.commandTracking.fillMaxBlocks);
    }

    public boolean isCommandTrackingKill() {
        return data == null || data.commandTracking == null || data.commandTracking.kill;
    }

    public int getCommandTrackingKillMaxEntities() {
        // At least 1 entity; the fallback matches the field default of 256.
        return data == null || data.commandTracking == null ? 256 : Math.max(1, data.commandTracking.killMaxEntities);
    }

    public String getCommandTrackingConsoleWorld() {
        // Only null falls back to the overworld id; a blank string is returned as stored.
        return data == null || data.commandTracking == null || data.commandTracking.consoleWorld == null
                ? "minecraft:overworld" : data.commandTracking.consoleWorld;
    }

    public boolean isCommandTrackingNotifySkip() {
        return data == null || data.commandTracking == null || data.commandTracking.notifySkip;
    }

    /**
     * Field initialisers are the defaults for a new file and for any key the JSON omits.
     */
    private static final class ConfigData {
        private Integer configVersion = CURRENT_VERSION;
        private String language = "en_us";
        private String databaseFile = "logs.db";
        private LogData log = new LogData();
        private InspectData inspect = new InspectData();
        private RollbackData rollback = new RollbackData();
        private CommandTrackingData commandTracking = new CommandTrackingData();
    }

    /**
     * Every logging category defaults to on.
     */
    private static final class LogData {
        private boolean blockPlaceBreak = true;
        private boolean buckets = true;
        private boolean containerTransactions = true;
        private boolean itemDespawn = true;
        private boolean mobKill = true;
        private boolean interactions = true;
        private boolean explosions = true;
        private boolean fire = true;
        private boolean fluidFlow = true;
        private boolean naturalBlockUpdates = true;
    }

    private static final class InspectData {
        private boolean useAdjacentWhenHoldingBlock = true;
    }

    private static final class RollbackData {
        private int defaultRadius = 20;
        private int maxRadius = 100;
        private int maxRecordsPerRun = 50_000;
        private int applyPerTick = 200;
    }

    private static final class CommandTrackingData {
        private boolean fill = true;
        private int fillMaxBlocks = 32_768;
        private boolean kill = true;
        private int killMaxEntities = 256;
        private String consoleWorld = "minecraft:overworld";
        private boolean notifySkip = true;
    }
}
