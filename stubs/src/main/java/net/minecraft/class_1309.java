// Stand-in for Minecraft's LivingEntity (intermediary class_1309): health 20; damage to 0 kills
// through the death events.
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1309 extends class_1297 {
    float health = 20.0F;

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.min(health, method_6063());
    }

    public float method_6063() {
        // Fixed at 20 here; Minecraft reads the max health attribute.
        return 20.0F;
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6047();
    }

    public class_1799 method_6047() {
        // Always empty here, whereas Minecraft returns the stack held in the main hand.
        return class_1799.field_8037;
    }

    public void damage(class_1282 source, float amount) {
        if (removed || health <= 0) {
            return;
        }
        health = Math.max(0, health - amount);
        if (health > 0 || !ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
            return;
        }
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        die();
    }

    void die() {
        world.removeEntity(this);
    }

    @Override
    public boolean method_5662(class_11372 view) {
        super.method_5662(view);
        view.compound().entries.put("Health", health);
        return true;
    }

    @Override
    public void readData(class_11368 view) {
        super.readData(view);
        health = view.compound().get("Health", health);
    }

    @Override
    public String describe() {
        return super.describe() + " health=" + health + " tags=" + tags;
    }
}
