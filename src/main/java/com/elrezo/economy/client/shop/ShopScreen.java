/*
 * Shows the shop a ShopSnapshot describes as a scrollable grid of item cards, filtered by the
 * chosen category and a lowercase search string. Clicks on cards become ShopActionPayload and
 * PriceHistoryRequestPayload messages passed to the two consumers given to the constructor. Three
 * overlays are held as state in fields: the category picker, the price-history chart and the
 * bulk-quantity modal. The render, click, scroll and key handlers each check those fields first
 * and return early, so only the top overlay draws or takes input. Layout fields are computed from
 * field_22789 and field_22790 in method_25426 and reused by drawing and hit-testing. filteredItems
 * is rebuilt whenever the category, the search text or the snapshot changes, and updateSnapshot
 * and updatePriceHistory bring in fresh server data.
 */
package com.elrezo.economy.client.shop;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.client.ui.GridScroller;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopPriceService;
import com.elrezo.economy.shop.ShopSnapshot;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import org.lwjgl.glfw.GLFW;

/**
 * All drawing and hit tests go through EconomyScreen helpers such as drawBox, drawButton, isIn,
 * truncate and tooltip. The grid's scroll position is kept in a GridScroller, not in this class.
 */
public class ShopScreen extends EconomyScreen {
    // Geometry
    private static final int PANEL_WIDTH = 416;
    /**
     * The panel uses this height when there is room and otherwise shrinks to field_22790 - 8, so a
     * 250-high area gives a 242-high panel.
     */
    private static final int IDEAL_PANEL_HEIGHT = 286;
    private static final int CARD_WIDTH = 92;
    private static final int CARD_HEIGHT = 48;
    /**
     * Four cards of 92 px plus three 6 px gaps span 386 px. Starting at GRID_START_X 14, the grid
     * ends at 400, which leaves the strip at offset 405 of the 416-wide panel for the scrollbar.
     */
    private static final int CARDS_PER_ROW = 4;
    private static final int CARD_GAP_X = 6;
    private static final int CARD_GAP_Y = 6;
    private static final int CATEGORY_PICKER_OPTION_WIDTH = 126;
    private static final int CATEGORY_PICKER_OPTION_HEIGHT = 20;
    private static final int CATEGORY_PICKER_OPTION_GAP = 5;
    private static final int CATEGORY_PICKER_PADDING = 12;
    private static final int CATEGORY_PICKER_HEADER_HEIGHT = 32;
    /**
     * This caps the picker's rows even on tall screens. Once there are more rows than this, the
     * picker scrolls and gains a scrollbar.
     */
    private static final int CATEGORY_PICKER_MAX_VISIBLE_ROWS = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_WIDTH = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_GAP = 6;
    private static final int QUANTITY_MODAL_WIDTH = 286;
    private static final int QUANTITY_MODAL_HEIGHT = 184;
    /**
     * This is the upper bound for one bulk order. Its digit count, 5, also sets the quantity
     * field's length limit in openQuantityModal, so the field can hold up to 99999 and
     * canSubmitQuantity rejects anything above 10000.
     */
    private static final int MAX_BULK_TRADES = 10000;

    /**
     * The grid origin is an offset from leftPos/topPos. The scrollbar track starts at the same Y,
     * so the two stay aligned.
     */
    private static final int GRID_START_X = 14;
    private static final int GRID_START_Y = 60;

    // Colors
    private static final int GRAPH_BG = -12637674;
    private static final int GRAPH_HOVER_BG = -10863587;
    private static final int GRAPH_LINE = -13246;
    private static final int CHART_GRID = 1429873426;
    private static final int CHART_BUY = -13246;
    private static final int CHART_SELL = -33949;

    /**
     * Hours and minutes in the system default zone. Used for the chart's start and end labels and
     * for the hover tooltip.
     */
    private static final DateTimeFormatter CHART_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * Replaced by updateSnapshot. The balance, currency symbol and money style are read from it at
     * draw time, so a new snapshot shows up on the next frame.
     */
    private ShopSnapshot snapshot;
    /**
     * The list is final and filled from the snapshot in place, so code holding an index into it
     * must re-check the index after updateSnapshot.
     */
    private final List<ShopCategory> categories;
    private final Consumer<ShopPackets.ShopActionPayload> actionSender;
    private final Consumer<ShopPackets.PriceHistoryRequestPayload> priceHistoryRequestSender;

    /**
     * -1 means "All Categories"; otherwise this is an index into categories. Picker options are
     * shifted by one: option 0 is All and option i maps to category i - 1.
     */
    private int selectedCategoryIndex = -1;
    private final GridScroller scroller = new GridScroller();
    /**
     * Stored lowercased and trimmed by onSearchChanged, and matched against lowercased names and
     * ids in addFilteredItems.
     */
    private String searchText = "";
    private class_342 searchField;
    /**
     * A flat list in category order. Rendering, tooltips and clicks all take the visible slice
     * starting at scroller.firstRow() * CARDS_PER_ROW, so the three must use the same start/end
     * arithmetic.
     */
    private List<VisibleItem> filteredItems = new ArrayList<>();

    /**
     * leftPos, topPos and panelH are set in method_25426, and every other layout field is derived
     * from them.
     */
    private int leftPos;
    private int topPos;
    private int panelH;

    /**
     * The number of card rows that fit in the grid area. renderCategoryPickerOverlay and
     * scrollCategoryPickerToSelection declare a local with the same name for picker rows.
     */
    private int visibleRows;

    private int categoryX;
    private int categoryY;
    private int categoryW;
    private int categoryH;

    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;

    private int balanceX;
    private int balanceW;

    private int scrollTrackX;
    private int scrollTrackY;
    private int scrollTrackH;

    private boolean categoryPickerOpen;
    /**
     * The first picker row shown. clampCategoryPickerScroll keeps it between 0 and
     * getCategoryPickerMaxFirstRow.
     */
    private int categoryPickerFirstRow;
    /**
     * NONE means the quantity modal is closed. BUY or SELL picks which price and which checks the
     * modal uses.
     */
    private QuantityMode quantityMode = QuantityMode.NONE;
    private VisibleItem quantityModalItem;
    private class_342 quantityField;
    /**
     * Set only when a submit fails, and cleared on open and close. While non-empty it replaces the
     * dynamic-price note and is drawn in the sell color.
     */
    private String quantityModalStatus = "";

    private boolean priceHistoryOpen;
    private boolean priceHistoryLoading;
    /**
     * The category id and entry key of the open history view. updatePriceHistory compares incoming
     * responses against them.
     */
    private String priceHistoryCategoryId = "";
    private String priceHistoryEntryKey = "";
    private String priceHistoryTitle = "";
    private boolean priceHistoryCanBuy;
    private boolean priceHistoryCanSell;
    private long priceHistoryCurrentBuyPrice;
    private long priceHistoryCurrentSellPrice;
    /**
     * Drawn in list order: index sets the x position, and the first and last elements give the
     * time labels. Empty while loading or when the server sent none.
     */
    private List<ShopPriceService.PriceHistorySample> priceHistorySamples = List.of();

    /**
     * The categories are copied into a new list, and the selection starts at "All Categories".
     */
    public ShopScreen(ShopSnapshot snapshot,
                      Consumer<ShopPackets.ShopActionPayload> actionSender,
                      Consumer<ShopPackets.PriceHistoryRequestPayload> priceHistoryRequestSender) {
        super(class_2561.method_43471("screen.migueleconomy.shop"));
        this.snapshot = snapshot;
        this.categories = new ArrayList<>(snapshot.getCategories());
        this.actionSender = actionSender;
        this.priceHistoryRequestSender = priceHistoryRequestSender;
    }

