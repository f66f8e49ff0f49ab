/*
 * Drives the shared server through ServerHarness console lines, waits with awaitCount until the
 * expected action_logs rows exist, then issues br rollback, cancel and status commands and checks
 * the printed text and the restored world. Every test uses its own players and coordinates because
 * one server and one logs.db serve the whole JVM. oneRecordPerTick slows rollbacks so that more
 * commands can arrive while a job is still running. withConfig restores the config even when the
 * body throws.
 */
package JP.BrileTec.BlockRollback.fabric;

import static JP.BrileTec.BlockRollback.fabric.ServerHarness.await;
import static JP.BrileTec.BlockRollback.fabric.ServerHarness.awaitCount;
import static JP.BrileTec.BlockRollback.fabric.ServerHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import JP.BrileTec.BlockRollback.fabric.util.FabricNbtCodec;
import JP.BrileTec.BlockRollback.fabric.util.RollbackEntityIdentity;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;

/** Jobs 9 to 12: rollback of blocks, containers and entities, and cancel. */
class RollbackJobsTest {
    /** Runs the body with rollback.applyPerTick set to 1, so a rollback takes a tick per record. */
    private static void oneRecordPerTick(ServerHarness.ThrowingRunnable body) throws Exception {
        // String.replace needs this exact text in config.json; if the file spells the default
        // differently, nothing changes and the body runs at full speed.
        ServerHarness.withConfig("\"applyPerTick\": 200", "\"applyPerTick\": 1", body);
    }

    @Test
    void blocksComeBackOldestStateFirstAndSupportsBeforeWhatRestsOnThem() throws Exception {
        // Sand and a torch stand on the stone at 300 63 300, so breaking that stone should also
        // log them as BLOCK_CASCADE rows at y 64 and 65.
        run("join Rob op", "set 300 63 300 minecraft:stone", "set 300 64 300 minecraft:sand", "set 300 65 300 minecraft:torch",
                "hold Rob minecraft:glass 2", "use Rob 302 63 300 up", "tick", "break Rob 302 64 300", "break Rob 300 63 300", "tick 25");
        // Both cascade rows must be stored before the rollback starts, or it could select only
        // part of Rob's records.
        awaitCount(2, "player_name = ? AND action_type = ? AND y IN (?, ?)", "Rob", "BLOCK_CASCADE", 64, 65);
        oneRecordPerTick(() -> {
            // At one record per tick the first command's job is still running when the second
            // arrives, so the second is refused with the "already running" message.
            String out = await("Rollback complete", "cmd br rb Rob 1h", "cmd br rollback Rob 1h");
            assertTrue(out.contains("Rollback queued: filter Rob, time 1h, radius global."), out);
            assertTrue(out.contains("duplicates merged"), out);
            assertTrue(out.contains("A rollback is already running."), out);
            // The matched total after "of" is left as \d+ so that only the applied and skipped
            // counts are pinned.
            assertTrue(out.matches("(?s).*Rollback complete: 3 applied, 2 skipped of \\d+\\..*"), out);
        });
        // Each block command echoes as "> block x y z" followed by the block id on the next line,
        // so one contains check can read several positions in order.
        String blocks = run("block 300 63 300", "block 300 64 300", "block 300 65 300", "block 302 64 300");
        assertTrue(blocks.contains("minecraft:stone\n> block 300 64 300\nminecraft:sand\n> block 300 65 300\nminecraft:torch\n"), blocks);
        // Rob placed and then broke glass here; the oldest state is the one before the place, so
        // the rollback leaves air.
        assertTrue(blocks.endsWith("> block 302 64 300\nminecraft:air\n"), blocks);
        assertTrue(await("Nothing to roll back.", "cmd br rollback Nobody 1h").contains("Nothing to roll back."));
        // Radius 101 is one over the limit of 100 and is refused.
        assertTrue(run("as Rob br rollback Rob 1h 101").contains("The radius may be at most 100."));
    }

    @Test
    void containersGetTheirContentsBackAfterTakesAndBreaks() throws Exception {
        run("join Cora op", "join Rex op", "set 310 64 310 minecraft:chest", "set 312 64 310 minecraft:barrel",
                "give Cora minecraft:coal 7", "give Cora minecraft:diamond 2", "open Cora 310 64 310", "click Cora 27",
                "open Cora 312 64 310", "click Cora 28", "open Rex 310 64 310", "click Rex 0", "give Rex minecraft:stick 5",
                "click Rex 28", "break Rex 312 64 310");
        // Rex leaves three CONTAINER_SNAPSHOT rows: his take from the chest, his click in the
        // barrel and the barrel's break.
        awaitCount(3, "player_name = ? AND action_type = ?", "Rex", "CONTAINER_SNAPSHOT");
        await("Rollback complete", "cmd br rollback Rex 1h");
        // inv prints a header line first, so index 1 is slot 0, which holds Cora's seven coal
        // again.
        assertEquals("0: minecraft:coal x7", run("inv 310 64 310").split("\n")[1]);
        // The barrel Rex broke is back, with Cora's two diamonds in slot 0.
        assertEquals("0: minecraft:diamond x2", run("inv 312 64 310").split("\n")[1]);
    }

