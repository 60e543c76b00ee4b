// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers and sending to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Encodes and decodes the payload through its S2C codec; only the local player's client receives it. */
    public static void send(class_3222 player, class_8710 payload) {
        ClientPlayNetworking.receive(player, PayloadTypeRegistry.transfer(PayloadTypeRegistry.playS2C(), payload));
    }

    /** Called by the client side with a decoded C2S payload; a type with no receiver is dropped. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(T payload, Context context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler != null) {
            handler.receive(payload, context);
        }
    }

    /** Host side: forgets every receiver, before the mod is loaded again in the same JVM. */
    public static void clearReceivers() {
        RECEIVERS.clear();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, class_3222 player) {
    }
}
