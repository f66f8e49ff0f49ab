package JP.BrileTec.BlockRollback.fabric;

import static JP.BrileTec.BlockRollback.fabric.ServerHarness.awaitCount;
import static JP.BrileTec.BlockRollback.fabric.ServerHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 16 to 24: what the game's actions write to action_logs. */
class LoggingJobsTest {
    @Test
    void blockBreakPlaceBucketsClicksAndCascades() throws Exception {
        run("join Bea op", "set 200 63 200 minecraft:stone", "set 200 64 200 minecraft:sand", "set 200 65 200 minecraft:torch",
                "set 202 64 200 minecraft:chest", "give Bea minecraft:coal 5", "open Bea 202 64 200", "click Bea 27",
                "break Bea 200 63 200", "break Bea 202 64 200", "hold Bea minecraft:glass", "use Bea 204 63 200 up",
                "hold Bea minecraft:water_bucket", "use Bea 206 63 200 up", "tick 2", "hold Bea minecraft:bucket",
                "use Bea 206 64 200 up", "attack Bea 208 64 200 north", "tick 25");
        String bea = "player_name = 'Bea' AND ";
        assertEquals(2, awaitCount(bea + "action_type = 'BLOCK_BREAK'", 2));
        assertEquals(2, awaitCount(bea + "action_type = 'BLOCK_CASCADE' AND x = 200 AND y IN (64, 65) AND before_block IN ('minecraft:sand', 'minecraft:torch')", 2));
        assertEquals(1, awaitCount(bea + "action_type = 'CONTAINER_SNAPSHOT' AND details LIKE '%\"source\":\"block_break\"%'", 1));
        assertEquals(1, awaitCount(bea + "action_type = 'BLOCK_PLACE' AND after_block = 'minecraft:glass' AND y = 64", 1));
        assertEquals(1, awaitCount(bea + "action_type = 'BUCKET_EMPTY' AND after_block = 'minecraft:water'", 1));
        assertEquals(1, awaitCount(bea + "action_type = 'BUCKET_FILL' AND before_block = 'minecraft:water'", 1));
        assertEquals(3, awaitCount(bea + "action_type = 'INTERACT_RIGHT'", 3));
        assertEquals(1, awaitCount(bea + "action_type = 'INTERACT_LEFT' AND details LIKE '%north%'", 1));
    }

    @Test
    void containerClicksLogNetChangesAndOneSnapshotPerChangedHalf() throws Exception {
        run("join Cleo op", "set 210 64 210 minecraft:chest", "set 211 64 210 minecraft:chest", "give Cleo minecraft:coal 10",
                "give Cleo minecraft:stick 3", "open Cleo 210 64 210 211 64 210", "click Cleo 54", "click Cleo 55", "click Cleo 0");
        String cleo = "player_name = 'Cleo' AND ";
        assertEquals(1, awaitCount(cleo + "action_type = 'CONTAINER_ITEM_TAKE' AND before_block = 'minecraft:coal x10' AND after_block = 'minecraft:coal x0'", 1));
        assertEquals(2, awaitCount(cleo + "action_type = 'CONTAINER_ITEM_PUT'", 2));
        assertEquals(3, awaitCount(cleo + "action_type = 'CONTAINER_SNAPSHOT' AND x = 210", 3));
        assertEquals(0, awaitCount(cleo + "x = 211", 0));
    }

    @Test
    void mobKillsAreCreditedToPlayerKillerEntityOrDamageType() throws Exception {
        run("join Milo op", "summon zombie 220 64 220 Zack", "summon pig 221 64 220 Pinky", "summon cow 222 64 220 Moo",
                "hurt Zack 30 Milo", "summon skeleton 223 64 220 Boney", "hurt Pinky 30 Boney", "hurt Moo 30 lava");
        assertEquals(1, awaitCount("action_type = 'MOB_KILL' AND player_name = 'Milo' AND before_block = 'minecraft:zombie'", 1));
        assertEquals(1, awaitCount("action_type = 'MOB_KILL' AND player_name = 'Boney/minecraft:skeleton' AND x = 221", 1));
        assertEquals(1, awaitCount("action_type = 'MOB_KILL' AND player_name = '#LAVA' AND x = 222", 1));
    }