    /**
     * Keeps the selected category while its index is still in range; otherwise the view falls back
     * to All. The search text and scroll row are kept, and rebuildGrid clamps the row to the new
     * item count.
     */
    public void updateSnapshot(ShopSnapshot snapshot) {
        this.snapshot = snapshot;
        categories.clear();
        categories.addAll(snapshot.getCategories());
        if (selectedCategoryIndex >= categories.size()) {
            selectedCategoryIndex = -1;
        }
        rebuildGrid();
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Centers the panel horizontally; for example, a field_22789 of 854 gives leftPos (854 -
        // 416) / 2 = 219.
        leftPos = (field_22789 - PANEL_WIDTH) / 2;
        panelH = Math.min(IDEAL_PANEL_HEIGHT, field_22790 - 8);
        topPos = (field_22790 - panelH) / 2;

        categoryX = leftPos + 14;
        categoryY = topPos + 30;
        categoryW = 96;
        categoryH = 22;

        balanceW = 80;
        // The balance box sits 14 px from the right edge at leftPos + 322. The search box fills
        // the space between the category button and it: 322 - 8 - 118 = 196 px.
        balanceX = leftPos + PANEL_WIDTH - 14 - balanceW;
        searchX = leftPos + 118;
        searchY = topPos + 30;
        searchW = balanceX - 8 - searchX;
        searchH = 22;

        // The grid area is the panel minus the 60 px header and a 16 px footer strip, where
        // renderGridFooter draws the item count.
        int gridAreaHeight = panelH - GRID_START_Y - 16;
        // Each row takes 54 px, and the last row needs no trailing gap, hence the + CARD_GAP_Y.
        // With panelH 286: area 210, (210 + 6) / 54 = 4 rows. The minimum of 1 keeps tiny screens
        // drawable.
        visibleRows = Math.max(1, (gridAreaHeight + CARD_GAP_Y) / (CARD_HEIGHT + CARD_GAP_Y));

        scrollTrackX = leftPos + PANEL_WIDTH - 11;
        scrollTrackY = topPos + GRID_START_Y;
        // The track height equals the exact height of the visible rows; with 4 rows it is 4 * 54 -
        // 6 = 210.
        scrollTrackH = visibleRows * (CARD_HEIGHT + CARD_GAP_Y) - CARD_GAP_Y;

        // A new field is built on every layout pass, inset 8 px horizontally and 7 px vertically
        // inside the box drawn in renderTopBar. The stored searchText is passed to it so the query
        // survives re-layout.
        searchField = new class_342(field_22793, searchX + 8, searchY + 7, searchW - 16, 12,
                class_2561.method_43471("screen.migueleconomy.search"));
        searchField.method_1858(false);
        searchField.method_1868(-5691);
        searchField.method_1860(-6516606);
        searchField.method_1880(50);
        searchField.method_1852(searchText);
        searchField.method_1863(this::onSearchChanged);
        method_37063(searchField);

        // visibleRows may have changed, so the scroller is clamped again against the current row
        // count.
        rebuildGrid();
    }

    private void onSearchChanged(String value) {
        // With lowercase and trim, " Stone" and "stone" filter the same. The scroll resets to the
        // top because the old row may no longer exist.
        searchText = value.toLowerCase().trim();
        scroller.reset();
        rebuildGrid();
    }

    private void openCategoryPicker() {
        categoryPickerOpen = true;
        // Scrolls the picker so the current selection is on screen when it opens.
        scrollCategoryPickerToSelection();
        if (searchField != null) {
            searchField.method_25365(false);
        }
    }

    private void closeCategoryPicker() {
        categoryPickerOpen = false;
    }

    private void selectCategory(int categoryIndex) {
        // Only -1 (All) up to size - 1 is accepted; other values are ignored without changing the
        // selection or scroll.
        if (categoryIndex < -1 || categoryIndex >= categories.size()) {
            return;
        }
        selectedCategoryIndex = categoryIndex;
        scroller.reset();
        rebuildGrid();
    }

    private class_2561 getCategoryLabel() {
        if (selectedCategoryIndex < 0) {
            return class_2561.method_43470("All Categories");
        }
        return class_2561.method_43470(categories.get(selectedCategoryIndex).getName());
    }

    private void rebuildGrid() {
        filteredItems.clear();
        // A negative index collects every category's matches. The bounds check on the else branch
        // keeps a stale index from throwing.
        if (selectedCategoryIndex < 0) {
            for (ShopCategory category : categories) {
                addFilteredItems(category);
            }
        } else if (selectedCategoryIndex < categories.size()) {
            addFilteredItems(categories.get(selectedCategoryIndex));
        }
        // The scroll row is clamped after every rebuild so firstRow never points past the last row
        // of a shorter list.
        scroller.clamp(getTotalRows(), visibleRows);
    }

    private int getTotalRows() {
        // Ceiling division; 9 items give (9 + 3) / 4 = 3 rows and 0 items give 0.
        return (filteredItems.size() + CARDS_PER_ROW - 1) / CARDS_PER_ROW;
    }

    private int cardX(int col) {
        return leftPos + GRID_START_X + col * (CARD_WIDTH + CARD_GAP_X);
    }

    private int cardY(int screenRow) {
        return topPos + GRID_START_Y + screenRow * (CARD_HEIGHT + CARD_GAP_Y);
    }

    /**
     * With a non-empty search, an entry is kept when its display name or item id contains the
     * text. The same entry listed in two categories shows twice, each tagged with its own
     * category.
     */
    private void addFilteredItems(ShopCategory category) {
        for (ShopEntry entry : category.getItems()) {
            if (!searchText.isEmpty()) {
                String name = entry.getDisplayName().toLowerCase();
                String itemId = entry.getItemId().toLowerCase();
                if (!name.contains(searchText) && !itemId.contains(searchText)) {
                    continue;
                }
            }
            filteredItems.add(new VisibleItem(category, entry));
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first. Each overlay then returns early, in the order quantity
        // modal, price history, category picker, so the main panel is not drawn under an overlay.
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);

        if (quantityMode != QuantityMode.NONE) {
            renderQuantityModal(graphics, mouseX, mouseY, partialTick);
            return;
        }

        if (priceHistoryOpen) {
            renderPriceHistoryOverlay(graphics, mouseX, mouseY);
            return;
        }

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
        // The placeholder appears only while the field text is empty and method_25370 returns
        // false.
        if (searchField.method_1882().isEmpty() && !searchField.method_25370()) {
            graphics.method_51433(field_22793, "Search item or id...", searchX + 8, searchY + 7, -7506339, false);
        }

        // Tooltips are drawn last so they sit above cards and the search field.
        renderTooltips(graphics, mouseX, mouseY);
    }

    private void renderPanel(class_332 graphics) {
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, panelH, topPos + 10, "Shop");
    }

    private void renderTopBar(class_332 graphics, int mouseX, int mouseY) {
        drawButton(graphics, categoryX, categoryY, categoryW, categoryH,
                getCategoryLabel().getString(), true,
                isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH),
                -10730970, -8759247);

        drawBox(graphics, searchX, searchY, searchW, searchH, -263705579, -2706566);

        // The balance box reuses the category button's Y and height so the top bar lines up.
        drawBox(graphics, balanceX, categoryY, balanceW, categoryH, -11717350, -2509732);

