/*
 * Writes a config.json into a temporary directory, loads FabricJsonConfig from it, and checks both
 * the getters and the file that load writes back. Blank strings fall back to defaults, numbers
 * below their floor are raised, null sections get default values, and configVersion is raised to 3
 * but never lowered.
 */
package JP.BrileTec.BlockRollback.fabric.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class FabricJsonConfigTest {
    @TempDir
    Path dir;

    /**
     * load reads config.json from the directory given to the constructor, so the file must be
     * written first; a second call in the same test overwrites it.
     */
    private FabricJsonConfig load(String json) throws IOException {
        Files.writeString(dir.resolve("config.json"), json, StandardCharsets.UTF_8);
        FabricJsonConfig config = new FabricJsonConfig(dir, LoggerFactory.getLogger("test"));
        config.load();
        return config;
    }

    /**
     * Reads the file back to show that load also saves the normalised config.
     */
    private JsonObject savedFile() throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("config.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void valuesAreFlooredAndBlanksFallBack() throws IOException {
        FabricJsonConfig config = load("""
                {"language": "  ", "databaseFile": "",
                 "rollback": {"defaultRadius": -5, "maxRadius": 30, "maxRecordsPerRun": 5, "applyPerTick": 0},
                 "commandTracking": {"fillMaxBlocks": 0, "killMaxEntities": -3, "kill": false}}
                """);
        assertEquals("en_us", config.getLanguage());
        assertEquals("logs.db", config.getDatabaseFile());
        // -5 is floored to 0.
        assertEquals(0, config.getRollbackDefaultRadius());
        assertEquals(30, config.getRollbackMaxRadius());
        // 5 comes back as 100.
        assertEquals(100, config.getRollbackMaxRecordsPerRun());
        // 0 becomes 1, and fillMaxBlocks 0 and killMaxEntities -3 also come back as 1.
        assertEquals(1, config.getRollbackApplyPerTick());
        assertEquals(1, config.getCommandTrackingFillMaxBlocks());
        assertEquals(1, config.getCommandTrackingKillMaxEntities());
        assertEquals(false, config.isCommandTrackingKill());
        // A key left out of a present section keeps its default.
        assertTrue(config.isCommandTrackingFill());
    }

    @Test
    void nullSectionsAreRestoredToDefaults() throws IOException {
        FabricJsonConfig config = load("""
                {"log": null, "inspect": null, "rollback": null, "commandTracking": null}
                """);
        assertEquals(20, config.getRollbackDefaultRadius());
        assertEquals(50_000, config.getRollbackMaxRecordsPerRun());
        assertEquals(256, config.getCommandTrackingKillMaxEntities());
        assertTrue(config.isLogMobKill());
        assertTrue(config.isUseAdjacentInspectWhenHoldingBlock());
        JsonObject saved = savedFile();
        // The saved file holds the default value 200 for the section that was null.
        assertEquals(200, saved.getAsJsonObject("rollback").get("applyPerTick").getAsInt());
        assertTrue(saved.getAsJsonObject("log").get("fire").getAsBoolean());
    }

    @Test
    void oldVersionIsRaisedAndNewerKept() throws IOException {
        load("{\"configVersion\": 1, \"language\": \"ja_jp\"}");
        JsonObject saved = savedFile();
        // Version 1 is raised to 3 and the missing commandTracking section is added, while the
        // language set in the file survives.
        assertEquals(3, saved.get("configVersion").getAsInt());
        assertEquals("ja_jp", saved.get("language").getAsString());
        assertTrue(saved.has("commandTracking"));

        load("{\"configVersion\": 7}");
        // A version above 3 is left as it is.
        assertEquals(7, savedFile().get("configVersion").getAsInt());
    }
}
