/*
 * Client screen for a player market that shows listings from a server-sent MarketSnapshot in four
 * tabs: browsing, the player's active listings, creating a listing from inventory, and returned
 * items. Clicks become request payloads handed to the four Consumer senders. The screen never
 * changes a listing itself: it sends a request, shows a pending status, and waits for
 * updateSnapshot, handleBuyResult or handleActionResult to bring the server's answer. Layout
 * coordinates are computed in method_25426 and shared by rendering, tooltips and click hit tests,
 * so all three must agree on every rectangle. While a confirmation dialog is open, it alone is
 * drawn and it captures all clicks and keys.
 */
package com.elrezo.economy.client.market;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.market.MarketListingSnapshot;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.market.MarketSnapshot;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;

/**
 * Drawing and hit-test helpers called here without a definition (drawBox, drawButton, drawTab's
 * drawBox, isIn, tooltip, itemTooltip, clickWidget, widgetKeyPressed, widgetCharTyped) come from
 * EconomyScreen, and the handle* overrides are reached through it.
 */
public class MarketScreen extends EconomyScreen {
    /**
     * The panel width is fixed, while its height shrinks to fit short windows. The vertical stride
     * of one listing row is ROW_HEIGHT + ROW_GAP = 26 pixels.
     */
    private static final int PANEL_WIDTH = 424;
    private static final int IDEAL_PANEL_HEIGHT = 272;
    private static final int ROW_HEIGHT = 23;
    private static final int ROW_GAP = 3;
    /**
     * Uses the system default zone, so the "Listed:" times in the My Listings tab appear in the
     * player's local time.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * Replaced by updateSnapshot. It supplies the player balance, listing limits, currency symbol,
     * money style and expiration days that every render and validity check reads.
     */
    private MarketSnapshot snapshot;
    /**
     * Each sender sends one kind of request. The screen only builds payloads and passes them on;
     * the results come back through the public handle and update methods.
     */
    private final Consumer<MarketPackets.MarketBuyRequestPayload> buySender;
    private final Consumer<MarketPackets.OpenMarketRequestPayload> refreshSender;
    private final Consumer<MarketPackets.CreateMarketListingRequestPayload> createSender;
    private final Consumer<MarketPackets.MarketManageListingRequestPayload> manageSender;

    /**
     * A mutable copy of the snapshot's listings. filteredListings is derived from it by
     * rebuildRows and is cleared and refilled on every rebuild, so it must not be edited anywhere
     * else.
     */
    private List<MarketListingSnapshot> listings;
    private final List<MarketListingSnapshot> filteredListings = new ArrayList<>();

    /**
     * Zero-based page index. rebuildRows clamps it into [0, pageCount - 1]. Tab changes and search
     * edits reset it to 0.
     */
    private int currentPage;
    /**
     * Kept lower-cased and trimmed by onSearchChanged, so matchesSearch can compare it directly
     * against lower-cased listing text.
     */
    private String searchText = "";

    /**
     * The search and create fields are rebuilt on every layout pass. repriceField exists only
     * while the reprice modal is open and is null otherwise, which is why its users check for
     * null.
     */
    private class_342 searchField;
    private class_342 createQuantityField;
    private class_342 createPriceField;
    private class_342 repriceField;

    /**
     * activeTab chooses which listings rebuildRows keeps and which row buttons appear. A modal
     * other than NONE replaces the whole panel.
     */
    private Tab activeTab = Tab.BROWSE;
    private Modal modal = Modal.NONE;

    /**
     * Panel origin and height, set in method_25426 from the current screen size.
     */
    private int leftPos;
    private int topPos;
    private int panelH;

    /**
     * How many listing rows fit between the search bar and the status line. It is never below 2.
     */
    private int rowsPerPage;

    /**
     * These positions are written only by method_25426. Rendering and click handling both read
     * them, so moving an element means changing only its value here.
     */
    private int statusY;
    private int browseTabX;
    private int myTabX;
    private int createTabX;
    private int returnedTabX;
    private int tabY;

    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;

    private int moneyX;
    private int moneyY;
    private int moneyW;

    private int rowX;
    private int rowY;
    private int rowW;

    private int prevX;
    private int nextX;
    private int refreshX;
    private int bottomY;

    private int inventoryX;
    private int inventoryY;
    private int createQuantityBoxX;
    private int createQuantityBoxY;
    private int createPriceBoxX;
    private int createPriceBoxY;
    private int createSubmitX;
    private int createSubmitY;
    private int createRefreshX;

    /**
     * Index into the player's main inventory list, or -1 when nothing is selected.
     * getClientInventoryStack turns -1 into an empty stack, so the create checks treat it as "no
     * item".
     */
    private int selectedInventorySlot = -1;

    /**
     * Each holds the listing that the matching modal works on. revalidateOpenModal swaps in the
     * fresh copy from each new snapshot, and closeModal nulls them all.
     */
    private MarketListingSnapshot pendingPurchase;
    private MarketListingSnapshot pendingCancel;
    private MarketListingSnapshot pendingReprice;
    private MarketListingSnapshot detailsListing;

    /**
     * Text and ARGB colour of the line under the rows. statusTicks counts down in method_25393 and
     * empties the message when it reaches zero.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFCC42;
    /**
     * Set by refreshMarket and cleared by the next updateSnapshot, so "Market refreshed." appears
     * only for a refresh the player asked for.
     */
    private boolean refreshing;
    private int statusTicks;

    /**
     * Copies the snapshot's listings into a fresh list, so rebuilding filters never touches the
     * snapshot's own collection.
     */
    public MarketScreen(MarketSnapshot snapshot,
                        Consumer<MarketPackets.MarketBuyRequestPayload> buySender,
                        Consumer<MarketPackets.OpenMarketRequestPayload> refreshSender,
                        Consumer<MarketPackets.CreateMarketListingRequestPayload> createSender,
                        Consumer<MarketPackets.MarketManageListingRequestPayload> manageSender) {
        super(class_2561.method_43471("screen.migueleconomy.market"));
        this.snapshot = snapshot;
        this.buySender = buySender;
        this.refreshSender = refreshSender;
        this.createSender = createSender;
        this.manageSender = manageSender;
        this.listings = new ArrayList<>(snapshot.getListings());
    }

    /**
     * Lays out the screen for the current size: the panel is centred and every element is placed
     * relative to leftPos and topPos. For a 900x400 window, leftPos is (900 - 424) / 2 = 238,
     * panelH is min(272, 392) = 272, and topPos is (400 - 272) / 2 = 64.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        leftPos = (field_22789 - PANEL_WIDTH) / 2;
        // Keeps a 4-pixel margin above and below on windows shorter than 280 pixels.
        panelH = Math.min(IDEAL_PANEL_HEIGHT, field_22790 - 8);
        topPos = (field_22790 - panelH) / 2;

        tabY = topPos + 28;
        browseTabX = leftPos + 14;
        // Tabs sit side by side: Browse is 70 wide, My Listings 86, Create 68 and Returned 84. The
        // offsets below are each previous tab's width plus a 4-pixel gap.
        myTabX = browseTabX + 74;
        createTabX = myTabX + 90;
        returnedTabX = createTabX + 72;

        searchX = leftPos + 14;
        searchY = topPos + 53;
        searchW = 248;
        searchH = 20;
        moneyX = leftPos + PANEL_WIDTH - 106;
        moneyY = searchY;
        moneyW = 92;

        rowX = leftPos + 14;
        rowY = topPos + 76;
        rowW = PANEL_WIDTH - 28;

        statusY = topPos + panelH - 38;
        // Usable height is statusY - 4 - rowY, plus one ROW_GAP because the last row needs no gap
        // after it, divided by the 26-pixel stride. This simplifies to (panelH - 115) / 26: panelH
        // 272 gives 157 / 26 = 6 rows, panelH 192 gives 77 / 26 = 2. Anything shorter is raised to
        // the minimum of 2.
        rowsPerPage = Math.max(2, (statusY - 4 - rowY + ROW_GAP) / (ROW_HEIGHT + ROW_GAP));

        bottomY = topPos + panelH - 24;
        prevX = leftPos + 108;
        nextX = leftPos + 250;
        refreshX = leftPos + PANEL_WIDTH - 78;

        inventoryX = leftPos + 22;
        inventoryY = topPos + 78;
        createQuantityBoxX = leftPos + 318;
        createQuantityBoxY = topPos + 116;
        createPriceBoxX = leftPos + 318;
        createPriceBoxY = topPos + 140;
        createSubmitX = leftPos + PANEL_WIDTH - 108;
        createSubmitY = bottomY;
        createRefreshX = leftPos + 14;

        // The search field is recreated on every layout pass and given searchText again, so the
        // player's filter survives a window resize.
        searchField = new class_342(field_22793, searchX + 8, searchY + 6, searchW - 16, 12,
                class_2561.method_43471("screen.migueleconomy.search"));
        searchField.method_1858(false);
        searchField.method_1868(0xFFFFE9C5);
        searchField.method_1860(0xFF9C9082);
        searchField.method_1880(50);
        searchField.method_1852(searchText);
        searchField.method_1863(this::onSearchChanged);

        // The create fields are rebuilt here too, so a resize resets both quantity and price to
        // "1".
        createQuantityField = createNumericField(createQuantityBoxX + 7, createQuantityBoxY + 5, 52, 10);
        createQuantityField.method_1852("1");
        createPriceField = createMoneyField(createPriceBoxX + 7, createPriceBoxY + 5, 52);
        createPriceField.method_1852("1");

        // rowsPerPage may have changed with the new size, so the filter is rerun and the page
        // index clamped again.
        rebuildRows();
    }

    /**
     * Builds an unbordered text field that accepts only digits. The filter "\d*" also accepts the
     * empty string, so the player can clear the box; parseInt then reads it as 0.
     */
    private class_342 createNumericField(int x, int y, int width, int maxLength) {
        class_342 field = new class_342(field_22793, x, y, width, 12, class_2561.method_43470("Number"));
        field.method_1858(false);
        field.method_1868(0xFFFFE9C5);
        field.method_1860(0xFF9C9082);
        field.method_1880(maxLength);
        field.method_1890(value -> value.matches("\\d*"));
        return field;
    }

