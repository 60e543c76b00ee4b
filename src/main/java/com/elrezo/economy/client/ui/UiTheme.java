package com.elrezo.economy.client.ui;

/**
 * Shared visual language for every economy GUI. All colors are 0xAARRGGBB
 * values.
 * <p>
 * Semantic roles:
 * <ul>
 *   <li>{@code FRAME_*} / {@code PANEL_BG} — shell frames and section fills</li>
 *   <li>{@code GOLD} — titles</li>
 *   <li>{@code TEXT} / {@code MUTED} / {@code DIM} — text hierarchy</li>
 * </ul>
 */
public final class UiTheme {
    // Shell frames and translucent fills
    public static final int FRAME_DARK = 0xFF2A160A;
    public static final int FRAME_MID = 0xFF6A4624;
    public static final int FRAME_LIGHT = 0xFFD6B37A;
    /**
     * An alpha of 0xF0 makes the panel and section fills slightly translucent, unlike the opaque
     * frames.
     */
    public static final int PANEL_BG = 0xF03A2110;
    public static final int SECTION_BG = 0xF0482C15;

    // Cards / buttons / controls
    public static final int CARD_BG = 0xFF57361C;
    public static final int CARD_HOVER_BG = 0xFF674523;
    public static final int CARD_INNER = 0xFF3A2312;

    // Text
    public static final int TEXT = 0xFFFFE9C5;
    public static final int MUTED = 0xFFC9A77A;
    public static final int DIM = 0xFF8D765D;
    public static final int GOLD = 0xFFFFCC42;

    // Semantic colors
    public static final int GREEN = 0xFF6FE06A;
    public static final int GREEN_DARK = 0xFF2E6E2C;
    public static final int RED = 0xFFFF7B63;
    public static final int RED_DARK = 0xFF8A382A;

    // Disabled state
    public static final int DISABLED_BG = 0xFF3B342C;
    public static final int DISABLED_TEXT = 0xFF9C9082;
    public static final int DISABLED_BORDER = 0xFF5C5248;

    // Structure / accents
    public static final int SHADOW = 0xAA000000;
    /**
     * At half alpha, the inner outline blends with the panel fill rather than drawing a hard line.
     */
    public static final int INNER_ACCENT = 0x806B4522;
    public static final int SLOT_BORDER = 0xFF8D6538;
    public static final int NEUTRAL_BUTTON = 0xFF5C4226;
    public static final int NEUTRAL_BUTTON_HOVER = 0xFF7A5831;
    public static final int BALANCE_CHIP_BG = 0xFF4D351A;
    public static final int BALANCE_CHIP_BORDER = 0xFFD9B45C;

    // Modal scrims
    public static final int SCRIM_LIGHT = 0xB0000000;
    public static final int SCRIM_MEDIUM = 0xD8000000;
    public static final int SCRIM_STRONG = 0xE6000000;
    public static final int SCRIM_OPAQUE = 0xF0000000;

    /**
     * This class only holds constants and is never instantiated.
     */
    private UiTheme() {
    }
}
