// Stand-in for FTB Library's ChunkDimPos (dev.ftb.mods.ftblibrary.math.ChunkDimPos): a chunk in one dimension.
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public record ChunkDimPos(class_5321<class_1937> dimension, int x, int z) {
}
