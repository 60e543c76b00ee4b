// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>();

    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        codecs.put(id, codec);
    }

    /** Host side: forgets every registration, before the mod is loaded again in the same JVM. */
    public static void clearAll() {
        PLAY_C2S.codecs.clear();
        PLAY_S2C.codecs.clear();
    }

    /** Sends a payload over the wire: encodes it with its registered codec into a fresh buffer and decodes it back. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> T transfer(PayloadTypeRegistry<class_9129> registry, T payload) {
        class_9139<? super class_9129, T> codec = (class_9139<? super class_9129, T>) registry.codecs.get(payload.method_56479());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479() + " is not registered for this direction");
        }
        return roundTrip(codec, payload);
    }

    /** Stand-in side: encodes the value with the codec into a fresh packet buffer and decodes it back, as the wire would. */
    public static <V> V roundTrip(class_9139<? super class_9129, V> codec, V value) {
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, value);
        return codec.decode(buf);
    }
}
