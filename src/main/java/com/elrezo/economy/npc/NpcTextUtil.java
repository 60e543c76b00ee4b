package com.elrezo.economy.npc;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Text helpers for NPC names and lines. Plain string work plus one literal text, so the client
 * screens can load it too.
 */
public final class NpcTextUtil {
    private static final String PLAYER_TOKEN = "{player}";
    /** Colour codes 0-9 and a-f, format codes k-o, and r for reset. */
    private static final String CODES = "0123456789abcdefklmnor";

    private NpcTextUtil() {}

    /** Replaces every {player} token with the player's name. */
    public static String withPlayerName(String text, String playerName) {
        return text.replace(PLAYER_TOKEN, playerName);
    }

    /**
     * Turns '&' codes such as "&6" or "&l" into the section-sign codes Minecraft renders as
     * formatting. An '&' not followed by a code stays as it is.
     */
    public static String colorize(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length() && CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                out.append('§').append(Character.toLowerCase(text.charAt(++i)));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The colorized text as a literal, the same form the NPC menu screen builds for its title. */
    public static class_5250 colorizedComponent(String text) {
        return class_2561.method_43470(colorize(text));
    }
}
