/*
 * Client-side screen for an order book of buy orders. It lists orders from an OrdersSnapshot,
 * filters them by tab and search text into pages of five rows, and lets the player create,
 * fulfill, claim from or cancel orders. Each action goes out through one of the five Consumer
 * senders passed to the constructor, so the screen never changes an order itself. What it shows
 * changes only when updateSnapshot or a handle*Result method is called later. The modal field
 * routes drawing, clicks, keys and typed characters to the main panel or to one dialog, and render
 * and click code repeat the same pixel offsets, so both must be edited together.
 */
package com.elrezo.economy.client.order;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.ItemCatalogCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.order.OrderListingSnapshot;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.order.OrdersSnapshot;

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
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import org.lwjgl.glfw.GLFW;

public class OrdersScreen extends EconomyScreen {
    private static final int PANEL_WIDTH = 390;
    private static final int PANEL_HEIGHT = 232;
    private static final int ROW_HEIGHT = 24;
    private static final int ROW_GAP = 3;
    /**
     * Row pitch is ROW_HEIGHT + ROW_GAP = 27 px, so five rows starting at topPos + 54 end at
     * topPos + 186. That is above the status line at topPos + 194 and the bottom buttons at topPos
     * + 208.
     */
    private static final int ROWS_PER_PAGE = 5;
    /**
     * Caps the create dialog's result list. With a 14 px pitch from modalY + 70, the sixth entry
     * ends at modalY + 153, above the dialog buttons at modalY + 204.
     */
    private static final int ITEM_SEARCH_RESULTS = 6;
    private static final int CREATE_MODAL_WIDTH = 340;
    private static final int CREATE_MODAL_HEIGHT = 230;
    /**
     * The zone is read from the system default once, when the class loads, and is then used for
     * every "Created:" tooltip line.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * Replaced by each updateSnapshot call. Besides the orders, it supplies the balance, price
     * limits, tax settings and currency formatting used throughout the screen.
     */
    private OrdersSnapshot snapshot;
    private final Consumer<OrderPackets.OpenOrdersRequestPayload> refreshSender;
    private final Consumer<OrderPackets.CreateOrderRequestPayload> createSender;
    private final Consumer<OrderPackets.FulfillOrderRequestPayload> fulfillSender;
    private final Consumer<OrderPackets.ClaimOrderItemsRequestPayload> claimSender;
    private final Consumer<OrderPackets.CancelOrderRequestPayload> cancelSender;
    /**
     * A copy of the snapshot's order list, replaced whole on each update. filteredOrders is
     * derived from it only in rebuildRows, so any change to orders must be followed by
     * rebuildRows.
     */
    private List<OrderListingSnapshot> orders;
    private final List<OrderListingSnapshot> filteredOrders = new ArrayList<>();
    /**
     * Zero-based page into filteredOrders in chunks of ROWS_PER_PAGE. rebuildRows clamps it into
     * [0, pageCount - 1], and the prev/next clicks move it within that range.
     */
    private int currentPage;
    /**
     * Held lower-cased (Locale.ROOT) and trimmed so matchesSearch can compare it directly against
     * lower-cased order fields.
     */
    private String searchText = "";
    private class_342 searchField;
    private Tab activeTab = Tab.ALL;

    /**
     * These layout coordinates are all derived in method_25426 from the centred panel origin. They
     * are read by both the render methods and handleMouseClicked, which is why they are fields
     * rather than locals.
     */
    private int leftPos;
    private int topPos;
    private int allTabX;
    private int myTabX;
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
    private int createX;
    private int prevX;
    private int nextX;
    private int refreshX;
    private int bottomY;

    /**
     * Decides which branch runs in method_25394, handleMouseClicked, handleKeyPressed and
     * handleCharTyped. Only openCreateModal, openFulfillModal and openCancelModal set it to a
     * value other than NONE, and only closeModal resets it.
     */
    private Modal modal = Modal.NONE;
    private class_342 createItemSearchField;
    private class_342 createQuantityField;
    private class_342 createPriceField;
    private final List<class_1799> itemSearchResults = new ArrayList<>();
    /**
     * Always one of the stacks held in itemSearchResults, taken from the shared cache.
     * renderCreateModal can therefore mark the selection with a reference comparison, and the mark
     * stays if a later search lists the same cached stack again.
     */
    private class_1799 selectedCreateItem;
    private class_342 fulfillAmountField;
    /**
     * The order behind the open fulfill or cancel dialog. revalidateOpenModal swaps each one for
     * the matching order in a new snapshot, or sets it to null if that order is gone.
     */
    private OrderListingSnapshot pendingFulfill;
    private OrderListingSnapshot pendingCancel;
    private String statusMessage = "";
    private int statusColor = 0xFFFFCC42;
    /**
     * Set only by the Refresh button. The next updateSnapshot clears it and posts "Orders
     * refreshed.", so snapshots that arrive without a refresh click show no message.
     */
    private boolean refreshing;
    /**
     * Counts down in method_25393. setStatus sets it to 70, and the message is cleared on the tick
     * where it reaches 0.
     */
    private int statusTicks;
    /**
     * Static, so it is shared by every OrdersScreen instance and survives closing and reopening
     * the screen. searchableItems rebuilds it only when the stored level reference changes.
     */
    private static List<SearchableItem> searchableItemCache;
    private static class_1937 searchableItemCacheLevel;

    public OrdersScreen(OrdersSnapshot snapshot,
                        Consumer<OrderPackets.OpenOrdersRequestPayload> refreshSender,
                        Consumer<OrderPackets.CreateOrderRequestPayload> createSender,
                        Consumer<OrderPackets.FulfillOrderRequestPayload> fulfillSender,
                        Consumer<OrderPackets.ClaimOrderItemsRequestPayload> claimSender,
                        Consumer<OrderPackets.CancelOrderRequestPayload> cancelSender) {
        // The title is a translatable key. The panel heading drawn in renderPanel is the literal
        // "Orders" instead.
        super(class_2561.method_43471("screen.migueleconomy.orders"));
        this.snapshot = snapshot;
        this.refreshSender = refreshSender;
        this.createSender = createSender;
        this.fulfillSender = fulfillSender;
        this.claimSender = claimSender;
        this.cancelSender = cancelSender;
        // A fresh ArrayList, so later snapshots replace the list rather than changing the one the
        // snapshot returned.
        this.orders = new ArrayList<>(snapshot.getOrders());
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Centres the panel. For example, with field_22789 = 854 and field_22790 = 480, leftPos =
        // (854 - 390) / 2 = 232 and topPos = (480 - 232) / 2 = 124.
        leftPos = (field_22789 - PANEL_WIDTH) / 2;
        topPos = (field_22790 - PANEL_HEIGHT) / 2;
        tabY = topPos + 28;
        allTabX = leftPos + 14;
        myTabX = allTabX + 68;
        searchX = leftPos + 154;
        searchY = tabY;
        searchW = 130;
        searchH = 20;
        moneyX = leftPos + PANEL_WIDTH - 96;
        moneyY = searchY;
        moneyW = 82;
        rowX = leftPos + 14;
        rowY = topPos + 54;
        rowW = PANEL_WIDTH - 28;
        // The bottom button row sits 24 px above the panel's lower edge, which leaves room for the
        // 16 px buttons.
        bottomY = topPos + PANEL_HEIGHT - 24;
        createX = leftPos + 14;
        prevX = leftPos + 112;
        nextX = leftPos + 250;
        refreshX = leftPos + PANEL_WIDTH - 78;

        // The widget sits 8 px inside the drawn search box and is 16 px narrower, so text does not
        // cross the box border drawn in renderTopBar.
        searchField = new class_342(field_22793, searchX + 8, searchY + 7, searchW - 16, 12, class_2561.method_43471("screen.migueleconomy.search"));
        searchField.method_1858(false);
        searchField.method_1868(0xFFFFE9C5);
        searchField.method_1860(0xFF9C9082);
        searchField.method_1880(50);
        // Reapplies the current filter when method_25426 runs again on an existing screen. The
        // restored text is the lower-cased, trimmed form stored by onSearchChanged.
        searchField.method_1852(searchText);
        searchField.method_1863(this::onSearchChanged);
        // Only the main search field is passed to method_37063. The dialog fields are drawn and
        // fed input by explicit calls elsewhere in this class.
        method_37063(searchField);
        rebuildRows();
    }

