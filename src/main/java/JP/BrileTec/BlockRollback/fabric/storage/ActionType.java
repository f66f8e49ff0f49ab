/*
 * Lists the kinds of logged actions and gives each one two flags. The storage layer turns these
 * flags into SQL type lists: rollbackable types feed player rollbacks, and a type with either flag
 * is included in unfiltered rollbacks.
 */
package JP.BrileTec.BlockRollback.fabric.storage;

public enum ActionType {
    BLOCK_PLACE(true, false),
    BLOCK_BREAK(true, false),
    BUCKET_EMPTY(true, false),
    BUCKET_FILL(true, false),
    BLOCK_CASCADE(true, false),
    CONTAINER_ITEM_PUT(false, false),
    CONTAINER_ITEM_TAKE(false, false),
    CONTAINER_SNAPSHOT(true, false),
    MOB_KILL(false, true),
    ITEM_DESPAWN(false, true),
    COMMAND_FILL(true, false),
    COMMAND_KILL_MOB(false, true),
    EXPLOSION(true, false),
    FIRE_BURN(true, false),
    FLUID_FLOW(true, false),
    BLOCK_FADE(true, false),
    BLOCK_FORM(true, false),
    BLOCK_SPREAD(true, false),
    INTERACT_RIGHT(false, false),
    INTERACT_LEFT(false, false);

    /**
     * No constant sets both flags. Types with neither flag, such as container item moves and
     * interactions, can only be looked up and never rolled back.
     */
    private final boolean rollbackable;
    private final boolean entityRollbackable;

    ActionType(boolean rollbackable, boolean entityRollbackable) {
        this.rollbackable = rollbackable;
        this.entityRollbackable = entityRollbackable;
    }

    public boolean isRollbackable() {
        return rollbackable;
    }

    public boolean isEntityRollbackable() {
        return entityRollbackable;
    }
}
