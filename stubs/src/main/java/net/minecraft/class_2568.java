// Stand-in for Minecraft's HoverEvent (intermediary net.minecraft.class_2568): what hovering a text shows.
package net.minecraft;

/**
 * This stub compares hover events by identity, while the game compares their action and value.
 */
public class class_2568 {
    private final class_5247<?> action;
    private final Object value;

    public <T> class_2568(class_5247<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action.name + ", value=" + value + "}";
    }

    // Stand-in for HoverEvent.Action.
    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>("show_text");

        private final String name;

        private class_5247(String name) {
            this.name = name;
        }
    }
}