    /**
     * Same look as the numeric field, but input is limited to 26 characters and filtered by
     * MoneyFormat.FIELD_FILTER. The value is read back through parseMoney.
     */
    private class_342 createMoneyField(int x, int y, int width) {
        class_342 field = new class_342(field_22793, x, y, width, 12, class_2561.method_43470("Amount"));
        field.method_1858(false);
        field.method_1868(0xFFFFE9C5);
        field.method_1860(0xFF9C9082);
        field.method_1880(26);
        field.method_1890(MoneyFormat.FIELD_FILTER);
        return field;
    }

    /**
     * Called with each new snapshot from the server. It replaces the listing copy, closes out a
     * pending refresh, then re-checks any open modal and refilters the rows.
     */
    public void updateSnapshot(MarketSnapshot snapshot) {
        this.snapshot = snapshot;
        this.listings = new ArrayList<>(snapshot.getListings());
        if (refreshing) {
            refreshing = false;
            setStatus("Market refreshed.", 0xFF6FE06A);
        }
        // Runs after the "refreshed" status, so if the open modal's listing has vanished, its
        // warning replaces that message rather than being overwritten by it.
        revalidateOpenModal();
        rebuildRows();
    }

    /**
     * Swaps each pending listing for the copy with the same id in the new snapshot, so an open
     * dialog shows current data such as a changed price. If a modal is open and none of its
     * listings survive, the dialog is closed and the player is told to retry.
     */
    private void revalidateOpenModal() {
        pendingPurchase = resolveListing(pendingPurchase);
        pendingCancel = resolveListing(pendingCancel);
        pendingReprice = resolveListing(pendingReprice);

        if (modal != Modal.NONE
                && pendingPurchase == null
                && pendingCancel == null
                && pendingReprice == null) {
            closeModal();
            setStatus("That listing changed; please try again.", 0xFFFF7B63);
        }
    }

    /**
     * Looks the pending listing up by id alone, because the snapshot objects are replaced on every
     * update. Returns null for a null input or when no listing with that id remains.
     */
    private MarketListingSnapshot resolveListing(MarketListingSnapshot pending) {
        if (pending == null) {
            return null;
        }

        for (MarketListingSnapshot listing : listings) {
            if (listing.getId().equals(pending.getId())) {
                return listing;
            }
        }
        return null;
    }

    /**
     * On success every modal state is cleared. On failure the buy dialog is dismissed as well.
     * Either way the server's message is shown in green or red.
     */
    public void handleBuyResult(MarketPackets.MarketBuyResultPayload payload) {
        if (payload.success()) {
            closeModal();
        } else {
            pendingPurchase = null;
            modal = Modal.NONE;
        }
        setStatus(payload.message(), payload.success() ? 0xFF6FE06A : 0xFFFF7B63);
    }

    /**
     * A successful cancel, reprice, reclaim or create closes any open dialog. A create on the
     * Create tab also clears the slot selection and field focus and switches to My Listings, where
     * the new listing will show after the next snapshot.
     */
    public void handleActionResult(MarketPackets.MarketActionResultPayload payload) {
        if (payload.success()) {
            if (modal != Modal.NONE) {
                closeModal();
            }
            if (activeTab == Tab.CREATE) {
                selectedInventorySlot = -1;
                clearFieldFocus();
                setActiveTab(Tab.MY);
            }
        }

        setStatus(payload.message(), payload.success() ? 0xFF6FE06A : 0xFFFF7B63);
    }

    /**
     * Stores the normalised query and goes back to page 0, because the old page may not exist in
     * the narrower result.
     */
    private void onSearchChanged(String value) {
        searchText = value.toLowerCase(Locale.ROOT).trim();
        currentPage = 0;
        rebuildRows();
    }

    /**
     * Rebuilds filteredListings for the active tab and search text. The Create tab shows no
     * listings, so it just empties the list.
     */
    private void rebuildRows() {
        filteredListings.clear();

        if (activeTab == Tab.CREATE) {
            currentPage = 0;
            return;
        }

        UUID playerId = getCurrentPlayerId();
        for (MarketListingSnapshot listing : listings) {
            // Browse keeps every active listing. My keeps active listings whose seller UUID is the
            // player's. Returned keeps the player's listings that are returned. Without a player
            // id, My and Returned stay empty.
            boolean relevant = activeTab == Tab.BROWSE
                    ? listing.isActive()
                    : activeTab == Tab.MY
                    ? playerId != null && playerId.equals(listing.getSellerUuid()) && listing.isActive()
                    : activeTab == Tab.RETURNED && playerId != null
                    && playerId.equals(listing.getSellerUuid()) && listing.isReturned();
            if (!relevant || !matchesSearch(listing)) {
                continue;
            }
            filteredListings.add(listing);
        }

        // Clamps the page after the list shrinks. For example, with 6 rows per page and page index
        // 2 selected, a search that leaves 5 listings gives pageCount 1, so currentPage becomes 0.
        int pageCount = getPageCount();
        if (currentPage >= pageCount) {
            currentPage = Math.max(0, pageCount - 1);
        }
    }

    /**
     * Case-insensitive substring match over item name, item id, seller name and status name. An
     * empty query matches everything. For example, "ston" matches an item named "Stone".
     */
    private boolean matchesSearch(MarketListingSnapshot listing) {
        if (searchText.isEmpty()) {
            return true;
        }

        return listing.getItemName().toLowerCase(Locale.ROOT).contains(searchText)
                || listing.getItemId().toLowerCase(Locale.ROOT).contains(searchText)
                || listing.getSellerName().toLowerCase(Locale.ROOT).contains(searchText)
                || listing.getStatusDisplayName().toLowerCase(Locale.ROOT).contains(searchText);
    }

    /**
     * Draws the background first. An open modal then replaces the panel completely, the Create tab
     * replaces the listing rows, and the status line is drawn in every case. Tooltips come last so
     * they cover everything else.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(g, mouseX, mouseY, partialTick);

        if (modal != Modal.NONE) {
            renderModal(g, mouseX, mouseY, partialTick);
            renderStatus(g);
            return;
        }

        renderPanel(g);
        renderTabs(g, mouseX, mouseY);

        if (activeTab == Tab.CREATE) {
            renderCreateTab(g, mouseX, mouseY, partialTick);
            renderStatus(g);
            renderCreateTooltips(g, mouseX, mouseY);
            return;
        }

        renderTopBar(g, mouseX, mouseY, partialTick);
        renderRows(g, mouseX, mouseY);
        renderBottomBar(g, mouseX, mouseY);
        renderStatus(g);
        renderListingTooltips(g, mouseX, mouseY);
    }

    /**
     * Passes the panel rectangle, the title line's y position and the title to the superclass's
     * renderPanel.
     */
    private void renderPanel(class_332 g) {
        renderPanel(g, leftPos, topPos, PANEL_WIDTH, panelH, topPos + 12, "Market");
    }

