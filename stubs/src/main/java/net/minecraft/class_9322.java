// Stand-in for Minecraft's ComponentHolder (intermediary net.minecraft.class_9322): something that carries item components.
package net.minecraft;

public interface class_9322 {
    <T> T method_57824(class_9331<? extends T> type);
}
