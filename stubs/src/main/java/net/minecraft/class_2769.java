// Stand-in for Minecraft's Property (intermediary net.minecraft.class_2769): a named block state property.
package net.minecraft;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    Class<T> type() {
        return type;
    }

    abstract boolean allows(T value);

    @Override
    public String toString() {
        return name;
    }
}