    /**
     * Each tab is drawn selected when it is the active tab and hovered when the mouse is inside
     * its 18-pixel-high rectangle. The same rectangles are tested in handleTabClick.
     */
    private void renderTabs(class_332 g, int mouseX, int mouseY) {
        drawTab(g, browseTabX, tabY, 70, "Browse", activeTab == Tab.BROWSE, isIn(mouseX, mouseY, browseTabX, tabY, 70, 18));
        drawTab(g, myTabX, tabY, 86, "My Listings", activeTab == Tab.MY, isIn(mouseX, mouseY, myTabX, tabY, 86, 18));
        drawTab(g, createTabX, tabY, 68, "Create", activeTab == Tab.CREATE, isIn(mouseX, mouseY, createTabX, tabY, 68, 18));
        drawTab(g, returnedTabX, tabY, 84, "Returned", activeTab == Tab.RETURNED, isIn(mouseX, mouseY, returnedTabX, tabY, 84, 18));
    }

    /**
     * Draws the search box and the player's balance box side by side.
     */
    private void renderTopBar(class_332 g, int mouseX, int mouseY, float partialTick) {
        drawBox(g, searchX, searchY, searchW, searchH, 0xF0482C15, 0xFFD6B37A);
        searchField.method_25394(g, mouseX, mouseY, partialTick);
        // The placeholder shows only while the field is empty and not focused, so it never
        // overlaps what the player types.
        if (searchField.method_1882().isEmpty() && !searchField.method_25370()) {
            g.method_51433(field_22793, "Search item, seller, status...", searchX + 8, searchY + 6, 0xFF8D765D, false);
        }

        drawBox(g, moneyX, moneyY, moneyW, searchH, 0xFF4D351A, 0xFFD9B45C);
        g.method_51433(field_22793, truncate(format(snapshot.getPlayerBalance()), moneyW - 10), moneyX + 5, moneyY + 6, 0xFFFFCC42, true);
    }

    /**
     * With nothing to show, a centred title and subtitle chosen by tab are drawn instead.
     * Otherwise only the slice of the current page is drawn.
     */
    private void renderRows(class_332 g, int mouseX, int mouseY) {
        if (filteredListings.isEmpty()) {
            int centerX = leftPos + PANEL_WIDTH / 2;
            int centerY = topPos + 136;
            g.method_25300(field_22793, getEmptyTitle(), centerX, centerY, 0xFFFFCC42);
            g.method_25300(field_22793, getEmptySubtitle(), centerX, centerY + 12, 0xFFC9A77A);
            return;
        }

        // Page p covers indices [p * rowsPerPage, min(p * rowsPerPage + rowsPerPage, size)). With
        // 6 rows and 13 listings, page index 2 draws only index 12.
        int start = currentPage * rowsPerPage;
        int end = Math.min(start + rowsPerPage, filteredListings.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            renderRow(g, rowX, y, filteredListings.get(i), mouseX, mouseY);
        }
    }

    /**
     * Draws one row: item icon, name with quantity, then tab-specific text and buttons. Button
     * rectangles are relative to the right edge of the row and must match those in
     * handleListingRowClick and renderListingTooltips.
     */
    private void renderRow(class_332 g, int x, int y, MarketListingSnapshot listing, int mouseX, int mouseY) {
        boolean hovered = isIn(mouseX, mouseY, x, y, rowW, ROW_HEIGHT);
        drawBox(g, x, y, rowW, ROW_HEIGHT, hovered ? 0xFF674523 : 0xFF57361C, 0xFF8D6538);

        g.method_25294(x + 3, y + 3, x + 21, y + 21, 0xFF3A2312);
        class_1799 stack = listing.itemStackView();
        g.method_51427(stack, x + 4, y + 4);

        g.method_51433(field_22793, truncate(listing.getItemName() + " x" + listing.getQuantity(), 172), x + 26, y + 4,
                0xFFFFE9C5, true);

        // The BUY button is drawn disabled when canBuy fails, but it still accepts clicks, which
        // show the reason instead of opening the dialog.
        if (activeTab == Tab.BROWSE) {
            g.method_51433(field_22793, truncate("Seller: " + listing.getSellerName(), 150), x + 26, y + 15, 0xFFC9A77A,
                    false);
            g.method_51433(field_22793, format(listing.getPrice()), x + 260, y + 7, 0xFFFFCC42, true);

            int buyX = x + rowW - 44;
            drawButton(g, buyX, y + 6, 36, 12, "BUY", canBuy(listing), isIn(mouseX, mouseY, buyX, y + 6, 36, 12),
                    0xFF2E6E2C, 0xFF3D9538);
        } else if (activeTab == Tab.MY) {
            g.method_51433(field_22793, "Listed: " + TIME_FORMAT.format(Instant.ofEpochMilli(listing.getCreatedAtEpochMillis())),
                    x + 26, y + 15, 0xFFC9A77A, false);
            g.method_51433(field_22793, format(listing.getPrice()), x + 230, y + 7, 0xFFFFCC42, true);

            int repriceX = x + rowW - 96;
            int cancelX = x + rowW - 48;
            drawButton(g, repriceX, y + 6, 44, 12, "PRICE", true,
                    isIn(mouseX, mouseY, repriceX, y + 6, 44, 12), 0xFF5C4226, 0xFF7A5831);
            drawButton(g, cancelX, y + 6, 44, 12, "CANCEL", true,
                    isIn(mouseX, mouseY, cancelX, y + 6, 44, 12), 0xFF8A382A, 0xFFA94635);
        } else {
            // This is the Returned tab. The status turns red only when its display name is exactly
            // "Expired".
            g.method_51433(field_22793, "Status: " + listing.getStatusDisplayName(), x + 26, y + 15,
                    listing.getStatusDisplayName().equals("Expired") ? 0xFFFF7B63 : 0xFFC9A77A, false);
            g.method_51433(field_22793, format(listing.getPrice()), x + 228, y + 7, 0xFFFFCC42, true);

            int reclaimX = x + rowW - 62;
            drawButton(g, reclaimX, y + 6, 54, 12, "RECLAIM", true,
                    isIn(mouseX, mouseY, reclaimX, y + 6, 54, 12), 0xFF2E6E2C, 0xFF3D9538);
        }
    }

