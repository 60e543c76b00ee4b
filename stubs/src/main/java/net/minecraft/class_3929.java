// Stand-in for Minecraft's HandledScreens (intermediary net.minecraft.class_3929): the screen of each menu type, and
// opening a menu on the client when the server opened one.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_3929 {
    private static final Map<class_3917<?>, class_3930<?, ?>> PROVIDERS = new HashMap<>();

    private class_3929() {
    }

    /** register: a later registration of the same type replaces the earlier one. */
    public static <M extends class_1703, U extends class_437 & class_3936<M>> void method_17542(class_3917<? extends M> type, class_3930<M, U> provider) {
        PROVIDERS.put(type, provider);
    }

    /**
     * Host side (open in the game): builds the client's own menu of the server menu's type, fills it with the server
     * menu's items and shows the registered screen for it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void open(class_310 client, class_1703 serverMenu, class_2561 title, Object openingData, class_1661 inventory) {
        class_3917<?> type = serverMenu.method_17358();
        class_3930 provider = PROVIDERS.get(type);
        if (provider == null) {
            System.out.println("[Client] No screen is registered for menu type " + class_7923.field_41187.method_10221(type));
            return;
        }
        class_1703 menu = type.create(serverMenu.field_7763, inventory, openingData);
        sync(serverMenu, menu);
        if (client.field_1724 != null) {
            client.field_1724.field_7512 = menu;
        }
        client.method_1507((class_437) provider.create(menu, inventory, title));
    }

    /** Host side: the server's content update; the menu's own slots (not the player's inventory) get copies of its items. */
    public static void sync(class_1703 serverMenu, class_1703 clientMenu) {
        for (int i = 0; i < serverMenu.field_7761.size() && i < clientMenu.field_7761.size(); i++) {
            class_1735 slot = clientMenu.method_7611(i);
            if (!(slot.field_7871 instanceof class_1661)) {
                slot.method_7673(serverMenu.method_7611(i).method_7677().method_7972());
            }
        }
    }

    @FunctionalInterface
    public interface class_3930<T extends class_1703, U extends class_437 & class_3936<T>> {
        U create(T handler, class_1661 playerInventory, class_2561 title);
    }
}
