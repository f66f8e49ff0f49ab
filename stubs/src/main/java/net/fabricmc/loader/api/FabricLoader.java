// Stands in for the loader's API: only the config directory is needed.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import standin.Mods;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Mods.runDirectory.resolve("config");
    }
}
