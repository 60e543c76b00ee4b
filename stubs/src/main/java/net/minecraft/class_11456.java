// Stand-in for Minecraft's PermissionLevelSource (intermediary net.minecraft.class_11456).
package net.minecraft;

public interface class_11456 {
    boolean method_9259(int level);
}
