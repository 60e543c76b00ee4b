/*
 * Fixes the slot indices of the 6 x 9 grid shared by both job menus: the four job icons, the page
 * and back buttons, and PATH_SLOTS, the order in which level panes are laid out. A slot index is
 * row * 9 + col, with row 0 at the top.
 */
package com.elrezo.economy.jobs;

import java.util.ArrayList;
import java.util.List;

public final class JobMenuLayout {
    public static final int MINER_SLOT = 10;
    public static final int HUNTER_SLOT = 12;
    public static final int FARMER_SLOT = 14;
    public static final int TRADER_SLOT = 16;

    /**
     * Bottom row at columns 0, 4 and 8.
     */
    public static final int PREVIOUS_PAGE_SLOT = 45;
    public static final int BACK_SLOT = 49;
    public static final int NEXT_PAGE_SLOT = 53;

    /**
     * Holds 29 slots, and 45 and 53 are among them.
     */
    public static final int[] PATH_SLOTS = buildPathSlots();

    private JobMenuLayout() {
    }

    public static int slotForJob(JobType type) {
        return switch (type) {
            case MINER -> MINER_SLOT;
            case HUNTER -> HUNTER_SLOT;
            case FARMER -> FARMER_SLOT;
            case TRADER -> TRADER_SLOT;
        };
    }

    // Converts 1-based coordinates counted from the bottom-left corner into a slot index
    public static int bottomLeftToSlot(int x, int y) {
        // Example: (1, 1) gives 5 * 9 + 0 = 45, the bottom-left slot, and (9, 6) gives 0 * 9 + 8 =
        // 8.
        return (6 - y) * 9 + (x - 1);
    }

    // Builds the snake-shaped path of level slots through the chest grid
    private static int[] buildPathSlots() {
        List<Integer> slots = new ArrayList<>();
        int row = 0;
        int col = 0;
        // Trace: slot 0, then down column 0 to 45, right to 48, up column 3 to 3, right to 6, down
        // column 6 to 51, right to 53, and up column 8 to 8, 29 slots in all.
        slots.add(slot(row, col));

        int[] pos = appendMove(slots, row, col, 1, 0, 5);
        row = pos[0];
        col = pos[1];

        pos = appendMove(slots, row, col, 0, 1, 3);
        row = pos[0];
        col = pos[1];

        pos = appendMove(slots, row, col, -1, 0, 5);
        row = pos[0];
        col = pos[1];

        pos = appendMove(slots, row, col, 0, 1, 3);
        row = pos[0];
        col = pos[1];

        pos = appendMove(slots, row, col, 1, 0, 5);
        row = pos[0];
        col = pos[1];

        pos = appendMove(slots, row, col, 0, 1, 2);
        row = pos[0];
        col = pos[1];

        appendMove(slots, row, col, -1, 0, 5);

        int[] path = new int[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            path[i] = slots.get(i);
        }
        return path;
    }

    /**
     * Takes steps moves from (row, col) by (dRow, dCol), adding each new slot but not the starting
     * one, and returns the final position so the next move begins there.
     */
    private static int[] appendMove(List<Integer> slots, int row, int col, int dRow, int dCol, int steps) {
        int currentRow = row;
        int currentCol = col;
        for (int i = 0; i < steps; i++) {
            currentRow += dRow;
            currentCol += dCol;
            slots.add(slot(currentRow, currentCol));
        }
        return new int[] { currentRow, currentCol };
    }

    private static int slot(int row, int col) {
        return row * 9 + col;
    }
}
