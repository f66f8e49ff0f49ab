/*
 * Loads key=value translation files from a lang folder under the data directory and resolves
 * messages by key. load() first copies bundled defaults for six language codes into that folder
 * where no file exists yet, so edited files are left in place, then reads English and the
 * configured language. tr() looks in the selected map, then English, then falls back to the key
 * itself before applying format arguments. Until load() runs both maps are empty, so tr() returns
 * keys unchanged.
 */
package JP.BrileTec.BlockRollback.fabric.util;

import JP.BrileTec.BlockRollback.fabric.config.FabricJsonConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

public final class FabricLocalization {

    private static final List<String> DEFAULT_LANGUAGE_CODES = List.of(
        "de_de",
        "en_us",
        "fr_fr",
        "ja_jp",
        "ru_ru",
        "zh_cn"
    );

    private final Path dataDirectory;
    private final FabricJsonConfig jsonConfig;
    private final Logger logger;

    /**
     * load() replaces both maps whole, and selected may end up being the very same map as english.
     */
    private Map<String, String> english = Collections.emptyMap();
    private Map<String, String> selected = Collections.emptyMap();

    public FabricLocalization(Path dataDirectory, FabricJsonConfig jsonConfig, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.jsonConfig = jsonConfig;
        this.logger = logger;
    }

    public void load() {
        ensureDefaultLangFiles();
        this.english = loadLangFile("en_us");
        this.selected = loadLangFile(jsonConfig.getLanguage());
        // A missing, unreadable or comment-only file for the configured language leaves the map
        // empty, so English is used for everything.
        if (selected.isEmpty()) {
            selected = english;
        }
    }

    public String tr(String key, Object... args) {
        String message = selected.get(key);
        if (message == null) {
            message = english.get(key);
        }
        if (message == null) {
            message = key;
        }

        // Returning early without arguments means a literal percent sign in a message is never
        // treated as a format code.
        if (args == null || args.length == 0) {
            return message;
        }

        // With "Rolled back %d blocks" and 5 this gives "Rolled back 5 blocks"; a malformed
        // pattern or mismatched arguments returns the raw message instead of throwing.
        try {
            return String.format(Locale.ROOT, message, args);
        } catch (Exception ignored) {
            return message;
        }
    }

    /**
     * If the folder cannot be created, copying stops, and the later loads find no files and return
     * empty maps.
     */
    private void ensureDefaultLangFiles() {
        Path langDir = dataDirectory.resolve("lang");
        try {
            Files.createDirectories(langDir);
        } catch (IOException exception) {
            logger.warn("Failed to create lang directory: {}", exception.getMessage());
            return;
        }

        for (String code : DEFAULT_LANGUAGE_CODES) {
            Path target = langDir.resolve(code + ".lang");
            if (Files.exists(target)) {
                continue;
            }
            String resourcePath = "default-lang/" + code + ".lang";
            try (InputStream stream = FabricLocalization.class.getClassLoader().getResourceAsStream(resourcePath)) {
                // A language code with no bundled resource is skipped silently.
                if (stream == null) {
                    continue;
                }
                Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                logger.warn("Failed to create default lang file {}: {}", target.getFileName(), exception.getMessage());
            }
        }
    }

    private Map<String, String> loadLangFile(String languageCode) {
        // The code is lowercased and null or blank means en_us, so "EN_US" reads en_us.lang.
        Path file = dataDirectory.resolve("lang").resolve(normalizeCode(languageCode) + ".lang");
        if (!Files.exists(file)) {
            return Collections.emptyMap();
        }

        Map<String, String> localized = new LinkedHashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }

                int idx = trimmed.indexOf('=');
                // Lines with no '=' or a leading '=' are skipped; splitting at the first '=' keeps
                // later ones, so "a.b = x=y" gives key "a.b" and value "x=y", and a repeated key
                // keeps its last value.
                if (idx <= 0) {
                    continue;
                }

                String key = trimmed.substring(0, idx).trim();
                String value = trimmed.substring(idx + 1).trim();
                localized.put(key, value);
            }
        } catch (IOException exception) {
            // On a read error the entries read so far are still returned.
            logger.warn("Failed to read lang file {}: {}", file.getFileName(), exception.getMessage());
        }
        return localized;
    }

    private String normalizeCode(String code) {
        if (code == null || code.isBlank()) {
            return "en_us";
        }
        return code.toLowerCase(Locale.ROOT);
    }
}
