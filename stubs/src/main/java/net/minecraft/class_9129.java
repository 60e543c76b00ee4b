// Stand-in for Minecraft's RegistryByteBuf (intermediary net.minecraft.class_9129): a PacketByteBuf used where registry
// data (item stacks) is written; the stand-in registries are global, so it adds nothing else.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    public class_9129(ByteBuf parent) {
        super(parent);
    }
}
