// Stand-in for Minecraft's ItemEntity (intermediary class_1542): a stack on the ground that ages
// one per tick and is removed at age 6000.
package net.minecraft;

import java.util.UUID;

public class class_1542 extends class_1297 {
    private UUID field_41893;
    private class_10583<class_1297> field_7200;
    private class_1799 stack;
    private int age;
    private int pickupDelay;

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(class_1299.byId("item"), world);
        this.stack = stack;
        method_5808(x, y, z, 0, 0);
    }

    public class_1799 method_6983() {
        return stack;
    }

    public int method_6985() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void method_6982(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }

    public void method_48349(UUID owner) {
        this.field_41893 = owner;
    }

    public void setThrower(class_1297 thrower) {
        this.field_7200 = new class_10583<>(thrower.method_5667());
    }

    public class_1297 method_24921() {
        return field_41893 == null ? null : world.method_66347(field_41893);
    }

    @Override
    public void tick() {
        // Ages every tick and never counts pickupDelay down; Minecraft decrements the pickup delay
        // and never ages an item whose age is -32768.
        if (++age >= 6000) {
            world.removeEntity(this);
        }
    }

    @Override
    public boolean method_5662(class_11372 view) {
        super.method_5662(view);
        view.method_71468("Item", class_1799.field_24671, stack);
        view.compound().entries.put("Age", age);
        view.compound().entries.put("PickupDelay", pickupDelay);
        if (field_41893 != null) {
            // Owner and Thrower are saved as UUID strings; Minecraft writes them as int arrays.
            view.compound().entries.put("Owner", field_41893.toString());
        }
        if (field_7200 != null) {
            view.compound().entries.put("Thrower", field_7200.method_66263().toString());
        }
        return true;
    }

    @Override
    public void readData(class_11368 view) {
        super.readData(view);
        stack = view.method_71426("Item", class_1799.field_24671).orElse(class_1799.field_8037);
        class_2487 nbt = view.compound();
        age = nbt.get("Age", 0);
        pickupDelay = nbt.get("PickupDelay", 0);
        field_41893 = nbt.entries.get("Owner") instanceof String owner ? UUID.fromString(owner) : null;
        field_7200 = nbt.entries.get("Thrower") instanceof String thrower ? new class_10583<>(UUID.fromString(thrower)) : null;
    }

    @Override
    public String describe() {
        return super.describe() + " " + stack + " age=" + age;
    }
}
