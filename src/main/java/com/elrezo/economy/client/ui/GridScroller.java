/*
 * Tracks one scroll offset, the first visible row, for a grid whose total and visible row counts
 * the caller passes into each call. Every change to the offset goes through clamp, which keeps it
 * between 0 and total minus visible. renderScrollbar and handleTrackClick work out the thumb size
 * and position the same way, so a click is tested against the thumb as it was drawn.
 */
package com.elrezo.economy.client.ui;

import net.minecraft.class_332;

/**
 * Pure row-scroll math + rendering for the grid GUIs. Holds only the first
 * visible row; the caller supplies the total and visible row counts.
 */
public class GridScroller {
    private int firstRow;

    public int firstRow() {
        return firstRow;
    }

    public void reset() {
        firstRow = 0;
    }

    /** Call whenever the row count or the visible row count changes. */
    public void clamp(int totalRows, int visibleRows) {
        // Example: 10 total and 4 visible give a maximum of 6, so an offset of 9 becomes 6; if
        // everything fits, the maximum is 0 and the offset resets.
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        firstRow = Math.max(0, Math.min(firstRow, maxFirstRow));
    }

    public void scrollBy(int rows, int totalRows, int visibleRows) {
        firstRow += rows;
        clamp(totalRows, visibleRows);
    }

    public boolean isScrollable(int totalRows, int visibleRows) {
        return totalRows > visibleRows;
    }

    public void renderScrollbar(class_332 graphics, int x, int y, int width, int trackH,
            int totalRows, int visibleRows, int trackColor, int thumbColor) {
        if (!isScrollable(totalRows, visibleRows)) {
            return;
        }
        graphics.method_25294(x, y, x + width, y + trackH, trackColor);
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        // Thumb height follows the visible share of rows, with a 12 px minimum; trackH 100,
        // visible 4, total 10 gives 40.
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        // Offset 3 of a maximum 6, with 60 px of travel, puts the thumb 30 px down.
        int thumbY = y + (maxFirstRow == 0 ? 0 : firstRow * thumbTravel / maxFirstRow);
        graphics.method_25294(x, thumbY, x + width, thumbY + thumbH, thumbColor);
    }

    /** Pages one view up/down from a track click outside the thumb. */
    public boolean handleTrackClick(double mx, double my, int x, int y, int width, int trackH,
            int totalRows, int visibleRows) {
        if (!isScrollable(totalRows, visibleRows)) {
            return false;
        }
        if (mx < x || mx >= x + width || my < y || my >= y + trackH) {
            return false;
        }
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        int thumbY = y + (maxFirstRow == 0 ? 0 : firstRow * thumbTravel / maxFirstRow);
        // A click on the thumb itself is still consumed but does not scroll.
        if (my < thumbY) {
            scrollBy(-visibleRows, totalRows, visibleRows);
        } else if (my >= thumbY + thumbH) {
            scrollBy(visibleRows, totalRows, visibleRows);
        }
        return true;
    }
}
