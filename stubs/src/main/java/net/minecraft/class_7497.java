// Stand-in for Minecraft's ApiServices (intermediary net.minecraft.class_7497): only the name-to-id cache.
package net.minecraft;

public record class_7497(class_11561 comp_4407) {
}
