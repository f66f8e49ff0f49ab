/*
 * Turns Fabric server events and hooked calls into ActionRecord rows queued on DatabaseManager. It
 * covers block breaks, placements, bucket use, interactions, container edits, fill and kill
 * commands, explosions, fluid flow, fire, mob deaths and item despawns. Most rows hold before and
 * after strings, taken either around a hooked call through begin/end pairs kept in ThreadLocals,
 * or by deferring the after read through mod.executeNextTick. A block break also starts a support
 * capture: a before-break snapshot of a column around the block waits in preparedSupportCaptures,
 * moves to activeSupportCaptures after the break, and tick watches it until it settles or ages
 * out, then writes the differences as BLOCK_CASCADE rows. In inspect mode, clicks run a paged
 * history query instead of being logged, and the result goes back to the player.
 */
package JP.BrileTec.BlockRollback.fabric;

import JP.BrileTec.BlockRollback.fabric.command.CommandTrackingContext;
import JP.BrileTec.BlockRollback.fabric.mixin.DoubleInventoryAccessor;
import JP.BrileTec.BlockRollback.fabric.mixin.ItemEntityAccessor;
import JP.BrileTec.BlockRollback.fabric.storage.ActionRecord;
import JP.BrileTec.BlockRollback.fabric.storage.ActionType;
import JP.BrileTec.BlockRollback.fabric.storage.DatabaseManager;
import JP.BrileTec.BlockRollback.fabric.util.ActionDetails;
import JP.BrileTec.BlockRollback.fabric.util.EntityLocationData;
import JP.BrileTec.BlockRollback.fabric.util.FabricNbtCodec;
import JP.BrileTec.BlockRollback.fabric.util.FabricStyleFormatter;
import JP.BrileTec.BlockRollback.fabric.util.RollbackEntityIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_10583;
import net.minecraft.class_124;
import net.minecraft.class_1258;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1541;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3965;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * The maps and the list below are plain HashMap and ArrayList with no locking, while the capture
 * fields are ThreadLocal. register must be called once to hook the events, and tick must be called
 * each server tick for support captures to finish.
 */
public final class FabricEventLogger {
    /**
     * Actor UUID string for rows with no player or entity behind them, such as fluid, fire,
     * explosions without a player, and deaths with no causing entity.
     */
    private static final String SYSTEM_UUID = "system";
    /**
     * Support box: radius 1 gives x and z offsets -1..1, and the Y offsets -32..32 give 65 layers,
     * so buildSupportCapturePositions returns 3*3*65 = 585 positions per break, the root included.
     */
    private static final int SUPPORT_CAPTURE_RADIUS = 1;
    private static final int SUPPORT_CAPTURE_MIN_Y_OFFSET = -32;
    private static final int SUPPORT_CAPTURE_MAX_Y_OFFSET = 32;
    /**
     * tick finalizes a capture once it reaches 20 ticks of age or 3 consecutive unchanged ticks,
     * whichever comes first.
     */
    private static final int SUPPORT_CAPTURE_MAX_TICKS = 20;
    private static final int SUPPORT_CAPTURE_STABLE_TICKS = 3;
    /**
     * Prepared captures whose break never reached the AFTER handler are purged by
     * cleanupPreparedSupportCaptures once older than 5000 ms of wall-clock time.
     */
    private static final long PREPARED_CAPTURE_TTL_MS = 5_000L;

    private final BlockRollbackFabricMod mod;
    private final DatabaseManager databaseManager;
    /**
     * Entity UUID mapped to data serialized in ALLOW_DEATH; onAfterDeath removes the entry and
     * prefers it over a fresh serialization.
     */
    private final Map<UUID, DeathSnapshot> lethalSnapshots = new HashMap<>();
    /**
     * Filled by onBeforeBlockBreak and claimed by onBlockBreak for the same player, world id and
     * position; a second BEFORE with an equal key replaces the earlier entry.
     */
    private final Map<SupportCaptureKey, PreparedSupportCapture> preparedSupportCaptures = new HashMap<>();
    /**
     * Captures that tick is watching; entries leave only through tick's completed list.
     */
    private final List<ActiveSupportCapture> activeSupportCaptures = new ArrayList<>();
    /**
     * Each ThreadLocal holds at most one open begin/end pair per thread. The end method reads and
     * clears it, and a second begin on the same thread before the matching end replaces the
     * earlier capture.
     */
    private final ThreadLocal<FillCapture> fillCapture = new ThreadLocal<>();
    private final ThreadLocal<ContainerCapture> containerCapture = new ThreadLocal<>();
    private final ThreadLocal<FireCapture> fireCapture = new ThreadLocal<>();

    public FabricEventLogger(BlockRollbackFabricMod mod, DatabaseManager databaseManager) {
        this.mod = mod;
        this.databaseManager = databaseManager;
    }

    /**
     * Each call adds every handler to its Fabric event again, so calling this twice would log
     * every event twice.
     */
    public void register() {
        AttackBlockCallback.EVENT.register(this::onAttackBlock);
        UseBlockCallback.EVENT.register(this::onUseBlock);
        PlayerBlockBreakEvents.BEFORE.register(this::onBeforeBlockBreak);
        PlayerBlockBreakEvents.AFTER.register(this::onBlockBreak);
        ServerLivingEntityEvents.ALLOW_DEATH.register(this::onAllowDeath);
        ServerLivingEntityEvents.AFTER_DEATH.register(this::onAfterDeath);
        ServerEntityEvents.ENTITY_UNLOAD.register(this::onEntityUnload);
    }

    /**
     * Advances every active support capture by one tick. Each pass re-reads the watched positions
     * and compares them with lastObservedStates: a change stores the new map and resets
     * stableTicks, and no change adds one. Example: three unchanged ticks after the break give
     * stableTicks 3 at age 3, which finalizes; a cascade that keeps changing is finalized at age
     * 20 anyway.
     */
    public void tick(MinecraftServer server) {
        // Runs before the early return, so stale prepared entries are purged even when nothing is
        // active or server is null.
        cleanupPreparedSupportCaptures();
        if (server == null || activeSupportCaptures.isEmpty()) {
            return;
        }

        List<ActiveSupportCapture> completed = new ArrayList<>();
        for (ActiveSupportCapture capture : activeSupportCaptures) {
            // The world is looked up again through the server by its method_27983 key. A null
            // result drops the capture without writing any rows.
            class_3218 world = server.method_3847(capture.world().method_27983());
            if (world == null) {
                completed.add(capture);
                continue;
            }

            Map<class_2338, CapturedBlockState> currentStates = captureStates(world, capture.positions());
            boolean changed = !currentStates.equals(capture.lastObservedStates());
            if (changed) {
                capture.lastObservedStates(currentStates);
                capture.stableTicks(0);
            } else {
                capture.stableTicks(capture.stableTicks() + 1);
            }
            capture.ageTicks(capture.ageTicks() + 1);

            // Watching continues only while both limits are unmet; either limit alone ends the
            // capture.
            if (capture.ageTicks() < SUPPORT_CAPTURE_MAX_TICKS && capture.stableTicks() < SUPPORT_CAPTURE_STABLE_TICKS) {
                continue;
            }

            finalizeSupportCapture(capture, currentStates);
            completed.add(capture);
        }
        // Removal waits until after the loop, because removing from activeSupportCaptures while
        // iterating it would throw ConcurrentModificationException.
        activeSupportCaptures.removeAll(completed);
    }

    /**
     * Snapshots every container reachable from handler's slots before a container operation;
     * endContainerTracking must follow on the same thread with the same handler and player. It
     * does nothing for a non-class_3222 player, for a missing server, or when no slot yields a
     * located, serializable container, and in that case the later end call finds no capture.
     */
    public void beginContainerTracking(class_1703 handler, class_1657 player, String source) {
        if (!mod.getJsonConfig().isLogContainerTransactions()) {
            return;
        }
        if (!(player instanceof class_3222) || mod.getServer() == null) {
            return;
        }
        List<ContainerSnapshot> snapshots = snapshotContainers(handler);
        if (snapshots.isEmpty()) {
            return;
        }
        containerCapture.set(new ContainerCapture(handler, player.method_5667(), source, snapshots));
    }

