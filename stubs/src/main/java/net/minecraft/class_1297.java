// Stand-in for Minecraft's Entity (intermediary class_1297), with the members it inherits from
// Nameable, UniquelyIdentifiable, EntityLike and HeldItemContext.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class class_1297 {
    final class_1299<?> type;
    class_3218 world;
    UUID uuid = UUID.randomUUID();
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    class_243 velocity = new class_243(0, 0, 0);
    class_2561 customName;
    final Set<String> tags = new LinkedHashSet<>();
    boolean removed;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = (class_3218) world;
    }

    public UUID method_5667() {
        return uuid;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_1937 method_73183() {
        return world;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public int method_31477() {
        return (int) Math.floor(x);
    }

    public int method_31478() {
        return (int) Math.floor(y);
    }

    public int method_31479() {
        return (int) Math.floor(z);
    }

    public class_2338 method_24515() {
        return new class_2338(method_31477(), method_31478(), method_31479());
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18800(double dx, double dy, double dz) {
        velocity = new class_243(dx, dy, dz);
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * Moves this same object into the other world; Minecraft instead replaces a non-player entity
     * with a copy in the target world.
     */
    public boolean method_48105(class_3218 world, double x, double y, double z, Set<?> flags, float yaw, float pitch, boolean resetCamera) {
        if (this.world != world) {
            this.world.removeEntity(this);
            this.world = world;
            world.entities.put(uuid, this);
            removed = false;
        }
        method_5808(x, y, z, yaw, pitch);
        return true;
    }

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_31481() {
        return removed;
    }

    /**
     * Falls back to the type id's path; Minecraft uses the entity type's translated name.
     */
    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470(type.id.getPath());
    }

    public class_2561 method_5797() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name == null ? null : class_2561.method_43470(name);
    }

    public boolean method_5780(String tag) {
        return tags.add(tag);
    }

    public Set<String> method_5752() {
        return tags;
    }

    public boolean method_5738(String tag) {
        return tags.remove(tag);
    }

    /** Saves id, UUID, Pos, CustomName and Tags; subclasses add their own keys. */
    public boolean method_5662(class_11372 view) {
        class_2487 nbt = view.compound();
        nbt.entries.put("id", type.id.toString());
        // The UUID is stored as a string and Pos as a double array; Minecraft writes an int array
        // and a list of doubles.
        nbt.entries.put("UUID", uuid.toString());
        nbt.entries.put("Pos", new double[] {x, y, z});
        if (customName != null) {
            nbt.entries.put("CustomName", customName.getString());
        }
        nbt.entries.put("Tags", new ArrayList<>(tags));
        return true;
    }

    @SuppressWarnings("unchecked")
    public void readData(class_11368 view) {
        class_2487 nbt = view.compound();
        uuid = UUID.fromString(nbt.get("UUID", uuid.toString()));
        double[] pos = nbt.get("Pos", new double[] {x, y, z});
        method_5808(pos[0], pos[1], pos[2], yaw, pitch);
        setCustomName((String) nbt.entries.get("CustomName"));
        tags.addAll(nbt.get("Tags", (List<String>) new ArrayList<String>()));
    }

    public void tick() {
    }

    public String describe() {
        return type.id + " " + uuid + " " + method_5477().getString() + " " + String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", x, y, z);
    }
}
