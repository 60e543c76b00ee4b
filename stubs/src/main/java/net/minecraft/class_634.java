// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary net.minecraft.class_634): the client's connection
// state; payloads themselves travel through the Fabric networking stand-in.
package net.minecraft;

public class class_634 {
    private final class_7699 enabledFeatures;

    public class_634(class_7699 enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public class_7699 method_45735() {
        return enabledFeatures;
    }
}
