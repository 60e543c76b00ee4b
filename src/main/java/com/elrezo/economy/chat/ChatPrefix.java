package com.elrezo.economy.chat;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Chat prefixes; each call returns a new text that the caller appends its message to.
 */
public final class ChatPrefix {

    private ChatPrefix() {}

    public static class_5250 jobs() {
        return class_2561.method_43470("[Jobs] ").method_27692(class_124.field_1065);
    }
}
