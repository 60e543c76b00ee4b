// Stand-in for Minecraft's SkinTextures (intermediary net.minecraft.class_8685): names whose skin it is.
package net.minecraft;

public record class_8685(String owner) {
}
