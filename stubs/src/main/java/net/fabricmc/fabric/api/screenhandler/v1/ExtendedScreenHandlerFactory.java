// Stand-in for Fabric API's ExtendedScreenHandlerFactory: a screen handler factory whose menu needs opening data on
// the client; openHandledScreen sends that data with the open-screen packet.
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.class_3222;
import net.minecraft.class_3908;

public interface ExtendedScreenHandlerFactory<D> extends class_3908 {
    D getScreenOpeningData(class_3222 player);
}
