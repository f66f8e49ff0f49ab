// Stands in for the loader's mod discovery: reads fabric.mod.json files and runs main entrypoints.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ModInitializer;

public final class Mods {
    public static Path runDirectory = Path.of("").toAbsolutePath();

    private Mods() {
    }

    static List<JsonObject> modJsons() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    static List<String> strings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        if (object != null && object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                // Only "config" or "value" is read, so unlike Fabric Loader a client-only mixin
                // config is still added and entrypoint adapters are ignored.
                values.add(element.isJsonObject()
                        ? element.getAsJsonObject().get(element.getAsJsonObject().has("config") ? "config" : "value").getAsString()
                        : element.getAsString());
            }
        }
        return values;
    }

    public static void startEntrypoints() throws IOException, ReflectiveOperationException {
        for (JsonObject mod : modJsons()) {
            for (String name : strings(mod.getAsJsonObject("entrypoints"), "main")) {
                ((ModInitializer) Class.forName(name).getConstructor().newInstance()).onInitialize();
            }
        }
    }
}
