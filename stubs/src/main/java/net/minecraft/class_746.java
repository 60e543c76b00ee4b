// Stand-in for Minecraft's ClientPlayerEntity (intermediary net.minecraft.class_746): the local player as the client
// sees it. The server keeps it in sync in the real game; here it reads the server player's inventory and
// permissions directly, as both live in one JVM.
package net.minecraft;

public class class_746 extends class_742 {
    public final class_634 field_3944;
    private final class_1657 serverPlayer;

    public class_746(class_638 world, class_634 networkHandler, class_1657 serverPlayer) {
        super(world, serverPlayer.method_7334());
        this.field_3944 = networkHandler;
        this.serverPlayer = serverPlayer;
    }

    @Override
    public class_1661 method_31548() {
        return serverPlayer.method_31548();
    }

    @Override
    public boolean method_7338() {
        return serverPlayer.method_7338();
    }
}