    /**
     * Prev and Next are enabled only when there is a page in that direction. The label always
     * reads at least "Page 1/1", because getPageCount never returns less than 1.
     */
    private void renderBottomBar(class_332 g, int mouseX, int mouseY) {
        int pageCount = getPageCount();
        boolean prevEnabled = currentPage > 0;
        boolean nextEnabled = currentPage < pageCount - 1;
        drawButton(g, prevX, bottomY, 56, 16, "< Prev", prevEnabled,
                isIn(mouseX, mouseY, prevX, bottomY, 56, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(g, nextX, bottomY, 56, 16, "Next >", nextEnabled,
                isIn(mouseX, mouseY, nextX, bottomY, 56, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(g, refreshX, bottomY, 64, 16, "Refresh", true,
                isIn(mouseX, mouseY, refreshX, bottomY, 64, 16), 0xFF5C4226, 0xFF7A5831);

        String page = "Page " + (currentPage + 1) + "/" + pageCount;
        g.method_25300(field_22793, page, leftPos + PANEL_WIDTH / 2, bottomY + 4, 0xFFC9A77A);
    }

    /**
     * Shows the inventory grid on the left, and on the right the selected stack, the quantity and
     * price boxes, the listing total and the player's and the market's listing counts against
     * their limits.
     */
    private void renderCreateTab(class_332 g, int mouseX, int mouseY, float partialTick) {
        g.method_51433(field_22793, "Inventory", inventoryX, inventoryY - 12, 0xFFFFCC42, false);
        renderInventoryGrid(g, mouseX, mouseY);

        int rightX = leftPos + 226;
        g.method_51433(field_22793, "Selected", rightX, inventoryY - 12, 0xFFFFCC42, false);
        class_1799 selected = getSelectedInventoryStack();
        if (selected.method_7960()) {
            g.method_51433(field_22793, "None", rightX, inventoryY + 8, 0xFFC9A77A, false);
        } else {
            g.method_25294(rightX, inventoryY + 2, rightX + 24, inventoryY + 26, 0xFF3A2312);
            g.method_51427(selected, rightX + 4, inventoryY + 6);
            g.method_51431(field_22793, selected, rightX + 4, inventoryY + 6);
            g.method_51433(field_22793, truncate(selected.method_7964().getString(), 128), rightX + 31, inventoryY + 8,
                    0xFFFFE9C5, true);
            g.method_51433(field_22793, "Available: " + selected.method_7947(), rightX + 31, inventoryY + 20, 0xFFC9A77A,
                    false);
        }

        g.method_51433(field_22793, "Quantity:", rightX, createQuantityBoxY + 5, 0xFFC9A77A, false);
        drawBox(g, createQuantityBoxX, createQuantityBoxY, 66, 18, 0xF0482C15, 0xFFD6B37A);
        createQuantityField.method_25394(g, mouseX, mouseY, partialTick);

        g.method_51433(field_22793, "Price:", rightX, createPriceBoxY + 5, 0xFFC9A77A, false);
        drawBox(g, createPriceBoxX, createPriceBoxY, 66, 18, 0xF0482C15, 0xFFD6B37A);
        createPriceField.method_25394(g, mouseX, mouseY, partialTick);

        // The total is the entered price, or 0 while quantity or price is invalid; see
        // getCreateTotalText.
        g.method_51433(field_22793, truncate("Total: " + getCreateTotalText(), 170), rightX, topPos + 160, 0xFFFFCC42, true);
        g.method_51433(field_22793, "Your listings: " + snapshot.getCurrentPlayerActiveListingCount() + "/"
                + snapshot.getMaxListingsPerPlayer(), rightX, topPos + 172, 0xFFC9A77A, false);
        g.method_51433(field_22793, "Market active: " + snapshot.getTotalActiveListingCount() + "/"
                + snapshot.getMaxTotalListings(), rightX, topPos + 184, 0xFFC9A77A, false);

        drawButton(g, createRefreshX, createSubmitY, 64, 16, "Refresh", true,
                isIn(mouseX, mouseY, createRefreshX, createSubmitY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(g, createSubmitX, createSubmitY, 92, 16, "List Item", canSubmitCreate(),
                isIn(mouseX, mouseY, createSubmitX, createSubmitY, 92, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * Draws a 9x4 grid of 18-pixel slots on a 20-pixel pitch. A selected slot takes precedence
     * over hover for its colours.
     */
    private void renderInventoryGrid(class_332 g, int mouseX, int mouseY) {
        for (int gridIndex = 0; gridIndex < 36; gridIndex++) {
            int row = gridIndex / 9;
            int col = gridIndex % 9;
            // Grid positions are not inventory indices; getInventorySlotForGridIndex puts slots 0
            // to 8 on the bottom row.
            int slot = getInventorySlotForGridIndex(gridIndex);
            int x = inventoryX + col * 20;
            int y = inventoryY + row * 20;
            boolean hovered = isIn(mouseX, mouseY, x, y, 18, 18);
            boolean selected = slot == selectedInventorySlot;
            drawBox(g, x, y, 18, 18, selected ? 0xFF765126 : hovered ? 0xFF674523 : 0xFF3A2312,
                    selected ? 0xFFFFCC42 : 0xFF8D6538);

            class_1799 stack = getClientInventoryStack(slot);
            if (!stack.method_7960()) {
                g.method_51427(stack, x + 1, y + 1);
                g.method_51431(field_22793, stack, x + 1, y + 1);
            }
        }
    }

    /**
     * Nothing is drawn once the message has been emptied by the tick countdown.
     */
    private void renderStatus(class_332 g) {
        if (!statusMessage.isEmpty()) {
            g.method_25300(field_22793, truncate(statusMessage, PANEL_WIDTH - 36), leftPos + PANEL_WIDTH / 2, statusY,
                    statusColor);
        }
    }

    /**
     * Each dialog is drawn only when its listing is still set. A modal with a null listing draws
     * nothing beyond the background.
     */
    private void renderModal(class_332 g, int mouseX, int mouseY, float partialTick) {
        if (modal == Modal.BUY && pendingPurchase != null) {
            renderBuyModal(g, mouseX, mouseY);
        } else if (modal == Modal.CANCEL && pendingCancel != null) {
            renderCancelModal(g, mouseX, mouseY);
        } else if (modal == Modal.REPRICE && pendingReprice != null) {
            renderRepriceModal(g, mouseX, mouseY, partialTick);
        } else if (modal == Modal.DETAILS && detailsListing != null) {
            renderDetailsModal(g, mouseX, mouseY);
        }
    }

    /**
     * The modal's size and the button offsets below are repeated in handleBuyModalClick. Both must
     * change together, or clicks will miss the drawn buttons.
     */
    private void renderBuyModal(class_332 g, int mouseX, int mouseY) {
        g.method_25294(0, 0, field_22789, field_22790, 0xF0000000);
        int modalW = 250;
        int modalH = 132;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        drawBox(g, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(g, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        g.method_51439(field_22793, class_2561.method_43470("Confirm Purchase").method_27692(class_124.field_1067),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(g, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        renderListingSummary(g, pendingPurchase, modalX + 18, modalY + 35, 176);
        g.method_51433(field_22793, "Seller: " + truncate(pendingPurchase.getSellerName(), 120), modalX + 20, modalY + 66,
                0xFFC9A77A, false);
        g.method_51433(field_22793, "Price: " + format(pendingPurchase.getPrice()), modalX + 20, modalY + 80,
                0xFFFFCC42, true);

        int buttonY = modalY + modalH - 26;
        drawButton(g, modalX + 20, buttonY, 64, 16, "Back", true,
                isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF8A382A, 0xFFA94635);
        // Confirm is drawn disabled when canBuy fails, for example when the balance has dropped
        // below the price after a snapshot update.
        drawButton(g, modalX + modalW - 80, buttonY, 64, 16, "Confirm", canBuy(pendingPurchase),
                isIn(mouseX, mouseY, modalX + modalW - 80, buttonY, 64, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    private void renderCancelModal(class_332 g, int mouseX, int mouseY) {
        g.method_25294(0, 0, field_22789, field_22790, 0xF0000000);
        int modalW = 280;
        int modalH = 134;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        drawBox(g, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(g, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        g.method_51439(field_22793, class_2561.method_43470("Cancel Listing").method_27692(class_124.field_1067),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(g, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        renderListingSummary(g, pendingCancel, modalX + 18, modalY + 35, 190);
        g.method_51433(field_22793, "Moves this item to Returned Items.", modalX + 20, modalY + 68,
                0xFFC9A77A, false);
        g.method_51433(field_22793, "Use Reclaim there to get it back.", modalX + 20, modalY + 82,
                0xFFC9A77A, false);

        int buttonY = modalY + modalH - 26;
        drawButton(g, modalX + 20, buttonY, 64, 16, "Back", true,
                isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(g, modalX + modalW - 84, buttonY, 64, 16, "Cancel", true,
                isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF8A382A, 0xFFA94635);
    }

    private void renderRepriceModal(class_332 g, int mouseX, int mouseY, float partialTick) {
        g.method_25294(0, 0, field_22789, field_22790, 0xF0000000);
        int modalW = 270;
        int modalH = 142;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        drawBox(g, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(g, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        g.method_51439(field_22793, class_2561.method_43470("Reprice Listing").method_27692(class_124.field_1067),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(g, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        renderListingSummary(g, pendingReprice, modalX + 18, modalY + 35, 176);
        g.method_51433(field_22793, "Current: " + format(pendingReprice.getPrice()), modalX + 20, modalY + 68,
                0xFFC9A77A, false);

        g.method_51433(field_22793, "New price:", modalX + 20, modalY + 91, 0xFFC9A77A, false);
        drawBox(g, modalX + 92, modalY + 86, 82, 18, 0xF0482C15, 0xFFD6B37A);
        if (repriceField != null) {
            repriceField.method_25394(g, mouseX, mouseY, partialTick);
        }

        int buttonY = modalY + modalH - 26;
        drawButton(g, modalX + 20, buttonY, 64, 16, "Back", true,
                isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(g, modalX + modalW - 84, buttonY, 64, 16, "Save", canSubmitReprice(),
                isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * Shows the listing's seller, item id, exact price and remaining time. Its close buttons are
     * hit-tested with the same numbers in handleDetailsModalClick.
     */
    private void renderDetailsModal(class_332 g, int mouseX, int mouseY) {
        g.method_25294(0, 0, field_22789, field_22790, 0xF0000000);
        int modalW = 292;
        int modalH = 158;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        drawBox(g, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(g, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        g.method_51439(field_22793, class_2561.method_43470("Listing Details").method_27692(class_124.field_1067),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(g, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        renderListingSummary(g, detailsListing, modalX + 18, modalY + 36, 210);
        g.method_51433(field_22793, "Seller: " + detailsListing.getSellerName(), modalX + 20, modalY + 70,
                0xFFC9A77A, false);
        g.method_51433(field_22793, "Item ID: " + truncate(detailsListing.getItemId(), 210), modalX + 20, modalY + 84,
                0xFFC9A77A, false);
        g.method_51433(field_22793, "Price: " + formatExact(detailsListing.getPrice()), modalX + 20, modalY + 98,
                0xFFFFCC42, true);
        // The remaining time is drawn in red once the listing is no longer active.
        g.method_51433(field_22793, "Expires in: " + getRemainingExpirationText(detailsListing), modalX + 20, modalY + 112,
                detailsListing.isActive() ? 0xFFC9A77A : 0xFFFF7B63, false);

        int buttonY = modalY + modalH - 26;
        drawButton(g, modalX + modalW - 84, buttonY, 64, 16, "Close", true,
                isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF5C4226, 0xFF7A5831);
    }

    /**
     * Draws the shared header of every dialog: a 22-pixel icon box, then the name and quantity,
     * truncated to the given width.
     */
    private void renderListingSummary(class_332 g, MarketListingSnapshot listing, int x, int y, int maxTextWidth) {
        class_1799 stack = listing.itemStackView();
        g.method_25294(x, y, x + 22, y + 22, 0xFF3A2312);
        g.method_51427(stack, x + 3, y + 3);
        g.method_51431(field_22793, stack, x + 3, y + 3);
        g.method_51433(field_22793, truncate(listing.getItemName() + " x" + listing.getQuantity(), maxTextWidth),
                x + 30, y + 5, 0xFFFFE9C5, true);
    }

    /**
     * Walks the visible rows in the same order as handleListingRowClick, so a button's tooltip
     * wins over the row's item tooltip. It stops at the first hit, so only one tooltip is drawn.
     */
    private void renderListingTooltips(class_332 g, int mouseX, int mouseY) {
        int start = currentPage * rowsPerPage;
        int end = Math.min(start + rowsPerPage, filteredListings.size());

        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            MarketListingSnapshot listing = filteredListings.get(i);

            if (activeTab == Tab.BROWSE) {
                int buyX = rowX + rowW - 44;
                if (isIn(mouseX, mouseY, buyX, y + 6, 36, 12)) {
                    tooltip(g, class_2561.method_43470(getBuyStatus(listing)), mouseX, mouseY);
                    return;
                }
            } else if (activeTab == Tab.MY) {
                int repriceX = rowX + rowW - 96;
                int cancelX = rowX + rowW - 48;
                if (isIn(mouseX, mouseY, repriceX, y + 6, 44, 12)) {
                    tooltip(g, class_2561.method_43470("Change this listing's price"), mouseX, mouseY);
                    return;
                }
                if (isIn(mouseX, mouseY, cancelX, y + 6, 44, 12)) {
                    tooltip(g, class_2561.method_43470("Cancel and move to Returned Items"), mouseX, mouseY);
                    return;
                }
            } else if (activeTab == Tab.RETURNED) {
                int reclaimX = rowX + rowW - 62;
                if (isIn(mouseX, mouseY, reclaimX, y + 6, 54, 12)) {
                    tooltip(g, class_2561.method_43470("Return this item to your inventory"), mouseX, mouseY);
                    return;
                }
            }

            // The pointer is on the row but not on a button, so the item tooltip is shown with the
            // extra lines from createListingTooltip.
            if (isIn(mouseX, mouseY, rowX, y, rowW, ROW_HEIGHT)) {
                itemTooltip(g, listing.itemStackView(), createListingTooltip(listing), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * A hovered inventory slot shows the stack and its count; a hovered empty slot shows nothing
     * but still stops the search. Otherwise the List Item button explains why it is disabled.
     */
    private void renderCreateTooltips(class_332 g, int mouseX, int mouseY) {
        for (int gridIndex = 0; gridIndex < 36; gridIndex++) {
            int row = gridIndex / 9;
            int col = gridIndex % 9;
            int slot = getInventorySlotForGridIndex(gridIndex);
            int x = inventoryX + col * 20;
            int y = inventoryY + row * 20;
            if (isIn(mouseX, mouseY, x, y, 18, 18)) {
                class_1799 stack = getClientInventoryStack(slot);
                if (!stack.method_7960()) {
                    itemTooltip(g, stack,
                            List.of(class_2561.method_43470("Count: " + stack.method_7947()).method_27692(class_124.field_1080)),
                            mouseX, mouseY);
                }
                return;
            }
        }

        if (isIn(mouseX, mouseY, createSubmitX, createSubmitY, 92, 16) && !canSubmitCreate()) {
            tooltip(g, class_2561.method_43470(getCreateBlockedReason()), mouseX, mouseY);
        }
    }

    /**
     * Extra lines under the item tooltip. The price is exact here, not in the shortened display
     * style.
     */
    private List<class_2561> createListingTooltip(MarketListingSnapshot listing) {
        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470("Quantity: " + listing.getQuantity()).method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43470("Seller: " + listing.getSellerName()).method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43470("Price: " + formatExact(listing.getPrice()))
                .method_27692(class_124.field_1054));
        tooltip.add(class_2561.method_43470("Click row for details").method_27692(class_124.field_1063));
        return tooltip;
    }

    /**
     * Only the left button is handled here; other buttons go to the superclass. The order below
     * matters: an open modal takes every click first, then the tabs, then the content of the
     * active tab.
     */
    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.handleMouseClicked(mouseX, mouseY, button);
        }

        // The modal handlers return true even when no button is hit, so clicks outside the dialog
        // are absorbed instead of reaching the panel underneath.
        if (modal != Modal.NONE) {
            return handleModalClick(mouseX, mouseY);
        }

        if (handleTabClick(mouseX, mouseY)) {
            return true;
        }

        if (activeTab == Tab.CREATE) {
            return handleCreateTabClick(mouseX, mouseY);
        }

        // Clearing all focus before focusing the search field leaves only one field focused at a
        // time.
        if (isIn(mouseX, mouseY, searchX, searchY, searchW, searchH)) {
            clearFieldFocus();
            searchField.method_25365(true);
            clickWidget(searchField, mouseX, mouseY, button);
            return true;
        }
        // Any other click on the Browse, My or Returned tabs drops search focus, so the keys after
        // it go back to normal screen handling.
        searchField.method_25365(false);

        // Paging goes only within [0, pageCount - 1]. A click on a disabled button falls through
        // to the row checks, which the bottom bar does not overlap.
        int pageCount = getPageCount();
        if (isIn(mouseX, mouseY, prevX, bottomY, 56, 16) && currentPage > 0) {
            currentPage--;
            return true;
        }
        if (isIn(mouseX, mouseY, nextX, bottomY, 56, 16) && currentPage < pageCount - 1) {
            currentPage++;
            return true;
        }
        if (isIn(mouseX, mouseY, refreshX, bottomY, 64, 16)) {
            refreshMarket();
            return true;
        }

        // Rows are tried before the superclass, so a click on a row never reaches superclass
        // handling.
        return handleListingRowClick(mouseX, mouseY) || super.handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Uses the same rectangles that renderTabs draws. setActiveTab ignores a click on the tab that
     * is already open.
     */
    private boolean handleTabClick(double mouseX, double mouseY) {
        if (isIn(mouseX, mouseY, browseTabX, tabY, 70, 18)) {
            setActiveTab(Tab.BROWSE);
            return true;
        }
        if (isIn(mouseX, mouseY, myTabX, tabY, 86, 18)) {
            setActiveTab(Tab.MY);
            return true;
        }
        if (isIn(mouseX, mouseY, createTabX, tabY, 68, 18)) {
            setActiveTab(Tab.CREATE);
            return true;
        }
        if (isIn(mouseX, mouseY, returnedTabX, tabY, 84, 18)) {
            setActiveTab(Tab.RETURNED);
            return true;
        }
        return false;
    }

    /**
     * Always returns true, so clicks on the Create tab never reach the superclass. A click on an
     * empty slot keeps the current selection but still clears field focus.
     */
    private boolean handleCreateTabClick(double mouseX, double mouseY) {
        searchField.method_25365(false);
        for (int gridIndex = 0; gridIndex < 36; gridIndex++) {
            int row = gridIndex / 9;
            int col = gridIndex % 9;
            int x = inventoryX + col * 20;
            int y = inventoryY + row * 20;
            if (isIn(mouseX, mouseY, x, y, 18, 18)) {
                int slot = getInventorySlotForGridIndex(gridIndex);
                // Selecting a stack resets the quantity to "1", so a count left over from a larger
                // stack cannot carry over to a smaller one.
                if (!getClientInventoryStack(slot).method_7960()) {
                    selectedInventorySlot = slot;
                    createQuantityField.method_1852("1");
                }
                clearFieldFocus();
                return true;
            }
        }

        if (isIn(mouseX, mouseY, createQuantityBoxX, createQuantityBoxY, 66, 18)) {
            focusCreateField(createQuantityField);
            clickWidget(createQuantityField, mouseX, mouseY, 0);
            return true;
        }
        if (isIn(mouseX, mouseY, createPriceBoxX, createPriceBoxY, 66, 18)) {
            focusCreateField(createPriceField);
            clickWidget(createPriceField, mouseX, mouseY, 0);
            return true;
        }
        if (isIn(mouseX, mouseY, createSubmitX, createSubmitY, 92, 16)) {
            submitCreateListing();
            return true;
        }
        if (isIn(mouseX, mouseY, createRefreshX, createSubmitY, 64, 16)) {
            refreshMarket();
            return true;
        }

        // A click on empty space removes focus from the create fields, so the inventory key closes
        // the screen again.
        clearFieldFocus();
        return true;
    }

    /**
     * For the visible page, tests the row's buttons before the whole row, so pressing a button
     * never also opens the details dialog. Returns false when the click hits no row.
     */
    private boolean handleListingRowClick(double mouseX, double mouseY) {
        int start = currentPage * rowsPerPage;
        int end = Math.min(start + rowsPerPage, filteredListings.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            MarketListingSnapshot listing = filteredListings.get(i);

            if (activeTab == Tab.BROWSE) {
                int buyX = rowX + rowW - 44;
                if (isIn(mouseX, mouseY, buyX, y + 6, 36, 12)) {
                    if (canBuy(listing)) {
                        openBuyModal(listing);
                    } else {
                        setStatus(getBuyStatus(listing), 0xFFFF7B63);
                    }
                    return true;
                }
            } else if (activeTab == Tab.MY) {
                int repriceX = rowX + rowW - 96;
                int cancelX = rowX + rowW - 48;
                if (isIn(mouseX, mouseY, repriceX, y + 6, 44, 12)) {
                    openRepriceModal(listing);
                    return true;
                }
                if (isIn(mouseX, mouseY, cancelX, y + 6, 44, 12)) {
                    openCancelModal(listing);
                    return true;
                }
            } else if (activeTab == Tab.RETURNED) {
                int reclaimX = rowX + rowW - 62;
                if (isIn(mouseX, mouseY, reclaimX, y + 6, 54, 12)) {
                    // Reclaim needs no confirmation dialog. The payload carries the action name,
                    // the listing id and a price of 0, which this action does not use.
                    manageSender.accept(new MarketPackets.MarketManageListingRequestPayload(
                            "reclaim", listing.getId(), 0L));
                    setStatus("Reclaim request sent...", 0xFFFFCC42);
                    return true;
                }
            }

            // Any other click on the row opens the read-only details dialog.
            if (isIn(mouseX, mouseY, rowX, y, rowW, ROW_HEIGHT)) {
                openDetailsModal(listing);
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the click to the open dialog's handler. Every path returns true, so a click is always
     * consumed while a modal is set.
     */
    private boolean handleModalClick(double mouseX, double mouseY) {
        if (modal == Modal.BUY) {
            return handleBuyModalClick(mouseX, mouseY);
        }
        if (modal == Modal.CANCEL) {
            return handleCancelModalClick(mouseX, mouseY);
        }
        if (modal == Modal.REPRICE) {
            return handleRepriceModalClick(mouseX, mouseY);
        }
        if (modal == Modal.DETAILS) {
            return handleDetailsModalClick(mouseX, mouseY);
        }
        return true;
    }

    /**
     * Close and Back both dismiss the dialog. Confirm is checked against canBuy again at click
     * time, because a snapshot may have changed the listing or the balance since the dialog
     * opened.
     */
    private boolean handleBuyModalClick(double mouseX, double mouseY) {
        int modalW = 250;
        int modalH = 132;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
            closeModal();
            return true;
        }

        int buttonY = modalY + modalH - 26;
        if (isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16)) {
            closeModal();
            return true;
        }
        // The request sends the listing id together with the price from the current snapshot. The
        // dialog stays open until handleBuyResult closes it.
        if (isIn(mouseX, mouseY, modalX + modalW - 80, buttonY, 64, 16) && canBuy(pendingPurchase)) {
            buySender.accept(new MarketPackets.MarketBuyRequestPayload(pendingPurchase.getId(),
                    pendingPurchase.getPrice()));
            setStatus("Purchase request sent...", 0xFFFFCC42);
            return true;
        }
        return true;
    }

    /**
     * The Cancel button sends the request at once; the dialog stays open until handleActionResult
     * or revalidateOpenModal closes it.
     */
    private boolean handleCancelModalClick(double mouseX, double mouseY) {
        int modalW = 280;
        int modalH = 134;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
            closeModal();
            return true;
        }

        int buttonY = modalY + modalH - 26;
        if (isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16)) {
            closeModal();
            return true;
        }
        if (isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16)) {
            manageSender.accept(new MarketPackets.MarketManageListingRequestPayload(
                    "cancel", pendingCancel.getId(), 0L));
            setStatus("Cancel request sent...", 0xFFFFCC42);
            return true;
        }
        return true;
    }

    /**
     * Reprice clicks assume repriceField is set: openRepriceModal always creates it before setting
     * modal to REPRICE, and closeModal clears both together.
     */
    private boolean handleRepriceModalClick(double mouseX, double mouseY) {
        int modalW = 270;
        int modalH = 142;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
            closeModal();
            return true;
        }
        // A click in the price box focuses the field and places the cursor. Clicks anywhere else
        // unfocus it before the buttons are checked.
        if (isIn(mouseX, mouseY, modalX + 92, modalY + 86, 82, 18)) {
            repriceField.method_25365(true);
            clickWidget(repriceField, mouseX, mouseY, 0);
            return true;
        }
        repriceField.method_25365(false);

        int buttonY = modalY + modalH - 26;
        if (isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16)) {
            closeModal();
            return true;
        }
        if (isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16)) {
            if (!canSubmitReprice()) {
                setStatus(getRepriceBlockedReason(), 0xFFFF7B63);
                return true;
            }
            // canSubmitReprice has already shown that the text parses to a positive amount, so
            // parseMoney returns that amount here and never its 0 fallback.
            long newPrice = parseMoney(repriceField.method_1882());
            manageSender.accept(new MarketPackets.MarketManageListingRequestPayload(
                    "reprice", pendingReprice.getId(), newPrice));
            setStatus("Reprice request sent...", 0xFFFFCC42);
            return true;
        }
        return true;
    }

    /**
     * Only the X and Close buttons react; every other click is absorbed.
     */
    private boolean handleDetailsModalClick(double mouseX, double mouseY) {
        int modalW = 292;
        int modalH = 158;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;

        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)
                || isIn(mouseX, mouseY, modalX + modalW - 84, modalY + modalH - 26, 64, 16)) {
            closeModal();
            return true;
        }
        return true;
    }

    /**
     * Checks again at click time and shows the first failing reason rather than sending a request
     * the client already knows is invalid.
     */
    private void submitCreateListing() {
        if (!canSubmitCreate()) {
            setStatus(getCreateBlockedReason(), 0xFFFF7B63);
            return;
        }

        int quantity = parseInt(createQuantityField.method_1882(), 0);
        long price = parseMoney(createPriceField.method_1882());
        // Sends the raw slot index, the quantity and the price for the whole listing. The server
        // does its own validation.
        createSender.accept(new MarketPackets.CreateMarketListingRequestPayload(
                selectedInventorySlot, quantity, price));
        setStatus("Create listing request sent...", 0xFFFFCC42);
    }

    /**
     * Marks the refresh so the next updateSnapshot can report "Market refreshed." The request
     * payload has no content.
     */
    private void refreshMarket() {
        refreshing = true;
        setStatus("Refreshing market...", 0xFFFFCC42);
        refreshSender.accept(new MarketPackets.OpenMarketRequestPayload());
    }

    /**
     * Opening a dialog clears field focus, so key presses go to the dialog logic and not to a
     * hidden field.
     */
    private void openBuyModal(MarketListingSnapshot listing) {
        modal = Modal.BUY;
        pendingPurchase = listing;
        clearFieldFocus();
    }

    private void openCancelModal(MarketListingSnapshot listing) {
        modal = Modal.CANCEL;
        pendingCancel = listing;
        clearFieldFocus();
    }

    /**
     * The reprice field is created fresh each time, at the position of the centred dialog, filled
     * with the current price as a plain integer string and focused, so the player can start typing
     * at once.
     */
    private void openRepriceModal(MarketListingSnapshot listing) {
        modal = Modal.REPRICE;
        pendingReprice = listing;
        clearFieldFocus();

        int modalW = 270;
        int modalH = 142;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        repriceField = createMoneyField(modalX + 99, modalY + 91, 68);
        repriceField.method_1852(Long.toString(listing.getPrice()));
        repriceField.method_25365(true);
    }

    private void openDetailsModal(MarketListingSnapshot listing) {
        modal = Modal.DETAILS;
        detailsListing = listing;
        clearFieldFocus();
    }

    /**
     * Resets every modal slot together, including the reprice field, so no stale listing survives
     * into the next dialog.
     */
    private void closeModal() {
        modal = Modal.NONE;
        pendingPurchase = null;
        pendingCancel = null;
        pendingReprice = null;
        detailsListing = null;
        repriceField = null;
    }

    /**
     * Switching tabs goes back to page 0, closes any dialog, removes focus and filters again.
     * Choosing the tab that is already open does nothing, so the page is kept.
     */
    private void setActiveTab(Tab tab) {
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        currentPage = 0;
        closeModal();
        clearFieldFocus();
        rebuildRows();
    }

    /**
     * Keys follow the same priority as clicks: an open modal first, then the Create tab's fields,
     * then the search field, then the inventory key, which closes the screen.
     */
    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (modal != Modal.NONE) {
            // Escape closes only the dialog, not the screen, because it is consumed here.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeModal();
                return true;
            }
            if (modal == Modal.REPRICE && repriceField != null) {
                // The inventory key is swallowed while the reprice field is open, so typing its
                // letter neither closes the dialog nor the screen.
                if (isInventoryKey(keyCode, scanCode)) {
                    return true;
                }
                if (!widgetKeyPressed(repriceField, keyCode, scanCode, modifiers)) {
                }
                // Every key is consumed while repricing, whether or not the field used it, so
                // nothing reaches the screen's own key handling.
                return true;
            }
            // In the other dialogs, which have no text input, the inventory key closes the dialog;
            // all other keys are ignored.
            if (isInventoryKey(keyCode, scanCode)) {
                closeModal();
                return true;
            }
            return true;
        }

        if (activeTab == Tab.CREATE) {
            if (isInventoryKey(keyCode, scanCode)) {
                // While a create field has focus, the inventory key is consumed without closing
                // the screen. Characters themselves arrive through handleCharTyped.
                if (isCreateFieldFocused()) {
                    return true;
                }
                this.method_25419();
                return true;
            }
            if (createQuantityField.method_25370()) {
                if (!widgetKeyPressed(createQuantityField, keyCode, scanCode, modifiers)) {
                }
                return true;
            }
            if (createPriceField.method_25370()) {
                if (!widgetKeyPressed(createPriceField, keyCode, scanCode, modifiers)) {
                }
                return true;
            }
            return super.handleKeyPressed(keyCode, scanCode, modifiers);
        }

        // A focused search field takes every key, and the inventory key is swallowed so the screen
        // stays open while typing.
        if (searchField.method_25370()) {
            if (isInventoryKey(keyCode, scanCode)) {
                return true;
            }
            if (!widgetKeyPressed(searchField, keyCode, scanCode, modifiers)) {
            }
            return true;
        }

        if (isInventoryKey(keyCode, scanCode)) {
            this.method_25419();
            return true;
        }

        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Characters go to the field that has focus. The reprice field is checked first because it
     * exists only while its dialog is open, and other dialogs swallow all characters.
     */
    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        if (modal == Modal.REPRICE && repriceField != null) {
            if (!widgetCharTyped(repriceField, codePoint, modifiers)) {
            }
            return true;
        }
        if (modal != Modal.NONE) {
            return true;
        }
        if (activeTab == Tab.CREATE) {
            if (createQuantityField.method_25370()) {
                if (!widgetCharTyped(createQuantityField, codePoint, modifiers)) {
                }
                return true;
            }
            if (createPriceField.method_25370()) {
                if (!widgetCharTyped(createPriceField, codePoint, modifiers)) {
                }
                return true;
            }
        }
        // On the Create tab the search field is unfocused by handleCreateTabClick, so this branch
        // does not take characters there.
        if (searchField.method_25370()) {
            if (!widgetCharTyped(searchField, codePoint, modifiers)) {
            }
            return true;
        }
        return super.handleCharTyped(codePoint, modifiers);
    }

    /**
     * Focuses exactly one create field and unfocuses the other two, so at most one field receives
     * keys.
     */
    private void focusCreateField(class_342 field) {
        searchField.method_25365(false);
        createQuantityField.method_25365(field == createQuantityField);
        createPriceField.method_25365(field == createPriceField);
    }

    /**
     * Checks for null because openBuyModal and the others may run before the fields are created in
     * method_25426.
     */
    private void clearFieldFocus() {
        if (searchField != null) {
            searchField.method_25365(false);
        }
        if (createQuantityField != null) {
            createQuantityField.method_25365(false);
        }
        if (createPriceField != null) {
            createPriceField.method_25365(false);
        }
    }

    /**
     * Decides whether the inventory key is kept for typing on the Create tab.
     */
    private boolean isCreateFieldFocused() {
        return createQuantityField.method_25370() || createPriceField.method_25370();
    }

    /**
     * Client-side gate for the Buy button and Confirm: the listing must exist, be active, not
     * belong to the player, and cost no more than the balance in the snapshot.
     */
    private boolean canBuy(MarketListingSnapshot listing) {
        return listing != null && listing.isActive()
                && !isOwnListing(listing)
                && snapshot.getPlayerBalance() >= listing.getPrice();
    }

    private boolean isOwnListing(MarketListingSnapshot listing) {
        UUID playerId = getCurrentPlayerId();
        return playerId != null && playerId.equals(listing.getSellerUuid());
    }

    /**
     * Gives the reason for the first failing canBuy check, in the same order, and otherwise the
     * price. It is used both as the tooltip and as the status text after a blocked click.
     */
    private String getBuyStatus(MarketListingSnapshot listing) {
        if (!listing.isActive()) {
            return "Listing is no longer active";
        }
        if (isOwnListing(listing)) {
            return "Use My Listings to manage your listing";
        }
        if (snapshot.getPlayerBalance() < listing.getPrice()) {
            return "Need " + format(listing.getPrice()) + " to buy";
        }
        return "Buy for " + format(listing.getPrice());
    }

    /**
     * All must hold: a non-empty selected stack, a quantity in [1, stack count], a positive parsed
     * price, and room under both the player's and the market's listing limit. For example,
     * quantity 5 on a stack of 3 fails.
     */
    private boolean canSubmitCreate() {
        class_1799 selected = getSelectedInventoryStack();
        int quantity = parseInt(createQuantityField.method_1882(), 0);
        long price = parseMoney(createPriceField.method_1882());
        return !selected.method_7960()
                && quantity > 0
                && quantity <= selected.method_7947()
                && price > 0
                && snapshot.getCurrentPlayerActiveListingCount() < snapshot.getMaxListingsPerPlayer()
                && snapshot.getTotalActiveListingCount() < snapshot.getMaxTotalListings();
    }

    /**
     * Explains the first failed check, in the same order as canSubmitCreate. A price that does not
     * parse shows MoneyFormat's error with the currency name instead of the generic message.
     */
    private String getCreateBlockedReason() {
        class_1799 selected = getSelectedInventoryStack();
        int quantity = parseInt(createQuantityField.method_1882(), 0);
        if (selected.method_7960()) {
            return "Select an inventory item first";
        }
        if (quantity <= 0) {
            return "Quantity must be greater than 0";
        }
        if (quantity > selected.method_7947()) {
            return "Quantity exceeds selected stack";
        }
        // Parsing is done separately here to get the error detail, which parseMoney turns into 0.
        MoneyFormat.ParseResult priceResult = MoneyFormat.parse(createPriceField.method_1882());
        if (priceResult instanceof MoneyFormat.ParseResult.Err err) {
            return MoneyFormat.errorMessage(err.error(), err.input(), snapshot.getCurrencyName());
        }

        long price = parseMoney(createPriceField.method_1882());
        if (price <= 0) {
            return "Price must be greater than 0";
        }
        if (snapshot.getCurrentPlayerActiveListingCount() >= snapshot.getMaxListingsPerPlayer()) {
            return "You reached your listing limit";
        }
        if (snapshot.getTotalActiveListingCount() >= snapshot.getMaxTotalListings()) {
            return "The market is full";
        }
        return "Cannot create listing";
    }

    /**
     * True only while the dialog is open and the field holds an amount above zero. A text that
     * does not parse counts as 0.
     */
    private boolean canSubmitReprice() {
        return pendingReprice != null && repriceField != null && parseMoney(repriceField.method_1882()) > 0;
    }

    /**
     * Gives MoneyFormat's parse error when the text does not parse, and otherwise says the price
     * must be positive.
     */
    private String getRepriceBlockedReason() {
        if (repriceField == null) {
            return "Enter a new price";
        }
        MoneyFormat.ParseResult result = MoneyFormat.parse(repriceField.method_1882());
        if (result instanceof MoneyFormat.ParseResult.Err err) {
            return MoneyFormat.errorMessage(err.error(), err.input(), snapshot.getCurrencyName());
        }
        return "Price must be greater than 0";
    }

    /**
     * Shows 0 until both quantity and price are positive, so the total never suggests an invalid
     * listing.
     */
    private String getCreateTotalText() {
        int quantity = parseInt(createQuantityField.method_1882(), 0);
        long price = parseMoney(createPriceField.method_1882());
        if (quantity <= 0 || price <= 0) {
            return format(0);
        }
        // The price is for the whole listing, as the server charges it. The total is for display
        // only; the server still validates the listing.
        return format(price);
    }

    /**
     * Expiry is creation time plus listingExpirationDays from the snapshot. Inactive listings
     * return "Returned item", and a time already reached gives "Expired".
     */
    private String getRemainingExpirationText(MarketListingSnapshot listing) {
        if (!listing.isActive()) {
            return "Returned item";
        }

        Instant expiresAt = Instant.ofEpochMilli(listing.getCreatedAtEpochMillis())
                .plus(Duration.ofDays(snapshot.getListingExpirationDays()));
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        if (remaining.isNegative() || remaining.isZero()) {
            return "Expired";
        }

        // Shows at most two units. For example, 1 day 5 hours 30 minutes gives "1d 5h", and 3
        // hours 20 minutes gives days 0 and hours 3, then minutes 20, so "3h 20m". Under a minute
        // gives "<1m".
        long days = remaining.toDays();
        long hours = remaining.minusDays(days).toHours();
        if (days > 0) {
            return days + "d " + hours + "h";
        }

        // Subtracting only the hours is enough here, because this line is reached only when days
        // is 0.
        long minutes = remaining.minusHours(hours).toMinutes();
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m";
        }
        return "<1m";
    }

    private class_1799 getSelectedInventoryStack() {
        return getClientInventoryStack(selectedInventorySlot);
    }

    /**
     * Returns the shared empty stack when there is no client or player, when the slot is negative
     * (such as the -1 "no selection"), or when the slot is past the end of the main inventory
     * list. Callers therefore never get null.
     */
    private class_1799 getClientInventoryStack(int slot) {
        class_746 player = field_22787 == null ? null : field_22787.field_1724;
        if (player == null || slot < 0) {
            return class_1799.field_8037;
        }
        List<class_1799> items = InventoryCompat.mainItems(player);
        return slot < items.size() ? items.get(slot) : class_1799.field_8037;
    }

    /**
     * Rows 0 to 2 of the grid show slots 9 to 35, and row 3 shows slots 0 to 8. For example, grid
     * index 0 gives slot 9, index 26 (row 2, column 8) gives 9 + 18 + 8 = 35, and index 27 gives
     * slot 0.
     */
    private int getInventorySlotForGridIndex(int gridIndex) {
        int row = gridIndex / 9;
        int col = gridIndex % 9;
        return row == 3 ? col : 9 + row * 9 + col;
    }

    /**
     * Null when there is no client or player. Then isOwnListing is false and the My and Returned
     * tabs stay empty.
     */
    private UUID getCurrentPlayerId() {
        return field_22787 == null || field_22787.field_1724 == null
                ? null
                : field_22787.field_1724.method_5667();
    }

    /**
     * The empty-list title and subtitle depend on the tab. Browse uses the fallback text, which
     * also covers a search with no matches.
     */
    private String getEmptyTitle() {
        if (activeTab == Tab.MY) {
            return "You have no active listings";
        }
        if (activeTab == Tab.RETURNED) {
            return "No returned items";
        }
        return "No market listings found";
    }

    private String getEmptySubtitle() {
        if (activeTab == Tab.MY) {
            return "Use Create to list an inventory item";
        }
        if (activeTab == Tab.RETURNED) {
            return "Cancelled or expired listings appear here";
        }
        return "Try a different search or refresh";
    }

    /**
     * Rounds up and never returns less than 1, so "Page 1/1" and the Prev and Next checks stay
     * valid with no rows. For example, 13 listings at 6 per page give ceil(2.17) = 3.
     */
    private int getPageCount() {
        return Math.max(1, (int) Math.ceil((double) filteredListings.size() / rowsPerPage));
    }

    /**
     * A null message is stored as empty, which hides the line. Every call restarts the countdown,
     * so a newer message gets its full display time.
     */
    private void setStatus(String message, int color) {
        statusMessage = message == null ? "" : message;
        statusColor = color;
        statusTicks = 80; // ~4 seconds
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Decrements only while positive and clears the message exactly when the count reaches
        // zero; further ticks leave it at zero.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusMessage = "";
        }
    }

    /**
     * A selected tab uses the highlight fill, border and label colour; otherwise hover only
     * lightens the fill.
     */
    private void drawTab(class_332 g, int x, int y, int w, String label, boolean selected, boolean hovered) {
        int fill = selected ? 0xFF765126 : hovered ? 0xFF6D4A24 : 0xFF5C4226;
        drawBox(g, x, y, w, 18, fill, selected ? 0xFFFFCC42 : 0xFFD6B37A);
        g.method_25300(field_22793, label, x + w / 2, y + 5, selected ? 0xFFFFCC42 : 0xFFFFE9C5);
    }

    /**
     * Adds the currency symbol to the amount in the snapshot's display style. formatExact below
     * shows the full value for tooltips and details.
     */
    private String format(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.display(amount, snapshot.getMoneyStyle());
    }

    private String formatExact(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.exact(amount);
    }

    /**
     * Parses as a long first, so input beyond the int range returns the fallback instead of
     * wrapping. For example, "9999999999" gives the fallback, and so does an empty string.
     */
    private static int parseInt(String value, int fallback) {
        try {
            long parsed = Long.parseLong(value);
            return parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE ? fallback : (int) parsed;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Any failed parse returns 0. Callers require values above 0, so invalid text is treated like
     * a zero price.
     */
    private static long parseMoney(String value) {
        return MoneyFormat.parse(value) instanceof MoneyFormat.ParseResult.Ok ok ? ok.value() : 0;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Selects which listings rebuildRows keeps and which buttons each row shows. CREATE shows the
     * inventory form instead of rows.
     */
    private enum Tab {
        BROWSE,
        MY,
        CREATE,
        RETURNED
    }

    /**
     * NONE means no overlay. Each other value has its own render and click handler and its own
     * listing field.
     */
    private enum Modal {
        NONE,
        BUY,
        CANCEL,
        REPRICE,
        DETAILS
    }
}