    @Test
    void killedMobsAndDespawnedItemsComeBackOnce() throws Exception {
        // Emma's rollbacks take the default radius around her, so they reach only this test's records.
        run("join Emma op", "as Emma br tp world 321 63 320", "summon zombie 320 64 320 Zora", "summon cow 322 64 320 Bess",
                "hurt Zora 40 Emma", "cmd kill Bess", "drop Emma minecraft:emerald 3 5995", "tick 10");
        // x 320 to 322 holds both mobs: Zora, hurt by Emma, and Bess, killed by command, give one
        // row of each kill type.
        awaitCount(2, "x BETWEEN ? AND ? AND action_type IN (?, ?)", 320, 322, "MOB_KILL", "COMMAND_KILL_MOB");
        awaitCount(1, "player_name = ? AND action_type = ?", "Emma", "ITEM_DESPAWN");
        // #Mobs brings back both killed mobs and #DespawnItem the emerald stack.
        assertTrue(await("Rollback complete", "as Emma br rollback #Mobs 1h").contains("Rollback complete: 2 applied, 0 skipped"));
        assertTrue(await("Rollback complete", "as Emma br rollback #DespawnItem 1h").contains("Rollback complete: 1 applied, 0 skipped"));
        String entities = run("entities");
        assertTrue(entities.matches("(?s).*minecraft:zombie \\S+ Zora 320\\.50 64\\.00 320\\.50 health=20\\.0.*"), entities);
        assertTrue(entities.matches("(?s).*minecraft:cow \\S+ Bess 322\\.50 64\\.00 320\\.50 health=20\\.0.*"), entities);
        assertTrue(entities.contains("minecraft:emerald x3 age="), entities);
        // Running the same filters again applies nothing, so records that were already rolled back
        // are not restored a second time.
        assertTrue(await("Rollback complete", "as Emma br rollback #Mobs 1h").contains("Rollback complete: 0 applied"));
        assertTrue(await("Rollback complete", "as Emma br rollback #DespawnItem 1h").contains("Rollback complete: 0 applied"));
        // Splitting with limit -1 gives one more piece than there are matches, so this counts
        // exactly one Zora.
        assertEquals(1, run("entities").split("Zora", -1).length - 1);
    }

    @Test
    void cancelStopsARunningRollbackAtTheNextTick() throws Exception {
        assertTrue(run("cmd br cancel").contains("No rollback is running."));
        run("join Cal op", "as Cal fill 330 64 330 339 64 339 minecraft:stone");
        // The 10 by 10 fill logs 100 COMMAND_FILL rows.
        awaitCount(100, "player_name = ? AND action_type = ?", "Cal", "COMMAND_FILL");
        oneRecordPerTick(() -> {
            // At one record per tick, 100 records take about 100 ticks, so status after 3 ticks
            // reports the job running, and cancel after 6 ticks stops it long before the end.
            String out = await("Rollback cancelled", "cmd br rollback Cal 1h", "tick 3", "cmd br status", "tick 3", "cmd br cancel");
            assertTrue(out.contains("Cancelling the rollback."), out);
            assertTrue(out.matches("(?s).*Rollback running: true \\(\\d+/\\d+\\)\\..*"), out);
            assertTrue(out.matches("(?s).*Rollback cancelled: \\d+ applied, \\d+ skipped\\..*"), out);
        });
        // This filled block is still stone, which shows the cancelled job did not undo the whole
        // fill.
        assertTrue(run("block 339 64 339").contains("minecraft:stone"));
    }

    @Test
    void trackedVictimUuidSurvivesAnEntitysSaveAndLoad() throws Exception {
        // console() starts the shared server if no earlier test did, so getInstance has a mod to
        // return.
        ServerHarness.console();
        BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
        String victim = UUID.randomUUID().toString();
        CompletableFuture<class_1297> loaded = new CompletableFuture<>();
        // Creating, saving and loading the entity all happen inside the executeNextTick task; the
        // future carries the result back to the test thread.
        mod.executeNextTick(() -> {
            class_3218 world = mod.getServer().method_30002();
            class_1297 cow = class_1299.byId("cow").create(world);
            // A random UUID, different from the entity's own, proves that the tracked value came
            // through serialize and deserialize.
            RollbackEntityIdentity.setTrackedUuid(cow, victim);
            byte[] saved = FabricNbtCodec.serializeEntity(mod.getServer(), cow);
            loaded.complete(FabricNbtCodec.deserializeEntity(mod.getServer(), saved, world, new class_243(340.5, 64, 340.5)));
        });
        // If the task never completes, get throws a TimeoutException after 5 seconds and the test
        // fails.
        class_1297 cow = loaded.get(5, TimeUnit.SECONDS);
        assertEquals(victim, RollbackEntityIdentity.getTrackedUuid(cow));
        assertEquals(victim, RollbackEntityIdentity.getTrackedUuidOrActual(cow));
        // method_23317 returns 340.5, the first coordinate passed to deserializeEntity.
        assertEquals(340.5, cow.method_23317());
    }
}
