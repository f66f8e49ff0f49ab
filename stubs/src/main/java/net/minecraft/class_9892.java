// Stand-in for Minecraft's ExplosionImpl (intermediary class_9892): destroys the listed blocks.
package net.minecraft;

import java.util.List;

public final class class_9892 {
    private final class_3218 world;
    private final class_1297 entity;
    private final class_1282 damageSource;

    public class_9892(class_3218 world, class_1297 entity, class_1282 damageSource) {
        this.world = world;
        this.entity = entity;
        this.damageSource = damageSource;
    }

    public class_3218 method_64504() {
        return world;
    }

    public class_1297 method_46406() {
        return entity;
    }

    public class_1282 method_65132() {
        return damageSource;
    }

    /**
     * Each block is just set to air, with none of the drops the game's explosion gives.
     */
    private void method_61732(List<class_2338> blocks) {
        blocks.forEach(pos -> world.method_8652(pos, class_2680.AIR, 3));
    }

    public void explode(List<class_2338> blocks) {
        method_61732(blocks);
    }
}