    @Test
    void despawnedItemsAreCreditedToTheThrower() throws Exception {
        run("join Dora op", "drop Dora minecraft:diamond 2 5990", "tick 20");
        assertEquals(1, awaitCount("action_type = 'ITEM_DESPAWN' AND player_name = 'Dora' AND before_block = 'minecraft:diamond'", 1));
    }

    @Test
    void fillIsTrackedWithItsCommandUnlessTheBoxIsTooLarge() throws Exception {
        String out = run("join Finn op", "set 230 64 230 minecraft:glass", "as Finn fill 230 64 230 231 64 231 minecraft:glass",
                "cmd fill 230 70 230 232 70 230 minecraft:stone", "as Finn fill 0 100 0 40 120 40 minecraft:stone");
        assertEquals(3, awaitCount("action_type = 'COMMAND_FILL' AND player_name = 'Finn' AND details LIKE '%fill 230 64 230 231 64 231%'", 3));
        assertEquals(3, awaitCount("action_type = 'COMMAND_FILL' AND player_name = 'Server' AND y = 70", 3));
        assertEquals(0, awaitCount("action_type = 'COMMAND_FILL' AND y = 100", 0));
        assertTrue(out.contains("[Finn] [BlockRollback] This /fill covers 35301 blocks"), out);
    }

    @Test
    void killCommandLogsLivingTargetsOnly() throws Exception {
        String dropped = run("join Kai op", "summon zombie 240 64 240 Kilo", "drop Kai minecraft:stick");
        String item = dropped.substring(dropped.indexOf("dropped ") + 8).trim();
        run("cmd kill Kilo", "cmd kill Kai", "cmd kill " + item);
        assertEquals(1, awaitCount("action_type = 'COMMAND_KILL_MOB' AND player_name = 'Server' AND x = 240 AND details LIKE '%kill Kilo%'", 1));
        assertEquals(0, awaitCount("action_type IN ('COMMAND_KILL_MOB', 'MOB_KILL') AND before_block IN ('minecraft:player', 'minecraft:item')", 0));
    }

    @Test
    void explosionsAreCreditedToTheTntLighterCreeperOrBlockExplosion() throws Exception {
        run("join Ezra op", "set 250 64 250 minecraft:stone", "explode 250 64 250 1 tnt Ezra", "set 253 64 250 minecraft:stone",
                "set 253 65 250 minecraft:dirt", "explode 253 64 250 1 creeper", "set 256 64 250 minecraft:stone", "explode 256 64 250 1");
        assertEquals(1, awaitCount("action_type = 'EXPLOSION' AND player_name = 'Ezra' AND x = 250", 1));
        assertEquals(2, awaitCount("action_type = 'EXPLOSION' AND player_name = '#Creeper' AND x = 253", 2));
        assertEquals(1, awaitCount("action_type = 'EXPLOSION' AND player_name = '#BlockExplosion' AND x = 256", 1));
    }

    @Test
    void fireAndFluidAreCreditedToTheirTags() throws Exception {
        run("set 260 64 260 minecraft:oak_planks", "burn 260 64 260", "burn 261 64 260", "flow 262 64 260 north water");
        assertEquals(1, awaitCount("action_type = 'FIRE_BURN' AND player_name = '#Fire' AND before_block = 'minecraft:oak_planks'", 1));
        assertEquals(0, awaitCount("action_type = 'FIRE_BURN' AND x = 261", 0));
        assertEquals(1, awaitCount("action_type = 'FLUID_FLOW' AND player_name = '#Fluid' AND after_block = 'minecraft:water'", 1));
    }
}