    /**
     * Entry point for new data from outside. It replaces the order list, settles a pending refresh
     * message, then rechecks any open dialog before rebuilding the visible rows.
     */
    public void updateSnapshot(OrdersSnapshot snapshot) {
        this.snapshot = snapshot;
        this.orders = new ArrayList<>(snapshot.getOrders());
        if (refreshing) {
            refreshing = false;
            setStatus("Orders refreshed.", 0xFF6FE06A);
        }
        // Must run before rebuildRows so that a dialog for a vanished order is closed and its
        // status message set in the same update.
        revalidateOpenModal();
        rebuildRows();
    }

    /**
     * Keeps open dialogs pointing at current data, so the "Needed" and "Ready" numbers come from
     * the latest snapshot. The create dialog does not depend on a pending order and is never
     * closed here.
     */
    private void revalidateOpenModal() {
        pendingFulfill = resolveOrder(pendingFulfill);
        pendingCancel = resolveOrder(pendingCancel);
        // At most one of pendingFulfill and pendingCancel is set while a dialog is open. Both
        // being null therefore means the order behind the open fulfill or cancel dialog is no
        // longer in the list.
        if (modal != Modal.NONE && modal != Modal.CREATE && pendingFulfill == null && pendingCancel == null) {
            closeModal();
            setStatus("That order changed; please try again.", 0xFFFF7B63);
        }
    }

    /**
     * Looks the order up by id in the current list with a linear scan. It returns the fresh
     * snapshot object, or null when the input is null or no order has that id.
     */
    private OrderListingSnapshot resolveOrder(OrderListingSnapshot pending) {
        if (pending == null) {
            return null;
        }
        for (OrderListingSnapshot order : orders) {
            if (order.getId().equals(pending.getId())) {
                return order;
            }
        }
        return null;
    }

    /**
     * A failed result leaves the create dialog open with its inputs intact so the player can
     * retry. Only success closes it, and either way the server's message appears in green or red.
     */
    public void handleCreateResult(OrderPackets.CreateOrderResultPayload payload) {
        if (payload.success()) {
            closeModal();
        }
        setStatus(payload.message(), payload.success() ? 0xFF6FE06A : 0xFFFF7B63);
    }

    /**
     * Same pattern as creation: the fulfill dialog closes only on success, and the server message
     * is shown in the matching colour.
     */
    public void handleFulfillResult(OrderPackets.FulfillOrderResultPayload payload) {
        if (payload.success()) {
            closeModal();
        }
        setStatus(payload.message(), payload.success() ? 0xFF6FE06A : 0xFFFF7B63);
    }

    /**
     * Claiming has no dialog, so the result only updates the status line.
     */
    public void handleClaimResult(OrderPackets.ClaimOrderItemsResultPayload payload) {
        setStatus(payload.message(), payload.success() ? 0xFF6FE06A : 0xFFFF7B63);
    }

    public void handleCancelResult(OrderPackets.CancelOrderResultPayload payload) {
        if (payload.success()) {
            closeModal();
        }
        setStatus(payload.message(), payload.success() ? 0xFF6FE06A : 0xFFFF7B63);
    }

    /**
     * Normalises the text the same way matchesSearch expects, and returns to the first page
     * because the old page index may not exist in the new filtered list.
     */
    private void onSearchChanged(String value) {
        searchText = value.toLowerCase(Locale.ROOT).trim();
        currentPage = 0;
        rebuildRows();
    }

    /**
     * Recomputes filteredOrders from orders using the active tab and search text, then clamps
     * currentPage. For example, being on page index 3 when the list shrinks to 6 orders gives
     * pageCount 2, so currentPage becomes 1.
     */
    private void rebuildRows() {
        filteredOrders.clear();
        UUID playerId = getCurrentPlayerId();
        for (OrderListingSnapshot order : orders) {
            // The ALL tab keeps every order that still needs items, including the player's own.
            // The MY tab keeps only orders whose buyer UUID matches the player and that still need
            // items or hold items to claim. With no player, MY is empty.
            boolean tabMatches = activeTab == Tab.ALL
                    ? order.getRemainingQuantity() > 0
                    : playerId != null && playerId.equals(order.getBuyerUuid()) && (order.getRemainingQuantity() > 0 || order.getStoredQuantity() > 0);
            if (tabMatches && matchesSearch(order)) {
                filteredOrders.add(order);
            }
        }
        int pageCount = getPageCount();
        if (currentPage >= pageCount) {
            currentPage = Math.max(0, pageCount - 1);
        }
    }

    /**
     * Case-insensitive substring test on the item name, item id and buyer name. An empty filter
     * matches every order.
     */
    private boolean matchesSearch(OrderListingSnapshot order) {
        if (searchText.isEmpty()) {
            return true;
        }
        return order.getItemName().toLowerCase(Locale.ROOT).contains(searchText)
                || order.getItemId().toLowerCase(Locale.ROOT).contains(searchText)
                || order.getBuyerName().toLowerCase(Locale.ROOT).contains(searchText);
    }

