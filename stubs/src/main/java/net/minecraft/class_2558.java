// Stand-in for Minecraft's ClickEvent (intermediary net.minecraft.class_2558): what clicking a text does.
package net.minecraft;

public class class_2558 {
    private final class_2559 action;
    final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    // Stand-in for ClickEvent.Action.
    public enum class_2559 {
        field_11750 // RUN_COMMAND
    }
}
