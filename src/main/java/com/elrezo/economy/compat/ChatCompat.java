/*
 * Static helpers that each pair one preset constant with the caller's value (a command string or a
 * class_2561) in a single constructor call, so callers never name those constants.
 */
package com.elrezo.economy.compat;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;

public final class ChatCompat {
    private ChatCompat() {
    }

    public static class_2558 runCommand(String command) {
        return new class_2558(class_2558.class_2559.field_11750, command);
    }

    public static class_2568 showText(class_2561 text) {
        return new class_2568(class_2568.class_5247.field_24342, text);
    }
}
