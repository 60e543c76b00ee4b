// Stand-in for Minecraft's ScreenHandlerType (intermediary net.minecraft.class_3917): identifies a kind of menu and
// builds the client-side menu when the server opens one.
package net.minecraft;

public class class_3917<T extends class_1703> {
    private final class_3918<T> factory;

    public class_3917(class_3918<T> factory, class_7699 requiredFeatures) {
        this.factory = factory;
    }

    /** Host side: the client-side menu for an opened screen; a plain type has no opening data. */
    public T create(int syncId, class_1661 inventory, Object openingData) {
        return factory.create(syncId, inventory);
    }

    @FunctionalInterface
    public interface class_3918<T extends class_1703> {
        T create(int syncId, class_1661 playerInventory);
    }
}
