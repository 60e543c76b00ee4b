// Stand-in for Minecraft's PacketCodecs (intermediary net.minecraft.class_9135): packet codecs of plain values.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public interface class_9135 {
    class_9139<ByteBuf, Boolean> field_48547 = new class_9139<>() { // BOOLEAN
        @Override
        public Boolean decode(ByteBuf buf) {
            return buf.readBoolean();
        }

        @Override
        public void encode(ByteBuf buf, Boolean value) {
            buf.writeBoolean(value);
        }
    };
    class_9139<ByteBuf, Integer> field_48550 = new class_9139<>() { // VAR_INT
        @Override
        public Integer decode(ByteBuf buf) {
            return class_2540.readVarInt(buf);
        }

        @Override
        public void encode(ByteBuf buf, Integer value) {
            class_2540.writeVarInt(buf, value);
        }
    };
    class_9139<ByteBuf, Long> field_48551 = new class_9139<>() { // VAR_LONG
        @Override
        public Long decode(ByteBuf buf) {
            return class_2540.readVarLong(buf);
        }

        @Override
        public void encode(ByteBuf buf, Long value) {
            class_2540.writeVarLong(buf, value);
        }
    };
    class_9139<ByteBuf, String> field_48554 = new class_9139<>() { // STRING
        @Override
        public String decode(ByteBuf buf) {
            return class_2540.readString(buf);
        }

        @Override
        public void encode(ByteBuf buf, String value) {
            class_2540.writeString(buf, value);
        }
    };
}