        String balance = money(snapshot.getPlayerBalance());
        graphics.method_51433(field_22793, truncate(balance, balanceW - 12), balanceX + 6, categoryY + 7, CHART_BUY, true);
    }

    private void renderCards(class_332 graphics, int mouseX, int mouseY) {
        // An empty result shows a centered hint inside the grid area instead of cards; the footer
        // still shows "0 items".
        if (filteredItems.isEmpty()) {
            int centerX = leftPos + PANEL_WIDTH / 2;
            int centerY = topPos + GRID_START_Y + scrollTrackH / 2;
            graphics.method_25300(field_22793, "No items found", centerX, centerY, CHART_BUY);
            graphics.method_25300(field_22793, "Try a different search or category", centerX, centerY + 12, -3561606);
            return;
        }

        // Example: firstRow 2, 4 visible rows, 30 items gives indices 8 to 23. The min keeps a
        // short last row from reading past the list.
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());

        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            renderCard(graphics, cardX(col), cardY(row), filteredItems.get(i), mouseX, mouseY);
        }
    }

    /**
     * The card layout is an 18 px icon slot at (4,4), the name at x + 26, a graph badge at x + 76
     * on dynamic entries, the owned count, the buy price on the left, the sell price
     * right-aligned, and two 39x12 buttons at y + 34. renderTooltips and handleMouseClicked repeat
     * these offsets, so changes must be made in all three.
     */
    private void renderCard(class_332 graphics, int x, int y, VisibleItem visible, int mouseX, int mouseY) {
        ShopEntry entry = visible.entry();
        boolean hovered = isIn(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        boolean canBuyNow = canBuy(entry);
        boolean canSellNow = canSell(entry);
        boolean dynamic = entry.isDynamic();

        drawBox(graphics, x, y, CARD_WIDTH, CARD_HEIGHT,
                hovered ? -10009309 : -11061732, -2706566);

        graphics.method_25294(x + 4, y + 4, x + 22, y + 22, -12967150);
        outline(graphics, x + 4, y + 4, 18, 18, -7510728);

        class_1799 stack = entry.displayStack();
        graphics.method_51427(stack, x + 5, y + 5);
        graphics.method_51431(field_22793, stack, x + 5, y + 5);

        // Dynamic entries lose 16 px of name width to make room for the 12 px graph badge.
        int nameMaxWidth = 62 - (dynamic ? 16 : 0);
        graphics.method_51433(field_22793, truncate(entry.getDisplayName(), nameMaxWidth),
                x + 26, y + 4, -5691, true);

        if (dynamic) {
            renderGraphBadge(graphics, x + 76, y + 4, isIn(mouseX, mouseY, x + 76, y + 4, 12, 12));
        }

        // Turns the "have enough" color once the player owns at least one trade's worth, the same
        // test canSell uses.
        graphics.method_51433(field_22793, "Own " + entry.getOwnedCount(), x + 26, y + 14,
                entry.getOwnedCount() >= entry.getQuantity() ? -9445270 : -3561606, false);

        String buyText = truncate(money(entry.getBuyPrice()), 40);
        // The price color depends only on isCanBuy, while the BUY button below uses canBuy, which
        // also needs enough balance.
        graphics.method_51433(field_22793, buyText, x + 5, y + 24,
                entry.isCanBuy() ? -9445270 : -6516606, false);

        String sellText = truncate(money(entry.getSellPrice()), 40);
        // Right-aligned by subtracting the text's measured width from the card's right edge minus
        // a 5 px margin.
        graphics.method_51433(field_22793, sellText,
                x + CARD_WIDTH - 5 - field_22793.method_1727(sellText), y + 24,
                entry.isCanSell() ? CHART_SELL : -6516606, false);

        int buttonY = y + 34;
        drawButton(graphics, x + 5, buttonY, 39, 12, "BUY", canBuyNow,
                isIn(mouseX, mouseY, x + 5, buttonY, 39, 12),
                -13734356, -12741320);
        drawButton(graphics, x + 48, buttonY, 39, 12, "SELL", canSellNow,
                isIn(mouseX, mouseY, x + 48, buttonY, 39, 12),
                -7718870, -5683659);
    }

    private void renderGridScrollbar(class_332 graphics) {
        // The 5 px width and the track position must match the handleTrackClick call in
        // handleMouseClicked.
        scroller.renderScrollbar(graphics, scrollTrackX, scrollTrackY, 5, scrollTrackH,
                getTotalRows(), visibleRows, -12967150, -2706566);
    }

    private void renderGridFooter(class_332 graphics) {
        int count = filteredItems.size();
        String label = count + (count == 1 ? " item" : " items");
        graphics.method_25300(field_22793, label,
                leftPos + PANEL_WIDTH / 2, topPos + panelH - 13, -3561606);
    }

    /**
     * A 12x12 box with four bars of rising, then falling, height. Hovering it or clicking it is
     * detected with the same 76/4/12 offsets in renderTooltips and handleMouseClicked.
     */
    private void renderGraphBadge(class_332 graphics, int x, int y, boolean hovered) {
        drawBox(graphics, x, y, 12, 12,
                hovered ? GRAPH_HOVER_BG : GRAPH_BG, -2509732);
        graphics.method_25294(x + 3, y + 8, x + 4, y + 10, GRAPH_LINE);
        graphics.method_25294(x + 5, y + 6, x + 6, y + 10, GRAPH_LINE);
        graphics.method_25294(x + 7, y + 4, x + 8, y + 10, GRAPH_LINE);
        graphics.method_25294(x + 9, y + 5, x + 10, y + 10, GRAPH_LINE);
    }

    private void renderPriceHistoryOverlay(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_25294(0, 0, field_22789, field_22790, -436207616);

        // The modal size 260x166 is repeated in handleMouseClicked to find the close button.
        int modalW = 260;
        int modalH = 166;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        drawBox(graphics, modalX, modalY, modalW, modalH, -264625904,
                -2706566);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8,
                -2140453598);

        graphics.method_51433(field_22793, truncate(priceHistoryTitle + " Price History", modalW - 54),
                modalX + 12, modalY + 10, CHART_BUY, true);

        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X",
                true, isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14),
                -7718870, -5683659);

        // openPriceHistory sets loading and empty samples, so this text stays until
        // updatePriceHistory accepts a matching response.
        if (priceHistoryLoading) {
            graphics.method_25300(field_22793, "Loading price history...",
                    modalX + modalW / 2, modalY + 76, CHART_BUY);
            return;
        }

        if (priceHistorySamples.isEmpty()) {
            graphics.method_25300(field_22793, "No price history yet",
                    modalX + modalW / 2, modalY + 70, CHART_BUY);
            graphics.method_25300(field_22793, "Trade this item to start tracking",
                    modalX + modalW / 2, modalY + 84, -3561606);
            return;
        }

        // The current prices come from the response once it arrives, and from the card until then.
        // Each line is shown only for an enabled side.
        int summaryY = modalY + 29;
        if (priceHistoryCanBuy) {
            graphics.method_51433(field_22793, "Buy " + money(priceHistoryCurrentBuyPrice),
                    modalX + 14, summaryY, CHART_BUY, false);
        }
        if (priceHistoryCanSell) {
            graphics.method_51433(field_22793, "Sell " + money(priceHistoryCurrentSellPrice),
                    modalX + 96, summaryY, CHART_SELL, false);
        }

        int chartX = modalX + 28;
        int chartY = modalY + 49;
        int chartW = modalW - 48;
        int chartH = 82;

        drawBox(graphics, chartX, chartY, chartW, chartH, -13821171, -7510728);

        // Three horizontal guide lines at the quarters; with chartH 82 they fall at offsets 20, 41
        // and 61.
        for (int i = 1; i <= 3; i++) {
            int y = chartY + (chartH * i / 4);
            graphics.method_25294(chartX + 1, y, chartX + chartW - 1, y + 1, CHART_GRID);
        }

        long minPrice = getChartMinPrice();
        long maxPrice = getChartMaxPrice();
        // Flat or single-valued history would divide by zero in the y scaling. For example, all
        // prices at 50 give a range of 50 to 51, and every point sits on the bottom line.
        if (maxPrice <= minPrice) {
            maxPrice = minPrice + 1;
        }

        graphics.method_51433(field_22793, money(maxPrice), modalX + 7, chartY + 1, -3561606, false);
        graphics.method_51433(field_22793, money(minPrice), modalX + 7, chartY + chartH - 9, -3561606, false);

        if (priceHistoryCanBuy) {
            drawChartLine(graphics, chartX, chartY, chartW, chartH, minPrice, maxPrice, true, CHART_BUY);
        }
        if (priceHistoryCanSell) {
            drawChartLine(graphics, chartX, chartY, chartW, chartH, minPrice, maxPrice, false, CHART_SELL);
        }

        // The list is non-empty here because the isEmpty check above returned early.
        ShopPriceService.PriceHistorySample first = priceHistorySamples.get(0);
        ShopPriceService.PriceHistorySample last = priceHistorySamples.get(priceHistorySamples.size() - 1);
        graphics.method_51433(field_22793, CHART_TIME_FORMAT.format(Instant.ofEpochMilli(first.timestampMillis())),
                chartX, chartY + chartH + 6, -3561606, false);
        String nowLabel = CHART_TIME_FORMAT.format(Instant.ofEpochMilli(last.timestampMillis()));
        // The end label is right-aligned to the chart's right edge by subtracting its measured
        // width.
        graphics.method_51433(field_22793, nowLabel, chartX + chartW - field_22793.method_1727(nowLabel), chartY + chartH + 6,
                -3561606, false);

        renderChartTooltip(graphics, mouseX, mouseY, chartX, chartY, chartW, chartH, minPrice, maxPrice);
    }

    private void renderCategoryPickerOverlay(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_25294(0, 0, field_22789, field_22790, -671088640);

        // Clamped before layout because the category count or screen size may have changed since
        // the row was last set.
        clampCategoryPickerScroll();
        int columns = getCategoryPickerColumns();
        int visibleRows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(visibleRows);
        int modalX = (field_22789 - modalW) / 2;
        // The modal is centered but never closer than 8 px to the top, even when it is taller than
        // the screen allows.
        int modalY = Math.max(8, (field_22790 - modalH) / 2);

        drawBox(graphics, modalX, modalY, modalW, modalH, -264625904,
                -2706566);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8,
                -2140453598);
        graphics.method_51433(field_22793, "Select Category", modalX + 12, modalY + 10,
                CHART_BUY, true);

        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X",
                true, isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14),
                -7718870, -5683659);

        int optionCount = getCategoryPickerOptionCount();
        // Example: 3 columns, firstRow 1, 5 visible rows, 8 options gives options 3 to 7; the min
        // stops at the option count.
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + visibleRows * columns);
        for (int i = startOption; i < endOption; i++) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            renderCategoryPickerOption(graphics, optionX, optionY, i, mouseX, mouseY);
        }

        if (isCategoryPickerScrollable(columns)) {
            renderCategoryPickerScrollbar(graphics, modalX, modalY, modalW, columns, visibleRows);
        }
    }

    private void renderCategoryPickerOption(class_332 graphics, int x, int y,
                                            int optionIndex, int mouseX, int mouseY) {
        // Option 0 maps to index -1, the All entry, which gets a drawn four-square icon instead of
        // an item icon.
        int categoryIndex = optionIndex - 1;
        boolean selected = categoryIndex == selectedCategoryIndex;
        boolean hovered = isIn(mouseX, mouseY, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT);
        int fill = selected ? -8759247 : (hovered ? -9812444 : -11717350);
        drawBox(graphics, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT, fill,
                selected ? CHART_BUY : -2706566);

        if (categoryIndex < 0) {
            renderAllCategoriesIcon(graphics, x + 6, y + 4, selected ? CHART_BUY : -3561606);
            graphics.method_51433(field_22793, truncate("All Categories", CATEGORY_PICKER_OPTION_WIDTH - 30),
                    x + 25, y + 6, selected ? CHART_BUY : -5691, true);
            return;
        }

        ShopCategory category = categories.get(categoryIndex);
        graphics.method_51427(new class_1799(category.getIcon()), x + 5, y + 2);
        graphics.method_51433(field_22793, truncate(category.getName(), CATEGORY_PICKER_OPTION_WIDTH - 30),
                x + 25, y + 6, selected ? CHART_BUY : -5691, true);
    }

    private void renderAllCategoriesIcon(class_332 graphics, int x, int y, int color) {
        graphics.method_25294(x, y, x + 6, y + 6, color);
        graphics.method_25294(x + 8, y, x + 14, y + 6, color);
        graphics.method_25294(x, y + 8, x + 6, y + 14, color);
        graphics.method_25294(x + 8, y + 8, x + 14, y + 14, color);
    }

    private void renderCategoryPickerScrollbar(class_332 graphics, int modalX, int modalY,
                                               int modalW, int columns, int visibleRows) {
        // Thumb example: 5 visible of 8 total rows makes the track 5 * 20 + 4 * 5 = 120 and the
        // thumb 120 * 5 / 8 = 75 tall, leaving 45 px of travel. With maxFirstRow 3 and firstRow 1,
        // the thumb sits 15 px down.
        int totalRows = getCategoryPickerRows(columns);
        int maxFirstRow = getCategoryPickerMaxFirstRow(columns);
        int trackX = modalX + modalW - CATEGORY_PICKER_PADDING - CATEGORY_PICKER_SCROLLBAR_WIDTH;
        int trackY = modalY + CATEGORY_PICKER_HEADER_HEIGHT;
        int trackH = visibleRows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, visibleRows - 1) * CATEGORY_PICKER_OPTION_GAP;

        graphics.method_25294(trackX, trackY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH,
                trackY + trackH, -12967150);

        // The thumb is at least 12 px tall so it stays visible when there are many rows. The
        // max(1, …) guards the division.
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        // Skips the division when there is nothing to scroll; the caller only draws the scrollbar
        // when isCategoryPickerScrollable is true.
        int thumbY = trackY + (maxFirstRow == 0 ? 0 : categoryPickerFirstRow * thumbTravel / maxFirstRow);
        graphics.method_25294(trackX, thumbY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH,
                thumbY + thumbH, -2706566);
    }

    private void renderQuantityModal(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, field_22789, field_22790, -436207616);
        // With no item, only the dimming layer is drawn.
        if (quantityModalItem == null) {
            return;
        }

        ShopEntry entry = quantityModalItem.entry();
        int modalX = (field_22789 - QUANTITY_MODAL_WIDTH) / 2;
        // This position must match openQuantityModal, where the input field is placed, and
        // handleQuantityModalClick, where the buttons are hit-tested.
        int modalY = Math.max(8, (field_22790 - QUANTITY_MODAL_HEIGHT) / 2);

        drawBox(graphics, modalX, modalY, QUANTITY_MODAL_WIDTH, QUANTITY_MODAL_HEIGHT,
                -264625904, -2706566);
        outline(graphics, modalX + 4, modalY + 4, QUANTITY_MODAL_WIDTH - 8, QUANTITY_MODAL_HEIGHT - 8,
                -2140453598);

        String actionLabel = quantityMode == QuantityMode.BUY ? "Buy Quantity" : "Sell Quantity";
        graphics.method_51433(field_22793, actionLabel, modalX + 12, modalY + 10, CHART_BUY, true);

        drawButton(graphics, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14, "X",
                true, isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14),
                -7718870, -5683659);

        graphics.method_25294(modalX + 18, modalY + 34, modalX + 42, modalY + 58, -12967150);
        outline(graphics, modalX + 18, modalY + 34, 24, 24, -7510728);
        graphics.method_51427(entry.templateStack(), modalX + 22, modalY + 38);
        graphics.method_51433(field_22793, truncate(entry.getDisplayName(), 210),
                modalX + 50, modalY + 36, -5691, true);
        graphics.method_51433(field_22793, "Each trade: " + entry.getQuantity() + " item(s)",
                modalX + 50, modalY + 50, -3561606, false);

        long unitPrice = getQuantityUnitPrice(entry);
        String priceLabel = quantityMode == QuantityMode.BUY ? "Current buy: " : "Current sell: ";
        graphics.method_51433(field_22793, priceLabel + money(unitPrice),
                modalX + 20, modalY + 72, quantityMode == QuantityMode.BUY ? -9445270 : CHART_SELL, false);
        // The owned count is shown only when selling, colored by whether one trade's worth is
        // owned.
        if (quantityMode == QuantityMode.SELL) {
            graphics.method_51433(field_22793, "You own: " + entry.getOwnedCount(),
                    modalX + 164, modalY + 72,
                    entry.getOwnedCount() >= entry.getQuantity() ? -9445270 : -3561606, false);
        }

        graphics.method_51433(field_22793, "Trades:", modalX + 20, modalY + 96, -3561606, false);
        drawBox(graphics, modalX + 72, modalY + 91, 70, 18, -263705579, -2706566);
        if (quantityField != null) {
            quantityField.method_25394(graphics, mouseX, mouseY, partialTick);
        }

        graphics.method_51433(field_22793, truncate(getQuantitySummaryText(entry), 246),
                modalX + 20, modalY + 116, CHART_BUY, false);
        graphics.method_51433(field_22793, truncate("Estimated total: " + getQuantityEstimatedTotalText(entry), 246),
                modalX + 20, modalY + 130, -5691, true);

        String note = getQuantityNote(entry);
        graphics.method_51433(field_22793, truncate(note, 246), modalX + 20, modalY + 144,
                quantityModalStatus.isEmpty() ? -3561606 : CHART_SELL, false);

        int buttonY = modalY + QUANTITY_MODAL_HEIGHT - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Cancel", true,
                isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16),
                -7718870, -5683659);
        // Confirm is drawn disabled when canSubmitQuantity fails, but a click still reaches
        // submitQuantityModal, which then sets the error status.
        drawButton(graphics, modalX + QUANTITY_MODAL_WIDTH - 90, buttonY, 70, 16, "Confirm",
                canSubmitQuantity(), isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 90, buttonY, 70, 16),
                -13734356, -12741320);
    }

    /**
     * Scales each sample into the chart rectangle, 2 px in from the left and 3 px up from the
     * bottom, joins neighbours with drawLine, and marks each point with a 3x3 dot.
     */
    private void drawChartLine(class_332 graphics, int chartX, int chartY, int chartW, int chartH,
                               long minPrice, long maxPrice, boolean buy, int color) {
        int lastX = -1;
        int lastY = -1;
        int count = priceHistorySamples.size();
        for (int i = 0; i < count; i++) {
            ShopPriceService.PriceHistorySample sample = priceHistorySamples.get(i);
            long price = buy ? sample.buyPrice() : sample.sellPrice();
            // Spreads samples evenly over chartW - 5 px, and a single sample is centered. Example:
            // 5 samples and chartW 212 put index 2 at chartX + 2 + 2 * 207 / 4 = chartX + 105.
            int x = chartX + 2 + (count == 1 ? chartW / 2 : i * (chartW - 5) / (count - 1));
            // Example: chartH 82, range 100 to 200 and price 150 give (50 * 76) / 100 = 38, so y =
            // chartY + 82 - 3 - 38 = chartY + 41. Higher prices plot higher on screen.
            int y = chartY + chartH - 3 - (int) (((price - minPrice) * (chartH - 6)) / Math.max(1L, maxPrice - minPrice));
            // lastX starts at -1, so the first point only gets a dot, and each later point is
            // joined to the one before.
            if (lastX >= 0) {
                drawLine(graphics, lastX, lastY, x, y, color);
            }
            graphics.method_25294(x - 1, y - 1, x + 2, y + 2, color);
            lastX = x;
            lastY = y;
        }
    }

    private void renderChartTooltip(class_332 graphics, int mouseX, int mouseY,
                                    int chartX, int chartY, int chartW, int chartH,
                                    long minPrice, long maxPrice) {
        if (!isIn(mouseX, mouseY, chartX, chartY, chartW, chartH) || priceHistorySamples.isEmpty()) {
            return;
        }

        int count = priceHistorySamples.size();
        // Maps the mouse offset to the nearest sample index. With 5 samples, chartW 212 and an
        // offset of 106: round(106 * 4 / 212) = 2.
        int index = count == 1
                ? 0
                : Math.round(((float) (mouseX - chartX) * (count - 1)) / Math.max(1, chartW));
        // Clamped because the offset can round just past either end of the chart.
        index = Math.max(0, Math.min(count - 1, index));

        ShopPriceService.PriceHistorySample sample = priceHistorySamples.get(index);
        // Uses the same x formula as drawChartLine, so the hover line passes through the chosen
        // sample's dot.
        int x = chartX + 2 + (count == 1 ? chartW / 2 : index * (chartW - 5) / (count - 1));
        graphics.method_25294(x, chartY + 1, x + 1, chartY + chartH - 1, -1426069051);

        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470(CHART_TIME_FORMAT.format(Instant.ofEpochMilli(sample.timestampMillis())))
                .method_27692(class_124.field_1065));
        if (priceHistoryCanBuy) {
            tooltip.add(class_2561.method_43470("Buy " + moneyExact(sample.buyPrice()))
                    .method_27692(class_124.field_1054));
        }
        if (priceHistoryCanSell) {
            tooltip.add(class_2561.method_43470("Sell " + moneyExact(sample.sellPrice()))
                    .method_27692(class_124.field_1061));
        }
        componentTooltip(graphics, tooltip, mouseX, mouseY);
    }

    /**
     * Takes the minimum over only the enabled series. It returns 0 when there are no samples or
     * neither side is enabled, instead of Long.MAX_VALUE.
     */
    private long getChartMinPrice() {
        long min = Long.MAX_VALUE;
        for (ShopPriceService.PriceHistorySample sample : priceHistorySamples) {
            if (priceHistoryCanBuy) {
                min = Math.min(min, sample.buyPrice());
            }
            if (priceHistoryCanSell) {
                min = Math.min(min, sample.sellPrice());
            }
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    private long getChartMaxPrice() {
        // Starting at 0 makes the result at least 0, even if every enabled price were negative.
        long max = 0;
        for (ShopPriceService.PriceHistorySample sample : priceHistorySamples) {
            if (priceHistoryCanBuy) {
                max = Math.max(max, sample.buyPrice());
            }
            if (priceHistoryCanSell) {
                max = Math.max(max, sample.sellPrice());
            }
        }
        return max;
    }

    /**
     * An integer line step (Bresenham style). Each step moves x, y or both toward the target based
     * on the error term. Example: (0,0) to (3,1) plots (0,0), (1,0), (2,1), (3,1).
     */
    private void drawLine(class_332 graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            graphics.method_25294(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Only one tooltip is shown. The category button wins, then for each visible card the graph
     * badge, the BUY button, the SELL button and the card body; the first match returns.
     */
    private void renderTooltips(class_332 graphics, int mouseX, int mouseY) {
        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            tooltip(graphics, class_2561.method_43470("Open category picker"), mouseX, mouseY);
            return;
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
            ShopEntry entry = visible.entry();

            // The badge is checked before the card body because it lies inside the card.
            if (entry.isDynamic() && isIn(mouseX, mouseY, cardX + 76, cardY + 4, 12, 12)) {
                tooltip(graphics, class_2561.method_43470("View dynamic price history"), mouseX, mouseY);
                return;
            }
            if (isIn(mouseX, mouseY, cardX + 5, cardY + 34, 39, 12)) {
                tooltip(graphics, class_2561.method_43470(getBuyStatus(entry)), mouseX, mouseY);
                return;
            }
            if (isIn(mouseX, mouseY, cardX + 48, cardY + 34, 39, 12)) {
                tooltip(graphics, class_2561.method_43470(getSellStatus(entry)), mouseX, mouseY);
                return;
            }
            if (isIn(mouseX, mouseY, cardX, cardY, CARD_WIDTH, CARD_HEIGHT)) {
                List<class_2561> tooltip = new ArrayList<>();
                tooltip.add(class_2561.method_43470(entry.getDisplayName()).method_27692(class_124.field_1065));
                tooltip.add(class_2561.method_43470("Category: " + visible.category().getName())
                        .method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("You own: " + entry.getOwnedCount())
                        .method_27692(class_124.field_1080));
                // The tooltips use moneyExact, while the cards use money, which applies the
                // snapshot's money style.
                tooltip.add(class_2561.method_43470("Buy " + entry.getQuantity() + " for " + moneyExact((long) entry.getBuyPrice()))
                        .method_27692(canBuy(entry) ? class_124.field_1060 : class_124.field_1061));
                tooltip.add(class_2561.method_43470("Sell " + entry.getQuantity() + " for " + moneyExact((long) entry.getSellPrice()))
                        .method_27692(canSell(entry) ? class_124.field_1060 : class_124.field_1061));
                componentTooltip(graphics, tooltip, mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // While the quantity modal is open, every click is consumed; only the left button is acted
        // on.
        if (quantityMode != QuantityMode.NONE) {
            if (button == 0) {
                return handleQuantityModalClick(mouseX, mouseY);
            }
            return true;
        }

        if (button != 0) {
            // Non-left buttons are consumed by any open overlay and otherwise passed to the parent
            // handler.
            return priceHistoryOpen || categoryPickerOpen || super.handleMouseClicked(mouseX, mouseY, button);
        }

        // Only the close button does anything in the history view; all other clicks, inside or
        // outside the modal, are consumed.
        if (priceHistoryOpen) {
            int modalW = 260;
            int modalH = 166;
            int modalX = (field_22789 - modalW) / 2;
            int modalY = (field_22790 - modalH) / 2;
            if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
                closePriceHistory();
            }
            return true;
        }

        if (categoryPickerOpen) {
            // The picker geometry is recomputed exactly as in renderCategoryPickerOverlay so the
            // close-button hit area matches what was drawn.
            clampCategoryPickerScroll();
            int columns = getCategoryPickerColumns();
            int rows = getCategoryPickerVisibleRows(columns);
            int modalW = getCategoryPickerWidth(columns);
            int modalH = getCategoryPickerHeight(rows);
            int modalX = (field_22789 - modalW) / 2;
            int modalY = Math.max(8, (field_22790 - modalH) / 2);
            if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
                closeCategoryPicker();
                return true;
            }

            // Picking an option converts it back to a category index (option - 1) and closes the
            // picker.
            int optionIndex = getCategoryPickerOptionAt(mouseX, mouseY);
            if (optionIndex >= 0) {
                selectCategory(optionIndex - 1);
                closeCategoryPicker();
                return true;
            }

            // A click outside the modal closes the picker; clicks on its padding or header are
            // consumed without effect.
            if (!isIn(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
                closeCategoryPicker();
            }
            return true;
        }

        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            openCategoryPicker();
            return true;
        }

        // Checked before the cards because the track lies to the right of the fourth column.
        if (scroller.handleTrackClick(mouseX, mouseY,
                scrollTrackX, scrollTrackY, 5, scrollTrackH,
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
            ShopEntry entry = visible.entry();

            if (entry.isDynamic() && isIn(mouseX, mouseY, cardX + 76, cardY + 4, 12, 12)) {
                openPriceHistory(visible);
                return true;
            }
            // The button hit test includes canBuy, so a click on a disabled button falls through
            // to the later checks and finally to the parent handler.
            if (isIn(mouseX, mouseY, cardX + 5, cardY + 34, 39, 12) && canBuy(entry)) {
                // Shift opens the bulk modal. A plain click sends one trade right away, with the
                // card's current price and a count of 1.
                if (isShiftDown()) {
                    openQuantityModal(visible, QuantityMode.BUY);
                } else {
                    actionSender.accept(new ShopPackets.ShopActionPayload(
                            "buy", visible.category().getId(), entry.effectiveEntryKey(),
                            (long) entry.getBuyPrice(), 1));
                }
                return true;
            }
            if (isIn(mouseX, mouseY, cardX + 48, cardY + 34, 39, 12) && canSell(entry)) {
                if (isShiftDown()) {
                    openQuantityModal(visible, QuantityMode.SELL);
                } else {
                    actionSender.accept(new ShopPackets.ShopActionPayload(
                            "sell", visible.category().getId(), entry.effectiveEntryKey(),
                            (long) entry.getSellPrice(), 1));
                }
                return true;
            }
        }

        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The quantity modal and the history view take scroll input without moving anything. The
        // picker and the grid move one row per event, with positive scrollY moving up.
        if (quantityMode != QuantityMode.NONE) {
            return true;
        }
        if (categoryPickerOpen) {
            if (scrollY > 0) {
                scrollCategoryPicker(-1);
            } else if (scrollY < 0) {
                scrollCategoryPicker(1);
            }
            return true;
        }
        if (priceHistoryOpen) {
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
    public boolean method_25421() {
        return false;
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // While the quantity modal is open, every key is consumed. Escape or the inventory key
        // close it, Enter or keypad Enter submit, and other keys go to the quantity field.
        if (quantityMode != QuantityMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeQuantityModal();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submitQuantityModal();
                return true;
            }
            if (isInventoryKey(keyCode, scanCode)) {
                closeQuantityModal();
                return true;
            }
            if (quantityField != null && !widgetKeyPressed(quantityField, keyCode, scanCode, modifiers)) {
                // Keys stay with the quantity modal even when the field ignores them.
            }
            return true;
        }
        // In the history view, only Escape and the inventory key do anything; other keys fall
        // through to the checks below.
        if (priceHistoryOpen && (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode))) {
            closePriceHistory();
            return true;
        }
        // In the picker, every key is consumed, so typing cannot reach the search field behind it.
        if (categoryPickerOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode)) {
                closeCategoryPicker();
            }
            return true;
        }
        // The inventory key closes the screen only while the search field's method_25370 returns
        // false, so that key's letter can still be typed into the search.
        if (isInventoryKey(keyCode, scanCode) && !searchField.method_25370()) {
            method_25419();
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        if (quantityMode != QuantityMode.NONE) {
            // Characters go only to the quantity field while the modal is open, so the search text
            // stays unchanged.
            if (quantityField != null && !widgetCharTyped(quantityField, codePoint, modifiers)) {
                // Ignore non-printable or rejected characters.
            }
            return true;
        }
        // The picker consumes characters; otherwise the parent handler gets them.
        return categoryPickerOpen || super.handleCharTyped(codePoint, modifiers);
    }

    public void updatePriceHistory(ShopPackets.PriceHistoryResponsePayload payload) {
        // Responses are dropped unless the history view is still open on the same category id and
        // entry key, so late replies for a closed or different entry are ignored.
        if (!priceHistoryOpen
                || !priceHistoryCategoryId.equals(payload.categoryId())
                || !priceHistoryEntryKey.equals(payload.entryId())) {
            return;
        }

        priceHistoryLoading = false;
        priceHistoryCanBuy = payload.canBuy();
        priceHistoryCanSell = payload.canSell();
        priceHistoryCurrentBuyPrice = payload.currentBuyPrice();
        priceHistoryCurrentSellPrice = payload.currentSellPrice();
        // The samples are copied into a new list before being stored.
        priceHistorySamples = new ArrayList<>(payload.samples());
    }

    /**
     * The entry's flags and current prices are copied so the header has values before the reply
     * comes. Samples are cleared and loading is set, and the request goes out with the same keys
     * updatePriceHistory will match.
     */
    private void openPriceHistory(VisibleItem visible) {
        ShopEntry entry = visible.entry();
        priceHistoryOpen = true;
        priceHistoryLoading = true;
        priceHistoryCategoryId = visible.category().getId();
        priceHistoryEntryKey = entry.effectiveEntryKey();
        priceHistoryTitle = entry.getDisplayName();
        priceHistoryCanBuy = entry.isCanBuy();
        priceHistoryCanSell = entry.isCanSell();
        priceHistoryCurrentBuyPrice = (long) entry.getBuyPrice();
        priceHistoryCurrentSellPrice = (long) entry.getSellPrice();
        priceHistorySamples = List.of();
        priceHistoryRequestSender.accept(new ShopPackets.PriceHistoryRequestPayload(
                priceHistoryCategoryId, priceHistoryEntryKey));
    }

    /**
     * The request keys are left in place; priceHistoryOpen being false is enough to make
     * updatePriceHistory ignore later replies.
     */
    private void closePriceHistory() {
        priceHistoryOpen = false;
        priceHistoryLoading = false;
        priceHistorySamples = List.of();
    }

    /**
     * A new input field is built on each open, placed inside the 70x18 box drawn at modalX + 72,
     * modalY + 91, with the same modal position formula the renderer uses.
     */
    private void openQuantityModal(VisibleItem visible, QuantityMode mode) {
        quantityMode = mode;
        quantityModalItem = visible;
        quantityModalStatus = "";
        if (searchField != null) {
            searchField.method_25365(false);
        }

        int modalX = (field_22789 - QUANTITY_MODAL_WIDTH) / 2;
        int modalY = Math.max(8, (field_22790 - QUANTITY_MODAL_HEIGHT) / 2);
        quantityField = new class_342(field_22793, modalX + 78, modalY + 96, 58, 12,
                class_2561.method_43470("Trades"));
        quantityField.method_1858(false);
        quantityField.method_1868(-5691);
        quantityField.method_1860(-6516606);
        quantityField.method_1880(Integer.toString(MAX_BULK_TRADES).length());
        // The field accepts only digits (or nothing), so parseInt sees no sign or separators. Its
        // initial value is "1".
        quantityField.method_1890(value -> value.matches("\\d*"));
        quantityField.method_1852("1");
        quantityField.method_25365(true);
    }

    /**
     * Setting quantityField to null makes getQuantityTradeCount return 0 and stops key and
     * character forwarding.
     */
    private void closeQuantityModal() {
        quantityMode = QuantityMode.NONE;
        quantityModalItem = null;
        quantityField = null;
        quantityModalStatus = "";
    }

    private boolean handleQuantityModalClick(double mouseX, double mouseY) {
        int modalX = (field_22789 - QUANTITY_MODAL_WIDTH) / 2;
        int modalY = Math.max(8, (field_22790 - QUANTITY_MODAL_HEIGHT) / 2);
        // The close button and Cancel both discard the modal without sending anything.
        if (isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14)
                || isIn(mouseX, mouseY, modalX + 20, modalY + QUANTITY_MODAL_HEIGHT - 26, 64, 16)) {
            closeQuantityModal();
            return true;
        }

        // A click on the input box is handed to the field; a click anywhere else in the modal or
        // outside it only passes false to the field via method_25365.
        if (isIn(mouseX, mouseY, modalX + 72, modalY + 91, 70, 18)) {
            if (quantityField != null) {
                quantityField.method_25365(true);
                clickWidget(quantityField, mouseX, mouseY, 0);
            }
            return true;
        }

        if (isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 90, modalY + QUANTITY_MODAL_HEIGHT - 26, 70, 16)) {
            submitQuantityModal();
            return true;
        }

        if (quantityField != null) {
            quantityField.method_25365(false);
        }
        return true;
    }

    /**
     * On failure the reason is shown in the status line and the modal stays open. On success a
     * single payload carries the unit price and the trade count, and the modal closes.
     */
    private void submitQuantityModal() {
        if (!canSubmitQuantity()) {
            quantityModalStatus = getQuantitySubmitError();
            return;
        }

        VisibleItem visible = quantityModalItem;
        ShopEntry entry = visible.entry();
        int tradeCount = getQuantityTradeCount();
        String action = quantityMode == QuantityMode.BUY ? "buy" : "sell";
        actionSender.accept(new ShopPackets.ShopActionPayload(
                action, visible.category().getId(), entry.effectiveEntryKey(),
                getQuantityUnitPrice(entry), tradeCount));
        closeQuantityModal();
    }

    /**
     * The checks run in order: a trade count from 1 to 10000, a total item count that fits in an
     * int, then enough owned items to sell or enough balance to buy. Example: 3 trades of 16 means
     * 48 items; buying at 25 each needs a balance of at least 75.
     */
    private boolean canSubmitQuantity() {
        if (quantityModalItem == null) {
            return false;
        }
        ShopEntry entry = quantityModalItem.entry();
        int tradeCount = getQuantityTradeCount();
        if (tradeCount <= 0 || tradeCount > MAX_BULK_TRADES) {
            return false;
        }

        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        // Example: a per-trade quantity of 300000 times 10000 trades is 3,000,000,000, which is
        // above Integer.MAX_VALUE and is rejected.
        if (totalItems == null || totalItems > Integer.MAX_VALUE) {
            return false;
        }

        if (quantityMode == QuantityMode.SELL) {
            return totalItems <= entry.getOwnedCount();
        }

        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        return estimatedTotal != null && estimatedTotal <= snapshot.getPlayerBalance();
    }

    /**
     * Mirrors canSubmitQuantity's checks in the same order so the message names the first one that
     * failed. Reaching the end means a buy the balance cannot cover.
     */
    private String getQuantitySubmitError() {
        if (quantityModalItem == null) {
            return "No item selected.";
        }
        ShopEntry entry = quantityModalItem.entry();
        int tradeCount = getQuantityTradeCount();
        if (tradeCount <= 0 || tradeCount > MAX_BULK_TRADES) {
            return "Enter 1-" + MAX_BULK_TRADES + " trades.";
        }
        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        if (totalItems == null || totalItems > Integer.MAX_VALUE) {
            return "That quantity is too large.";
        }
        if (quantityMode == QuantityMode.SELL && totalItems > entry.getOwnedCount()) {
            return "You only own " + entry.getOwnedCount() + " item(s).";
        }
        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        if (estimatedTotal == null) {
            return "That total is too large.";
        }
        return "Need about " + money(estimatedTotal.longValue()) + ".";
    }

    /**
     * Example text: "3 x 16 = 48 item(s)". Empty or zero input shows the prompt instead.
     */
    private String getQuantitySummaryText(ShopEntry entry) {
        int tradeCount = getQuantityTradeCount();
        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        if (tradeCount <= 0 || totalItems == null) {
            return "Enter how many shop trades to make.";
        }
        return tradeCount + " x " + entry.getQuantity() + " = " + totalItems + " item(s)";
    }

    private String getQuantityEstimatedTotalText(ShopEntry entry) {
        int tradeCount = getQuantityTradeCount();
        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        if (tradeCount <= 0 || estimatedTotal == null) {
            return "Too large";
        }
        String total = money(estimatedTotal.longValue());
        // The estimate multiplies a single current price. For dynamic entries with more than one
        // trade the result is marked as based on the current price.
        if (entry.isDynamic() && tradeCount > 1) {
            return total + " at current price";
        }
        return total;
    }

    private String getQuantityNote(ShopEntry entry) {
        if (!quantityModalStatus.isEmpty()) {
            return quantityModalStatus;
        }
        if (entry.isDynamic() && getQuantityTradeCount() > 1) {
            return "Dynamic price steps after each trade on the server.";
        }
        return "";
    }

    private long getQuantityUnitPrice(ShopEntry entry) {
        return quantityMode == QuantityMode.BUY ? (long) entry.getBuyPrice() : (long) entry.getSellPrice();
    }

    /**
     * Returns 0 for a non-positive count and null when the long product overflows, so callers can
     * tell "too large" from "none".
     */
    private Long getQuantityTotalItems(ShopEntry entry, int tradeCount) {
        if (tradeCount <= 0) {
            return 0L;
        }
        try {
            return Math.multiplyExact((long) tradeCount, (long) entry.getQuantity());
        } catch (ArithmeticException ex) {
            return null;
        }
    }

    /**
     * Unit price times trade count, with the same 0 and null conventions as getQuantityTotalItems.
     */
    private Long getQuantityEstimatedTotal(ShopEntry entry, int tradeCount) {
        if (tradeCount <= 0) {
            return 0L;
        }
        try {
            return Math.multiplyExact(getQuantityUnitPrice(entry), (long) tradeCount);
        } catch (ArithmeticException ex) {
            return null;
        }
    }

    /**
     * Returns 0 when the modal is closed or the text is empty or unparsable, and every caller
     * treats 0 as invalid.
     */
    private int getQuantityTradeCount() {
        if (quantityField == null) {
            return 0;
        }
        return parseInt(quantityField.method_1882(), 0);
    }

    /**
     * Only one trade's price is compared with the balance; bulk buys are checked separately in
     * canSubmitQuantity.
     */
    private boolean canBuy(ShopEntry entry) {
        return entry.isCanBuy() && snapshot.getPlayerBalance() >= (long) entry.getBuyPrice();
    }

    /**
     * Requires at least one trade's quantity owned; for example, quantity 16 with 10 owned means
     * selling is unavailable.
     */
    private boolean canSell(ShopEntry entry) {
        return entry.isCanSell() && entry.getOwnedCount() >= entry.getQuantity();
    }

    /**
     * The tooltip text follows the same checks as canBuy, so the message explains why the button
     * is disabled.
     */
    private String getBuyStatus(ShopEntry entry) {
        if (!entry.isCanBuy()) {
            return "Buying disabled";
        }
        long price = (long) entry.getBuyPrice();
        if (snapshot.getPlayerBalance() < price) {
            return "Need " + money(price) + " to buy";
        }
        return "Buy for " + money(entry.getBuyPrice()) + " (Shift for quantity)";
    }

    private String getSellStatus(ShopEntry entry) {
        if (!entry.isCanSell()) {
            return "Selling disabled";
        }
        if (entry.getOwnedCount() < entry.getQuantity()) {
            return "Need " + entry.getQuantity() + ", have " + entry.getOwnedCount();
        }
        return "Sell for " + money(entry.getSellPrice()) + " (Shift for quantity)";
    }

    private void scrollCategoryPicker(int rows) {
        categoryPickerFirstRow += rows;
        clampCategoryPickerScroll();
    }

    /**
     * Moves the picker just enough to show the selected option. Example: category 10 is option 11,
     * which with 3 columns is row 3; with 2 visible rows starting at 0, firstRow becomes 3 - 2 + 1
     * = 2.
     */
    private void scrollCategoryPickerToSelection() {
        int columns = getCategoryPickerColumns();
        int selectedOptionIndex = selectedCategoryIndex + 1;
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
        return categories.size() + 1;
    }

    private int getCategoryPickerColumns() {
        int optionCount = getCategoryPickerOptionCount();
        // At most 3 columns, and fewer when the width cannot fit them with 16 px margins. Example:
        // field_22789 854 gives (854 - 32 + 5) / 131 = 6, capped at 3. The final min stops one
        // category plus All from spreading over 3 columns.
        int maxColumns = Math.max(1, Math.min(3,
                (field_22789 - 32 + CATEGORY_PICKER_OPTION_GAP)
                        / (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP)));
        return Math.min(maxColumns, optionCount);
    }

    private int getCategoryPickerRows(int columns) {
        // Ceiling of options over columns; 8 options in 3 columns make 3 rows.
        return (int) Math.ceil((double) getCategoryPickerOptionCount() / columns);
    }

    private int getCategoryPickerVisibleRows(int columns) {
        int totalRows = getCategoryPickerRows(columns);
        // The height left after 16 px of margin, the header and the padding. Example: field_22790
        // 300 leaves 240, and (240 + 5) / 25 = 9 rows fit, capped by the 5-row maximum and by the
        // total row count.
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

    /**
     * The width grows by the scrollbar gap and width only when scrolling is needed. Example: 3
     * columns give 24 + 378 + 10 = 412, or 423 with a scrollbar.
     */
    private int getCategoryPickerWidth(int columns) {
        return CATEGORY_PICKER_PADDING * 2
                + columns * CATEGORY_PICKER_OPTION_WIDTH
                + Math.max(0, columns - 1) * CATEGORY_PICKER_OPTION_GAP
                + (isCategoryPickerScrollable(columns)
                ? CATEGORY_PICKER_SCROLLBAR_GAP + CATEGORY_PICKER_SCROLLBAR_WIDTH : 0);
    }

    /**
     * Example: 5 rows give 32 + 100 + 20 + 12 = 164.
     */
    private int getCategoryPickerHeight(int rows) {
        return CATEGORY_PICKER_HEADER_HEIGHT
                + rows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, rows - 1) * CATEGORY_PICKER_OPTION_GAP
                + CATEGORY_PICKER_PADDING;
    }

    /**
     * Uses the same layout as renderCategoryPickerOverlay and returns the option index under the
     * mouse, or -1. Callers subtract 1 to get a category index.
     */
    private int getCategoryPickerOptionAt(double mouseX, double mouseY) {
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
        return -1;
    }

    /**
     * This overload and the double one below format with the snapshot's money style and prefix its
     * currency symbol.
     */
    private String money(long amount) {
        return snapshot.getCurrencySymbol()
                + MoneyFormat.display(amount, snapshot.getMoneyStyle());
    }

    private String money(double price) {
        return snapshot.getCurrencySymbol()
                + MoneyFormat.display(price, snapshot.getMoneyStyle());
    }

    /**
     * Unstyled exact formatting, used where the full amount matters: chart and card tooltips.
     */
    private String moneyExact(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.exact(amount);
    }

    /**
     * Parses as a long so values past the int range fall back instead of wrapping. Blank text, or
     * text Long.parseLong rejects, also returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            long parsed = Long.parseLong(value.trim());
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) {
                return fallback;
            }
            return (int) parsed;
        } catch (Exception ex) {
            return fallback;
        }
    }

    private enum QuantityMode {
        NONE,
        BUY,
        SELL
    }

    /**
     * Keeps each entry paired with the category it was listed under, because payloads, the history
     * request and tooltips need that category's id or name.
     */
    private record VisibleItem(ShopCategory category, ShopEntry entry) {
    }
}