    /**
     * Diffs each snapshot against the inventory's current contents. For each container whose bytes
     * changed, it writes one CONTAINER_SNAPSHOT row plus one PUT or TAKE row per item id whose
     * total count changed.
     */
    public void endContainerTracking(class_1703 handler, class_1657 player) {
        ContainerCapture capture = containerCapture.get();
        // The capture is cleared before the checks, so a mismatched or aborted end still leaves
        // nothing stale for the next operation on this thread.
        containerCapture.remove();
        // handler is compared by identity; a capture started for another handler or another player
        // is dropped without logging.
        if (capture == null || capture.handler() != handler || !capture.playerId().equals(player.method_5667())) {
            return;
        }

        MinecraftServer server = mod.getServer();
        if (server == null) {
            return;
        }
        long now = nowSeconds();
        String playerUuid = player.method_5845();
        String playerName = player.method_5477().getString();
        for (ContainerSnapshot snapshot : capture.snapshots()) {
            byte[] afterInventoryData = FabricNbtCodec.serializeInventory(server, snapshot.inventory());
            // Unchanged serialized bytes mean this container has nothing to log, and the per-item
            // diff is skipped too.
            if (Arrays.equals(snapshot.beforeInventoryData(), afterInventoryData)) {
                continue;
            }

            Map<String, Integer> after = countByItem(snapshot.inventory());
            // The union of before and after item ids, so items fully removed (after count 0) and
            // newly added (before count 0) are both visited.
            Set<String> allItems = new HashSet<>(snapshot.beforeCounts().keySet());
            allItems.addAll(after.keySet());

            // The full before/after snapshot row is queued ahead of the per-item rows for the same
            // container.
            enqueueContainerSnapshot(now, playerUuid, playerName, snapshot, capture.source(), snapshot.beforeInventoryData(), afterInventoryData);

            for (String itemId : allItems) {
                int oldCount = snapshot.beforeCounts().getOrDefault(itemId, 0);
                int newCount = after.getOrDefault(itemId, 0);
                if (oldCount == newCount) {
                    continue;
                }
                // Example: before {minecraft:stone: 10} and after {minecraft:stone: 4,
                // minecraft:dirt: 2}. Stone has delta -6 and becomes CONTAINER_ITEM_TAKE from
                // "minecraft:stone x10" to "minecraft:stone x4". Dirt has delta +2 and becomes
                // CONTAINER_ITEM_PUT from "x0" to "x2".
                int delta = newCount - oldCount;
                ActionType actionType = delta > 0 ? ActionType.CONTAINER_ITEM_PUT : ActionType.CONTAINER_ITEM_TAKE;
                String details = ActionDetails.build(Map.of(
                        "source", capture.source(),
                        "item", itemId,
                        "delta", Integer.toString(delta),
                        "inventory", snapshot.inventoryType()
                ));
                databaseManager.enqueue(new ActionRecord(
                        0L,
                        now,
                        playerUuid,
                        playerName,
                        snapshot.worldId(),
                        snapshot.pos().method_10263(),
                        snapshot.pos().method_10264(),
                        snapshot.pos().method_10260(),
                        actionType,
                        itemId + " x" + oldCount,
                        itemId + " x" + newCount,
                        details
                ));
            }
        }
    }

