/*
 * Holds one row of action_logs as an immutable value: who acted and when, the world and block
 * position, the kind of action, the block text before and after, and the details text. Every field
 * is final and is set once by the constructor, and the getters only return them.
 */
package JP.BrileTec.BlockRollback.fabric.storage;

/**
 * One logged action, as written to and read from a row of action_logs. New records carry id 0;
 * the database assigns the real id on insert.
 */
public final class ActionRecord {
    /**
     * Stays 0 until the record is stored; records read back from the database carry the row id
     * instead.
     */
    private final long id;
    private final long timestamp;
    private final String playerUuid;
    private final String playerName;
    private final String world;
    private final int x;
    private final int y;
    private final int z;
    private final ActionType actionType;
    /**
     * For block actions this is a block state such as "minecraft:oak_log[axis=y]". For container
     * actions it is item text such as "minecraft:coal x10", and for entity actions it is the
     * entity or item id, which is how the chat formatter reads it.
     */
    private final String beforeBlock;
    private final String afterBlock;
    /**
     * A JSON object of string pairs, built and read by ActionDetails.
     */
    private final String details;

    /**
     * Stores each argument as given with no checks, so null strings and any coordinates are
     * accepted.
     */
    public ActionRecord(long id, long timestamp, String playerUuid, String playerName, String world, int x, int y, int z,
            ActionType actionType, String beforeBlock, String afterBlock, String details) {
        this.id = id;
        this.timestamp = timestamp;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.actionType = actionType;
        this.beforeBlock = beforeBlock;
        this.afterBlock = afterBlock;
        this.details = details;
    }

    public long getId() {
        return id;
    }

    /**
     * Epoch seconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getBeforeBlock() {
        return beforeBlock;
    }

    public String getAfterBlock() {
        return afterBlock;
    }

    public String getDetails() {
        return details;
    }
}
