// The stand-in server's console: makes the server in its run directory, starts the mods, builds
// the dispatcher, then runs each line of standard input on the server thread, which ticks every
// 50 ms. The lines are listed in the README.
package standin;

import com.mojang.brigadier.suggestion.Suggestion;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1258;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1541;
import net.minecraft.class_1542;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2248;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2358;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3075;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3609;
import net.minecraft.class_3965;
import net.minecraft.class_9892;
import net.minecraft.server.MinecraftServer;

public final class Console {
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    private final MinecraftServer server = new MinecraftServer();
    private final BlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private final Map<class_3222, class_1703> screens = new ConcurrentHashMap<>();
    private final Thread serverThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long ticks;

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Console console = start(Path.of("").toAbsolutePath());
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            console.run(line);
        }
        console.stop();
    }

    public static Console start(Path runDirectory) throws Exception {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (OUTPUT) {
                    OUTPUT.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        Mods.runDirectory = runDirectory;
        Console console = new Console();
        Mods.startEntrypoints();
        console.server.createCommandManager();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(console.server);
        console.serverThread.start();
        return console;
    }

    /** How many bytes have been printed on standard output since the start. */
    public static int outputSize() {
        synchronized (OUTPUT) {
            return OUTPUT.size();
        }
    }

    /** What was printed on standard output from the given byte on. */
    public static String output(int from) {
        synchronized (OUTPUT) {
            byte[] all = OUTPUT.toByteArray();
            return new String(all, from, all.length - from, StandardCharsets.UTF_8);
        }
    }

    public static void print(String text) {
        System.out.println(text);
    }

    /** Runs one console line on the server thread and waits for it; "tick n" waits n ticks. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank() || words[0].startsWith("#")) {
            return;
        }
        boolean tick = words[0].equals("tick");
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Echoed on the server thread, so that the echo never splits what a tick prints.
        work.add(() -> {
            print("> " + line);
            try {
                if (!tick) {
                    execute(line, words);
                }
            } catch (Exception exception) {
                print("Error: " + exception);
            }
            done.complete(null);
        });
        done.join();
        if (tick) {
            waitTicks(words.length > 1 ? Integer.parseInt(words[1]) : 1);
        }
    }

    public void stop() throws InterruptedException {
        running = false;
        serverThread.join();
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            try {
                for (Runnable task = work.poll(); task != null; task = work.poll()) {
                    task.run();
                }
                server.tick();
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            } catch (RuntimeException exception) {
                exception.printStackTrace(System.out);
            }
            synchronized (this) {
                ticks++;
                notifyAll();
            }
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            try {
                Thread.sleep(Math.max(0, left));
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private synchronized void waitTicks(int count) {
        long target = ticks + count;
        while (ticks < target) {
            try {
                wait();
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private void execute(String line, String[] a) {
        class_3218 world = server.method_30002();
        switch (a[0]) {
            case "join" -> {
                class_3222 player = new class_3222(world, a[1], a.length > 2 && a[2].equals("op") ? 4 : 0);
                player.method_5808(0.5, 64, 0.5, 0, 0);
                world.method_30736(player);
                server.method_3760().method_14571().add(player);
                print(a[1] + " joined the game");
            }
            case "cmd" -> server.getCommandManager().method_44252(
                    new class_2168(server, world, null, "Server", 4, text -> print(ConsoleText.render(text))), rest(line, 1));
            case "as" -> server.getCommandManager().method_44252(source(player(a[1])), rest(line, 2));
            case "suggest" -> print("suggestions: " + server.getCommandManager().getDispatcher()
                    .getCompletionSuggestions(rest(line, 2), source(player(a[1]))).join().getList().stream()
                    .map(Suggestion::getText).collect(Collectors.joining(", ")));
            case "set" -> world.method_8652(pos(a, 1), class_2259.parse(a[4]), 3);
            case "block" -> print(world.method_8320(pos(a, 1)).toString());
            case "give" -> give(player(a[1]).inventory, stack(a, 2));
            case "hold" -> player(a[1]).inventory.method_5447(0, stack(a, 2));
            case "break" -> breakBlock(world, player(a[1]), pos(a, 2));
            // The callback's result is ignored and no mining follows. In the game, a passing
            // callback lets the player start breaking the block.
            case "attack" -> AttackBlockCallback.EVENT.invoker().interact(player(a[1]), world, class_1268.field_5808, pos(a, 2), direction(a[5]));
            case "use" -> use(world, player(a[1]), pos(a, 2), direction(a[5]));
            case "open" -> {
                class_1263 container = a.length > 5
                        ? new class_1258((class_1263) world.method_8321(pos(a, 2)), (class_1263) world.method_8321(pos(a, 5)))
                        : (class_1263) world.method_8321(pos(a, 2));
                screens.put(player(a[1]), new class_1703(container, player(a[1]).inventory));
                print("opened " + container.method_5439() + " slots");
            }
            case "click" -> screens.get(player(a[1])).method_7593(Integer.parseInt(a[2]), 0,
                    class_1713.valueOf((a.length > 3 ? a[3] : "quick_move").toUpperCase(Locale.ROOT)), player(a[1]));
            case "inv" -> print(describe(a.length > 2 ? (class_1263) world.method_8321(pos(a, 1)) : player(a[1]).inventory));
            case "summon" -> {
                class_1297 entity = class_1299.byId(a[1]).create(world);
                entity.method_5808(Integer.parseInt(a[2]) + 0.5, Integer.parseInt(a[3]), Integer.parseInt(a[4]) + 0.5, 0, 0);
                entity.setCustomName(a.length > 5 ? a[5] : null);
                world.method_30736(entity);
                print("summoned " + entity.method_5845());
            }
            case "hurt" -> hurt(a);
            case "drop" -> {
                class_3222 player = player(a[1]);
                class_1542 item = new class_1542(world, player.method_23317(), player.method_23318() + 1.3, player.method_23321(), stack(a, 2));
                item.setThrower(player);
                item.setAge(a.length > 4 ? Integer.parseInt(a[4]) : 0);
                world.method_30736(item);
                print("dropped " + item.method_5845());
            }
            case "explode" -> explode(world, a);
            case "burn" -> ((class_2358) class_2248.byId(class_2960.method_60654("fire"))).spreadInto(world, pos(a, 1));
            case "flow" -> (a[5].equals("lava") ? class_3609.LAVA : class_3609.WATER).flowInto(world, pos(a, 1), direction(a[4]));
            case "entities" -> server.method_3738().forEach(w -> w.method_27909().forEach(entity -> print(entity.describe())));
            // The server stops and a new one starts in the same process, as when a singleplayer
            // world is closed and another opened; the mods are not started again.
            case "restart" -> {
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            }
            default -> print("Unknown console line: " + a[0]);
        }
    }

    private class_2168 source(class_3222 player) {
        return new class_2168(server, player.method_51469(), player, player.method_5477().getString(), player.permissionLevel,
                text -> player.method_7353(text, false));
    }

    private class_3222 player(String name) {
        class_3222 player = server.method_3760().byName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name);
        }
        return player;
    }

    private static String rest(String line, int words) {
        return line.replaceFirst("^\\s*(\\S+\\s+){" + words + "}", "");
    }

    private static class_2338 pos(String[] a, int index) {
        return new class_2338(Integer.parseInt(a[index]), Integer.parseInt(a[index + 1]), Integer.parseInt(a[index + 2]));
    }

    private static class_2350 direction(String name) {
        return class_2350.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private static class_1799 stack(String[] a, int index) {
        return new class_1799(class_1792.byId(a[index]), a.length > index + 1 ? Integer.parseInt(a[index + 1]) : 1);
    }

    private static void give(class_1263 inventory, class_1799 stack) {
        for (int slot = 0; slot < inventory.method_5439() && stack.method_7947() > 0; slot++) {
            class_1799 present = inventory.method_5438(slot);
            if (present.method_7960()) {
                inventory.method_5447(slot, stack.method_7972());
                return;
            }
            // Slots are filled in index order, and a matching stack is topped up to 64 whatever
            // the item's own stack limit. The first empty slot takes a copy of all that is left.
            // The game's inventory instead fills matching stacks before empty slots and keeps each
            // item's limit.
            if (present.method_7909() == stack.method_7909()) {
                int moved = Math.min(64 - present.method_7947(), stack.method_7947());
                present.setCount(present.method_7947() + moved);
                stack.setCount(stack.method_7947() - moved);
            }
        }
    }

    private static String describe(class_1263 inventory) {
        List<String> slots = new ArrayList<>();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (!inventory.method_5438(slot).method_7960()) {
                slots.add(slot + ": " + inventory.method_5438(slot));
            }
        }
        return slots.isEmpty() ? "empty" : String.join(", ", slots);
    }

    private static void breakBlock(class_3218 world, class_3222 player, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, player, pos, state, blockEntity)) {
            // Unlike the game's block breaking, this only sets air between the two events. Nothing
            // drops, the block's own break handling does not run, and the game mode and tool are
            // not checked.
            world.method_8652(pos, class_2680.AIR, 3);
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, player, pos, state, blockEntity);
        }
    }

    /** The callback first; then a block item places its block beside the face, a water or lava
     * bucket empties there, and an empty bucket takes the water or lava it clicked. */
    private static void use(class_3218 world, class_3222 player, class_2338 pos, class_2350 face) {
        if (UseBlockCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, new class_3965(pos, face)) != class_1269.field_5811) {
            return;
        }
        class_1799 held = player.method_6047();
        class_2338 target = pos.method_10093(face);
        String clicked = world.method_8320(pos).toString();
        // Unlike the game, the clicked block's own use action never runs. A block item also sets
        // its block beside the face whatever is already there, where the game places only into a
        // replaceable space.
        if (held.method_7909() instanceof class_1747 blockItem && !held.method_7960()) {
            world.method_8652(target, blockItem.blockState(), 3);
            held.setCount(held.method_7947() - 1);
        } else if (held.method_31574(class_1802.field_8705) || held.method_31574(class_1802.field_8187)) {
            world.method_8652(target, class_2259.parse(held.method_31574(class_1802.field_8705) ? "water" : "lava"), 3);
            player.inventory.method_5447(0, new class_1799(class_1802.field_8550, 1));
        } else if (held.method_31574(class_1802.field_8550) && (clicked.equals("minecraft:water") || clicked.equals("minecraft:lava"))) {
            world.method_8652(pos, class_2680.AIR, 3);
            player.inventory.method_5447(0, new class_1799(clicked.endsWith("water") ? class_1802.field_8705 : class_1802.field_8187, 1));
        }
    }

    /** hurt <target> <amount> [<player>|<damage type>]: a player or another entity attacks, else the
     * named damage type hurts. */
    private void hurt(String[] a) {
        class_1309 target = (class_1309) class_3075.find(server, a[1]).get(0);
        List<class_1297> attackers = a.length > 3 ? class_3075.find(server, a[3]) : List.of();
        class_1297 attacker = attackers.isEmpty() ? null : attackers.get(0);
        String type = attacker instanceof class_3222 ? "player" : attacker != null ? "mob" : a.length > 3 ? a[3] : "generic";
        target.damage(new class_1282(type, attacker, attacker), Float.parseFloat(a[2]));
        print(target.method_5477().getString() + " health " + target.method_6032());
    }

    /** explode x y z radius [tnt <player>|creeper]: destroys the non-air blocks within the radius. */
    private void explode(class_3218 world, String[] a) {
        class_2338 center = pos(a, 1);
        int radius = Integer.parseInt(a[4]);
        class_1297 cause = a.length > 5 && a[5].equals("tnt") ? new class_1541(world, player(a[6]))
                : a.length > 5 ? class_1299.byId(a[5]).create(world) : null;
        if (cause != null) {
            cause.method_5808(center.method_10263() + 0.5, center.method_10264(), center.method_10260() + 0.5, 0, 0);
        }
        List<class_2338> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 pos = center.method_10069(dx, dy, dz);
                    // Unlike the game's explosion, which casts rays that weaken through
                    // blast-resistant blocks, this takes every non-air block inside the sphere.
                    // Radius 1 gives the centre and its six neighbours, since the edge and corner
                    // offsets have squared lengths 2 and 3.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !world.method_8320(pos).method_26215()) {
                        blocks.add(pos);
                    }
                }
            }
        }
        new class_9892(world, cause, new class_1282("explosion", cause, cause instanceof class_1541 tnt ? tnt.method_6970() : cause)).explode(blocks);
        print("exploded " + blocks.size() + " blocks");
    }
}
