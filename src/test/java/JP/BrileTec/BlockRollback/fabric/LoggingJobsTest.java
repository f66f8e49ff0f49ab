/*
 * Drives the server with scripted actions, then checks the rows those actions leave in
 * action_logs. The checks cover who each row is credited to, its action type, coordinates, before
 * and after block text, and details. awaitCount takes the expected count, a SQL condition and its
 * arguments, and returns the count it found, so each assertion both waits for the rows and checks
 * them. Each test uses its own coordinates and names, so rows from other tests do not disturb the
 * counts.
 */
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
        // Stone at 200 63 200 carries sand and a torch on top, so breaking it must log two cascade
        // rows above it. The chest is opened and clicked before it is broken, and the glass, water
        // bucket and empty bucket uses give placement, bucket and interaction rows.
        run("join Bea op", "set 200 63 200 minecraft:stone", "set 200 64 200 minecraft:sand", "set 200 65 200 minecraft:torch",
                "set 202 64 200 minecraft:chest", "give Bea minecraft:coal 5", "open Bea 202 64 200", "click Bea 27",
                "break Bea 200 63 200", "break Bea 202 64 200", "hold Bea minecraft:glass", "use Bea 204 63 200 up",
                "hold Bea minecraft:water_bucket", "use Bea 206 63 200 up", "tick 2", "hold Bea minecraft:bucket",
                "use Bea 206 64 200 up", "attack Bea 208 64 200 north", "tick 25");
        String bea = "player_name = ? AND ";
        assertEquals(2, awaitCount(2, bea + "action_type = ?", "Bea", "BLOCK_BREAK"));
        // The cascade rows are the sand at y 64 and the torch at y 65, both credited to Bea.
        assertEquals(2, awaitCount(2, bea + "action_type = ? AND x = ? AND y IN (?, ?) AND before_block IN (?, ?)", "Bea", "BLOCK_CASCADE", 200, 64, 65, "minecraft:sand", "minecraft:torch"));
        // Breaking the chest stores its contents as a snapshot whose details name block_break as
        // the source.
        assertEquals(1, awaitCount(1, bea + "action_type = ? AND details LIKE ?", "Bea", "CONTAINER_SNAPSHOT", "%\"source\":\"block_break\"%"));
        // Using the top face of 204 63 200 places the glass one block up, at y 64.
        assertEquals(1, awaitCount(1, bea + "action_type = ? AND after_block = ? AND y = ?", "Bea", "BLOCK_PLACE", "minecraft:glass", 64));
        assertEquals(1, awaitCount(1, bea + "action_type = ? AND after_block = ?", "Bea", "BUCKET_EMPTY", "minecraft:water"));
        assertEquals(1, awaitCount(1, bea + "action_type = ? AND before_block = ?", "Bea", "BUCKET_FILL", "minecraft:water"));
        // The three right clicks, with glass, water bucket and empty bucket, each also log an
        // interaction.
        assertEquals(3, awaitCount(3, bea + "action_type = ?", "Bea", "INTERACT_RIGHT"));
        // The left click stores the clicked face, north, in the details.
        assertEquals(1, awaitCount(1, bea + "action_type = ? AND details LIKE ?", "Bea", "INTERACT_LEFT", "%north%"));
    }

    @Test
    void containerClicksLogNetChangesAndOneSnapshotPerChangedHalf() throws Exception {
        // Opens the chests at 210 and 211 together. Two clicks put coal and sticks in, and the
        // click on slot 0 takes the ten coal back out, logged as one take from x10 to x0.
        run("join Cleo op", "set 210 64 210 minecraft:chest", "set 211 64 210 minecraft:chest", "give Cleo minecraft:coal 10",
                "give Cleo minecraft:stick 3", "open Cleo 210 64 210 211 64 210", "click Cleo 54", "click Cleo 55", "click Cleo 0");
        String cleo = "player_name = ? AND ";
        assertEquals(1, awaitCount(1, cleo + "action_type = ? AND before_block = ? AND after_block = ?", "Cleo", "CONTAINER_ITEM_TAKE", "minecraft:coal x10", "minecraft:coal x0"));
        assertEquals(2, awaitCount(2, cleo + "action_type = ?", "Cleo", "CONTAINER_ITEM_PUT"));
        // All three snapshots are at 210, one per click; 211 gets no row at all.
        assertEquals(3, awaitCount(3, cleo + "action_type = ? AND x = ?", "Cleo", "CONTAINER_SNAPSHOT", 210));
        assertEquals(0, awaitCount(0, cleo + "x = ?", "Cleo", 211));
    }

    @Test
    void mobKillsAreCreditedToPlayerKillerEntityOrDamageType() throws Exception {
        run("join Milo op", "summon zombie 220 64 220 Zack", "summon pig 221 64 220 Pinky", "summon cow 222 64 220 Moo",
                "hurt Zack 30 Milo", "summon skeleton 223 64 220 Boney", "hurt Pinky 30 Boney", "hurt Moo 30 lava");
        // Credit goes to the killing player, else to a killing entity as name/type, else to the
        // damage type as a #-tag.
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND before_block = ?", "MOB_KILL", "Milo", "minecraft:zombie"));
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND x = ?", "MOB_KILL", "Boney/minecraft:skeleton", 221));
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND x = ?", "MOB_KILL", "#LAVA", 222));
    }

    @Test
    void despawnedItemsAreCreditedToTheThrower() throws Exception {
        run("join Dora op", "drop Dora minecraft:diamond 2 5990", "tick 20");
        // The despawn row is credited to the player who dropped the item and names the item, not
        // the player.
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND before_block = ?", "ITEM_DESPAWN", "Dora", "minecraft:diamond"));
    }

    @Test
    void fillIsTrackedWithItsCommandUnlessTheBoxIsTooLarge() throws Exception {
        String out = run("join Finn op", "set 230 64 230 minecraft:glass", "as Finn fill 230 64 230 231 64 231 minecraft:glass",
                "as Finn fill 0 100 0 40 120 40 minecraft:stone", "cmd fill 230 70 230 232 70 230 minecraft:stone");
        // The 2 by 2 fill covers four blocks, but 230 64 230 is already glass, so only three rows
        // record a change, each with the command text in details.
        assertEquals(3, awaitCount(3, "action_type = ? AND player_name = ? AND details LIKE ?", "COMMAND_FILL", "Finn", "%fill 230 64 230 231 64 231%"));
        // The console fill of three blocks at y 70 is credited to Server.
        assertEquals(3, awaitCount(3, "action_type = ? AND player_name = ? AND y = ?", "COMMAND_FILL", "Server", 70));
        // 41 × 21 × 41 = 35301 blocks exceed the configured fillMaxBlocks of 32768, so the big
        // fill logs nothing and warns the player instead.
        assertEquals(0, awaitCount(0, "action_type = ? AND y = ?", "COMMAND_FILL", 100));
        assertTrue(out.contains("[Finn] [BlockRollback] This /fill covers 35301 blocks"), out);

        // A fill that changes nothing fails; a later untracked fill must not log its box.
        ServerHarness.withConfig("\"fillMaxBlocks\": 32768", "\"fillMaxBlocks\": 2", () -> run(
                "as Finn fill 240 64 240 240 64 240 minecraft:air", "set 240 64 240 minecraft:stone",
                "as Finn fill 242 64 240 244 64 240 minecraft:dirt", "as Finn fill 246 64 240 246 64 240 minecraft:stone"));
        // With the limit at 2, the three-block fill goes untracked and only the one-block fill at
        // 246 is logged.
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND x = ?", "COMMAND_FILL", "Finn", 246));
        // Neither the failed fill of air nor the stone set later at 240 64 240 is credited to
        // Finn.
        assertEquals(0, awaitCount(0, "player_name = ? AND x = ?", "Finn", 240));
    }

    @Test
    void killCommandLogsLivingTargetsOnly() throws Exception {
        String dropped = run("join Kai op", "summon zombie 240 64 240 Kilo", "drop Kai minecraft:stick");
        // The drop reply names the new item entity after "dropped ", and that name then serves as
        // a kill target.
        String item = dropped.substring(dropped.indexOf("dropped ") + 8).trim();
        run("cmd kill Kai", "cmd kill " + item, "cmd kill Kilo");
        // Of the three kills, only the zombie is logged, credited to Server with the command in
        // details.
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND x = ? AND details LIKE ?", "COMMAND_KILL_MOB", "Server", 240, "%kill Kilo%"));
        // Neither the player nor the item entity appears as a kill of either type.
        assertEquals(0, awaitCount(0, "action_type IN (?, ?) AND before_block IN (?, ?)", "COMMAND_KILL_MOB", "MOB_KILL", "minecraft:player", "minecraft:item"));
    }

    @Test
    void explosionsAreCreditedToTheTntLighterCreeperOrBlockExplosion() throws Exception {
        run("join Ezra op", "set 250 64 250 minecraft:stone", "explode 250 64 250 1 tnt Ezra", "set 253 64 250 minecraft:stone",
                "set 253 65 250 minecraft:dirt", "explode 253 64 250 1 creeper", "set 256 64 250 minecraft:stone", "explode 256 64 250 1");
        // The lit TNT credits its lighter, Ezra.
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND x = ?", "EXPLOSION", "Ezra", 250));
        // The creeper breaks both the stone and the dirt above it, giving two rows tagged
        // #Creeper.
        assertEquals(2, awaitCount(2, "action_type = ? AND player_name = ? AND x = ?", "EXPLOSION", "#Creeper", 253));
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND x = ?", "EXPLOSION", "#BlockExplosion", 256));
    }

    @Test
    void fireAndFluidAreCreditedToTheirTags() throws Exception {
        // Burning planks and flowing water are credited to the #Fire and #Fluid tags; the burn at
        // 261 64 260, where no block was set, writes nothing.
        run("set 260 64 260 minecraft:oak_planks", "burn 260 64 260", "burn 261 64 260", "flow 262 64 260 north water");
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND before_block = ? AND x = ?", "FIRE_BURN", "#Fire", "minecraft:oak_planks", 260));
        assertEquals(1, awaitCount(1, "action_type = ? AND player_name = ? AND after_block = ? AND x = ?", "FLUID_FLOW", "#Fluid", "minecraft:water", 262));
        assertEquals(0, awaitCount(0, "action_type = ? AND x = ?", "FIRE_BURN", 261));
    }
}
