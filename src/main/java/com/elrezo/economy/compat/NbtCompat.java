/*
 * Reads a long from a class_2487, returning fallback when method_10545 finds no such key.
 */
package com.elrezo.economy.compat;

import net.minecraft.class_2487;

public final class NbtCompat {
    private NbtCompat() {
    }

    public static long getLong(class_2487 tag, String key, long fallback) {
        return tag.method_10545(key) ? tag.method_10537(key) : fallback;
    }
}
