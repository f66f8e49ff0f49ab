package JP.BrileTec.BlockRollback.fabric.util;

import java.util.ArrayList;

import net.minecraft.class_1297;

/**
 * A restored entity may get a new UUID (a despawned item comes back as a new item entity), so it
 * carries the UUID of the victim it replaces in a command tag of its own. Later records and
 * rollbacks then treat it as the same victim.
 */
public final class RollbackEntityIdentity {
    private static final String TAG_PREFIX = "blockrollback_victim:";

    private RollbackEntityIdentity() {
    }

    /**
     * Replaces any earlier victim tag. A null or blank UUID leaves the entity as it is.
     */
    public static void setTrackedUuid(class_1297 entity, String uuid) {
        if (entity == null || uuid == null || uuid.isBlank()) {
            return;
        }
        // Copied first, because the entity's tag set may be the live one.
        for (String tag : new ArrayList<>(entity.method_5752())) {
            if (tag.startsWith(TAG_PREFIX)) {
                entity.method_5738(tag);
            }
        }
        // Exactly one victim tag remains, so the first match in getTrackedUuid is always the
        // current one.
        entity.method_5780(TAG_PREFIX + uuid);
    }

    /**
     * Unlike setTrackedUuid, this method needs a non-null entity.
     */
    public static String getTrackedUuid(class_1297 entity) {
        for (String tag : entity.method_5752()) {
            // A tag that is only the prefix holds no UUID and is skipped.
            if (tag.startsWith(TAG_PREFIX) && tag.length() > TAG_PREFIX.length()) {
                return tag.substring(TAG_PREFIX.length());
            }
        }
        return null;
    }

    public static String getTrackedUuidOrActual(class_1297 entity) {
        String tracked = getTrackedUuid(entity);
        return tracked == null ? entity.method_5845() : tracked;
    }
}
