/*
 * Shows the client-side settings screen for one shop block: a grid of shop entries that the player
 * can pick from, plus a category picker that opens as an overlay. The payload from the constructor
 * or updateSnapshot is copied into fields by applyPayload. rebuildGrid filters the entries by the
 * current mode, category and search text into filteredItems. The render, click and tooltip code
 * all walk that list with the same row and column maths. Choosing a card or switching mode sends a
 * ShopBlockSelectItemPayload through selectSender. While categoryPickerOpen is true, rendering and
 * input go to the picker and skip the grid.
 */
package com.elrezo.economy.client.shop;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.client.ui.GridScroller;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import org.lwjgl.glfw.GLFW;

public class ShopBlockConfigScreen extends EconomyScreen {

    private static final int PANEL_WIDTH = 416;
    private static final int IDEAL_PANEL_HEIGHT = 276;
    private static final int CARD_WIDTH = 92;
    private static final int CARD_HEIGHT = 44;
    private static final int CARDS_PER_ROW = 4;
    private static final int CARD_GAP_X = 6;
    private static final int CARD_GAP_Y = 6;
    private static final int CATEGORY_PICKER_OPTION_WIDTH = 126;
    private static final int CATEGORY_PICKER_OPTION_HEIGHT = 20;
    private static final int CATEGORY_PICKER_OPTION_GAP = 5;
    private static final int CATEGORY_PICKER_PADDING = 12;
    private static final int CATEGORY_PICKER_HEADER_HEIGHT = 32;
    private static final int CATEGORY_PICKER_MAX_VISIBLE_ROWS = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_WIDTH = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_GAP = 6;
    private static final int GRID_START_X = 14;
    private static final int GRID_START_Y = 66;
    private static final String MODE_BUY = "buy";
    private static final String MODE_SELL = "sell";

    /**
     * Takes each selection change built on this screen. The screen only passes payloads to it and
     * never reads anything back.
     */
    private final Consumer<ShopPackets.ShopBlockSelectItemPayload> selectSender;

    private ShopPackets.ShopBlockConfigSnapshotPayload payload;
    private ShopSnapshot snapshot;
    private List<ShopCategory> categories;
    private String selectedCategoryId;
    private String selectedEntryId;
    private String ownerName;
    /**
     * Holds only MODE_BUY or MODE_SELL, because every assignment goes through normalizeMode or
     * toggleMode.
     */
    private String selectedMode = MODE_SELL;
    private boolean supportsModeSelection;
    /**
     * -1 means "All Categories". Other values index into categories. Unlike the id fields, this
     * value is kept when a new payload arrives.
     */
    private int selectedCategoryIndex = -1;
    private final GridScroller scroller = new GridScroller();

    private String searchText = "";
    private class_342 searchField;

    /**
     * Holds the entries that pass the current filters, in category order and then item order.
     * Rebuilt from scratch by rebuildGrid.
     */
    private final List<VisibleItem> filteredItems = new ArrayList<>();

    /**
     * The panel, top-bar and scroll-track positions below are screen coordinates set in
     * method_25426. They are stale until it runs.
     */
    private int leftPos;
    private int topPos;
    private int panelH;
    private int visibleRows;

    private int categoryX;
    private int categoryY;
    private int categoryW;
    private int categoryH;
    private int modeX;
    private int modeY;
    private int modeW;
    private int modeH;
    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;

    private int scrollTrackX;
    private int scrollTrackY;
    private int scrollTrackH;

    private boolean categoryPickerOpen;
    /**
     * Counts picker rows, not options. The first option drawn is categoryPickerFirstRow times the
     * column count.
     */
    private int categoryPickerFirstRow;

    public ShopBlockConfigScreen(ShopPackets.ShopBlockConfigSnapshotPayload payload,
                                 Consumer<ShopPackets.ShopBlockSelectItemPayload> selectSender) {
        // The title is fixed from the first payload. renderPanel works it out again from the
        // current payload, so that copy follows updates.
        super(class_2561.method_43470(getTitle(payload)));
        this.selectSender = selectSender;
        applyPayload(payload);
    }

    public void updateSnapshot(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        applyPayload(payload);
        // The grid is rebuilt here but not in the constructor, because visibleRows and the layout
        // do not exist until method_25426 runs.
        rebuildGrid();
    }

