// Stand-in for Minecraft's Entity (intermediary net.minecraft.class_1297): identity, position, name, tags and
// flags of anything that lives in a world.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class class_1297 {
    private final class_1299<?> type;
    private class_1937 world;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yaw;
    private final Set<String> commandTags = new HashSet<>();
    private class_2561 customName;
    private boolean invulnerable;
    private boolean removed;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    /** Puts the entity in another world (the host moves players with this). */
    public void method_51502(class_1937 world) {
        this.world = world;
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

    /**
     * Stores only the coordinates, whereas Minecraft's Entity also moves its bounding box and
     * block position.
     */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float method_36454() {
        return yaw;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_5847(float headYaw) {
    }

    public class_1923 method_31476() {
        return new class_1923(class_3532.method_15357(x) >> 4, class_3532.method_15357(z) >> 4);
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Set<String> method_5752() {
        return commandTags;
    }

    public boolean method_5780(String tag) {
        return commandTags.size() < 1024 && commandTags.add(tag);
    }

    public class_2561 method_5477() {
        return customName != null ? customName : type.method_5897();
    }

    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    /**
     * Does nothing here, whereas Minecraft's Entity stores whether the custom name is shown.
     */
    public void method_5880(boolean visible) {
    }

    public boolean method_5655() {
        return invulnerable;
    }

    public void method_5684(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * Ignored here, whereas Minecraft's Entity records the flag so the entity makes no sounds.
     */
    public void method_5803(boolean silent) {
    }

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_31481() {
        return removed;
    }

    /** discard: the entity leaves its world for good. */
    public void method_31472() {
        if (removed) return;
        removed = true;
        if (world instanceof class_3218 serverWorld) {
            serverWorld.removeEntity(this);
        }
    }

    /** getPermissionLevel: plain entities have none. */
    protected int method_5687() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5477().getString() + "', " + uuid + ", " + x + ", " + y + ", " + z + "]";
    }
}