    /**
     * Frame drawing. The create and cancel dialogs replace the panel entirely and return early,
     * while the fulfill dialog is drawn on top of the panel, after the row tooltips.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        if (modal == Modal.CREATE) {
            renderCreateModal(graphics, mouseX, mouseY, partialTick);
            renderTooltips(graphics, mouseX, mouseY);
            return;
        }
        if (modal == Modal.CANCEL) {
            renderCancelModal(graphics, mouseX, mouseY);
            renderTooltips(graphics, mouseX, mouseY);
            return;
        }

        renderPanel(graphics);
        renderTopBar(graphics, mouseX, mouseY);
        renderRows(graphics, mouseX, mouseY);
        renderBottomBar(graphics, mouseX, mouseY);
        renderStatus(graphics);
        searchField.method_25394(graphics, mouseX, mouseY, partialTick);
        // The placeholder shows only while the field is empty and unfocused, so it disappears as
        // soon as the player clicks in to type.
        if (searchField.method_1882().isEmpty() && !searchField.method_25370()) {
            graphics.method_51433(field_22793, "Search item, id, buyer...", searchX + 8, searchY + 7, 0xFF8D765D, false);
        }
        renderTooltips(graphics, mouseX, mouseY);
        // Drawn last so its dim overlay covers the panel and any row tooltip drawn above.
        if (modal == Modal.FULFILL) {
            renderFulfillModal(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderPanel(class_332 graphics) {
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, PANEL_HEIGHT, topPos + 12, "Orders");
    }

    private void renderTopBar(class_332 graphics, int mouseX, int mouseY) {
        drawButton(graphics, allTabX, tabY, 62, 20, "All", activeTab == Tab.ALL, isIn(mouseX, mouseY, allTabX, tabY, 62, 20), 0xFF6D4A24, 0xFF80592C);
        drawButton(graphics, myTabX, tabY, 66, 20, "My Orders", activeTab == Tab.MY, isIn(mouseX, mouseY, myTabX, tabY, 66, 20), 0xFF6D4A24, 0xFF80592C);
        drawBox(graphics, searchX, searchY, searchW, searchH, 0xF0482C15, 0xFFD6B37A);
        drawBox(graphics, moneyX, moneyY, moneyW, searchH, 0xFF4D351A, 0xFFD9B45C);
        graphics.method_51433(field_22793, truncate(format(snapshot.getPlayerBalance()), moneyW - 10), moneyX + 5, moneyY + 7, 0xFFFFCC42, true);
    }

    /**
     * Shows a two-line empty message when nothing matches. Otherwise it draws only the slice [page
     * * 5, min(page * 5 + 5, size)); for example, 12 orders on page index 2 draw indices 10 and
     * 11.
     */
    private void renderRows(class_332 graphics, int mouseX, int mouseY) {
        if (filteredOrders.isEmpty()) {
            int centerX = leftPos + PANEL_WIDTH / 2;
            int centerY = topPos + 130;
            graphics.method_25300(field_22793, activeTab == Tab.ALL ? "No active orders found" : "No orders to show", centerX, centerY, 0xFFFFCC42);
            graphics.method_25300(field_22793, "Create an order or try a different search", centerX, centerY + 12, 0xFFC9A77A);
            return;
        }

        int start = currentPage * ROWS_PER_PAGE;
        int end = Math.min(start + ROWS_PER_PAGE, filteredOrders.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            renderRow(graphics, rowX, y, filteredOrders.get(i), mouseX, mouseY);
        }
    }

    /**
     * Draws one order: icon, name, fill progress and unit price, then tab-specific details and
     * buttons. Button rectangles here must match the ones tested in handleMouseClicked and
     * renderTooltips.
     */
    private void renderRow(class_332 graphics, int x, int y, OrderListingSnapshot order, int mouseX, int mouseY) {
        boolean hovered = isIn(mouseX, mouseY, x, y, rowW, ROW_HEIGHT);
        drawBox(graphics, x, y, rowW, ROW_HEIGHT, hovered ? 0xFF674523 : 0xFF57361C, 0xFF8D6538);
        graphics.method_25294(x + 3, y + 4, x + 21, y + 22, 0xFF3A2312);
        class_1799 stack = order.requestedItemView();
        graphics.method_51427(stack, x + 4, y + 4);
        graphics.method_51433(field_22793, truncate(order.getItemName(), 168), x + 26, y + 4, 0xFFFFE9C5, true);

        int statusX = x + 204;
        int priceX = x + 256;
        // The colour is chosen in order: a cancelled order first, then one with nothing left to
        // fill, and otherwise the default highlight.
        graphics.method_51433(field_22793, truncate(getFulfillmentStatus(order), 48), statusX, y + 4, order.isCancelled() ? 0xFFC9A77A : order.getRemainingQuantity() == 0 ? 0xFF6FE06A : 0xFFFFCC42, true);
        graphics.method_51433(field_22793, truncate(formatUnitPrice(order), 54), priceX, y + 4, 0xFFFFCC42, true);

        // On ALL, FILL is always drawn but marked enabled only when canFulfill passes. A disabled
        // FILL still reacts to a click by reporting the reason.
        if (activeTab == Tab.ALL) {
            graphics.method_51433(field_22793, truncate("Buyer: " + order.getBuyerName(), 168), x + 26, y + 15, 0xFFC9A77A, false);
            int fulfillX = x + rowW - 46;
            boolean canFulfill = canFulfill(order);
            drawButton(graphics, fulfillX, y + 7, 38, 12, "FILL", canFulfill, isIn(mouseX, mouseY, fulfillX, y + 7, 38, 12), 0xFF2E6E2C, 0xFF3D9538);
        } else {
            String details = "Ready: " + order.getStoredQuantity() + " | Needed: " + order.getRemainingQuantity();
            graphics.method_51433(field_22793, truncate(details, 168), x + 26, y + 15, 0xFFC9A77A, false);
            int cancelX = x + rowW - 48;
            // CLAIM spans rowW - 94 to rowW - 54 and CANCEL starts at rowW - 48, leaving a 6 px
            // gap. Each is drawn only under the same quantity check that handleMouseClicked uses.
            int claimX = x + rowW - 94;
            if (order.getStoredQuantity() > 0) {
                drawButton(graphics, claimX, y + 11, 40, 11, "CLAIM", true, isIn(mouseX, mouseY, claimX, y + 11, 40, 11), 0xFF2E6E2C, 0xFF3D9538);
            }
            if (order.getRemainingQuantity() > 0) {
                drawButton(graphics, cancelX, y + 11, 44, 11, "CANCEL", true, isIn(mouseX, mouseY, cancelX, y + 11, 44, 11), 0xFF8A382A, 0xFFA94635);
            }
        }
    }

