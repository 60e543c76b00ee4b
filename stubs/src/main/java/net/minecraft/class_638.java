// Stand-in for Minecraft's ClientWorld (intermediary net.minecraft.class_638): the world the client sees, sharing
// the registries it was given.
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_5455 registries;

    public class_638(class_5321<class_1937> registryKey, class_5455 registries) {
        super(registryKey, true);
        this.registries = registries;
    }

    @Override
    public class_5455 method_30349() {
        return registries;
    }
}
