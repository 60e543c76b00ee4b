/*
 * Abstract block entity that keeps subclasses away from class_2487. method_11007 lets the
 * superclass write first, then hands saveData a TagWriter that puts each value straight into the
 * tag. method_11014 does the same for loadData with a TagReader. Item lists go through class_1262
 * with the registries given to that call.
 */
package com.elrezo.economy.compat;

import java.util.UUID;

import net.minecraft.class_1262;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public abstract class CompatBlockEntity extends class_2586 {
    protected CompatBlockEntity(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    protected abstract void saveData(TagWriter writer);

    protected abstract void loadData(TagReader reader);

    /**
     * Does nothing unless overridden. CompatBaseEntityBlock calls it only when method_8608() is
     * false and a different block replaces this one, before its own superclass call.
     */
    protected void handleRemoval(class_1937 level, class_2338 pos) {
    }

    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        saveData(new TagWriter() {
            @Override
            public void putString(String key, String value) {
                tag.method_10582(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                tag.method_10569(key, value);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                tag.method_10556(key, value);
            }

            @Override
            public void putUuid(String key, java.util.UUID value) {
                tag.method_25927(key, value);
            }

            @Override
            public void saveItems(class_2371<class_1799> items) {
                class_1262.method_5426(tag, items, registries);
            }
        });
    }

    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        loadData(new TagReader() {
            @Override
            public String getString(String key, String fallback) {
                return tag.method_10545(key) ? tag.method_10558(key) : fallback;
            }

            @Override
            public int getInt(String key, int fallback) {
                // Presence is checked first, so a missing key yields the fallback rather than the
                // getter's own value; for example, getInt on a tag without that key with fallback
                // 5 returns 5.
                return tag.method_10545(key) ? tag.method_10550(key) : fallback;
            }

            @Override
            public boolean getBoolean(String key, boolean fallback) {
                return tag.method_10545(key) ? tag.method_10577(key) : fallback;
            }

            @Override
            public java.util.UUID getUuid(String key) {
                // Unlike the other getters there is no fallback: the check uses method_25928, and
                // a miss returns null, so loadData code must handle null.
                return tag.method_25928(key) ? tag.method_25926(key) : null;
            }

            @Override
            public void loadItems(class_2371<class_1799> items) {
                class_1262.method_5429(tag, items, registries);
            }
        });
    }
}
