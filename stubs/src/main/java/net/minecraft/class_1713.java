// Stand-in for Minecraft's SlotActionType (intermediary net.minecraft.class_1713): the kind of a slot click.
package net.minecraft;

public enum class_1713 {
    /** PICKUP: a plain click, picking up or putting down the cursor stack. */
    field_7790
}