    /**
     * Records the stringified state of every position in box before a fill runs, so
     * endFillTracking can write COMMAND_FILL rows for just the positions that changed.
     */
    public void beginFillTracking(class_2168 source, class_3341 box) {
        // A fill that threw never reached endFillTracking, so its capture is dropped here.
        fillCapture.remove();
        if (!mod.getJsonConfig().isCommandTrackingFill()) {
            return;
        }
        class_3218 world = source.method_9225();
        // Multiplied in long so a large box cannot overflow int before the limit check; for
        // example, a 100x100x100 box gives 1,000,000, which is compared to the configured maximum
        // as is.
        long volume = (long) box.method_35414() * box.method_14660() * box.method_14663();
        int maxTrack = mod.getJsonConfig().getCommandTrackingFillMaxBlocks();
        // The thread-local was already cleared above, so when the box is too large endFillTracking
        // finds no capture and this fill logs nothing.
        if (volume > maxTrack) {
            notifyIfConfigured(source, mod.tr("command.fill_too_large", volume, maxTrack));
            return;
        }

        // The int cast holds because volume was just bounded by the int limit maxTrack.
        List<FillSnapshot> snapshots = new ArrayList<>((int) volume);
        // Nested loops run over the inclusive min..max bounds on each axis, with x outermost and z
        // innermost.
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int y = box.method_35416(); y <= box.method_35419(); y++) {
                for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    snapshots.add(new FillSnapshot(pos, stringifyBlockState(world.method_8320(pos))));
                }
            }
        }
        // The command text is read from CommandTrackingContext at begin time and kept in the
        // capture, because the end method reads only the capture.
        fillCapture.set(new FillCapture(world, actorUuid(source), source.method_9214(), CommandTrackingContext.currentCommand(), snapshots));
    }

    /**
     * Re-reads each captured position in the capture's world and queues a COMMAND_FILL row
     * wherever the stringified state differs. All rows share one timestamp and one details string.
     */
    public void endFillTracking(class_2168 source) {
        FillCapture capture = fillCapture.get();
        // The thread-local is cleared before the null check, so this capture is used only once.
        fillCapture.remove();
        if (capture == null) {
            return;
        }

        long now = nowSeconds();
        String details = ActionDetails.build(Map.of("command", blankIfNull(capture.command())));
        for (FillSnapshot snapshot : capture.snapshots()) {
            String after = stringifyBlockState(capture.world().method_8320(snapshot.pos()));
            if (after.equals(snapshot.before())) {
                continue;
            }
            databaseManager.enqueue(new ActionRecord(
                    0L,
                    now,
                    capture.actorUuid(),
                    capture.actorName(),
                    capture.world().method_27983().method_29177().toString(),
                    snapshot.pos().method_10263(),
                    snapshot.pos().method_10264(),
                    snapshot.pos().method_10260(),
                    ActionType.COMMAND_FILL,
                    snapshot.before(),
                    after,
                    details
            ));
        }
    }

    /**
     * Builds a COMMAND_KILL_MOB record, including serialized entity data, for each eligible target
     * and passes it to mod.registerPendingCommandKill keyed by the target's UUID. It does not
     * queue the record itself; onAfterDeath queues it when that entity dies.
     */
    public void captureKillCommand(class_2168 source, Iterable<? extends class_1297> targets) {
        if (!mod.getJsonConfig().isCommandTrackingKill()) {
            return;
        }
        int maxTargets = mod.getJsonConfig().getCommandTrackingKillMaxEntities();
        int count = 0;
        long now = nowSeconds();
        String actorUuid = actorUuid(source);
        String actorName = source.method_9214();
        String rawCommand = CommandTrackingContext.currentCommand();

        for (class_1297 target : targets) {
            // Only class_1309 targets that are not class_1657 are recorded, and skipped targets do
            // not count toward maxTargets.
            if (!(target instanceof class_1309) || target instanceof class_1657) {
                continue;
            }
            // Example: with a limit of 2 and targets [class_1657, A, B, C], the first is skipped,
            // A and B are registered, and the loop breaks at C. A limit of 0 registers none.
            if (count >= maxTargets) {
                break;
            }
            Map<String, String> details = new LinkedHashMap<>();
            ActionDetails.put(details, "command", rawCommand);
            ActionDetails.put(details, "mob", entityTypeId(target));
            // The type id goes under both mob and victim_type, matching the keys onAfterDeath
            // writes.
            ActionDetails.put(details, "victim_type", entityTypeId(target));
            ActionDetails.put(details, "victim_uuid", RollbackEntityIdentity.getTrackedUuidOrActual(target));
            EntityLocationData.put(details, entityPos(target));
            ActionDetails.put(details, "damage_type", "COMMAND_KILL");
            ActionDetails.putBase64(details, "victim_name_b64", cleanCustomName(target.method_5797()));
            ActionDetails.putBase64(details, "killer_display_b64", actorName);
            // killer_type is COMMAND when the source has no method_9228 entity, and otherwise that
            // entity's type id.
            ActionDetails.put(details, "killer_type", source.method_9228() == null ? "COMMAND" : entityTypeId(source.method_9228()));
            ActionDetails.put(details, "entity_encoding", FabricNbtCodec.ENTITY_ENCODING);
            ActionDetails.putRawBase64(details, "entity_data_b64", FabricNbtCodec.serializeEntity(source.method_9211(), target));
            ActionRecord record = new ActionRecord(
                    0L,
                    now,
                    actorUuid,
                    actorName,
                    source.method_9225().method_27983().method_29177().toString(),
                    target.method_31477(),
                    target.method_31478(),
                    target.method_31479(),
                    ActionType.COMMAND_KILL_MOB,
                    entityTypeId(target),
                    "DEAD",
                    ActionDetails.build(details)
            );
            // The record is queued only if onAfterDeath later consumes it for this UUID.
            mod.registerPendingCommandKill(target.method_5667(), record);
            count++;
        }
    }

    /**
     * Writes one EXPLOSION row per listed position and reads each state at call time, so the
     * before values are whatever is in place when this is called; every after value is
     * minecraft:air.
     */
    public void logExplosion(class_3218 world, class_1297 sourceEntity, class_1282 damageSource, List<class_2338> blocks) {
        if (!mod.getJsonConfig().isLogExplosions()) {
            return;
        }
        if (world == null || blocks == null || blocks.isEmpty()) {
            return;
        }
        ActorContext actor = resolveExplosionActor(sourceEntity);
        // The entity detail is the source entity's type id. With no source entity it is the damage
        // source's method_5525 string, and it is blank when both are null.
        String details = ActionDetails.build(Map.of("entity", sourceEntity == null
                ? blankIfNull(damageSource == null ? null : damageSource.method_5525())
                : entityTypeId(sourceEntity)));
        long now = nowSeconds();
        for (class_2338 pos : blocks) {
            class_2680 state = world.method_8320(pos);
            // Positions whose state reports method_26215 produce no row.
            if (state.method_26215()) {
                continue;
            }
            databaseManager.enqueue(new ActionRecord(
                    0L,
                    now,
                    actor.uuid(),
                    actor.name(),
                    world.method_27983().method_29177().toString(),
                    pos.method_10263(),
                    pos.method_10264(),
                    pos.method_10260(),
                    ActionType.EXPLOSION,
                    stringifyBlockState(state),
                    "minecraft:air",
                    details
            ));
        }
    }

    /**
     * Logs one FLUID_FLOW change under the #Fluid system actor, with fluidId stored as from (blank
     * when null). A null argument, the config flag being off, or two equal stringified states skip
     * it.
     */
    public void logFluidFlow(class_3218 world, class_2338 pos, class_2680 beforeState, class_2680 afterState, String fluidId) {
        if (!mod.getJsonConfig().isLogFluidFlow() || world == null || pos == null || beforeState == null || afterState == null) {
            return;
        }
        String before = stringifyBlockState(beforeState);
        String after = stringifyBlockState(afterState);
        if (before.equals(after)) {
            return;
        }
        databaseManager.enqueue(new ActionRecord(
                0L,
                nowSeconds(),
                SYSTEM_UUID,
                "#Fluid",
                world.method_27983().method_29177().toString(),
                pos.method_10263(),
                pos.method_10264(),
                pos.method_10260(),
                ActionType.FLUID_FLOW,
                before,
                after,
                ActionDetails.build(Map.of("from", blankIfNull(fluidId)))
        ));
    }

    /**
     * Stores the world, pos.method_10062() and the stringified state at pos for endFireTracking on
     * the same thread.
     */
    public void beginFireTracking(class_3218 world, class_2338 pos) {
        if (!mod.getJsonConfig().isLogFire() || world == null || pos == null) {
            return;
        }
        fireCapture.set(new FireCapture(world, pos.method_10062(), stringifyBlockState(world.method_8320(pos))));
    }

    /**
     * Logs FIRE_BURN only when the capture matches this world by identity and pos by equals, the
     * state changed, the before state was not minecraft:air, and the after state is minecraft:air
     * or ends in :fire or :soul_fire. Example: a before of minecraft:oak_planks and an after of
     * minecraft:air is logged; the reverse change is not, and neither is a change to any other
     * block.
     */
    public void endFireTracking(class_3218 world, class_2338 pos) {
        FireCapture capture = fireCapture.get();
        fireCapture.remove();
        if (capture == null || world == null || pos == null) {
            return;
        }
        if (!capture.pos().equals(pos) || capture.world() != world) {
            return;
        }
        String before = capture.before();
        String after = stringifyBlockState(world.method_8320(pos));
        if (before.equals(after)) {
            return;
        }
        // The outer test also admits a before of minecraft:air, but the inner check then returns,
        // so those cases never reach the enqueue.
        if ("minecraft:air".equals(before) || ("minecraft:air".equals(after) || after.endsWith(":fire") || after.endsWith(":soul_fire"))) {
            if ("minecraft:air".equals(before)) {
                return;
            }
            databaseManager.enqueue(new ActionRecord(
                    0L,
                    nowSeconds(),
                    SYSTEM_UUID,
                    "#Fire",
                    world.method_27983().method_29177().toString(),
                    pos.method_10263(),
                    pos.method_10264(),
                    pos.method_10260(),
                    ActionType.FIRE_BURN,
                    before,
                    after,
                    ActionDetails.build(Map.of("reason", "burn"))
            ));
        }
    }

    /**
     * AttackBlockCallback handler for class_3222 players in a class_3218 world using hand
     * class_1268.field_5808. In inspect mode it sends page 1 of history for pos and returns
     * field_5814 without logging. Otherwise it may log INTERACT_LEFT with the held item id and
     * face, and it returns field_5811.
     */
    private class_1269 onAttackBlock(class_1657 player, class_1937 world, class_1268 hand, class_2338 pos, class_2350 direction) {
        if (!(player instanceof class_3222 serverPlayer) || !(world instanceof class_3218 serverWorld) || hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }

        if (mod.isInspectEnabled(player.method_5667())) {
            sendInspectPage(serverPlayer, serverWorld, pos, 1);
            return class_1269.field_5814;
        }
        if (mod.getJsonConfig().isLogInteractions()) {
            String details = ActionDetails.build(Map.of(
                    "item", itemId(serverPlayer.method_5998(hand)),
                    "face", direction == null ? "" : direction.method_15434()
            ));
            queueRecord(serverPlayer, serverWorld, pos, ActionType.INTERACT_LEFT, null, null, details);
        }
        return class_1269.field_5811;
    }

    /**
     * UseBlockCallback handler with the same player, world and hand filter as onAttackBlock. After
     * the inspect and INTERACT_RIGHT handling it checks the held stack for placement and bucket
     * use. It records the before state now and leaves scheduleBlockChange to read the after state
     * later and drop unchanged positions.
     */
    private class_1269 onUseBlock(class_1657 player, class_1937 world, class_1268 hand, class_3965 hitResult) {
        if (!(player instanceof class_3222 serverPlayer) || !(world instanceof class_3218 serverWorld) || hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }

        class_2338 clickedPos = hitResult.method_17777();
        if (mod.isInspectEnabled(player.method_5667())) {
            // The inspect target may be the adjacent position (see resolveInspectTarget), while
            // the interaction row below always uses the clicked position.
            sendInspectPage(serverPlayer, serverWorld, resolveInspectTarget(serverPlayer, hand, hitResult), 1);
            return class_1269.field_5814;
        }
        if (mod.getJsonConfig().isLogInteractions()) {
            String details = ActionDetails.build(Map.of(
                    "item", itemId(serverPlayer.method_5998(hand)),
                    "face", hitResult.method_17780().method_15434()
            ));
            queueRecord(serverPlayer, serverWorld, clickedPos, ActionType.INTERACT_RIGHT, null, null, details);
        }

        class_1799 heldStack = serverPlayer.method_5998(hand);
        // With an empty held stack nothing is scheduled for placement or buckets.
        if (heldStack.method_7960()) {
            return class_1269.field_5811;
        }

        if (mod.getJsonConfig().isLogBlockPlaceBreak() && heldStack.method_7909() instanceof class_1747) {
            // The placement target is the neighbor of the clicked position in the hit face
            // direction, so that neighbor's state is the before value.
            class_2338 targetPos = clickedPos.method_10093(hitResult.method_17780());
            scheduleBlockChange(
                    serverPlayer,
                    serverWorld,
                    targetPos,
                    ActionType.BLOCK_PLACE,
                    stringifyBlockState(serverWorld.method_8320(targetPos)),
                    ActionDetails.build(Map.of("item", itemId(heldStack)))
            );
        }

        // The bucket checks run independently of the placement check above. A held field_8550 is
        // logged at the clicked position, and any of the three other listed items is logged at the
        // neighbor on the hit face.
        if (mod.getJsonConfig().isLogBuckets()) {
            if (heldStack.method_31574(class_1802.field_8550)) {
                scheduleBlockChange(
                        serverPlayer,
                        serverWorld,
                        clickedPos,
                        ActionType.BUCKET_FILL,
                        stringifyBlockState(serverWorld.method_8320(clickedPos)),
                        ActionDetails.build(Map.of("bucket", itemId(heldStack)))
                );
            } else if (heldStack.method_31574(class_1802.field_8705)
                    || heldStack.method_31574(class_1802.field_8187)
                    || heldStack.method_31574(class_1802.field_27876)) {
                class_2338 targetPos = clickedPos.method_10093(hitResult.method_17780());
                scheduleBlockChange(
                        serverPlayer,
                        serverWorld,
                        targetPos,
                        ActionType.BUCKET_EMPTY,
                        stringifyBlockState(serverWorld.method_8320(targetPos)),
                        ActionDetails.build(Map.of("bucket", itemId(heldStack)))
                );
            }
        }
        return class_1269.field_5811;
    }

    /**
     * PlayerBlockBreakEvents.BEFORE handler that returns true on every path, so it never cancels a
     * break. It stores the pre-break states of the support box and any container contents under a
     * key that onBlockBreak rebuilds to claim them.
     */
    private boolean onBeforeBlockBreak(class_1937 world, class_1657 player, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (!mod.getJsonConfig().isLogBlockPlaceBreak()) {
            return true;
        }
        if (!(player instanceof class_3222 serverPlayer) || !(world instanceof class_3218 serverWorld)) {
            return true;
        }

        List<class_2338> positions = buildSupportCapturePositions(pos);
        Map<class_2338, CapturedBlockState> initialStates = captureStates(serverWorld, positions);
        // Taken before the break so the later CONTAINER_SNAPSHOT row carries the contents as they
        // were.
        List<BrokenContainerSnapshot> brokenContainers = snapshotBrokenContainers(serverWorld, pos, blockEntity);
        preparedSupportCaptures.put(
                new SupportCaptureKey(
                        serverPlayer.method_5667(),
                        serverWorld.method_27983().method_29177().toString(),
                        pos.method_10062()
                ),
                new PreparedSupportCapture(
                        serverPlayer.method_5845(),
                        serverPlayer.method_5477().getString(),
                        serverWorld,
                        pos.method_10062(),
                        positions,
                        initialStates,
                        brokenContainers,
                        System.currentTimeMillis()
                )
        );
        return true;
    }

    /**
     * AFTER handler. It queues BLOCK_BREAK with the broken state as before and minecraft:air as
     * after. Then, if a prepared capture exists for this player, world and position, it queues the
     * broken-container snapshots and starts an active support capture.
     */
    private void onBlockBreak(class_1937 world, class_1657 player, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (!mod.getJsonConfig().isLogBlockPlaceBreak()) {
            return;
        }
        if (!(player instanceof class_3222 serverPlayer) || !(world instanceof class_3218 serverWorld)) {
            return;
        }
        String details = ActionDetails.build(Map.of("tool", itemId(serverPlayer.method_6047())));
        queueRecord(serverPlayer, serverWorld, pos, ActionType.BLOCK_BREAK, stringifyBlockState(state), "minecraft:air", details);

        SupportCaptureKey key = new SupportCaptureKey(
                serverPlayer.method_5667(),
                serverWorld.method_27983().method_29177().toString(),
                pos.method_10062()
        );
        PreparedSupportCapture prepared = preparedSupportCaptures.remove(key);
        // No prepared entry exists when BEFORE skipped this player or world, or when the entry was
        // purged after 5000 ms; the break row is still written, but no cascade is tracked.
        if (prepared == null) {
            return;
        }

        long now = nowSeconds();
        for (BrokenContainerSnapshot brokenContainer : prepared.brokenContainers()) {
            enqueueBrokenContainerSnapshot(now, prepared.actorUuid(), prepared.actorName(), brokenContainer);
        }

        // initialStates from before the break stay as the baseline, while lastObservedStates
        // starts from a fresh read after the break, so tick's stability count measures only later
        // changes.
        activeSupportCaptures.add(new ActiveSupportCapture(
                prepared.actorUuid(),
                prepared.actorName(),
                prepared.world(),
                prepared.rootPos(),
                prepared.positions(),
                prepared.initialStates(),
                captureStates(prepared.world(), prepared.positions())
        ));
    }

    /**
     * ALLOW_DEATH handler that returns true on every path, so it never prevents a death. For
     * non-class_1657 entities, with mob-kill logging on, it serializes the entity now and stores
     * it with the cleaned custom name under the entity UUID.
     */
    private boolean onAllowDeath(class_1309 entity, class_1282 damageSource, float damageAmount) {
        if (!mod.getJsonConfig().isLogMobKill() || entity instanceof class_1657 || mod.getServer() == null) {
            return true;
        }
        lethalSnapshots.put(entity.method_5667(), new DeathSnapshot(
                FabricNbtCodec.serializeEntity(mod.getServer(), entity),
                cleanCustomName(entity.method_5797())
        ));
        return true;
    }

    private void onAfterDeath(class_1309 entity, class_1282 damageSource) {
        // Removed before any early return, so no entry stays in lethalSnapshots once this entity's
        // AFTER_DEATH runs.
        DeathSnapshot snapshot = lethalSnapshots.remove(entity.method_5667());
        if (entity instanceof class_1657) {
            return;
        }

        // A pending command kill wins and is queued as captureKillCommand built it. It is consumed
        // before the mob-kill config check, so it is queued even when that option is off.
        ActionRecord pendingCommandKill = mod.consumePendingCommandKill(entity.method_5667());
        if (pendingCommandKill != null) {
            databaseManager.enqueue(pendingCommandKill);
            return;
        }
        if (!mod.getJsonConfig().isLogMobKill()) {
            return;
        }

        KillerContext killer = resolveKiller(damageSource);
        Map<String, String> details = new LinkedHashMap<>();
        ActionDetails.put(details, "mob", entityTypeId(entity));
        ActionDetails.put(details, "victim_type", entityTypeId(entity));
        ActionDetails.put(details, "victim_uuid", RollbackEntityIdentity.getTrackedUuidOrActual(entity));
        EntityLocationData.put(details, entityPos(entity));
        ActionDetails.put(details, "damage_type", damageSource == null ? null : damageSource.method_5525());
        // Both the name and the entity data prefer the ALLOW_DEATH snapshot, and fall back to
        // reading the entity now when no snapshot exists.
        ActionDetails.putBase64(details, "victim_name_b64", snapshot == null ? cleanCustomName(entity.method_5797()) : snapshot.customName());
        ActionDetails.putBase64(details, "killer_display_b64", killer.displayName());
        ActionDetails.put(details, "killer_type", killer.typeName());
        ActionDetails.put(details, "entity_encoding", FabricNbtCodec.ENTITY_ENCODING);
        ActionDetails.putRawBase64(details, "entity_data_b64", snapshot == null ? FabricNbtCodec.serializeEntity(mod.getServer(), entity) : snapshot.entityData());

        databaseManager.enqueue(new ActionRecord(
                0L,
                nowSeconds(),
                killer.actorUuid(),
                killer.actorName(),
                entity.method_73183().method_27983().method_29177().toString(),
                entity.method_31477(),
                entity.method_31478(),
                entity.method_31479(),
                ActionType.MOB_KILL,
                entityTypeId(entity),
                "DEAD",
                ActionDetails.build(details)
        ));
    }

    /**
     * ENTITY_UNLOAD handler that logs ITEM_DESPAWN for class_1542 entities holding a non-empty
     * stack. It serializes both the stack and the whole entity and adds owner, thrower and
     * velocity details.
     */
    private void onEntityUnload(class_1297 entity, class_3218 world) {
        if (!mod.getJsonConfig().isLogItemDespawn()) {
            return;
        }
        if (!(entity instanceof class_1542 itemEntity) || world.method_8503() == null) {
            return;
        }
        // Only items that reached despawn age are logged
        if (itemEntity.method_6985() < 5999) {
            return;
        }
        class_1799 itemStack = itemEntity.method_6983();
        if (itemStack.method_7960()) {
            return;
        }
        // Actor order: thrower UUID, then owner UUID from the accessor, then method_24921, then
        // the #SYSTEM fallback.
        ActorContext actor = resolveItemActor(itemEntity, world);
        Map<String, String> details = new LinkedHashMap<>();
        ActionDetails.put(details, "item", itemId(itemStack));
        // Clamped to at least 1, so the amount detail is never 0 or negative.
        ActionDetails.put(details, "amount", Integer.toString(Math.max(1, itemStack.method_7947())));
        ActionDetails.put(details, "victim_uuid", RollbackEntityIdentity.getTrackedUuidOrActual(itemEntity));
        ActionDetails.put(details, "entity_type", entityTypeId(itemEntity));
        EntityLocationData.put(details, entityPos(itemEntity));
        ActionDetails.put(details, "owner_uuid", uuidToString(((ItemEntityAccessor) itemEntity).blockrollback$getOwnerUuid()));
        ActionDetails.put(details, "thrower_uuid", throwerUuid(itemEntity));
        // pickup_delay is written as the fixed string 0, not read from the entity.
        ActionDetails.put(details, "pickup_delay", "0");
        ActionDetails.put(details, "velocity_x", Double.toString(itemEntity.method_18798().method_10216()));
        ActionDetails.put(details, "velocity_y", Double.toString(itemEntity.method_18798().method_10214()));
        ActionDetails.put(details, "velocity_z", Double.toString(itemEntity.method_18798().method_10215()));
        ActionDetails.put(details, "item_stack_encoding", FabricNbtCodec.ITEM_STACK_ENCODING);
        ActionDetails.putRawBase64(details, "item_stack_b64", FabricNbtCodec.serializeItemStack(world.method_8503(), itemStack));
        ActionDetails.put(details, "entity_encoding", FabricNbtCodec.ENTITY_ENCODING);
        ActionDetails.putRawBase64(details, "entity_data_b64", FabricNbtCodec.serializeEntity(world.method_8503(), itemEntity));
        databaseManager.enqueue(new ActionRecord(
                0L,
                nowSeconds(),
                actor.uuid(),
                actor.name(),
                world.method_27983().method_29177().toString(),
                itemEntity.method_31477(),
                itemEntity.method_31478(),
                itemEntity.method_31479(),
                ActionType.ITEM_DESPAWN,
                itemId(itemStack),
                "DESPAWNED",
                ActionDetails.build(details)
        ));
    }

    /**
     * Walks handler.field_7761 and snapshots each distinct class_1263 once, after splitting
     * class_1258 instances into their halves. Slots that are null or have a null field_7871 are
     * ignored, and with no server the result is an empty list.
     */
    private List<ContainerSnapshot> snapshotContainers(class_1703 handler) {
        MinecraftServer server = mod.getServer();
        if (server == null) {
            return List.of();
        }

        List<ContainerSnapshot> snapshots = new ArrayList<>();
        Set<class_1263> seen = new HashSet<>();
        for (class_1735 slot : handler.field_7761) {
            if (slot == null || slot.field_7871 == null) {
                continue;
            }
            for (class_1263 inventory : expandTrackedInventories(slot.field_7871)) {
                // Set.add returns false for an inventory already seen, so an inventory reached
                // through many slots is snapshotted once.
                if (!seen.add(inventory)) {
                    continue;
                }
                ContainerSnapshot snapshot = createContainerSnapshot(server, inventory);
                if (snapshot != null) {
                    snapshots.add(snapshot);
                }
            }
        }
        return snapshots;
    }

    /**
     * Returns at most one snapshot. The list is empty when blockEntity is not a class_1263, when
     * serialization yields null or no bytes, or when every slot is empty.
     */
    private List<BrokenContainerSnapshot> snapshotBrokenContainers(class_3218 world, class_2338 pos, class_2586 blockEntity) {
        MinecraftServer server = mod.getServer();
        if (server == null || !(blockEntity instanceof class_1263 inventory)) {
            return List.of();
        }
        byte[] beforeInventoryData = FabricNbtCodec.serializeInventory(server, inventory);
        if (beforeInventoryData == null || beforeInventoryData.length == 0) {
            return List.of();
        }
        Map<String, Integer> before = countByItem(inventory);
        if (before.isEmpty()) {
            return List.of();
        }
        return List.of(new BrokenContainerSnapshot(
                world.method_27983().method_29177().toString(),
                pos.method_10062(),
                inventory.getClass().getSimpleName(),
                inventory.method_5439(),
                beforeInventoryData
        ));
    }

    /**
     * Returns null, which leaves the container untracked, when it has no location or its
     * serialization yields null or no bytes. Otherwise it keeps the live inventory reference so
     * endContainerTracking can re-read it after the operation.
     */
    private ContainerSnapshot createContainerSnapshot(MinecraftServer server, class_1263 inventory) {
        ContainerLocation location = resolveContainerLocation(inventory);
        if (location == null) {
            return null;
        }
        byte[] beforeInventoryData = FabricNbtCodec.serializeInventory(server, inventory);
        if (beforeInventoryData == null || beforeInventoryData.length == 0) {
            return null;
        }
        return new ContainerSnapshot(
                inventory,
                location.worldId(),
                location.pos(),
                location.inventoryType(),
                countByItem(inventory),
                beforeInventoryData,
                inventory.method_5439()
        );
    }

    /**
     * Recursively replaces each class_1258 with its first and second halves through
     * DoubleInventoryAccessor, so nested pairs flatten to leaf inventories; a null leaf
     * contributes nothing.
     */
    private List<class_1263> expandTrackedInventories(class_1263 inventory) {
        if (inventory instanceof class_1258 doubleInventory) {
            List<class_1263> expanded = new ArrayList<>(2);
            class_1263 first = ((DoubleInventoryAccessor) doubleInventory).blockrollback$getFirst();
            class_1263 second = ((DoubleInventoryAccessor) doubleInventory).blockrollback$getSecond();
            expanded.addAll(expandTrackedInventories(first));
            expanded.addAll(expandTrackedInventories(second));
            return expanded;
        }
        return inventory == null ? List.of() : List.of(inventory);
    }

    /**
     * Only class_2586 inventories whose method_10997 is a class_3218 get a location; anything else
     * yields null.
     */
    private ContainerLocation resolveContainerLocation(class_1263 inventory) {
        if (inventory instanceof class_2586 blockEntity && blockEntity.method_10997() instanceof class_3218 serverWorld) {
            return new ContainerLocation(
                    serverWorld.method_27983().method_29177().toString(),
                    blockEntity.method_11016().method_10062(),
                    inventory.getClass().getSimpleName()
            );
        }
        return null;
    }

    /**
     * Sums stack counts per item id over all slots, skipping null and empty stacks. For example,
     * two slots of 64 and 10 of one item give 74, and an all-empty inventory gives an empty map.
     */
    private Map<String, Integer> countByItem(class_1263 inventory) {
        Map<String, Integer> counts = new HashMap<>();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack == null || stack.method_7960()) {
                continue;
            }
            counts.merge(itemId(stack), stack.method_7947(), Integer::sum);
        }
        return counts;
    }

    /**
     * Queues one CONTAINER_SNAPSHOT row whose before and after columns both carry the inventory
     * type. The contents themselves go into details as base64 of the serialized inventories,
     * tagged with capture_version 1 and the encoding name.
     */
    private void enqueueContainerSnapshot(
            long timestamp,
            String playerUuid,
            String playerName,
            ContainerSnapshot snapshot,
            String source,
            byte[] beforeInventoryData,
            byte[] afterInventoryData
    ) {
        Map<String, String> details = new LinkedHashMap<>();
        ActionDetails.put(details, "capture_version", "1");
        ActionDetails.put(details, "source", source);
        ActionDetails.put(details, "inventory_kind", snapshot.inventoryType());
        ActionDetails.put(details, "inventory_size", Integer.toString(snapshot.size()));
        ActionDetails.put(details, "inventory_encoding", FabricNbtCodec.INVENTORY_ENCODING);
        ActionDetails.putRawBase64(details, "before_inventory_b64", beforeInventoryData);
        ActionDetails.putRawBase64(details, "after_inventory_b64", afterInventoryData);
        databaseManager.enqueue(new ActionRecord(
                0L,
                timestamp,
                playerUuid,
                playerName,
                snapshot.worldId(),
                snapshot.pos().method_10263(),
                snapshot.pos().method_10264(),
                snapshot.pos().method_10260(),
                ActionType.CONTAINER_SNAPSHOT,
                snapshot.inventoryType(),
                snapshot.inventoryType(),
                ActionDetails.build(details)
        ));
    }

    /**
     * Same row shape as enqueueContainerSnapshot, with source block_break and an empty inventory
     * of the same size as the after contents, so the row records the container as emptied by the
     * break.
     */
    private void enqueueBrokenContainerSnapshot(long timestamp, String playerUuid, String playerName, BrokenContainerSnapshot snapshot) {
        Map<String, String> details = new LinkedHashMap<>();
        ActionDetails.put(details, "capture_version", "1");
        ActionDetails.put(details, "source", "block_break");
        ActionDetails.put(details, "inventory_kind", snapshot.inventoryType());
        ActionDetails.put(details, "inventory_size", Integer.toString(snapshot.size()));
        ActionDetails.put(details, "inventory_encoding", FabricNbtCodec.INVENTORY_ENCODING);
        ActionDetails.putRawBase64(details, "before_inventory_b64", snapshot.beforeInventoryData());
        ActionDetails.putRawBase64(details, "after_inventory_b64", FabricNbtCodec.serializeEmptyInventory(snapshot.size()));
        databaseManager.enqueue(new ActionRecord(
                0L,
                timestamp,
                playerUuid,
                playerName,
                snapshot.worldId(),
                snapshot.pos().method_10263(),
                snapshot.pos().method_10264(),
                snapshot.pos().method_10260(),
                ActionType.CONTAINER_SNAPSHOT,
                snapshot.inventoryType(),
                snapshot.inventoryType(),
                ActionDetails.build(details)
        ));
    }

    /**
     * cutoff is now minus 5000 ms; for example, an entry created at 10,000 ms is removed on the
     * first call whose clock reads past 15,000 ms.
     */
    private void cleanupPreparedSupportCaptures() {
        long cutoff = System.currentTimeMillis() - PREPARED_CAPTURE_TTL_MS;
        preparedSupportCaptures.entrySet().removeIf(entry -> entry.getValue().createdAtMillis() < cutoff);
    }

    /**
     * Offsets run x, then z, then y, all relative to rootPos. The root itself, at offset (0,0,0),
     * is included; finalizeSupportCapture skips it.
     */
    private List<class_2338> buildSupportCapturePositions(class_2338 rootPos) {
        List<class_2338> positions = new ArrayList<>();
        for (int x = -SUPPORT_CAPTURE_RADIUS; x <= SUPPORT_CAPTURE_RADIUS; x++) {
            for (int z = -SUPPORT_CAPTURE_RADIUS; z <= SUPPORT_CAPTURE_RADIUS; z++) {
                for (int y = SUPPORT_CAPTURE_MIN_Y_OFFSET; y <= SUPPORT_CAPTURE_MAX_Y_OFFSET; y++) {
                    positions.add(rootPos.method_10069(x, y, z).method_10062());
                }
            }
        }
        return positions;
    }

    /**
     * Keyed by position, so two maps built from the same position list are equal only when each
     * captured state record is equal, which tick's change test relies on.
     */
    private Map<class_2338, CapturedBlockState> captureStates(class_3218 world, List<class_2338> positions) {
        Map<class_2338, CapturedBlockState> states = new HashMap<>(positions.size());
        for (class_2338 pos : positions) {
            states.put(pos, captureState(world, pos));
        }
        return states;
    }

    private CapturedBlockState captureState(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return new CapturedBlockState(stringifyBlockState(state), isAirFluidOrFireOnly(state));
    }

    /**
     * Compares the pre-break baseline with the final states and writes a BLOCK_CASCADE row,
     * carrying the root coordinates, for each changed position except the root, which already has
     * its BLOCK_BREAK row.
     */
    private void finalizeSupportCapture(ActiveSupportCapture capture, Map<class_2338, CapturedBlockState> finalStates) {
        long now = nowSeconds();
        for (class_2338 pos : capture.positions()) {
            if (pos.equals(capture.rootPos())) {
                continue;
            }
            CapturedBlockState before = capture.initialStates().get(pos);
            CapturedBlockState after = finalStates.get(pos);
            if (before == null || after == null || before.serialized().equals(after.serialized())) {
                continue;
            }
            // A change where isAirFluidOrFireOnly held on both sides is not attributed to the
            // breaker.
            if (before.airFluidOrFireOnly() && after.airFluidOrFireOnly()) {
                continue;
            }

            Map<String, String> details = new LinkedHashMap<>();
            ActionDetails.put(details, "cause", "support_chain");
            ActionDetails.put(details, "root_x", Integer.toString(capture.rootPos().method_10263()));
            ActionDetails.put(details, "root_y", Integer.toString(capture.rootPos().method_10264()));
            ActionDetails.put(details, "root_z", Integer.toString(capture.rootPos().method_10260()));

            databaseManager.enqueue(new ActionRecord(
                    0L,
                    now,
                    capture.actorUuid(),
                    capture.actorName(),
                    capture.world().method_27983().method_29177().toString(),
                    pos.method_10263(),
                    pos.method_10264(),
                    pos.method_10260(),
                    ActionType.BLOCK_CASCADE,
                    before.serialized(),
                    after.serialized(),
                    ActionDetails.build(details)
            ));
        }
    }

    /**
     * True for a null state, a state with method_26215 true, a state whose method_26227 is not
     * method_15769, or a block whose registry id ends in :fire or :soul_fire.
     */
    private boolean isAirFluidOrFireOnly(class_2680 state) {
        if (state == null || state.method_26215()) {
            return true;
        }
        if (!state.method_26227().method_15769()) {
            return true;
        }
        String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
        return blockId.endsWith(":fire") || blockId.endsWith(":soul_fire");
    }

    /**
     * Defers the after read through mod.executeNextTick and looks the world up again by key. The
     * row is dropped when the server or world is gone or the stringified state is unchanged, and
     * its timestamp is taken when the deferred task runs.
     */
    private void scheduleBlockChange(class_3222 player, class_3218 world, class_2338 pos, ActionType actionType, String before, String details) {
        mod.executeNextTick(() -> {
            class_3218 currentWorld = mod.getServer() == null ? null : mod.getServer().method_3847(world.method_27983());
            if (currentWorld == null) {
                return;
            }
            String after = stringifyBlockState(currentWorld.method_8320(pos));
            if (before.equals(after)) {
                return;
            }
            databaseManager.enqueue(new ActionRecord(
                    0L,
                    nowSeconds(),
                    player.method_5845(),
                    player.method_5477().getString(),
                    currentWorld.method_27983().method_29177().toString(),
                    pos.method_10263(),
                    pos.method_10264(),
                    pos.method_10260(),
                    actionType,
                    before,
                    after,
                    details
            ));
        });
    }

    /**
     * Asks for pageSize + 1 records so that an extra record reveals a next page; for example,
     * pageSize 7 on page 3 gives offset 14 and asks for 8. The query runs through
     * CompletableFuture.supplyAsync on its default executor, and the result returns through
     * mod.executeNextTick, where it is skipped if player.method_31481 is then true.
     */
    private void sendInspectPage(class_3222 player, class_3218 world, class_2338 pos, int page) {
        // Pages below 1 are clamped to 1, so the offset is never negative.
        int safePage = Math.max(1, page);
        int pageSize = FabricStyleFormatter.inspectPageSize();
        int offset = (safePage - 1) * pageSize;
        String worldId = world.method_27983().method_29177().toString();
        CompletableFuture.supplyAsync(() -> databaseManager.getLogsAtLocation(
                        worldId,
                        pos.method_10263(),
                        pos.method_10264(),
                        pos.method_10260(),
                        pageSize + 1,
                        offset
                ))
                .thenAccept(records -> mod.executeNextTick(() -> {
                    if (player.method_31481()) {
                        return;
                    }
                    sendInspectResult(player, worldId, pos, safePage, pageSize, records);
                }));
    }

    /**
     * Sends a header, up to pageSize entries or a no-data line, blank padding, and a footer with
     * previous and next commands built only when those pages exist. Example: 8 records fetched
     * with pageSize 7 set hasNextPage and show the first 7, reaching 8 lines, so 11 blank lines
     * bring the total to 19.
     */
    private void sendInspectResult(class_3222 player, String worldId, class_2338 pos, int page, int pageSize, List<ActionRecord> fetchedRecords) {
        boolean hasPreviousPage = page > 1;
        boolean hasNextPage = fetchedRecords.size() > pageSize;
        List<ActionRecord> records = hasNextPage ? fetchedRecords.subList(0, pageSize) : fetchedRecords;

        player.method_7353(FabricStyleFormatter.formatLocationHeader(worldId, pos.method_10263(), pos.method_10264(), pos.method_10260()), false);
        int linesSent = 1;
        if (records.isEmpty()) {
            player.method_7353(FabricStyleFormatter.formatNoLocationDataMessage(mod), false);
            linesSent++;
        } else {
            for (ActionRecord record : records) {
                player.method_7353(FabricStyleFormatter.formatEntry(mod, record), false);
                linesSent++;
            }
        }
        // Pad with blank lines so every page takes the same chat height
        while (linesSent < 19) {
            player.method_7353(FabricStyleFormatter.blankLine(), false);
            linesSent++;
        }
        // The world id is wrapped in quotes and followed by x, y, z; the target page number is
        // appended last.
        String pageCommandBase = "/blockrollback inspect page \""
                + worldId + "\" " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
        player.method_7353(
                FabricStyleFormatter.formatPageFooter(
                        mod,
                        page,
                        hasPreviousPage,
                        hasNextPage,
                        hasPreviousPage ? pageCommandBase + " " + (page - 1) : null,
                        hasNextPage ? pageCommandBase + " " + (page + 1) : null
                ),
                false
        );
    }

    /**
     * With the adjacent-inspect option on and a held class_1747 item, this inspects the neighbor
     * on the hit face, which is the position onUseBlock records for BLOCK_PLACE; otherwise it
     * inspects the clicked position.
     */
    private class_2338 resolveInspectTarget(class_3222 player, class_1268 hand, class_3965 hitResult) {
        class_2338 clicked = hitResult.method_17777();
        if (!mod.getJsonConfig().isUseAdjacentInspectWhenHoldingBlock()) {
            return clicked;
        }
        class_1799 inHand = player.method_5998(hand);
        if (!inHand.method_7960() && inHand.method_7909() instanceof class_1747) {
            return clicked.method_10093(hitResult.method_17780());
        }
        return clicked;
    }

    /**
     * Takes method_5529, falling back to method_5526. A class_3222 becomes a PLAYER killer under
     * its name, and another entity gives its UUID, formatEntityActor text and type id. With
     * neither, the damage type upper-cased becomes a system actor: fall gives #FALL with type
     * FALL, and a null source gives #UNKNOWN.
     */
    private KillerContext resolveKiller(class_1282 damageSource) {
        class_1297 causingEntity = damageSource == null ? null : damageSource.method_5529();
        if (causingEntity == null && damageSource != null) {
            causingEntity = damageSource.method_5526();
        }
        if (causingEntity instanceof class_3222 player) {
            String name = player.method_5477().getString();
            return new KillerContext(player.method_5845(), name, name, "PLAYER");
        }
        if (causingEntity != null) {
            String display = formatEntityActor(causingEntity);
            return new KillerContext(causingEntity.method_5845(), display, display, entityTypeId(causingEntity));
        }
        String damageType = damageSource == null ? "UNKNOWN" : damageSource.method_5525().toUpperCase(Locale.ROOT);
        return new KillerContext(SYSTEM_UUID, "#" + damageType, "#" + damageType, damageType);
    }

    /**
     * A class_3222 source, or a class_1541 whose method_6970 is a class_3222, is attributed to
     * that player. A null source becomes #BlockExplosion, and any other entity gets a system tag
     * from formatSystemTag.
     */
    private ActorContext resolveExplosionActor(class_1297 sourceEntity) {
        if (sourceEntity instanceof class_3222 player) {
            return new ActorContext(player.method_5845(), player.method_5477().getString());
        }
        if (sourceEntity instanceof class_1541 tntEntity && tntEntity.method_6970() instanceof class_3222 player) {
            return new ActorContext(player.method_5845(), player.method_5477().getString());
        }
        if (sourceEntity == null) {
            return new ActorContext(SYSTEM_UUID, "#BlockExplosion");
        }
        return new ActorContext(SYSTEM_UUID, formatSystemTag(entityTypeId(sourceEntity)));
    }

    /**
     * The two UUID branches go through resolveUuidActor for a display name, while the method_24921
     * branch uses that entity's own UUID and name.
     */
    private ActorContext resolveItemActor(class_1542 itemEntity, class_3218 world) {
        String throwerUuid = throwerUuid(itemEntity);
        if (throwerUuid != null) {
            return resolveUuidActor(world, throwerUuid);
        }
        UUID ownerUuid = ((ItemEntityAccessor) itemEntity).blockrollback$getOwnerUuid();
        if (ownerUuid != null) {
            return resolveUuidActor(world, ownerUuid.toString());
        }
        class_1297 owner = itemEntity.method_24921();
        if (owner != null) {
            return new ActorContext(owner.method_5845(), owner.method_5477().getString());
        }
        return new ActorContext(SYSTEM_UUID, "#SYSTEM");
    }

    /**
     * The name comes from the server player list when that UUID is online. Otherwise, or when
     * fromString throws on an invalid string, the name is # plus the raw string, and the raw
     * string is kept as the UUID column.
     */
    private ActorContext resolveUuidActor(class_3218 world, String uuidString) {
        try {
            UUID uuid = UUID.fromString(uuidString);
            class_3222 player = world.method_8503().method_3760().method_14602(uuid);
            if (player != null) {
                return new ActorContext(uuidString, player.method_5477().getString());
            }
            return new ActorContext(uuidString, "#" + uuidString);
        } catch (IllegalArgumentException exception) {
            return new ActorContext(uuidString, "#" + uuidString);
        }
    }

    /**
     * Example: custom name Rex on minecraft:wolf gives Rex/minecraft:wolf, and no name or a blank
     * name gives #minecraft:wolf.
     */
    private String formatEntityActor(class_1297 entity) {
        String customName = cleanCustomName(entity.method_5797());
        if (customName != null && !customName.isBlank()) {
            return customName + "/" + entityTypeId(entity);
        }
        return "#" + entityTypeId(entity);
    }

    /**
     * Upper-cases the id and maps three ids to fixed tags. Other ids drop every MINECRAFT:
     * occurrence, so minecraft:wither becomes #WITHER while minecraft:creeper becomes #Creeper.
     */
    private String formatSystemTag(String raw) {
        String normalized = raw.toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "MINECRAFT:TNT", "TNT" -> "#TNT";
            case "MINECRAFT:CREEPER", "CREEPER" -> "#Creeper";
            case "MINECRAFT:FIRE", "FIRE" -> "#Fire";
            default -> "#" + normalized.replace("MINECRAFT:", "");
        };
    }

    /**
     * Single-row helper for player actions; the interaction rows pass null for before and after.
     */
    private void queueRecord(class_3222 player, class_3218 world, class_2338 pos, ActionType actionType, String before, String after, String details) {
        databaseManager.enqueue(new ActionRecord(
                0L,
                nowSeconds(),
                player.method_5845(),
                player.method_5477().getString(),
                world.method_27983().method_29177().toString(),
                pos.method_10263(),
                pos.method_10264(),
                pos.method_10260(),
                actionType,
                before,
                after,
                details
        ));
    }

    /**
     * Sends the message to the command source after a [BlockRollback] prefix in a different
     * format, and only when the skip-notify option is on.
     */
    private void notifyIfConfigured(class_2168 source, String message) {
        if (!mod.getJsonConfig().isCommandTrackingNotifySkip()) {
            return;
        }
        source.method_9226(() -> class_2561.method_43470("[BlockRollback] ")
                .method_27692(class_124.field_1062)
                .method_10852(class_2561.method_43470(message).method_27692(class_124.field_1080)), false);
    }

    /**
     * Falls back to the system UUID string when the source has no method_9228 entity.
     */
    private String actorUuid(class_2168 source) {
        class_1297 entity = source.method_9228();
        return entity == null ? SYSTEM_UUID : entity.method_5845();
    }

    /**
     * A null state maps to minecraft:air, and itemId does the same for null or empty stacks, so
     * before/after comparisons get a string in those cases.
     */
    private String stringifyBlockState(class_2680 state) {
        return state == null ? "minecraft:air" : class_2259.method_9685(state);
    }

    private String itemId(class_1799 stack) {
        return stack == null || stack.method_7960() ? "minecraft:air" : class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    private String entityTypeId(class_1297 entity) {
        return entity == null ? "unknown" : class_7923.field_41177.method_10221(entity.method_5864()).toString();
    }

    /**
     * Returns null for a null or blank name and otherwise the trimmed string, so callers treat
     * null as having no custom name.
     */
    private String cleanCustomName(class_2561 customName) {
        if (customName == null) {
            return null;
        }
        String cleaned = customName.getString();
        return cleaned == null || cleaned.isBlank() ? null : cleaned.trim();
    }

    /**
     * Reads the thrower reference through ItemEntityAccessor; a null reference or null UUID gives
     * null, which resolveItemActor treats as having no thrower.
     */
    private String throwerUuid(class_1542 itemEntity) {
        class_10583<class_1297> throwerRef = ((ItemEntityAccessor) itemEntity).blockrollback$getThrower();
        UUID uuid = throwerRef == null ? null : throwerRef.method_66263();
        return uuidToString(uuid);
    }

    private String uuidToString(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    private String blankIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Epoch seconds, truncated from milliseconds; methods that read it once before a loop stamp
     * all rows of that batch alike.
     */
    private long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    private class_243 entityPos(class_1297 entity) {
        return new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
    }

    /**
     * Open fill: the world, actor and command captured at begin, plus one before string per box
     * position.
     */
    private record FillCapture(class_3218 world, String actorUuid, String actorName, String command, List<FillSnapshot> snapshots) {
    }

    private record FillSnapshot(class_2338 pos, String before) {
    }

    /**
     * entityData and customName taken in ALLOW_DEATH, before the death runs on.
     */
    private record DeathSnapshot(byte[] entityData, String customName) {
    }

    private record FireCapture(class_3218 world, class_2338 pos, String before) {
    }

    private record ActorContext(String uuid, String name) {
    }

    /**
     * actorName and displayName hold the same text on every path of resolveKiller; the first goes
     * to the row, the second into killer_display_b64.
     */
    private record KillerContext(String actorUuid, String actorName, String displayName, String typeName) {
    }

    private record ContainerLocation(String worldId, class_2338 pos, String inventoryType) {
    }

    /**
     * inventory is the live object re-read at end, while beforeCounts and beforeInventoryData are
     * fixed at begin.
     */
    private record ContainerSnapshot(class_1263 inventory, String worldId, class_2338 pos, String inventoryType, Map<String, Integer> beforeCounts, byte[] beforeInventoryData, int size) {
    }

    /**
     * handler and playerId let endContainerTracking reject a call that does not match the capture.
     */
    private record ContainerCapture(class_1703 handler, UUID playerId, String source, List<ContainerSnapshot> snapshots) {
    }

    /**
     * Contents as they stood before the break; size is used to serialize the empty after
     * inventory.
     */
    private record BrokenContainerSnapshot(String worldId, class_2338 pos, String inventoryType, int size, byte[] beforeInventoryData) {
    }

    /**
     * onBlockBreak builds a new key from the same three values to look up the entry stored by the
     * BEFORE handler.
     */
    private record SupportCaptureKey(UUID playerId, String worldId, class_2338 rootPos) {
    }

    /**
     * createdAtMillis is the wall-clock time that cleanupPreparedSupportCaptures compares against
     * the 5000 ms limit.
     */
    private record PreparedSupportCapture(
            String actorUuid,
            String actorName,
            class_3218 world,
            class_2338 rootPos,
            List<class_2338> positions,
            Map<class_2338, CapturedBlockState> initialStates,
            List<BrokenContainerSnapshot> brokenContainers,
            long createdAtMillis
    ) {
    }

    /**
     * serialized is compared to detect changes; the flag stores the isAirFluidOrFireOnly result
     * for the cascade filter.
     */
    private record CapturedBlockState(String serialized, boolean airFluidOrFireOnly) {
    }

    /**
     * A mutable class rather than a record, because tick updates lastObservedStates, ageTicks and
     * stableTicks in place. The other fields are fixed at creation, and both counters start at 0.
     */
    private static final class ActiveSupportCapture {
        private final String actorUuid;
        private final String actorName;
        private final class_3218 world;
        private final class_2338 rootPos;
        private final List<class_2338> positions;
        private final Map<class_2338, CapturedBlockState> initialStates;
        /**
         * Replaced whenever tick sees a change, so it always holds the latest map that stableTicks
         * is counted against.
         */
        private Map<class_2338, CapturedBlockState> lastObservedStates;
        private int ageTicks;
        private int stableTicks;

        private ActiveSupportCapture(
                String actorUuid,
                String actorName,
                class_3218 world,
                class_2338 rootPos,
                List<class_2338> positions,
                Map<class_2338, CapturedBlockState> initialStates,
                Map<class_2338, CapturedBlockState> lastObservedStates
        ) {
            this.actorUuid = actorUuid;
            this.actorName = actorName;
            this.world = world;
            this.rootPos = rootPos;
            this.positions = positions;
            this.initialStates = initialStates;
            this.lastObservedStates = lastObservedStates;
        }

        private String actorUuid() {
            return actorUuid;
        }

        private String actorName() {
            return actorName;
        }

        private class_3218 world() {
            return world;
        }

        private class_2338 rootPos() {
            return rootPos;
        }

        private List<class_2338> positions() {
            return positions;
        }

        private Map<class_2338, CapturedBlockState> initialStates() {
            return initialStates;
        }

        private Map<class_2338, CapturedBlockState> lastObservedStates() {
            return lastObservedStates;
        }

        /**
         * Overloaded setter that tick uses when the observed states change.
         */
        private void lastObservedStates(Map<class_2338, CapturedBlockState> value) {
            this.lastObservedStates = value;
        }

        private int ageTicks() {
            return ageTicks;
        }

        private void ageTicks(int value) {
            this.ageTicks = value;
        }

        private int stableTicks() {
            return stableTicks;
        }

        private void stableTicks(int value) {
            this.stableTicks = value;
        }
    }
}
