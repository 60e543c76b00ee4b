/*
 * Read side handed to CompatBlockEntity.loadData; that implementation returns the fallback for a
 * missing key, and getUuid returns null.
 */
package com.elrezo.economy.compat;

import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2371;

public interface TagReader {
    String getString(String key, String fallback);
    int getInt(String key, int fallback);
    boolean getBoolean(String key, boolean fallback);
    UUID getUuid(String key);
    void loadItems(class_2371<class_1799> items);
}
