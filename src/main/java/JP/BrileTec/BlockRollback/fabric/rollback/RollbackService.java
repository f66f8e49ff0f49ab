/*
 * Undoes recorded actions in batches. startRollback claims a single running slot under stateLock,
 * fetches matching records from the DatabaseManager and reduces them to one record per location or
 * victim, then stores them as a PendingRollback. Each later tick call applies at most applyPerTick
 * of those records, counting each as applied or skipped, and reports and resets all state through
 * endRollback when the list runs out or a cancel was requested. Records fall into entity restores,
 * container snapshots and block states, and are applied in the order blocks, containers, then
 * entities.
 */
package JP.BrileTec.BlockRollback.fabric.rollback;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;
import JP.BrileTec.BlockRollback.fabric.storage.ActionRecord;
import JP.BrileTec.BlockRollback.fabric.storage.ActionType;
import JP.BrileTec.BlockRollback.fabric.storage.DatabaseManager;
import JP.BrileTec.BlockRollback.fabric.util.ActionDetails;
import JP.BrileTec.BlockRollback.fabric.util.FabricNbtCodec;
import JP.BrileTec.BlockRollback.fabric.util.RollbackEntityIdentity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class RollbackService {
    private final BlockRollbackFabricMod mod;
    private final DatabaseManager databaseManager;
    /**
     * Guards the check-and-claim of rollbackRunning and the cancel flag so two concurrent starts
     * cannot both claim the slot; the progress getters and tick read the volatile fields without
     * taking it.
     */
    private final Object stateLock = new Object();

    private volatile boolean rollbackRunning;
    private volatile boolean cancelRequested;
    private volatile int progressCurrent;
    private volatile int progressTotal;
    /**
     * Null while idle and cleared by endRollback; it is assigned only after the fetch succeeds,
     * and tick returns early while it is null.
     */
    private PendingRollback pendingRollback;

    public RollbackService(BlockRollbackFabricMod mod, DatabaseManager databaseManager) {
        this.mod = mod;
        this.databaseManager = databaseManager;
    }

    /**
     * Returns false only when a rollback already holds the slot; an accepted request returns true
     * even when nothing matched. Exceptions from the fetch or reduction propagate to the caller
     * after the slot is released.
     */
    public boolean startRollback(class_2168 source, String playerFilter, long sinceEpochSeconds, Integer radius, int maxRecords, int applyPerTick) {
        synchronized (stateLock) {
            if (rollbackRunning) {
                return false;
            }

            rollbackRunning = true;
            cancelRequested = false;
            progressCurrent = 0;
            progressTotal = 0;
        }

        String worldName = null;
        Integer centerX = null;
        Integer centerZ = null;
        // The radius filter takes its center from the source's entity; when radius is given but
        // method_9228 returns null, world and center stay null and are passed to the fetch as
        // null.
        if (radius != null && source.method_9228() != null) {
            worldName = source.method_9225().method_27983().method_29177().toString();
            centerX = source.method_9228().method_24515().method_10263();
            centerZ = source.method_9228().method_24515().method_10260();
        }

        List<ActionRecord> records;
        List<ActionRecord> optimized;
        try {
            records = databaseManager.getRollbackRecords(
                playerFilter,
                sinceEpochSeconds,
                worldName,
                centerX,
                centerZ,
                radius,
                maxRecords
            );
            optimized = optimizeRecords(records);
        } catch (RuntimeException exception) {
            // The slot claimed above is released, so a failed fetch does not refuse later rollbacks.
            endRollback();
            throw exception;
        }
        // The total counts records left after reduction, so progress reaches it exactly when every
        // kept record has been consumed.
        progressTotal = optimized.size();
        // Clamping keeps each tick advancing: an applyPerTick of 0 or -5 becomes 1.
        pendingRollback = new PendingRollback(source, optimized, Math.max(1, applyPerTick));

        // With nothing to apply, the slot is released at once and true is still returned.
        if (optimized.isEmpty()) {
            source.method_9226(
                () -> class_2561.method_43470(mod.tr("rollback.none")).method_27692(class_124.field_1062),
                false
            );
            endRollback();
            return true;
        }

        // Counts records dropped by optimizeRecords; for example 120 fetched and 80 kept gives 40,
        // and the suffix is added only when that number is positive.
        int reduced = Math.max(0, records.size() - optimized.size());
        source.method_9226(
            () -> class_2561.method_43470(mod.tr("rollback.start", optimized.size(),
                reduced > 0 ? mod.tr("rollback.reduced_suffix", reduced) : ""))
                .method_27692(class_124.field_1062),
            false
        );
        return true;
    }

    /**
     * Only raises the flag; tick stops on its next call, and records already applied stay applied.
     */
    public boolean cancelRollback() {
        synchronized (stateLock) {
            if (!rollbackRunning) {
                return false;
            }
            cancelRequested = true;
            return true;
        }
    }

    public boolean isRollbackRunning() {
        return rollbackRunning;
    }

    public int getProgressCurrent() {
        return progressCurrent;
    }

    public int getProgressTotal() {
        return progressTotal;
    }

    /**
     * Does nothing unless a rollback is both marked running and has its pending batch stored.
     */
    public void tick(MinecraftServer server) {
        PendingRollback current = pendingRollback;
        if (!rollbackRunning || current == null) {
            return;
        }

        // Cancellation is checked before any work in this call, so no further record is applied
        // once the flag is seen; the message reports the counts reached so far.
        if (cancelRequested) {
            current.source().method_9226(
                () -> class_2561.method_43470(mod.tr("rollback.cancelled", current.applied(), current.skipped()))
                    .method_27692(class_124.field_1062),
                false
            );
            endRollback();
            return;
        }

        int processedThisTick = 0;
        // Spreads the work over calls: 250 records with applyPerTick 100 are consumed as 100, 100
        // and 50 across three ticks.
        while (current.index() < current.records().size() && processedThisTick < current.applyPerTick()) {
            ActionRecord record = current.records().get(current.index());
            current.index(current.index() + 1);

            // A false result, such as unknown world, unreadable data or a target already matching,
            // counts as skipped rather than failing the run.
            if (applyRecord(server, record)) {
                current.applied(current.applied() + 1);
            } else {
                current.skipped(current.skipped() + 1);
            }

            processedThisTick += 1;
        }

        // Published after the batch, so readers see whole-batch steps.
        progressCurrent = current.index();

        if (current.index() >= current.records().size()) {
            current.source().method_9226(
                () -> class_2561.method_43470(mod.tr("rollback.complete", current.applied(), current.skipped(), current.records().size()))
                    .method_27692(class_124.field_1062),
                false
            );
            endRollback();
        }
    }

    /**
     * Walks the fetched list from its end and keeps, for each key, the first record met there,
     * which is the one nearest the end of the fetched order. Blocks, containers and entities use
     * separate key sets, so one location can keep both a block record and a container record.
     */
    private List<ActionRecord> optimizeRecords(List<ActionRecord> records) {
        if (records.isEmpty()) {
            return List.of();
        }

        List<ActionRecord> blockRecords = new ArrayList<>(records.size());
        List<ActionRecord> containerRecords = new ArrayList<>();
        List<ActionRecord> entityRecords = new ArrayList<>();
        Set<String> seenBlockLocations = new HashSet<>(records.size());
        Set<String> seenContainerLocations = new HashSet<>();
        Set<String> seenEntityVictims = new HashSet<>(records.size());
        for (int index = records.size() - 1; index >= 0; index--) {
            ActionRecord record = records.get(index);
            // Entity records never fall through to the location checks, whatever their
            // coordinates.
            if (record.getActionType().isEntityRollbackable()) {
                String key = entityRollbackKey(record);
                if (seenEntityVictims.add(key)) {
                    entityRecords.add(record);
                }
                continue;
            }

            if (isContainerSnapshot(record)) {
                String key = locationRollbackKey(record);
                if (seenContainerLocations.add(key)) {
                    containerRecords.add(record);
                }
                continue;
            }

            // A record without a before-block is dropped before it claims its location key, so an
            // earlier record at the same spot that does carry one can still be kept.
            if (record.getBeforeBlock() == null || record.getBeforeBlock().isBlank()) {
                continue;
            }

            String key = locationRollbackKey(record);
            if (seenBlockLocations.add(key)) {
                blockRecords.add(record);
            }
        }

        // Blocks go first, so a container whose block this run restores can be found by
        // restoreContainer, which skips any location without a matching inventory. Containers and
        // entities keep their reversed order.
        List<ActionRecord> optimized = new ArrayList<>(blockRecords.size() + containerRecords.size() + entityRecords.size());
        sortBlockRecordsForRestore(blockRecords);
        optimized.addAll(blockRecords);
        optimized.addAll(containerRecords);
        optimized.addAll(entityRecords);
        return optimized;
    }

    /**
     * Dispatches with the same tests and order optimizeRecords used to classify, so each record
     * reaches the restore step matching its key set.
     */
    private boolean applyRecord(MinecraftServer server, ActionRecord record) {
        if (record.getActionType().isEntityRollbackable()) {
            return restoreEntity(server, record);
        }

        if (isContainerSnapshot(record)) {
            return restoreContainer(server, record);
        }

        return restoreBlock(server, record);
    }

    /**
     * Skips unknown worlds, blank or unparsable states, and positions already equal to the parsed
     * state, so rerunning a finished rollback reports everything as skipped.
     */
    private boolean restoreBlock(MinecraftServer server, ActionRecord record) {
        class_3218 world = resolveWorld(server, record.getWorld());
        if (world == null || record.getBeforeBlock() == null || record.getBeforeBlock().isBlank()) {
            return false;
        }

        class_2680 blockState = parseBlockState(server, record.getBeforeBlock());
        if (blockState == null) {
            return false;
        }

        class_2338 pos = new class_2338(record.getX(), record.getY(), record.getZ());
        if (world.method_8320(pos).equals(blockState)) {
            return false;
        }

        world.method_8652(pos, blockState, 3);
        return true;
    }

    /**
     * Restores a whole inventory only when the snapshot's encoding marker matches, the data
     * decodes and the block entity there is an inventory with the same slot count; otherwise
     * nothing is touched and the record counts as skipped.
     */
    private boolean restoreContainer(MinecraftServer server, ActionRecord record) {
        class_3218 world = resolveWorld(server, record.getWorld());
        if (world == null) {
            return false;
        }

        Map<String, String> details = ActionDetails.parse(record.getDetails());
        // The constant is the receiver, so a missing marker compares as false instead of throwing.
        if (!FabricNbtCodec.INVENTORY_ENCODING.equalsIgnoreCase(details.get("inventory_encoding"))) {
            return false;
        }

        byte[] snapshotData = ActionDetails.getRawBase64Decoded(details, "before_inventory_b64");
        FabricNbtCodec.InventorySnapshot snapshot = FabricNbtCodec.deserializeInventory(server, snapshotData);
        if (snapshot == null) {
            return false;
        }

        class_2338 pos = new class_2338(record.getX(), record.getY(), record.getZ());
        class_2586 blockEntity = world.method_8321(pos);
        if (!(blockEntity instanceof class_1263 inventory) || inventory.method_5439() != snapshot.size()) {
            return false;
        }

        // An inventory already equal to the snapshot slot by slot is left alone and counted as
        // skipped.
        if (inventoryMatchesSnapshot(inventory, snapshot.stacks())) {
            return false;
        }

        // The inventory is emptied first, then every slot is written from the snapshot, so no old
        // stack survives in any slot.
        inventory.method_5448();
        for (int slot = 0; slot < snapshot.size(); slot++) {
            inventory.method_5447(slot, snapshot.stacks().get(slot).method_7972());
        }
        inventory.method_5431();
        return true;
    }

    /**
     * Skips a victim already alive in any world, whether found by its own UUID or by a tracked
     * UUID from an earlier restore. On success the new entity is tagged with the victim UUID and
     * its state normalized.
     */
    private boolean restoreEntity(MinecraftServer server, ActionRecord record) {
        class_3218 world = resolveWorld(server, record.getWorld());
        if (world == null) {
            return false;
        }

        Map<String, String> details = ActionDetails.parse(record.getDetails());
        String victimUuid = details.get("victim_uuid");
        if (isVictimAlreadyPresent(server, victimUuid)) {
            return false;
        }

        class_243 restoreLocation = resolveRestoreLocation(record, details);
        class_1297 restored = null;
        // Item despawns try the stored item stack first; any type, or an item attempt that yields
        // null, falls back to the serialized entity data.
        if (record.getActionType() == ActionType.ITEM_DESPAWN) {
            restored = restoreItemEntity(server, world, restoreLocation, details);
        }
        if (restored == null) {
            restored = restoreSerializedEntity(server, world, restoreLocation, details);
        }

        if (restored == null) {
            return false;
        }

        // The tag lets isVictimAlreadyPresent recognize this entity, so a repeated rollback does
        // not spawn the same victim twice.
        RollbackEntityIdentity.setTrackedUuid(restored, victimUuid);
        normalizeEntityState(restored, details);
        return true;
    }

    /**
     * A mismatched or missing encoding marker yields field_8037, and any stack that tests as
     * method_7960 sends the call to the serialized entity data instead.
     */
    private class_1297 restoreItemEntity(MinecraftServer server, class_3218 world, class_243 restoreLocation, Map<String, String> details) {
        byte[] itemStackData = ActionDetails.getRawBase64Decoded(details, "item_stack_b64");
        String encoding = details.get("item_stack_encoding");
        class_1799 itemStack = FabricNbtCodec.ITEM_STACK_ENCODING.equalsIgnoreCase(encoding)
            ? FabricNbtCodec.deserializeItemStack(server, itemStackData)
            : class_1799.field_8037;
        if (!itemStack.method_7960()) {
            return FabricNbtCodec.createItemEntity(world, restoreLocation, itemStack);
        }

        return restoreSerializedEntity(server, world, restoreLocation, details);
    }

    private class_1297 restoreSerializedEntity(MinecraftServer server, class_3218 world, class_243 restoreLocation, Map<String, String> details) {
        byte[] entityData = ActionDetails.getRawBase64Decoded(details, "entity_data_b64");
        return FabricNbtCodec.deserializeEntity(server, entityData, world, restoreLocation);
    }

    /**
     * Values missing or unparsable in details fall back to a pickup delay of 0 and zero velocity,
     * and an owner is set only when its UUID parses.
     */
    private void normalizeEntityState(class_1297 entity, Map<String, String> details) {
        if (entity instanceof class_1542 itemEntity) {
            itemEntity.method_6982(parseInt(details.get("pickup_delay"), 0));
            itemEntity.method_18800(
                parseDouble(details.get("velocity_x"), 0.0D),
                parseDouble(details.get("velocity_y"), 0.0D),
                parseDouble(details.get("velocity_z"), 0.0D)
            );
            UUID ownerUuid = parseUuid(details.get("owner_uuid"));
            if (ownerUuid != null) {
                itemEntity.method_48349(ownerUuid);
            }
        }

        // A living entity restored at zero or less gets the larger of 1.0 and method_6063: 20.0
        // stays 20.0, while 0.5 becomes 1.0.
        if (entity instanceof class_1309 livingEntity && livingEntity.method_6032() <= 0.0F) {
            livingEntity.method_6033(Math.max(1.0F, livingEntity.method_6063()));
        }
    }

    /**
     * Records without a victim UUID get a key built from their id, so such records never merge
     * with each other.
     */
    private String entityRollbackKey(ActionRecord record) {
        Map<String, String> details = ActionDetails.parse(record.getDetails());
        String victimUuid = details.get("victim_uuid");
        if (victimUuid == null || victimUuid.isBlank()) {
            return "record:" + record.getId();
        }
        return victimUuid;
    }

    /**
     * The separators keep coordinates apart: x=1, y=23 gives "w|1|23|..." while x=12, y=3 gives
     * "w|12|3|...".
     */
    private String locationRollbackKey(ActionRecord record) {
        return record.getWorld() + "|" + record.getX() + "|" + record.getY() + "|" + record.getZ();
    }

    private boolean isContainerSnapshot(ActionRecord record) {
        return record.getActionType() == ActionType.CONTAINER_SNAPSHOT;
    }

    /**
     * Compares slot by slot with method_7973 and stops at the first differing slot.
     */
    private boolean inventoryMatchesSnapshot(class_1263 inventory, List<class_1799> expectedStacks) {
        if (inventory.method_5439() != expectedStacks.size()) {
            return false;
        }

        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (!class_1799.method_7973(inventory.method_5438(slot), expectedStacks.get(slot))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Support-chain cascades sort after all other block records; among them the smaller distance
     * to the chain root comes first. Every other record gets the same priority and distance, and
     * List.sort is stable, so they keep their reduced order.
     */
    private void sortBlockRecordsForRestore(List<ActionRecord> blockRecords) {
        blockRecords.sort(
            Comparator
                .comparingInt(this::blockRestorePriority)
                .thenComparingInt(this::supportChainDistance)
        );
    }

    private int blockRestorePriority(ActionRecord record) {
        if (record.getActionType() != ActionType.BLOCK_CASCADE) {
            return 0;
        }

        Map<String, String> details = ActionDetails.parse(record.getDetails());
        return "support_chain".equalsIgnoreCase(details.get("cause")) ? 1 : 0;
    }

    /**
     * Manhattan distance to the recorded root; a missing root coordinate defaults to the record's
     * own, so that axis adds 0. Record (5,70,5) with root (5,64,3) gives 0+6+2=8.
     */
    private int supportChainDistance(ActionRecord record) {
        if (record.getActionType() != ActionType.BLOCK_CASCADE) {
            return Integer.MAX_VALUE;
        }

        Map<String, String> details = ActionDetails.parse(record.getDetails());
        if (!"support_chain".equalsIgnoreCase(details.get("cause"))) {
            return Integer.MAX_VALUE;
        }

        int rootX = parseInt(details.get("root_x"), record.getX());
        int rootY = parseInt(details.get("root_y"), record.getY());
        int rootZ = parseInt(details.get("root_z"), record.getZ());
        return Math.abs(record.getX() - rootX) + Math.abs(record.getY() - rootY) + Math.abs(record.getZ() - rootZ);
    }

    /**
     * Checks each world by direct UUID lookup, then scans its entities for a matching tracked
     * UUID. A UUID that does not parse is treated as absent, so the restore goes ahead.
     */
    private boolean isVictimAlreadyPresent(MinecraftServer server, String victimUuid) {
        if (server == null || victimUuid == null || victimUuid.isBlank()) {
            return false;
        }

        try {
            UUID uuid = UUID.fromString(victimUuid);
            for (class_3218 world : server.method_3738()) {
                class_1297 actual = world.method_66347(uuid);
                if (isActiveEntity(actual)) {
                    return true;
                }

                for (class_1297 entity : world.method_27909()) {
                    if (!isActiveEntity(entity)) {
                        continue;
                    }

                    if (victimUuid.equals(RollbackEntityIdentity.getTrackedUuid(entity))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Null and entities failing method_5805 are both treated as absent.
     */
    private boolean isActiveEntity(class_1297 entity) {
        return entity != null && entity.method_5805();
    }

    /**
     * Any exception from parsing becomes null, so malformed stored text is counted as skipped
     * instead of ending the tick with an error.
     */
    private class_2680 parseBlockState(MinecraftServer server, String blockStateString) {
        try {
            return class_2259.method_41957(
                server.method_30611().method_30530(class_7924.field_41254),
                blockStateString,
                true
            ).comp_622();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Matches each world's key string ignoring case; if none matches, the name "world" in any case
     * falls back to method_30002.
     */
    private class_3218 resolveWorld(MinecraftServer server, String worldName) {
        if (server == null || worldName == null || worldName.isBlank()) {
            return null;
        }

        for (class_3218 world : server.method_3738()) {
            if (worldName.equalsIgnoreCase(world.method_27983().method_29177().toString())) {
                return world;
            }
        }

        if ("world".equalsIgnoreCase(worldName)) {
            return server.method_30002();
        }

        return null;
    }

    /**
     * Each axis falls back on its own; record (10,64,-3) with no stored location gives (10.5,
     * 64.001, -2.5).
     */
    private class_243 resolveRestoreLocation(ActionRecord record, Map<String, String> details) {
        return new class_243(
            parseDouble(details.get("loc_x"), record.getX() + 0.5D),
            parseDouble(details.get("loc_y"), record.getY() + 0.001D),
            parseDouble(details.get("loc_z"), record.getZ() + 0.5D)
        );
    }

    /**
     * Null, blank and malformed text all give null, which normalizeEntityState takes as no owner.
     */
    private UUID parseUuid(String rawUuid) {
        if (rawUuid == null || rawUuid.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Null, blank and malformed input return the fallback; parseDouble follows the same rule.
     */
    private int parseInt(String rawValue, int fallback) {
        if (rawValue == null || rawValue.isBlank()) {
            return fallback;
        }

        try {
            return Integer.parseInt(rawValue);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private double parseDouble(String rawValue, double fallback) {
        if (rawValue == null || rawValue.isBlank()) {
            return fallback;
        }

        try {
            return Double.parseDouble(rawValue);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Resets every field under the lock so a new start sees a clean slot; this runs after failed
     * fetches, empty results, cancellation and completion, and the progress getters read 0
     * afterwards.
     */
    private void endRollback() {
        synchronized (stateLock) {
            pendingRollback = null;
            rollbackRunning = false;
            cancelRequested = false;
            progressCurrent = 0;
            progressTotal = 0;
        }
    }

    /**
     * Per-run cursor: index is the next record to apply, and applied plus skipped always equals
     * index, as tick adds exactly one of them per consumed record.
     */
    private static final class PendingRollback {
        private final class_2168 source;
        private final List<ActionRecord> records;
        private final int applyPerTick;
        private int index;
        private int applied;
        private int skipped;

        private PendingRollback(class_2168 source, List<ActionRecord> records, int applyPerTick) {
            this.source = source;
            this.records = records;
            this.applyPerTick = applyPerTick;
        }

        private class_2168 source() {
            return source;
        }

        private List<ActionRecord> records() {
            return records;
        }

        private int applyPerTick() {
            return applyPerTick;
        }

        private int index() {
            return index;
        }

        private void index(int value) {
            this.index = value;
        }

        private int applied() {
            return applied;
        }

        private void applied(int value) {
            this.applied = value;
        }

        private int skipped() {
            return skipped;
        }

        private void skipped(int value) {
            this.skipped = value;
        }
    }
}
