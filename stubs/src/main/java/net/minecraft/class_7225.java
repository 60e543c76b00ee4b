// Stand-in for Minecraft's RegistryWrapper (intermediary net.minecraft.class_7225). The stand-in registries are the
// global ones in class_7923, so a WrapperLookup (class_7874) only marks that registry access was given.
package net.minecraft;

public interface class_7225<T> {
    // Stand-in for RegistryWrapper.WrapperLookup.
    interface class_7874 {
    }
}
