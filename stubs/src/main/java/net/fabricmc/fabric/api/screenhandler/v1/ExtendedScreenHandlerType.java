// Stand-in for Fabric API's ExtendedScreenHandlerType: a screen handler type whose client-side menu is built from
// opening data sent through the type's packet codec.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_3917;
import net.minecraft.class_7699;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class ExtendedScreenHandlerType<T extends class_1703, D> extends class_3917<T> {
    private final ExtendedFactory<T, D> factory;
    private final class_9139<? super class_9129, D> packetCodec;

    public ExtendedScreenHandlerType(ExtendedFactory<T, D> factory, class_9139<? super class_9129, D> packetCodec) {
        super(null, class_7699.method_45397());
        this.factory = factory;
        this.packetCodec = packetCodec;
    }

    /** The client side: the data the server gave is encoded into a packet buffer and decoded back for the menu. */
    @Override
    @SuppressWarnings("unchecked")
    public T create(int syncId, class_1661 inventory, Object openingData) {
        return factory.create(syncId, inventory, PayloadTypeRegistry.roundTrip(packetCodec, (D) openingData));
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends class_1703, D> {
        T create(int syncId, class_1661 inventory, D data);
    }
}
