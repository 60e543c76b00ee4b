// Stand-in for Minecraft's IntProperty (intermediary net.minecraft.class_2758): an integer property within a range.
package net.minecraft;

public final class class_2758 extends class_2769<Integer> {
    private final int min;
    private final int max;

    private class_2758(String name, int min, int max) {
        super(name, Integer.class);
        this.min = min;
        this.max = max;
    }

    /** of */
    public static class_2758 method_11867(String name, int min, int max) {
        return new class_2758(name, min, max);
    }

    @Override
    boolean allows(Integer value) {
        return value >= min && value <= max;
    }
}
