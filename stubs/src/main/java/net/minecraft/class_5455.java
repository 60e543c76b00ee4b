// Stand-in for Minecraft's DynamicRegistryManager (intermediary net.minecraft.class_5455): the server's registry access.
// The stand-in registries are the global ones in class_7923, so it carries nothing.
package net.minecraft;

public interface class_5455 extends class_7225.class_7874 {
    // Stand-in for DynamicRegistryManager.Immutable.
    interface class_6890 extends class_5455 {
    }
}