    private void applyPayload(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        this.payload = payload;
        this.snapshot = payload.snapshot();
        // Copies the list, so holding or indexing categories does not depend on the snapshot's own
        // list.
        this.categories = new ArrayList<>(snapshot.getCategories());
        this.selectedCategoryId = payload.selectedCategoryId();
        this.selectedEntryId = payload.selectedEntryId();
        // A null or blank owner name falls back to "Unknown", so the owner line always has a name.
        this.ownerName = payload.ownerName() == null || payload.ownerName().isBlank()
                ? "Unknown"
                : payload.ownerName();
        // Mode switching is offered only from tier 2 up. A tier 1 block keeps whatever mode
        // normalizeMode gives it but shows no toggle.
        this.supportsModeSelection = payload.blockTier() >= 2;
        this.selectedMode = normalizeMode(payload.mode());

        // A new snapshot can have fewer categories than before. If so, the kept index is dropped
        // back to "All Categories" so that categories.get cannot go out of range.
        if (selectedCategoryIndex >= categories.size()) {
            selectedCategoryIndex = -1;
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Centers the fixed 416-wide panel in field_22789. The height is capped at 8 less than
        // field_22790, so on short windows the panel shrinks below 276.
        leftPos = (field_22789 - PANEL_WIDTH) / 2;
        panelH = Math.min(IDEAL_PANEL_HEIGHT, field_22790 - 8);
        topPos = (field_22790 - panelH) / 2;

        modeX = leftPos + 14;
        modeY = topPos + 38;
        // A width of 0 makes isIn never match, so the hidden mode button cannot be hovered or
        // clicked. The category button then moves left into that space.
        modeW = supportsModeSelection ? 58 : 0;
        modeH = 22;

        categoryX = supportsModeSelection ? leftPos + 80 : leftPos + 14;
        categoryY = topPos + 38;
        categoryW = 104;
        categoryH = 22;

        searchX = categoryX + categoryW + 8;
        searchY = topPos + 38;
        // Stretches the search box to 14 px from the panel's right edge. With the mode button,
        // searchX = leftPos+192 and searchW = 210. Without it, searchX = leftPos+126 and searchW =
        // 276.
        searchW = leftPos + PANEL_WIDTH - 14 - searchX;
        searchH = 22;

        // Finds how many 44 px card rows fit under the top bar. At full height, gridAreaH =
        // 276-66-16 = 194, and (194+6)/50 = 4 rows. Adding one gap in the numerator accounts for
        // the last row having no gap after it.
        int gridAreaH = panelH - GRID_START_Y - 16;
        visibleRows = Math.max(1, (gridAreaH + CARD_GAP_Y) / (CARD_HEIGHT + CARD_GAP_Y));

        scrollTrackX = leftPos + PANEL_WIDTH - 11;
        scrollTrackY = topPos + GRID_START_Y;
        // Matches the track to the card rows exactly. For 4 rows that is 44*4 + 6*3 = 194 px.
        scrollTrackH = (CARD_HEIGHT * visibleRows) + (CARD_GAP_Y * (visibleRows - 1));

        // A new searchField is made on every run of this method. searchText is kept in a field and
        // handed to each new one, so the filter survives a re-layout.
        searchField = new class_342(field_22793, searchX + 8, searchY + 7, searchW - 16, 12,
                class_2561.method_43471("screen.migueleconomy.search"));
        searchField.method_1858(false);
        searchField.method_1868(0xFFFFE9C5);
        searchField.method_1860(0xFF9C9082);
        searchField.method_1880(50);
        searchField.method_1852(searchText);
        searchField.method_1863(this::onSearchChanged);
        method_37063(searchField);

        // Rebuilt here because visibleRows may have changed, and the scroller must be clamped
        // against the new value.
        rebuildGrid();
    }

    private void onSearchChanged(String value) {
        // The query is lowercased and trimmed once here. addFilteredItems then only lowercases the
        // entry fields it compares.
        searchText = value.toLowerCase().trim();
        // The scroll position resets because the old first row may be past the end of the new,
        // shorter list.
        scroller.reset();
        rebuildGrid();
    }

    private void rebuildGrid() {
        filteredItems.clear();

        // With "All Categories", entries from every category are listed one after another. An
        // index that is out of range gives an empty grid instead of an exception.
        if (selectedCategoryIndex < 0) {
            for (ShopCategory category : categories) {
                addFilteredItems(category);
            }
        } else if (selectedCategoryIndex < categories.size()) {
            addFilteredItems(categories.get(selectedCategoryIndex));
        }

        scroller.clamp(getTotalRows(), visibleRows);
    }

    private int getTotalRows() {
        // Rounds up so a part-filled last row counts. For example, 9 items give (9+3)/4 = 3 rows.
        return (filteredItems.size() + CARDS_PER_ROW - 1) / CARDS_PER_ROW;
    }

    private int cardX(int col) {
        return leftPos + GRID_START_X + col * (CARD_WIDTH + CARD_GAP_X);
    }

    /**
     * screenRow is relative to the top visible row, not an index into filteredItems. The caller
     * takes away the scroller's first row first.
     */
    private int cardY(int screenRow) {
        return topPos + GRID_START_Y + screenRow * (CARD_HEIGHT + CARD_GAP_Y);
    }

    private void addFilteredItems(ShopCategory category) {
        for (ShopEntry entry : category.getItems()) {
            // Entries that cannot be traded in the current mode are left out before the search is
            // checked. Switching mode changes the whole set of entries.
            if (!isEntrySelectable(entry)) {
                continue;
            }

            // An entry matches when the query is empty or appears in either the display name or
            // the item id. Each entry is added at most once per category.
            if (searchText.isEmpty()
                    || entry.getDisplayName().toLowerCase().contains(searchText)
                    || entry.getItemId().toLowerCase().contains(searchText)) {
                filteredItems.add(new VisibleItem(category, entry));
            }
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        // While the picker is open, the panel, the grid and the search field are not drawn. Only
        // the background and the overlay are shown.
        if (categoryPickerOpen) {
            renderCategoryPickerOverlay(graphics, mouseX, mouseY);
            return;
        }

        renderPanel(graphics);
        renderTopBar(graphics, mouseX, mouseY);
        renderCards(graphics, mouseX, mouseY);
        renderGridScrollbar(graphics);
        renderGridFooter(graphics);
        searchField.method_25394(graphics, mouseX, mouseY, partialTick);

        // Draws placeholder text over the field only while it is empty and method_25370 is false,
        // so the hint never overlaps typed text.
        if (searchField.method_1882().isEmpty() && !searchField.method_25370()) {
            graphics.method_51433(field_22793, "Search item or id...", searchX + 8, searchY + 7, 0xFF8D765D, false);
        }

        // Tooltips are drawn last so they sit on top of the cards and buttons.
        renderTooltips(graphics, mouseX, mouseY);
    }

    private void renderPanel(class_332 graphics) {
        renderPanelFrame(graphics, leftPos, topPos, PANEL_WIDTH, panelH);

        graphics.method_27534(field_22793, class_2561.method_43470(getTitle(payload)).method_27692(class_124.field_1067),
                leftPos + PANEL_WIDTH / 2, topPos + 10, 0xFFFFCC42);
        // The owner line is cut to 388 px, which fits inside the 416 px panel with margins.
        graphics.method_25300(field_22793, truncate("Owner: " + ownerName, 388),
                leftPos + PANEL_WIDTH / 2, topPos + 23, 0xFFC9A77A);
    }

    private void renderTopBar(class_332 graphics, int mouseX, int mouseY) {
        if (supportsModeSelection) {
            // Blue colors mean buy mode and brown means sell mode, so the current mode can be seen
            // at a glance as well as read from the label.
            drawButton(graphics, modeX, modeY, modeW, modeH, getModeLabel(), true,
                    isIn(mouseX, mouseY, modeX, modeY, modeW, modeH),
                    isBuyMode() ? 0xFF2D5575 : 0xFF5C4226,
                    isBuyMode() ? 0xFF386A92 : 0xFF7A5831);
        }

        drawButton(graphics, categoryX, categoryY, categoryW, categoryH,
                getCategoryLabel(),
                true,
                isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH),
                0xFF5C4226, 0xFF7A5831);

        // Only the frame is drawn here. The text field itself is drawn separately in method_25394,
        // on top of this box.
        drawBox(graphics, searchX, searchY, searchW, searchH,
                0xF0482C15, 0xFFD6B37A);
    }

    private void renderCards(class_332 graphics, int mouseX, int mouseY) {
        // An empty filter result shows a centered message halfway down the card area instead of
        // blank space.
        if (filteredItems.isEmpty()) {
            int centerX = leftPos + PANEL_WIDTH / 2;
            int centerY = topPos + GRID_START_Y + (scrollTrackH / 2);
            graphics.method_25300(field_22793, "No " + getModeAdjective() + " items found", centerX, centerY, 0xFFFFCC42);
            graphics.method_25300(field_22793, "Try another search or category", centerX, centerY + 12, 0xFFC9A77A);
            return;
        }

        // Only the visible slice of filteredItems is drawn. For example, with firstRow 2, 4
        // visible rows and 18 items, this gives start = 8 and end = min(24, 18) = 18.
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());

        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            renderCard(graphics, cardX(col), cardY(row), filteredItems.get(i), mouseX, mouseY);
        }
    }

    private void renderCard(class_332 graphics, int x, int y, VisibleItem visible, int mouseX, int mouseY) {
        ShopEntry entry = visible.entry();
        boolean hovered = isIn(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        // A card counts as selected when both its category id and its entry key match. The same
        // entry key in two categories stays separate.
        boolean selected = isSelected(visible);

        drawBox(graphics, x, y, CARD_WIDTH, CARD_HEIGHT,
                hovered ? 0xFF674523 : 0xFF57361C,
                selected ? 0xFFFFCC42 : 0xFFD6B37A);

        graphics.method_25294(x + 4, y + 4, x + 22, y + 22, 0xFF3A2312);
        outline(graphics, x + 4, y + 4, 18, 18, 0xFF8D6538);

        class_1799 stack = entry.displayStack();
        graphics.method_51427(stack, x + 5, y + 5);
        graphics.method_51431(field_22793, stack, x + 5, y + 5);

        graphics.method_51433(field_22793, truncate(entry.getDisplayName(), 62), x + 26, y + 5, 0xFFFFE9C5, true);
        graphics.method_51433(field_22793, "Batch: " + entry.getQuantity(), x + 26, y + 15, 0xFFC9A77A, false);

        int buttonY = y + 28;
        // A selected card's button is drawn with the enabled flag off. handleMouseClicked skips
        // selected cards to match.
        drawButton(graphics, x + 6, buttonY, 80, 12,
                selected ? "SELECTED" : "SELECT",
                !selected,
                isIn(mouseX, mouseY, x + 6, buttonY, 80, 12),
                0xFF2E6E2C, 0xFF3D9538);
    }

    private void renderGridScrollbar(class_332 graphics) {
        // The width of 5 and the track coordinates must match the ones handleMouseClicked passes
        // to handleTrackClick, or clicks would not line up with the drawn bar.
        scroller.renderScrollbar(graphics, scrollTrackX, scrollTrackY, 5, scrollTrackH,
                getTotalRows(), visibleRows, 0xFF3A2312, 0xFFD6B37A);
    }

    private void renderGridFooter(class_332 graphics) {
        // Counts every filtered entry, including ones scrolled out of view.
        int count = filteredItems.size();
        String label = count + (count == 1 ? " item" : " items");
        graphics.method_25300(field_22793, label, leftPos + PANEL_WIDTH / 2, topPos + panelH - 13, 0xFFC9A77A);
    }

    private void renderCategoryPickerOverlay(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xD8000000);
        // Clamps before drawing, because a resize can change the column and row counts and leave
        // the stored first row past the end.
        clampCategoryPickerScroll();

        int columns = getCategoryPickerColumns();
        int visibleRows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(visibleRows);
        int modalX = (field_22789 - modalW) / 2;
        // The modal is centered but never placed closer than 8 px to the top.
        // getCategoryPickerOptionAt and handleMouseClicked repeat this same maths.
        int modalY = Math.max(8, (field_22790 - modalH) / 2);

        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);

        graphics.method_51433(field_22793, "Select Category", modalX + CATEGORY_PICKER_PADDING, modalY + 10,
                0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - CATEGORY_PICKER_PADDING - 12, modalY + 8, 14, 14,
                "X", true,
                isIn(mouseX, mouseY, modalX + modalW - CATEGORY_PICKER_PADDING - 12, modalY + 8, 14, 14),
                0xFF8A382A, 0xFFA94635);

        int optionCount = getCategoryPickerOptionCount();
        int startOption = categoryPickerFirstRow * columns;
        // Shows whole rows of options starting at categoryPickerFirstRow. For example, with 3
        // columns, first row 1 and 4 visible rows, this gives options 3 to 14, limited by
        // optionCount.
        int endOption = Math.min(optionCount, startOption + visibleRows * columns);
        for (int i = startOption; i < endOption; i++) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING
                    + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT
                    + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            renderCategoryPickerOption(graphics, optionX, optionY, i, mouseX, mouseY);
        }

        if (isCategoryPickerScrollable(columns)) {
            renderCategoryPickerScrollbar(graphics, modalX, modalY, modalW, columns, visibleRows);
        }
    }

    private void renderCategoryPickerOption(class_332 graphics, int x, int y, int optionIndex, int mouseX, int mouseY) {
        // Option 0 is "All Categories"; the rest map to category indexes shifted by one.
        int categoryIndex = optionIndex - 1;
        // For option 0, categoryIndex becomes -1, which matches the "All Categories" value of
        // selectedCategoryIndex. The same comparison therefore highlights either kind of option.
        boolean selected = categoryIndex == selectedCategoryIndex;
        boolean hovered = isIn(mouseX, mouseY, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT);
        int fill = selected ? 0xFF7A5831 : (hovered ? 0xFF6A4624 : 0xFF4D351A);
        drawBox(graphics, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT,
                fill, selected ? 0xFFFFCC42 : 0xFFD6B37A);

        if (categoryIndex < 0) {
            renderAllCategoriesIcon(graphics, x + 6, y + 4, selected ? 0xFFFFCC42 : 0xFFC9A77A);
            graphics.method_51433(field_22793, truncate("All Categories", 96), x + 25, y + 6,
                    selected ? 0xFFFFCC42 : 0xFFFFE9C5, true);
            return;
        }

        ShopCategory category = categories.get(categoryIndex);
        graphics.method_51427(new class_1799(category.getIcon()), x + 5, y + 2);
        graphics.method_51433(field_22793, truncate(category.getName(), 96), x + 25, y + 6,
                selected ? 0xFFFFCC42 : 0xFFFFE9C5, true);
    }

    private void renderAllCategoriesIcon(class_332 graphics, int x, int y, int color) {
        // Draws four 6 px squares with 2 px gaps as a 14 px grid icon. The "All Categories" option
        // has no item to show.
        graphics.method_25294(x, y, x + 6, y + 6, color);
        graphics.method_25294(x + 8, y, x + 14, y + 6, color);
        graphics.method_25294(x, y + 8, x + 6, y + 14, color);
        graphics.method_25294(x + 8, y + 8, x + 14, y + 14, color);
    }

    private void renderCategoryPickerScrollbar(class_332 graphics, int modalX, int modalY, int modalW,
                                               int columns, int visibleRows) {
        int totalRows = getCategoryPickerRows(columns);
        int maxFirstRow = getCategoryPickerMaxFirstRow(columns);
        int trackX = modalX + modalW - CATEGORY_PICKER_PADDING - CATEGORY_PICKER_SCROLLBAR_WIDTH;
        int trackY = modalY + CATEGORY_PICKER_HEADER_HEIGHT;
        int trackH = (visibleRows * CATEGORY_PICKER_OPTION_HEIGHT)
                + (Math.max(0, visibleRows - 1) * CATEGORY_PICKER_OPTION_GAP);

        graphics.method_25294(trackX, trackY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH, trackY + trackH, 0xFF3A2312);
        // The thumb height is in proportion to the share of rows shown, with a 12 px minimum. For
        // example, with 5 visible rows of 8, trackH = 5*20 + 4*5 = 120 and thumbH = 120*5/8 = 75.
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        // Spreads the first row across the free travel. Continuing that example, travel is 45 and
        // maxFirstRow is 3, so first row 2 puts the thumb 30 px down. Checking maxFirstRow for 0
        // avoids dividing by zero when the list does not scroll.
        int thumbY = trackY + (maxFirstRow == 0 ? 0 : categoryPickerFirstRow * thumbTravel / maxFirstRow);
        graphics.method_25294(trackX, thumbY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH, thumbY + thumbH, 0xFFD6B37A);
    }

    private void renderTooltips(class_332 graphics, int mouseX, int mouseY) {
        // The checks go in priority order: mode button, then category button, then cards. The
        // first hit returns, so at most one tooltip is shown.
        if (supportsModeSelection && isIn(mouseX, mouseY, modeX, modeY, modeW, modeH)) {
            tooltip(graphics, class_2561.method_43470("Switch Buy/Sell mode"), mouseX, mouseY);
            return;
        }

        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            tooltip(graphics, class_2561.method_43470("Open category picker"), mouseX, mouseY);
            return;
        }

        // Uses the same visible-slice maths as renderCards, so the tooltip matches the card under
        // the cursor.
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cardX = cardX(col);
            int cardY = cardY(row);
            VisibleItem visible = filteredItems.get(i);
            ShopEntry entry = visible.entry();

            if (isIn(mouseX, mouseY, cardX, cardY, CARD_WIDTH, CARD_HEIGHT)) {
                List<class_2561> tooltip = new ArrayList<>();
                tooltip.add(class_2561.method_43470(entry.getDisplayName()).method_27692(class_124.field_1065));
                tooltip.add(class_2561.method_43470("Category: " + visible.category().getName())
                        .method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("Item: " + entry.getItemId())
                        .method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("Mode: " + getModeDisplayName())
                        .method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("Batch: " + entry.getQuantity())
                        .method_27692(class_124.field_1054));
                componentTooltip(graphics, tooltip, mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // While the picker is open, other mouse buttons are swallowed. Otherwise they go to the
        // parent handler.
        if (button != 0) {
            return categoryPickerOpen || super.handleMouseClicked(mouseX, mouseY, button);
        }

        if (categoryPickerOpen) {
            int columns = getCategoryPickerColumns();
            int rows = getCategoryPickerVisibleRows(columns);
            int modalW = getCategoryPickerWidth(columns);
            int modalH = getCategoryPickerHeight(rows);
            int modalX = (field_22789 - modalW) / 2;
            int modalY = Math.max(8, (field_22790 - modalH) / 2);

            // This hit box must match the X button drawn in renderCategoryPickerOverlay. It is
            // checked before the options so the close button wins.
            if (isIn(mouseX, mouseY, modalX + modalW - CATEGORY_PICKER_PADDING - 12, modalY + 8, 14, 14)) {
                closeCategoryPicker();
                return true;
            }

            int optionIndex = getCategoryPickerOptionAt(mouseX, mouseY);
            if (optionIndex >= 0) {
                // Option indexes are shifted back by one, so option 0 becomes -1, meaning all
                // categories.
                selectCategory(optionIndex - 1);
                closeCategoryPicker();
                return true;
            }

            // A click outside the modal closes the picker. A click on empty space inside the modal
            // is still consumed, so it never reaches the grid underneath.
            if (!isIn(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
                closeCategoryPicker();
            }
            return true;
        }

        if (supportsModeSelection && isIn(mouseX, mouseY, modeX, modeY, modeW, modeH)) {
            toggleMode();
            return true;
        }

        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            openCategoryPicker();
            return true;
        }

        // The scrollbar is checked before the cards, though the track is at the panel's right
        // edge, away from the card columns.
        if (scroller.handleTrackClick(mouseX, mouseY, scrollTrackX, scrollTrackY, 5, scrollTrackH,
                getTotalRows(), visibleRows)) {
            return true;
        }

        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cardX = cardX(col);
            int cardY = cardY(row);
            VisibleItem visible = filteredItems.get(i);

            // The hit box is the card's SELECT button, at offsets (6, 28) and 80x12, the same as
            // in renderCard. Clicks elsewhere on a card do nothing.
            if (!isSelected(visible)
                    && isIn(mouseX, mouseY, cardX + 6, cardY + 28, 80, 12)) {
                // The selection is stored locally at once, so the card shows SELECTED straight
                // away. A later updateSnapshot then replaces it with the payload's values.
                selectedCategoryId = visible.category().getId();
                selectedEntryId = visible.entry().effectiveEntryKey();
                selectSender.accept(new ShopPackets.ShopBlockSelectItemPayload(payload.pos(), selectedCategoryId,
                        selectedEntryId, selectedMode));
                return true;
            }
        }

        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (categoryPickerOpen) {
            // Positive scrollY moves up one row and negative moves down one. Zero does nothing.
            // The wheel is always consumed, whether or not the picker is open.
            if (scrollY > 0) {
                scrollCategoryPicker(-1);
            } else if (scrollY < 0) {
                scrollCategoryPicker(1);
            }
            return true;
        }

        if (scrollY > 0) {
            scroller.scrollBy(-1, getTotalRows(), visibleRows);
        } else if (scrollY < 0) {
            scroller.scrollBy(1, getTotalRows(), visibleRows);
        }
        return true;
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (categoryPickerOpen) {
            // While the picker is open, every key is consumed. Escape or the inventory key closes
            // only the picker and leaves the screen open.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode)) {
                closeCategoryPicker();
            }
            return true;
        }

        // The inventory key closes the screen only while searchField's method_25370 is false.
        // Otherwise the key falls through to the parent handler.
        if (isInventoryKey(keyCode, scanCode) && !searchField.method_25370()) {
            method_25419();
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        // Typed characters are swallowed while the picker covers the screen, instead of being
        // passed to super.
        if (categoryPickerOpen) {
            return true;
        }
        return super.handleCharTyped(codePoint, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void toggleMode() {
        // Any selection made in the old mode is cleared, both here and in the payload sent. The
        // grid is rebuilt because isEntrySelectable depends on the mode.
        selectedMode = isBuyMode() ? MODE_SELL : MODE_BUY;
        selectedCategoryId = "";
        selectedEntryId = "";
        scroller.reset();
        rebuildGrid();
        selectSender.accept(new ShopPackets.ShopBlockSelectItemPayload(payload.pos(), "", "", selectedMode));
    }

    private void openCategoryPicker() {
        categoryPickerOpen = true;
        // Scrolls the list to the current selection each time the picker opens, so the highlighted
        // option is in view.
        scrollCategoryPickerToSelection();
        // searchField is null until method_25426 has run.
        if (searchField != null) {
            searchField.method_25365(false);
        }
    }

    private void closeCategoryPicker() {
        categoryPickerOpen = false;
    }

    private void selectCategory(int categoryIndex) {
        // Accepts -1 for all categories, or a real index. Anything else is ignored and leaves the
        // grid as it is.
        if (categoryIndex < -1 || categoryIndex >= categories.size()) {
            return;
        }

        selectedCategoryIndex = categoryIndex;
        scroller.reset();
        rebuildGrid();
    }

    private String getCategoryLabel() {
        if (selectedCategoryIndex < 0) {
            return "All Categories";
        }
        return categories.get(selectedCategoryIndex).getName();
    }

    private boolean isSelected(VisibleItem visible) {
        return visible.category().getId().equals(selectedCategoryId)
                && visible.entry().effectiveEntryKey().equals(selectedEntryId);
    }

    private boolean isEntrySelectable(ShopEntry entry) {
        return isBuyMode() ? entry.isCanBuy() : entry.isCanSell();
    }

    private boolean isBuyMode() {
        return MODE_BUY.equals(selectedMode);
    }

    private String getModeLabel() {
        return isBuyMode() ? "BUY" : "SELL";
    }

    private String getModeDisplayName() {
        return isBuyMode() ? "Buy" : "Sell";
    }

    private String getModeAdjective() {
        return isBuyMode() ? "buyable" : "sellable";
    }

    private String getModeVerbThirdPerson() {
        return isBuyMode() ? "Buys" : "Sells";
    }

    private static String normalizeMode(String mode) {
        // Only a case-insensitive "buy" gives buy mode. Anything else, including null, becomes
        // sell.
        return MODE_BUY.equalsIgnoreCase(mode) ? MODE_BUY : MODE_SELL;
    }

    private static String getTitle(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        return payload.blockTier() >= 2 ? "Tier 2 Shop Block" : "Tier 1 Shop Block";
    }

    private void scrollCategoryPicker(int rows) {
        categoryPickerFirstRow += rows;
        clampCategoryPickerScroll();
    }

    private void scrollCategoryPickerToSelection() {
        int columns = getCategoryPickerColumns();
        int selectedOptionIndex = selectedCategoryIndex + 1;
        // The picker's first option is "All Categories", so the category index is shifted by one
        // before working out its row. For example, index 7 becomes option 8, which is row 2 with 3
        // columns.
        int selectedRow = selectedOptionIndex / columns;
        int visibleRows = getCategoryPickerVisibleRows(columns);

        if (selectedRow < categoryPickerFirstRow) {
            categoryPickerFirstRow = selectedRow;
        } else if (selectedRow >= categoryPickerFirstRow + visibleRows) {
            categoryPickerFirstRow = selectedRow - visibleRows + 1;
        }

        clampCategoryPickerScroll();
    }

    private void clampCategoryPickerScroll() {
        int maxFirstRow = getCategoryPickerMaxFirstRow(getCategoryPickerColumns());
        categoryPickerFirstRow = Math.max(0, Math.min(categoryPickerFirstRow, maxFirstRow));
    }

    private int getCategoryPickerOptionCount() {
        // The extra option is "All Categories", so even an empty category list gives one option.
        return categories.size() + 1;
    }

    private int getCategoryPickerColumns() {
        int optionCount = getCategoryPickerOptionCount();
        // Fits as many 126 px columns as the screen allows, up to 3, after a 32 px margin. For
        // example, field_22789 = 427 gives (427-32+5)/131 = 3. At least one column is used, and
        // never more than there are options.
        int maxColumns = Math.max(1, Math.min(3,
                (field_22789 - 32 + CATEGORY_PICKER_OPTION_GAP)
                        / (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP)));
        return Math.min(maxColumns, optionCount);
    }

    private int getCategoryPickerRows(int columns) {
        // Uses floating-point division so a part-filled last row is counted. For example, 11
        // options in 3 columns gives 4 rows.
        return (int) Math.ceil(getCategoryPickerOptionCount() / (double) columns);
    }

    private int getCategoryPickerVisibleRows(int columns) {
        int totalRows = getCategoryPickerRows(columns);
        // Takes away the 8 px margin above and below, the header and the bottom padding. For
        // example, field_22790 = 240 leaves 180 px, and (180+5)/25 = 7 rows, which is then capped
        // at 5 and at the total row count.
        int availableHeight = field_22790 - 16 - CATEGORY_PICKER_HEADER_HEIGHT - CATEGORY_PICKER_PADDING;
        int maxRowsByHeight = Math.max(1, (availableHeight + CATEGORY_PICKER_OPTION_GAP)
                / (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP));

        return Math.min(totalRows, Math.min(CATEGORY_PICKER_MAX_VISIBLE_ROWS, maxRowsByHeight));
    }

    private boolean isCategoryPickerScrollable(int columns) {
        return getCategoryPickerRows(columns) > getCategoryPickerVisibleRows(columns);
    }

    private int getCategoryPickerMaxFirstRow(int columns) {
        return Math.max(0, getCategoryPickerRows(columns) - getCategoryPickerVisibleRows(columns));
    }

    private int getCategoryPickerWidth(int columns) {
        // Leaves room for the scrollbar only when the list scrolls. Three columns without
        // scrolling come to 24 + 378 + 10 = 412 px.
        return (CATEGORY_PICKER_PADDING * 2)
                + (columns * CATEGORY_PICKER_OPTION_WIDTH)
                + (Math.max(0, columns - 1) * CATEGORY_PICKER_OPTION_GAP)
                + (isCategoryPickerScrollable(columns)
                        ? CATEGORY_PICKER_SCROLLBAR_WIDTH + CATEGORY_PICKER_SCROLLBAR_GAP
                        : 0);
    }

    private int getCategoryPickerHeight(int rows) {
        // The header plus rows plus the gaps between them plus the bottom padding. For example, 4
        // rows come to 32 + 80 + 15 + 12 = 139 px.
        return CATEGORY_PICKER_HEADER_HEIGHT
                + (rows * CATEGORY_PICKER_OPTION_HEIGHT)
                + (Math.max(0, rows - 1) * CATEGORY_PICKER_OPTION_GAP)
                + CATEGORY_PICKER_PADDING;
    }

    private int getCategoryPickerOptionAt(double mouseX, double mouseY) {
        // Clamps first so the hit test uses the same first row that the next render will draw. The
        // layout below must stay the same as in renderCategoryPickerOverlay.
        clampCategoryPickerScroll();
        int columns = getCategoryPickerColumns();
        int rows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(rows);
        int modalX = (field_22789 - modalW) / 2;
        int modalY = Math.max(8, (field_22790 - modalH) / 2);
        int optionCount = getCategoryPickerOptionCount();
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + rows * columns);

        for (int i = startOption; i < endOption; i++) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING
                    + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT
                    + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            if (isIn(mouseX, mouseY, optionX, optionY, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT)) {
                return i;
            }
        }

        // Returns -1 when the cursor is not over an option. handleMouseClicked treats that as no
        // option.
        return -1;
    }

    /**
     * Keeps each entry with the category it came from, because the "All Categories" view mixes
     * entries. isSelected, the tooltip and the select payload all need that category's id or name.
     */
    private record VisibleItem(ShopCategory category, ShopEntry entry) {
    }
}
