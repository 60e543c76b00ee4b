// Stand-in for Minecraft's RegistryOps (intermediary net.minecraft.class_6903): DynamicOps made with registry access
// (the stand-in registries are global, so only the wrapped ops are kept).
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    final DynamicOps<T> delegate;

    private class_6903(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        return new class_6903<>(delegate);
    }

    @Override
    public String toString() {
        return delegate + " with registries";
    }
}
