// Stand-in for Minecraft's ServerPlayerEntity (intermediary net.minecraft.class_3222): a connected player. Chat
// sent to it is printed to standard output as "[name] text".
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.server.MinecraftServer;

import java.util.OptionalInt;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    private int screenHandlerSyncId;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    /** Operators have level 4, everyone else 0. */
    @Override
    protected int method_5687() {
        return server.method_3760().method_14569(new class_11560(method_7334())) ? 4 : 0;
    }

    public void method_64398(class_2561 message) {
        System.out.println("[" + method_7334().name() + "] " + (message instanceof class_5250 text ? text.chatString() : message.getString()));
    }

    /** sendMessageToClient: chat or (overlay) action-bar text; both are printed the same way. */
    public void method_43502(class_2561 message, boolean overlay) {
        method_64398(message);
    }

    public class_2168 method_64396() {
        return new class_2168(server, this);
    }

    /** openHandledScreen: the factory's menu becomes the player's open screen handler. */
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        screenHandlerSyncId = screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(screenHandlerSyncId, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        // The open-screen packet, with the opening data of Fabric's extended factory: the client opens the menu too.
        ClientPlayNetworking.openScreen(this, handler, factory.method_5476(),
                factory instanceof ExtendedScreenHandlerFactory<?> extended ? extended.getScreenOpeningData(this) : null);
        return OptionalInt.of(handler.field_7763);
    }
}
