/*
 * Write side handed to CompatBlockEntity.saveData; that implementation puts each value straight
 * into the tag being saved under the given key.
 */
package com.elrezo.economy.compat;

import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2371;

public interface TagWriter {
    void putString(String key, String value);
    void putInt(String key, int value);
    void putBoolean(String key, boolean value);
    void putUuid(String key, UUID value);
    void saveItems(class_2371<class_1799> items);
}