    /**
     * Create is shown enabled only when the snapshot allows orders. The page label is one-based,
     * so page index 0 of 3 reads "Page 1/3".
     */
    private void renderBottomBar(class_332 graphics, int mouseX, int mouseY) {
        int pageCount = getPageCount();
        boolean prevEnabled = currentPage > 0;
        // With a single page, pageCount - 1 is 0, so both Prev and Next are disabled.
        boolean nextEnabled = currentPage < pageCount - 1;
        drawButton(graphics, createX, bottomY, 92, 16, "Create Order", snapshot.isOrdersEnabled(), isIn(mouseX, mouseY, createX, bottomY, 92, 16), 0xFF2E6E2C, 0xFF3D9538);
        drawButton(graphics, prevX, bottomY, 56, 16, "< Prev", prevEnabled, isIn(mouseX, mouseY, prevX, bottomY, 56, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(graphics, nextX, bottomY, 56, 16, "Next >", nextEnabled, isIn(mouseX, mouseY, nextX, bottomY, 56, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(graphics, refreshX, bottomY, 64, 16, "Refresh", true, isIn(mouseX, mouseY, refreshX, bottomY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        String page = "Page " + (currentPage + 1) + "/" + pageCount;
        graphics.method_25300(field_22793, page, leftPos + PANEL_WIDTH / 2 + 16, bottomY + 4, 0xFFC9A77A);
    }

    /**
     * Draws nothing once method_25393 has cleared the message, and truncates it to the panel width
     * minus 36 px.
     */
    private void renderStatus(class_332 graphics) {
        if (!statusMessage.isEmpty()) {
            graphics.method_25300(field_22793, truncate(statusMessage, PANEL_WIDTH - 36), leftPos + PANEL_WIDTH / 2, topPos + PANEL_HEIGHT - 38, statusColor);
        }
    }

    /**
     * The create dialog covers the whole screen with a near-opaque fill, so method_25394 skips the
     * panel behind it. Box positions here are repeated in handleCreateModalClick and
     * renderTooltips.
     */
    private void renderCreateModal(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xF0000000);
        int modalW = CREATE_MODAL_WIDTH;
        int modalH = CREATE_MODAL_HEIGHT;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        graphics.method_51439(field_22793, class_2561.method_43470("Create Order").method_27692(class_124.field_1067), modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true, isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        graphics.method_51433(field_22793, "Search item:", modalX + 14, modalY + 36, 0xFFC9A77A, false);
        drawBox(graphics, modalX + 78, modalY + 31, 136, 18, 0xF0482C15, 0xFFD6B37A);
        createItemSearchField.method_25394(graphics, mouseX, mouseY, partialTick);
        if (createItemSearchField.method_1882().isEmpty() && !createItemSearchField.method_25370()) {
            graphics.method_51433(field_22793, "stone", modalX + 84, modalY + 36, 0xFF8D765D, false);
        }
        graphics.method_51433(field_22793, "Results:", modalX + 14, modalY + 58, 0xFFFFCC42, false);
        int resultY = modalY + 70;
        for (int i = 0; i < itemSearchResults.size(); i++) {
            class_1799 candidate = itemSearchResults.get(i);
            int y = resultY + i * 14;
            boolean hovered = isIn(mouseX, mouseY, modalX + 14, y, 154, 13);
            // Reference equality works because both the results and the selection hold the same
            // cached stack objects.
            boolean selected = candidate == selectedCreateItem;
            drawBox(graphics, modalX + 14, y, 154, 13, selected ? 0xFF765126 : hovered ? 0xFF674523 : 0xFF3A2312, selected ? 0xFFFFCC42 : 0xFF8D6538);
            graphics.method_51427(candidate, modalX + 16, y - 1);
            graphics.method_51433(field_22793, truncate(candidate.method_7964().getString(), 114), modalX + 34, y + 3, 0xFFFFE9C5, false);
        }

        int rightX = modalX + 184;
        graphics.method_51433(field_22793, "Selected:", rightX, modalY + 64, 0xFFFFCC42, false);
        if (selectedCreateItem == null) {
            graphics.method_51433(field_22793, "None", rightX, modalY + 80, 0xFFC9A77A, false);
        } else {
            graphics.method_25294(rightX, modalY + 78, rightX + 22, modalY + 100, 0xFF3A2312);
            graphics.method_51427(selectedCreateItem, rightX + 3, modalY + 81);
            graphics.method_51433(field_22793, truncate(selectedCreateItem.method_7964().getString(), 96), rightX + 28, modalY + 84, 0xFFFFE9C5, true);
        }

        graphics.method_51433(field_22793, "Quantity:", rightX, modalY + 116, 0xFFC9A77A, false);
        drawBox(graphics, modalX + 264, modalY + 111, 58, 18, 0xF0482C15, 0xFFD6B37A);
        createQuantityField.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_51433(field_22793, "Price each:", rightX, modalY + 138, 0xFFC9A77A, false);
        drawBox(graphics, modalX + 264, modalY + 133, 58, 18, 0xF0482C15, 0xFFD6B37A);
        createPriceField.method_25394(graphics, mouseX, mouseY, partialTick);

        // The reserve, tax and total lines are recomputed from the quantity and price fields on
        // every frame, so they follow the player's typing without any change listener.
        graphics.method_51433(field_22793, truncate("Reserve: " + getCreateReserveText(), 138), rightX, modalY + 160, 0xFFC9A77A, false);
        graphics.method_51433(field_22793, truncate("TAX: " + getCreateTaxText(), 138), rightX, modalY + 174, isCreateTaxApplied() ? 0xFFFFCC42 : 0xFF6FE06A, true);
        graphics.method_51433(field_22793, truncate("Total: " + getCreateTotalText(), 138), rightX, modalY + 188, 0xFFFFCC42, true);

        int buttonY = modalY + modalH - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Cancel", true, isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF8A382A, 0xFFA94635);
        drawButton(graphics, modalX + modalW - 84, buttonY, 64, 16, "Create", canSubmitCreate(), isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * Returns without drawing if revalidateOpenModal has cleared the order. Offsets here must stay
     * in step with handleFulfillModalClick and openFulfillModal.
     */
    private void renderFulfillModal(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (pendingFulfill == null) {
            return;
        }
        graphics.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
        int modalW = 300;
        int modalH = 154;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        graphics.method_51439(field_22793, class_2561.method_43470("Fulfill Order").method_27692(class_124.field_1067), modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true, isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        class_1799 stack = pendingFulfill.requestedItemView();
        graphics.method_25294(modalX + 18, modalY + 35, modalX + 40, modalY + 57, 0xFF3A2312);
        graphics.method_51427(stack, modalX + 21, modalY + 38);
        graphics.method_51433(field_22793, truncate(pendingFulfill.getItemName(), 180), modalX + 48, modalY + 39, 0xFFFFE9C5, true);
        graphics.method_51433(field_22793, "Buyer: " + pendingFulfill.getBuyerName(), modalX + 20, modalY + 64, 0xFFC9A77A, false);
        graphics.method_51433(field_22793, "Needed: " + pendingFulfill.getRemainingQuantity(), modalX + 20, modalY + 78, 0xFFC9A77A, false);
        graphics.method_51433(field_22793, "Price each: " + format(pendingFulfill.getPricePerItem()), modalX + 138, modalY + 78, 0xFFFFCC42, true);
        // Counted from the live inventory every frame, so items gained or lost while the dialog is
        // open change both this line and whether Confirm is enabled.
        graphics.method_51433(field_22793, "You have: " + countClientMatchingItems(pendingFulfill), modalX + 20, modalY + 96, 0xFFC9A77A, false);
        graphics.method_51433(field_22793, "Amount:", modalX + 138, modalY + 96, 0xFFC9A77A, false);
        drawBox(graphics, modalX + 192, modalY + 91, 70, 18, 0xF0482C15, 0xFFD6B37A);
        fulfillAmountField.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_51433(field_22793, "You receive: " + getFulfillPayoutText(), modalX + 20, modalY + 116, 0xFFFFCC42, true);

        int buttonY = modalY + modalH - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Cancel", true, isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF8A382A, 0xFFA94635);
        drawButton(graphics, modalX + modalW - 84, buttonY, 64, 16, "Confirm", canSubmitFulfill(), isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * Shows the needed and ready counts and the refund for the order. The confirm button is also
     * labelled "Cancel", and "Back" closes the dialog without sending anything.
     */
    private void renderCancelModal(class_332 graphics, int mouseX, int mouseY) {
        if (pendingCancel == null) {
            return;
        }
        graphics.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
        int modalW = 280;
        int modalH = 130;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        graphics.method_51439(field_22793, class_2561.method_43470("Cancel Order").method_27692(class_124.field_1067), modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true, isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        class_1799 stack = pendingCancel.requestedItemView();
        graphics.method_25294(modalX + 18, modalY + 34, modalX + 40, modalY + 56, 0xFF3A2312);
        graphics.method_51427(stack, modalX + 21, modalY + 37);
        graphics.method_51433(field_22793, truncate(pendingCancel.getItemName(), 190), modalX + 48, modalY + 40, 0xFFFFE9C5, true);
        graphics.method_51433(field_22793, "Needed: " + pendingCancel.getRemainingQuantity(), modalX + 20, modalY + 66, 0xFFC9A77A, false);
        graphics.method_51433(field_22793, "Ready to claim: " + pendingCancel.getStoredQuantity(), modalX + 20, modalY + 80, 0xFFC9A77A, false);
        // See formatCancelRefund for how the refund is derived.
        graphics.method_51433(field_22793, "Refund: " + formatCancelRefund(pendingCancel), modalX + 150, modalY + 66, 0xFFFFCC42, true);

        int buttonY = modalY + modalH - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Back", true, isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(graphics, modalX + modalW - 84, buttonY, 64, 16, "Cancel", true, isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF8A382A, 0xFFA94635);
    }

    /**
     * Only one tooltip is drawn per frame. Each branch returns after the first hit, and the
     * fulfill and cancel dialogs get no tooltips at all.
     */
    private void renderTooltips(class_332 graphics, int mouseX, int mouseY) {
        if (modal == Modal.CREATE) {
            int modalW = CREATE_MODAL_WIDTH;
            int modalH = CREATE_MODAL_HEIGHT;
            int modalX = (field_22789 - modalW) / 2;
            int modalY = (field_22790 - modalH) / 2;
            int resultY = modalY + 70;
            for (int i = 0; i < itemSearchResults.size(); i++) {
                if (isIn(mouseX, mouseY, modalX + 14, resultY + i * 14, 154, 13)) {
                    renderVariantTooltip(graphics, itemSearchResults.get(i), mouseX, mouseY);
                    return;
                }
            }
            int rightX = modalX + 184;
            if (selectedCreateItem != null && isIn(mouseX, mouseY, rightX, modalY + 78, 22, 22)) {
                renderVariantTooltip(graphics, selectedCreateItem, mouseX, mouseY);
            }
            return;
        }
        if (modal != Modal.NONE) {
            return;
        }

        int start = currentPage * ROWS_PER_PAGE;
        int end = Math.min(start + ROWS_PER_PAGE, filteredOrders.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            OrderListingSnapshot order = filteredOrders.get(i);
            // The FILL button lies inside the row rectangle, so it is tested first. Otherwise the
            // general row tooltip would always win.
            if (activeTab == Tab.ALL) {
                int fulfillX = rowX + rowW - 46;
                if (isIn(mouseX, mouseY, fulfillX, y + 7, 38, 12)) {
                    tooltip(graphics, class_2561.method_43470(getFulfillStatus(order)), mouseX, mouseY);
                    return;
                }
            }
            if (isIn(mouseX, mouseY, rowX, y, rowW, ROW_HEIGHT)) {
                List<class_2561> tooltip = new ArrayList<>();
                tooltip.add(class_2561.method_43470("Buyer: " + order.getBuyerName()).method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("Original: " + order.getOriginalQuantity()).method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("Needed: " + order.getRemainingQuantity()).method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("Ready: " + order.getStoredQuantity()).method_27692(class_124.field_1080));
                tooltip.add(class_2561.method_43470("Price each: " + formatExact(order.getPricePerItem())).method_27692(class_124.field_1054));
                // The tax line is added only for orders that actually paid a creation tax.
                if (order.getCreationTaxAmount() > 0L) {
                    tooltip.add(class_2561.method_43470("Creation tax: " + formatExact(order.getCreationTaxAmount())).method_27692(class_124.field_1054));
                }
                tooltip.add(class_2561.method_43470("Created: " + TIME_FORMAT.format(Instant.ofEpochMilli(order.getCreatedAtEpochMillis()))).method_27692(class_124.field_1063));
                itemTooltip(graphics, order.requestedItemView(), tooltip, mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Adds the item's registry key as an extra tooltip line, which tells apart search results that
     * share a display name.
     */
    private void renderVariantTooltip(class_332 graphics, class_1799 stack, int mouseX, int mouseY) {
        itemTooltip(graphics, stack, List.of(class_2561.method_43470(RegistryCompat.itemKey(stack.method_7909()).toString()).method_27692(class_124.field_1063)), mouseX, mouseY);
    }

    /**
     * Only button 0 is handled here; other buttons go straight to super. The checks run top to
     * bottom, and the first matching rectangle consumes the click.
     */
    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.handleMouseClicked(mouseX, mouseY, button);
        }
        // While any dialog is open, every left click goes to it, so the panel underneath never
        // reacts.
        if (modal != Modal.NONE) {
            return handleModalClick(mouseX, mouseY);
        }

        if (isIn(mouseX, mouseY, allTabX, tabY, 62, 20)) {
            activeTab = Tab.ALL;
            currentPage = 0;
            rebuildRows();
            return true;
        }
        if (isIn(mouseX, mouseY, myTabX, tabY, 66, 20)) {
            activeTab = Tab.MY;
            currentPage = 0;
            rebuildRows();
            return true;
        }

        // Read before the button checks so the Next test uses the page count of the current
        // filter.
        int pageCount = getPageCount();
        if (isIn(mouseX, mouseY, createX, bottomY, 92, 16)) {
            if (snapshot.isOrdersEnabled()) {
                openCreateModal();
            } else {
                setStatus("Orders are disabled.", 0xFFFF7B63);
            }
            return true;
        }
        // A click on a disabled Prev or Next does not match here and falls through to the row
        // checks and then to super.
        if (isIn(mouseX, mouseY, prevX, bottomY, 56, 16) && currentPage > 0) {
            currentPage--;
            return true;
        }
        if (isIn(mouseX, mouseY, nextX, bottomY, 56, 16) && currentPage < pageCount - 1) {
            currentPage++;
            return true;
        }
        // Only sends the request and sets the flag; the list changes when updateSnapshot arrives.
        if (isIn(mouseX, mouseY, refreshX, bottomY, 64, 16)) {
            refreshing = true;
            setStatus("Refreshing orders...", 0xFFFFCC42);
            refreshSender.accept(new OrderPackets.OpenOrdersRequestPayload());
            return true;
        }

        // Same row geometry as renderRows and renderTooltips, so a click maps to the order drawn
        // at that spot.
        int start = currentPage * ROWS_PER_PAGE;
        int end = Math.min(start + ROWS_PER_PAGE, filteredOrders.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            OrderListingSnapshot order = filteredOrders.get(i);
            if (activeTab == Tab.ALL) {
                int fulfillX = rowX + rowW - 46;
                if (isIn(mouseX, mouseY, fulfillX, y + 7, 38, 12)) {
                    if (canFulfill(order)) {
                        openFulfillModal(order);
                    } else {
                        setStatus(getFulfillStatus(order), 0xFFFF7B63);
                    }
                    return true;
                }
            } else {
                int cancelX = rowX + rowW - 48;
                int claimX = rowX + rowW - 94;
                // The quantity conditions match renderRow, so a click on a hidden CLAIM or CANCEL
                // button does nothing.
                if (order.getStoredQuantity() > 0 && isIn(mouseX, mouseY, claimX, y + 11, 40, 11)) {
                    claimSender.accept(new OrderPackets.ClaimOrderItemsRequestPayload(order.getId()));
                    setStatus("Claim request sent...", 0xFFFFCC42);
                    return true;
                }
                if (order.getRemainingQuantity() > 0 && isIn(mouseX, mouseY, cancelX, y + 11, 44, 11)) {
                    openCancelModal(order);
                    return true;
                }
            }
        }
        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Dispatches by dialog type. An unknown state still returns true so the click is consumed.
     */
    private boolean handleModalClick(double mouseX, double mouseY) {
        if (modal == Modal.CREATE) {
            return handleCreateModalClick(mouseX, mouseY);
        }
        if (modal == Modal.FULFILL) {
            return handleFulfillModalClick(mouseX, mouseY);
        }
        if (modal == Modal.CANCEL) {
            return handleCancelModalClick(mouseX, mouseY);
        }
        return true;
    }

    /**
     * Tests the close button, the three input boxes, the result list and then the two buttons. The
     * final return true also swallows clicks on empty dialog space.
     */
    private boolean handleCreateModalClick(double mouseX, double mouseY) {
        int modalW = CREATE_MODAL_WIDTH;
        int modalH = CREATE_MODAL_HEIGHT;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
            closeModal();
            return true;
        }
        // The hit area is the drawn box, which is larger than the widget inside it. The field
        // therefore takes focus even when the click lands on the box padding, and
        // method_25365(true) is applied after clickWidget regardless of where the click fell.
        if (isIn(mouseX, mouseY, modalX + 78, modalY + 31, 136, 18)) {
            focusCreateField(createItemSearchField);
            clickWidget(createItemSearchField, mouseX, mouseY, 0);
            createItemSearchField.method_25365(true);
            return true;
        }
        if (isIn(mouseX, mouseY, modalX + 264, modalY + 111, 58, 18)) {
            focusCreateField(createQuantityField);
            clickWidget(createQuantityField, mouseX, mouseY, 0);
            createQuantityField.method_25365(true);
            return true;
        }
        if (isIn(mouseX, mouseY, modalX + 264, modalY + 133, 58, 18)) {
            focusCreateField(createPriceField);
            clickWidget(createPriceField, mouseX, mouseY, 0);
            createPriceField.method_25365(true);
            return true;
        }
        // Selecting a result also calls focusCreateField(null), which clears focus from all three
        // fields. After that, typed keys no longer reach a field and the inventory key closes the
        // dialog.
        int resultY = modalY + 70;
        for (int i = 0; i < itemSearchResults.size(); i++) {
            if (isIn(mouseX, mouseY, modalX + 14, resultY + i * 14, 154, 13)) {
                selectedCreateItem = itemSearchResults.get(i);
                focusCreateField(null);
                return true;
            }
        }
        int buttonY = modalY + modalH - 26;
        if (isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16)) {
            closeModal();
            return true;
        }
        if (isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16)) {
            submitCreateOrder();
            return true;
        }
        return true;
    }

    /**
     * The amount field gets the click first, and the buttons are tested only if it does not
     * consume the click.
     */
    private boolean handleFulfillModalClick(double mouseX, double mouseY) {
        int modalW = 300;
        int modalH = 154;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
            closeModal();
            return true;
        }
        if (clickWidget(fulfillAmountField, mouseX, mouseY, 0)) {
            return true;
        }
        int buttonY = modalY + modalH - 26;
        if (isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16)) {
            closeModal();
            return true;
        }
        if (isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16)) {
            submitFulfillOrder();
            return true;
        }
        return true;
    }

    /**
     * Confirming sends the request but leaves the dialog open. handleCancelResult closes it only
     * on success.
     */
    private boolean handleCancelModalClick(double mouseX, double mouseY) {
        int modalW = 280;
        int modalH = 130;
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
            cancelSender.accept(new OrderPackets.CancelOrderRequestPayload(pendingCancel.getId()));
            setStatus("Cancel request sent...", 0xFFFFCC42);
            return true;
        }
        return true;
    }

    /**
     * Resets the selection and results, unfocuses the main search field, builds all three input
     * fields at positions inside the boxes drawn by renderCreateModal, and finally focuses the
     * item search.
     */
    private void openCreateModal() {
        modal = Modal.CREATE;
        selectedCreateItem = null;
        itemSearchResults.clear();
        searchField.method_25365(false);
        // Called here for its side effect of building the shared item cache, so the first
        // keystroke does not pay that cost.
        searchableItems();

        int modalW = CREATE_MODAL_WIDTH;
        int modalH = CREATE_MODAL_HEIGHT;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        // Each field sits about 6 px right of and 5 px below its drawn box. Every change to the
        // item search text reruns updateItemSearchResults.
        createItemSearchField = new class_342(field_22793, modalX + 84, modalY + 36, 124, 12, class_2561.method_43470("Search item"));
        createItemSearchField.method_1858(false);
        createItemSearchField.method_1868(0xFFFFE9C5);
        createItemSearchField.method_1880(64);
        createItemSearchField.method_1863(value -> updateItemSearchResults());

        createQuantityField = new class_342(field_22793, modalX + 270, modalY + 116, 46, 12, class_2561.method_43470("Quantity"));
        createQuantityField.method_1858(false);
        createQuantityField.method_1868(0xFFFFE9C5);
        createQuantityField.method_1880(10);
        // Digits only, so quantity can never be negative. Up to 10 digits can still exceed
        // Integer.MAX_VALUE, and parseInt then turns it into 0.
        createQuantityField.method_1890(value -> value.matches("\\d*"));
        createQuantityField.method_1852("1000");

        createPriceField = new class_342(field_22793, modalX + 270, modalY + 138, 46, 12, class_2561.method_43470("Price"));
        createPriceField.method_1858(false);
        createPriceField.method_1868(0xFFFFE9C5);
        createPriceField.method_1880(26);
        createPriceField.method_1890(MoneyFormat.FIELD_FILTER);
        // The price starts at the server's minimum per item, so a fresh dialog holds a price
        // inside the allowed range.
        createPriceField.method_1852(Long.toString(snapshot.getMinPricePerItem()));

        createItemSearchField.method_25365(true);
    }

    /**
     * Captures the order and pre-fills the amount, then focuses the amount field so digits typed
     * at once go into it.
     */
    private void openFulfillModal(OrderListingSnapshot order) {
        modal = Modal.FULFILL;
        pendingFulfill = order;
        searchField.method_25365(false);

        int modalW = 300;
        int modalH = 154;
        int modalX = (field_22789 - modalW) / 2;
        int modalY = (field_22790 - modalH) / 2;
        // Defaults to as many as the player both has and the order still needs. For example,
        // having 40 against 25 needed gives 25, and the value is clamped to at least 0 before it
        // is written into the field.
        int defaultAmount = Math.min(countClientMatchingItems(order), order.getRemainingQuantity());
        fulfillAmountField = new class_342(field_22793, modalX + 198, modalY + 96, 58, 12, class_2561.method_43470("Amount"));
        fulfillAmountField.method_1858(false);
        fulfillAmountField.method_1868(0xFFFFE9C5);
        fulfillAmountField.method_1880(10);
        fulfillAmountField.method_1890(value -> value.matches("\\d*"));
        fulfillAmountField.method_1852(Integer.toString(Math.max(0, defaultAmount)));
        fulfillAmountField.method_25365(true);
    }

    private void openCancelModal(OrderListingSnapshot order) {
        modal = Modal.CANCEL;
        pendingCancel = order;
        searchField.method_25365(false);
    }

    /**
     * Returns to the panel and drops every dialog widget and pending order. Paths that touch these
     * fields check modal first, so the nulls are not reached after closing.
     */
    private void closeModal() {
        modal = Modal.NONE;
        createItemSearchField = null;
        createQuantityField = null;
        createPriceField = null;
        itemSearchResults.clear();
        selectedCreateItem = null;
        fulfillAmountField = null;
        pendingFulfill = null;
        pendingCancel = null;
    }

    /**
     * Clears the list and stops on an empty query. Otherwise it keeps the first six cached
     * entries, in cache order, whose search text contains the lower-cased, trimmed query.
     */
    private void updateItemSearchResults() {
        itemSearchResults.clear();
        String query = createItemSearchField.method_1882().toLowerCase(Locale.ROOT).trim();
        if (query.isEmpty()) {
            return;
        }
        for (SearchableItem candidate : searchableItems()) {
            if (!candidate.searchText().contains(query)) {
                continue;
            }
            itemSearchResults.add(candidate.stack());
            if (itemSearchResults.size() >= ITEM_SEARCH_RESULTS) {
                break;
            }
        }
    }

    // Item variants are cached per client level and rebuilt when the level changes.
    private List<SearchableItem> searchableItems() {
        // The level is compared by reference. A null level (no client or no level) is stored too,
        // so the cache is rebuilt whenever the level goes from null to a value or back.
        class_1937 level = field_22787 != null ? field_22787.field_1687 : null;
        if (searchableItemCache == null || searchableItemCacheLevel != level) {
            List<SearchableItem> cache = new ArrayList<>();
            for (class_1799 stack : ItemCatalogCompat.itemVariants()) {
                cache.add(new SearchableItem(stack, ItemCatalogCompat.searchText(stack)));
            }
            // List.copyOf gives an unmodifiable list, and it is shared across screens.
            searchableItemCache = List.copyOf(cache);
            searchableItemCacheLevel = level;
        }
        return searchableItemCache;
    }

    /**
     * Pairs a catalogue stack with its precomputed search string, so filtering does not rebuild
     * text on every keystroke.
     */
    private record SearchableItem(class_1799 stack, String searchText) {}

    /**
     * Requires a selected item and a positive quantity, then validates the price against the
     * snapshot's minimum and maximum. Only a valid price sends a request; the dialog stays open
     * until the result arrives.
     */
    private void submitCreateOrder() {
        if (!canSubmitCreate()) {
            setStatus("Select an item first.", 0xFFFF7B63);
            return;
        }
        int quantity = parseInt(createQuantityField.method_1882(), 0);
        // Uses the bounded overload of parse. The unbounded parseMoney used for the preview lines
        // accepts prices outside this range.
        MoneyFormat.ParseResult priceResult = MoneyFormat.parse(createPriceField.method_1882(), snapshot.getMinPricePerItem(), snapshot.getMaxPricePerItem());
        if (priceResult instanceof MoneyFormat.ParseResult.Ok priceOk) {
            // Sends a method_7972 result of the selected stack rather than the cached instance
            // itself, together with the parsed quantity and price.
            createSender.accept(new OrderPackets.CreateOrderRequestPayload(selectedCreateItem.method_7972(), quantity, priceOk.value()));
            setStatus("Create order request sent...", 0xFFFFCC42);
            return;
        }
        MoneyFormat.ParseResult.Err err = (MoneyFormat.ParseResult.Err) priceResult;
        String message = MoneyFormat.errorMessage(err.error(), err.input(), snapshot.getCurrencyName());
        // Only a range error gets the extra sentence with the formatted minimum and maximum. Other
        // errors show just MoneyFormat's message.
        if (err.error() == MoneyFormat.Error.OUT_OF_RANGE) {
            message += " Price per item must be between "
                    + format(snapshot.getMinPricePerItem()) + " and "
                    + format(snapshot.getMaxPricePerItem()) + ".";
        }
        setStatus(message, 0xFFFF7B63);
    }

    /**
     * Sends the order id, the unit price shown in this snapshot and the amount. canSubmitFulfill
     * has already bounded the amount by the order's need and the player's inventory.
     */
    private void submitFulfillOrder() {
        if (!canSubmitFulfill()) {
            setStatus("Enter a valid amount to deliver.", 0xFFFF7B63);
            return;
        }
        int amount = parseInt(fulfillAmountField.method_1882(), 0);
        fulfillSender.accept(new OrderPackets.FulfillOrderRequestPayload(pendingFulfill.getId(), pendingFulfill.getPricePerItem(), amount));
        setStatus("Fulfill request sent...", 0xFFFFCC42);
    }

    /**
     * Escape closes any dialog. In the create dialog, the inventory key closes only when no field
     * is focused, so typing that letter into a field does not dismiss it. Every key is consumed
     * while a dialog is open.
     */
    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (modal != Modal.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeModal();
                return true;
            }
            if (modal == Modal.CREATE) {
                // Tested before the focused field gets the key, so a focused field swallows the
                // inventory key as text input instead of losing it to the close.
                if (isInventoryKey(keyCode, scanCode)) {
                    if (isCreateFieldFocused()) {
                        return true;
                    }
                    closeModal();
                    return true;
                }
                if (createItemSearchField.method_25370()) {
                    if (!widgetKeyPressed(createItemSearchField, keyCode, scanCode, modifiers)) {
                    }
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
                return true;
            }
            // For the fulfill and cancel dialogs, the inventory key closes the dialog even while
            // the amount field is focused.
            if (isInventoryKey(keyCode, scanCode)) {
                closeModal();
                return true;
            }
            if (modal == Modal.FULFILL) {
                if (!widgetKeyPressed(fulfillAmountField, keyCode, scanCode, modifiers)) {
                }
                return true;
            }
            return true;
        }
        // Outside dialogs, the inventory key closes the whole screen through method_25419, unless
        // the search field is focused and the key is meant as text.
        if (isInventoryKey(keyCode, scanCode) && !searchField.method_25370()) {
            method_25419();
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Sends each typed character to the focused create field or to the fulfill amount field.
     * Characters typed in the cancel dialog are swallowed, and only the panel passes them to
     * super.
     */
    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        if (modal == Modal.CREATE) {
            if (createItemSearchField.method_25370()) {
                if (!widgetCharTyped(createItemSearchField, codePoint, modifiers)) {
                }
                return true;
            }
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
            return true;
        }
        if (modal == Modal.FULFILL) {
            if (!widgetCharTyped(fulfillAmountField, codePoint, modifiers)) {
            }
            return true;
        }
        if (modal == Modal.CANCEL) {
            return true;
        }
        return super.handleCharTyped(codePoint, modifiers);
    }

    /**
     * Sets focus on the chosen field and clears it on the other two, so at most one create field
     * is focused. Passing null clears all three.
     */
    private void focusCreateField(class_342 field) {
        if (createItemSearchField != null) {
            createItemSearchField.method_25365(field == createItemSearchField);
        }
        if (createQuantityField != null) {
            createQuantityField.method_25365(field == createQuantityField);
        }
        if (createPriceField != null) {
            createPriceField.method_25365(field == createPriceField);
        }
    }

    /**
     * Null checks let this run after closeModal has cleared the widgets.
     */
    private boolean isCreateFieldFocused() {
        return (createItemSearchField != null && createItemSearchField.method_25370())
                || (createQuantityField != null && createQuantityField.method_25370())
                || (createPriceField != null && createPriceField.method_25370());
    }

    /**
     * The price is not checked here; submitCreateOrder validates it when Create is clicked.
     */
    private boolean canSubmitCreate() {
        return selectedCreateItem != null && parseInt(createQuantityField.method_1882(), 0) > 0;
    }

    /**
     * Accepts amounts from 1 up to the smaller of the order's remaining quantity and the matching
     * items in the player's inventory.
     */
    private boolean canSubmitFulfill() {
        if (pendingFulfill == null) {
            return false;
        }
        int amount = parseInt(fulfillAmountField.method_1882(), 0);
        return amount > 0 && amount <= pendingFulfill.getRemainingQuantity() && amount <= countClientMatchingItems(pendingFulfill);
    }

    /**
     * A null reserve means the multiplication overflowed.
     */
    private String getCreateReserveText() {
        Long reserve = getCreateReserveAmount();
        return reserve == null ? "Too large" : format(reserve);
    }

    private String getCreateTaxText() {
        return isCreateTaxApplied() ? snapshot.getOrdersCreationTaxPercent() + "%" : "FREE";
    }

    /**
     * Adds the tax to the reserve with addExact, so an overflow in either step shows "Too large"
     * instead of a wrapped negative total.
     */
    private String getCreateTotalText() {
        Long reserve = getCreateReserveAmount();
        if (reserve == null) {
            return "Too large";
        }
        long tax = calculateCreateTaxAmount(reserve);
        try {
            return format(Math.addExact(reserve, tax));
        } catch (ArithmeticException ignored) {
            return "Too large";
        }
    }

    /**
     * Returns 0 when either input is missing or not positive, and null only when quantity × price
     * overflows a long. For example, 1000 × 25 gives 25000.
     */
    private Long getCreateReserveAmount() {
        int quantity = parseInt(createQuantityField.method_1882(), 0);
        long price = parseMoney(createPriceField.method_1882());
        if (quantity <= 0 || price <= 0L) {
            return 0L;
        }
        try {
            return Math.multiplyExact(quantity, price);
        } catch (ArithmeticException ignored) {
            return null;
        }
    }

    /**
     * Tax applies only when it is enabled, the percentage is above 0, and the player already has
     * at least the tax-free number of active orders. With an allowance of 3, two active orders
     * create for free and a third does not.
     */
    private boolean isCreateTaxApplied() {
        return snapshot.isOrdersTaxEnabled()
                && snapshot.getOrdersCreationTaxPercent() > 0
                && snapshot.getCurrentPlayerActiveOrderCount() >= snapshot.getOrdersTaxFreeListing();
    }

    /**
     * Worked example: a reserve of 12345 at 5% gives (123 × 5) + (45 × 5) / 100 = 615 + 2 = 617.
     * This is the exact 617.25 rounded down.
     */
    private long calculateCreateTaxAmount(long reserve) {
        if (!isCreateTaxApplied()) {
            return 0L;
        }
        int percent = snapshot.getOrdersCreationTaxPercent();
        // Split into hundreds and remainder so the multiplication does not overflow.
        return (reserve / 100L) * percent + ((reserve % 100L) * percent) / 100L;
    }

    /**
     * The preview is amount × unit price, using whatever is typed in the field. It is not clamped
     * to what the player has or what the order needs, and shows "Too large" on overflow.
     */
    private String getFulfillPayoutText() {
        int amount = parseInt(fulfillAmountField.method_1882(), 0);
        if (pendingFulfill == null || amount <= 0) {
            return format(0L);
        }
        try {
            return format(Math.multiplyExact(amount, pendingFulfill.getPricePerItem()));
        } catch (ArithmeticException ignored) {
            return "Too large";
        }
    }

    /**
     * Requires an order placed by someone else that still needs items, and at least one matching
     * item in the player's inventory.
     */
    private boolean canFulfill(OrderListingSnapshot order) {
        return !isOwnOrder(order) && order.getRemainingQuantity() > 0 && countClientMatchingItems(order) > 0;
    }

    private boolean isOwnOrder(OrderListingSnapshot order) {
        UUID playerId = getCurrentPlayerId();
        return playerId != null && playerId.equals(order.getBuyerUuid());
    }

    /**
     * The checks run in the same order as canFulfill, so the message names the first reason that
     * fails. For example, having 40 against 25 needed reads "Fulfill up to 25 items".
     */
    private String getFulfillStatus(OrderListingSnapshot order) {
        if (isOwnOrder(order)) {
            return "You cannot fulfill your own order";
        }
        int available = countClientMatchingItems(order);
        if (available <= 0) {
            return "You do not have matching items";
        }
        return "Fulfill up to " + Math.min(available, order.getRemainingQuantity()) + " items";
    }

    /**
     * Sums the stack sizes of non-empty inventory stacks that match the requested item and its
     * data. It returns 0 without a client or player, and it runs once per visible ALL-tab row on
     * every frame.
     */
    private int countClientMatchingItems(OrderListingSnapshot order) {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return 0;
        }
        class_1799 target = order.requestedItemView();
        int found = 0;
        for (class_1799 stack : InventoryCompat.mainItems(field_22787.field_1724)) {
            if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, target)) {
                found += stack.method_7947();
            }
        }
        return found;
    }

    /**
     * Null when there is no client or player. rebuildRows and isOwnOrder then treat no order as
     * the player's own.
     */
    private UUID getCurrentPlayerId() {
        return field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_5667() : null;
    }

    /**
     * Never below 1, so the label reads "Page 1/1" for an empty list. For example, 11 orders give
     * ceil(2.2) = 3 pages.
     */
    private int getPageCount() {
        return Math.max(1, (int) Math.ceil(filteredOrders.size() / (double) ROWS_PER_PAGE));
    }

    /**
     * The refund is remaining × unit price, plus the creation tax when the order is untouched. For
     * example, 10 × 250 = 2500 becomes 2625 with a tax of 125, and an overflow shows "Too large".
     */
    private String formatCancelRefund(OrderListingSnapshot order) {
        try {
            long refund = Math.multiplyExact(order.getRemainingQuantity(), order.getPricePerItem());
            if (order.isUntouched()) {
                refund = Math.addExact(refund, order.getCreationTaxAmount());
            }
            return format(refund);
        } catch (ArithmeticException ignored) {
            return "Too large";
        }
    }

    /**
     * A cancelled order shows as cancelled, as the market shows a cancelled listing. Otherwise the
     * count is clamped at 0 so a remaining quantity above the original never shows a negative
     * fulfilled count.
     */
    private String getFulfillmentStatus(OrderListingSnapshot order) {
        if (order.isCancelled()) return "Cancelled";
        // For example, an original of 64 with 16 remaining shows "48/64".
        int fulfilled = Math.max(0, order.getOriginalQuantity() - order.getRemainingQuantity());
        return fulfilled + "/" + order.getOriginalQuantity();
    }

    private String formatUnitPrice(OrderListingSnapshot order) {
        return format(order.getPricePerItem()) + "/u";
    }

    /**
     * Rounded display form in the snapshot's money style, used on rows and in dialogs. Tooltips
     * use formatExact instead.
     */
    private String format(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.display(amount, snapshot.getMoneyStyle());
    }

    private String formatExact(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.exact(amount);
    }

    /**
     * Trims the input and parses it as a long so that values past the int range can be rejected.
     * Empty text, non-numbers and out-of-range values all return the fallback; for example,
     * "3000000000" returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            long parsed = Long.parseLong(value.trim());
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) {
                return fallback;
            }
            return (int) parsed;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns 0 for any text the unbounded parse rejects, which getCreateReserveAmount treats as
     * "no valid price".
     */
    private static long parseMoney(String value) {
        return MoneyFormat.parse(value) instanceof MoneyFormat.ParseResult.Ok ok ? ok.value() : 0L;
    }

    /**
     * A null message becomes empty, so renderStatus draws nothing. Every call restarts the 70-tick
     * countdown, even when the text is unchanged.
     */
    private void setStatus(String message, int color) {
        statusMessage = message == null ? "" : message;
        statusColor = color;
        statusTicks = 70;
    }

    /**
     * Once per tick, counts the status message down and clears it when the count reaches 0. A
     * count already at 0 stays there.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (statusTicks > 0) {
            statusTicks--;
            if (statusTicks == 0) {
                statusMessage = "";
            }
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Which list the panel shows: open orders from everyone, or the player's own.
     */
    private enum Tab {
        ALL,
        MY
    }

    /**
     * NONE is the panel; each other value names the dialog that owns drawing and input.
     */
    private enum Modal {
        NONE,
        CREATE,
        FULFILL,
        CANCEL
    }
}
