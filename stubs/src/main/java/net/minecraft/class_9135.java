// Stand-in for Minecraft's PacketCodecs (intermediary net.minecraft.class_9135): packet codecs of plain values.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Holds only four codecs, unlike Minecraft's PacketCodecs, which offers many more.
 */
public interface class_9135 {
    class_9139<ByteBuf, Boolean> field_48547 = of(ByteBuf::readBoolean, ByteBuf::writeBoolean); // BOOLEAN
    class_9139<ByteBuf, Integer> field_48550 = of(class_2540::readVarInt, class_2540::writeVarInt); // VAR_INT
    class_9139<ByteBuf, Long> field_48551 = of(class_2540::readVarLong, class_2540::writeVarLong); // VAR_LONG
    class_9139<ByteBuf, String> field_48554 = of(class_2540::readString, class_2540::writeString); // STRING

    private static <V> class_9139<ByteBuf, V> of(Function<ByteBuf, V> decoder, BiConsumer<ByteBuf, V> encoder) {
        return new class_9139<>() {
            @Override
            public V decode(ByteBuf buf) {
                return decoder.apply(buf);
            }

            @Override
            public void encode(ByteBuf buf, V value) {
                encoder.accept(buf, value);
            }
        };
    }
}
