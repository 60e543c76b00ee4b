// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3929;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static class_310 client;
    private static ServerPlayNetworking.Context connection;

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Encodes and decodes the payload through its C2S codec and hands it to the server as the local player. */
    public static void send(class_8710 payload) {
        if (connection == null) {
            throw new IllegalStateException("Cannot send " + payload.method_56479() + " while not connected");
        }
        ServerPlayNetworking.receive(PayloadTypeRegistry.transfer(PayloadTypeRegistry.playC2S(), payload), connection);
    }

    /** Called by the server side with a decoded S2C payload; dropped unless it is for the local player. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(class_3222 player, T payload) {
        if (connection == null || connection.player() != player) {
            return;
        }
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler != null) {
            handler.receive(payload, new Context(client));
        }
    }

    /**
     * Host side: the vanilla open-screen packet, sent when the server opened a menu for the player. For the local
     * player, the client builds its own menu (from the opening data of an extended type) and shows its screen.
     */
    public static void openScreen(class_3222 player, class_1703 serverMenu, class_2561 title, Object openingData) {
        if (connection == null || connection.player() != player) {
            return;
        }
        class_310 target = client;
        // The client player sees the same inventory as its server player.
        class_1661 inventory = target.field_1724 != null ? target.field_1724.method_31548() : player.method_31548();
        target.execute(() -> class_3929.open(target, serverMenu, title, openingData, inventory));
    }

    /**
     * Host side: the vanilla click-slot packet from the local client. The server's open menu of that sync id handles
     * the click, then sends its items to the client's open screen of the same menu.
     */
    public static void clickSlot(int syncId, int slotId, int button, class_1713 actionType) {
        if (connection == null) {
            return;
        }
        class_3222 player = connection.player();
        class_310 target = client;
        connection.server().execute(() -> {
            class_1703 menu = player.field_7512;
            if (menu == null || menu.field_7763 != syncId) {
                return;
            }
            menu.method_7593(slotId, button, actionType, player);
            target.execute(() -> {
                class_437 screen = target.field_1755;
                if (screen instanceof class_465<?> handled && handled.method_17577().field_7763 == syncId) {
                    class_3929.sync(menu, handled.method_17577());
                }
            });
        });
    }

    /** Host side: the local client joins the server as the given player (null player disconnects). */
    public static void connect(class_310 localClient, MinecraftServer server, class_3222 player) {
        client = localClient;
        connection = player == null ? null : new ServerPlayNetworking.Context(server, player);
    }

    /** Host side: forgets every receiver and the connection, before the mod is loaded again in the same JVM. */
    public static void clearReceivers() {
        RECEIVERS.clear();
        client = null;
        connection = null;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {
    }
}
