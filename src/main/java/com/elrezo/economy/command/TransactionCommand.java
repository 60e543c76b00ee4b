/*
 * Lists the calling player's economy transactions in chat, five per page, optionally narrowed to
 * one category. The same command tree is registered under two root names, each with a set of
 * filter literals, and each filter literal or root takes an optional "page <n>" suffix. Every path
 * ends in showTransactions, which asks the transaction store for one page for the player's id and
 * the chosen type set. Each returned record becomes one chat line built from a time, a category
 * tag, a signed amount and a description. A clickable pager follows when there is more than one
 * page.
 */
package com.elrezo.economy.command;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.ChatCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionStore;
import com.elrezo.economy.economy.TransactionType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class TransactionCommand {
    private static final int COMMAND_PAGE_SIZE = 5;
    /**
     * Shows only hour and minute, with no date, in the server's default zone; the zone is needed
     * when a timestamp carries none of its own, such as an Instant.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerRoot(dispatcher, "transactions");
        registerRoot(dispatcher, "history");
    }

    /**
     * Filter sets are computed here, once per root, and captured by the lambdas, so later changes
     * to the type predicates only take effect on re-registration. Market, order and daily filters
     * come from type predicates, so a new type matching one joins that filter automatically; shop,
     * pay and claims are fixed lists that must be edited by hand. The unfiltered listing passes an
     * empty set and the filter name "all".
     */
    private static void registerRoot(CommandDispatcher<class_2168> dispatcher, String rootName) {
        dispatcher.register(
            class_2170.method_9247(rootName)
                .executes(context -> showTransactions(context.getSource(), rootName, "all", Set.of(), 1))
                .then(pageNode(rootName, "all", Set.of()))
                .then(filterNode(rootName, "market", marketTypes()))
                .then(filterNode(rootName, "shop", shopTypes()))
                .then(filterNode(rootName, "orders", orderTypes()))
                .then(filterNode(rootName, "pay", Set.of(TransactionType.PAY)))
                .then(filterNode(rootName, "claims", Set.of(TransactionType.CLAIM_PURCHASE, TransactionType.CLAIM_REFUND)))
                .then(filterNode(rootName, "daily", dailyTypes()))
        );
    }

    private static LiteralArgumentBuilder<class_2168> filterNode(
        String rootName,
        String filterName,
        Set<TransactionType> filter
    ) {
        return class_2170.method_9247(filterName)
            .executes(context -> showTransactions(context.getSource(), rootName, filterName, filter, 1))
            .then(pageNode(rootName, filterName, filter));
    }

    /**
     * IntegerArgumentType.integer(1) makes Brigadier reject page numbers below 1 before
     * showTransactions runs, so page is always at least 1 here; pages past the end are handled
     * there instead.
     */
    private static LiteralArgumentBuilder<class_2168> pageNode(
        String rootName,
        String filterName,
        Set<TransactionType> filter
    ) {
        return class_2170.method_9247("page")
            .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                .executes(context -> showTransactions(
                    context.getSource(),
                    rootName,
                    filterName,
                    filter,
                    IntegerArgumentType.getInteger(context, "page")
                )));
    }

    /**
     * Returns the number of records shown, or 0 when nothing was listed or the read failed. A
     * CommandSyntaxException from obtaining the player propagates to Brigadier, while IOException
     * from the store is caught and reported as text.
     */
    private static int showTransactions(
        class_2168 source,
        String rootName,
        String filterName,
        Set<TransactionType> filter,
        int page
    ) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        EconomyService service = MiguelEconomy.getEconomyService();
        try {
            TransactionStore.TransactionPage result = service.getTransactionStore().getTransactionsForPlayer(
                player.method_5667(),
                filter,
                page,
                COMMAND_PAGE_SIZE
            );
            // A player with no matching records at all gets this message rather than the header,
            // e.g. "No shop transactions found."; for "all", filterLabel drops the word so it
            // reads "No transactions found."
            if (result.totalRecords() == 0) {
                source.method_9226(
                    () -> class_2561.method_43470("No " + filterLabel(filterName) + "transactions found.")
                        .method_27692(class_124.field_1054),
                    false
                );
                return 0;
            }
            // Records exist but the requested page is beyond them: with totalPages 3, "/history
            // page 4" reports "Last page is 3." instead of an empty header.
            if (result.records().isEmpty()) {
                source.method_9213(class_2561.method_43470("No transactions on page " + page + ". Last page is " + result.totalPages() + "."));
                return 0;
            }

            source.method_9226(() -> headerComponent(filterName, result), false);
            // Each record is captured per iteration, so every supplier formats its own record.
            for (TransactionRecord record : result.records()) {
                source.method_9226(() -> formatRecord(service, record), false);
            }
            // A single page needs no pager line, since pagerComponent would show neither button.
            if (result.totalPages() > 1) {
                source.method_9226(() -> pagerComponent(rootName, filterName, result), false);
            }
            return result.records().size();
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470("Failed to read transactions: " + e.getMessage()));
            return 0;
        }
    }

    private static Set<TransactionType> marketTypes() {
        EnumSet<TransactionType> types = EnumSet.noneOf(TransactionType.class);
        for (TransactionType type : TransactionType.values()) {
            if (type.isMarket()) {
                types.add(type);
            }
        }
        return types;
    }

    private static Set<TransactionType> shopTypes() {
        return EnumSet.of(TransactionType.SHOP_BUY, TransactionType.SHOP_SELL);
    }

    private static Set<TransactionType> orderTypes() {
        EnumSet<TransactionType> types = EnumSet.noneOf(TransactionType.class);
        for (TransactionType type : TransactionType.values()) {
            if (type.isOrder()) {
                types.add(type);
            }
        }
        return types;
    }

    private static Set<TransactionType> dailyTypes() {
        EnumSet<TransactionType> types = EnumSet.noneOf(TransactionType.class);
        for (TransactionType type : TransactionType.values()) {
            if (type.isDaily()) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Produces e.g. "Shop transactions 2/3", taking the page and page count from the store's
     * result rather than the requested page.
     */
    private static class_2561 headerComponent(String filterName, TransactionStore.TransactionPage result) {
        return class_2561.method_43473()
            .method_10852(class_2561.method_43470(title(filterName)).method_27695(class_124.field_1065, class_124.field_1067))
            .method_10852(class_2561.method_43470(" transactions ").method_27692(class_124.field_1080))
            .method_10852(class_2561.method_43470(result.page() + "/" + result.totalPages()).method_27692(class_124.field_1063));
    }

    /**
     * Buttons appear only where a neighbouring page exists: page 1 of 3 shows only Next, page 3 of
     * 3 only Prev, and page 2 shows Prev, a space, then Next. The line is rebuilt through
     * method_27661 before each append and the result reassigned.
     */
    private static class_2561 pagerComponent(String rootName, String filterName, TransactionStore.TransactionPage result) {
        class_2561 line = class_2561.method_43470("Pages: ").method_27692(class_124.field_1063);
        if (result.page() > 1) {
            line = line.method_27661()
                .method_10852(pageButton("< Prev", pageCommand(rootName, filterName, result.page() - 1)))
                .method_10852(class_2561.method_43470(" "));
        }
        if (result.page() < result.totalPages()) {
            line = line.method_27661()
                .method_10852(pageButton("Next >", pageCommand(rootName, filterName, result.page() + 1)));
        }
        return line;
    }

    /**
     * Clicking the button runs the given command string, so the text from pageCommand must be a
     * valid command for the registered tree.
     */
    private static class_2561 pageButton(String label, String command) {
        return class_2561.method_43470("[" + label + "]")
            .method_27695(class_124.field_1054, class_124.field_1067)
            .method_27694(style -> style.method_10958(ChatCompat.runCommand(command)));
    }

    /**
     * Line layout is time, bold category tag, bold signed amount, then description, separated by
     * single spaces; the amount's formatting depends on its sign through amountColor.
     */
    private static class_2561 formatRecord(EconomyService service, TransactionRecord record) {
        return class_2561.method_43473()
            .method_10852(class_2561.method_43470(TIME_FORMATTER.format(record.timestamp())).method_27692(class_124.field_1063))
            .method_10852(class_2561.method_43470(" "))
            .method_10852(class_2561.method_43470(typeLabel(record.type()))
                .method_27695(typeColor(record.type()), class_124.field_1067))
            .method_10852(class_2561.method_43470(" "))
            .method_10852(MoneyText.signed(service, record.amount()).method_27695(amountColor(record.amount()), class_124.field_1067))
            .method_10852(class_2561.method_43470(" "))
            .method_10852(class_2561.method_43470(describe(service, record)).method_27692(class_124.field_1068));
    }

    /**
     * The switch expression has no default, so adding a TransactionType constant will not compile
     * until a case is added here, and likewise in typeLabel.
     */
    private static String describe(EconomyService service, TransactionRecord record) {
        String item = itemText(record);
        String counterparty = counterpartyName(record);
        return switch (record.type()) {
            // Zero counts as incoming, so a 0 amount reads "From <name>".
            case PAY -> record.amount() >= 0 ? "From " + counterparty : "To " + counterparty;
            case ADMIN_GIVE -> "Admin added funds";
            case ADMIN_TAKE -> "Admin removed funds";
            case ADMIN_SET -> "Admin set balance";
            case ADMIN_RESET -> "Admin reset balance";
            case DEATH_PENALTY -> "Death penalty" + percentText(record);
            case SHOP_BUY -> withItem("Bought", item, "from shop");
            case SHOP_SELL -> withItem("Sold", item, "to shop");
            case MONEY_REDEEM -> "Redeemed money item";
            case ORDER_CREATION_TAX -> withItem("Order tax", item);
            // The suffix always contains "for " or "to " plus text, so it is never blank; a
            // missing price renders as "for ?".
            case MARKET_LISTING_CREATED -> withItem("Listed", item, "for " + moneyMetadata(service, record, "price"));
            case MARKET_LISTING_REPRICED -> withItem("Repriced", item, "to " + moneyMetadata(service, record, "new_price"));
            case MARKET_LISTING_CANCELLED -> withItem("Cancelled listing", item);
            case MARKET_PURCHASE -> withItem("Bought", item, "from " + counterparty);
            case MARKET_SALE -> withItem("Sold", item, "to " + counterparty);
            case MARKET_LISTING_EXPIRED -> withItem("Expired listing", item);
            case ORDER_CREATED -> withItem("Created order", item);
            case ORDER_RESERVED -> withItem("Reserved order funds", item);
            // Positive amounts read as the player filling someone's order; zero or negative read
            // as the player buying, e.g. "Filled 4x Wheat for Bob" versus "Bought 4x Wheat from
            // Bob".
            case ORDER_PARTIALLY_FULFILLED -> record.amount() > 0
                ? withItem("Filled", item, "for " + counterparty)
                : withItem("Bought", item, "from " + counterparty);
            case ORDER_COMPLETED -> record.amount() > 0
                ? withItem("Completed sale", item, "to " + counterparty)
                : withItem("Completed order", item, "from " + counterparty);
            case ORDER_CLAIMED -> withItem("Claimed", item);
            case ORDER_CANCELLED -> withItem("Cancelled order", item);
            case ORDER_REFUNDED -> withItem("Refunded order", item);
            case BANKER_DEPOSIT -> "Deposited at banker";
            case BANKER_WITHDRAW -> "Withdrew from banker";
            // Only the exact metadata string "true" selects the force-load wording; any other
            // value or a missing key gives the claim wording.
            case CLAIM_PURCHASE -> ("true".equals(record.metadata().get("forceload")) ? "Force-load fee" : "Claim fee") + chunkText(record);
            case CLAIM_REFUND -> ("true".equals(record.metadata().get("forceload")) ? "Force-load refund" : "Claim refund") + chunkText(record);
            case DAILY_REWARD -> "Daily reward" + streakText(record);
        };
    }

    /**
     * Missing or blank streak metadata adds nothing, so the line reads just "Daily reward"; "7"
     * gives "Daily reward (day 7 streak)".
     */
    private static String streakText(TransactionRecord record) {
        String streak = record.metadata().get("streak");
        if (streak == null || streak.isBlank()) {
            return "";
        }
        return " (day " + streak + " streak)";
    }

    private static String chunkText(TransactionRecord record) {
        String chunk = record.metadata().get("chunk");
        if (chunk == null || chunk.isBlank()) {
            return "";
        }
        return " for chunk (" + chunk + ")";
    }

    private static String typeLabel(TransactionType type) {
        return switch (type) {
            case PAY -> "PAY";
            case ADMIN_GIVE, ADMIN_TAKE, ADMIN_SET, ADMIN_RESET -> "ADMIN";
            case DEATH_PENALTY -> "DEATH";
            case SHOP_BUY, SHOP_SELL -> "SHOP";
            case MONEY_REDEEM -> "REDEEM";
            case ORDER_CREATION_TAX, ORDER_CREATED, ORDER_RESERVED, ORDER_PARTIALLY_FULFILLED,
                 ORDER_COMPLETED, ORDER_CLAIMED, ORDER_CANCELLED, ORDER_REFUNDED -> "ORDER";
            case MARKET_LISTING_CREATED, MARKET_LISTING_REPRICED, MARKET_LISTING_CANCELLED,
                 MARKET_PURCHASE, MARKET_SALE, MARKET_LISTING_EXPIRED -> "MARKET";
            case BANKER_DEPOSIT, BANKER_WITHDRAW -> "BANKER";
            case CLAIM_PURCHASE, CLAIM_REFUND -> "CLAIM";
            case DAILY_REWARD -> "DAILY";
        };
    }

    /**
     * The market, order and shop predicates are checked first and in that order, so a type
     * matching one of them takes that formatting even if the switch below also lists it; the
     * default covers any type not named in the switch.
     */
    private static class_124 typeColor(TransactionType type) {
        if (type.isMarket()) {
            return class_124.field_1065;
        }
        if (type.isOrder()) {
            return class_124.field_1075;
        }
        if (type.isShop()) {
            return class_124.field_1078;
        }
        return switch (type) {
            case PAY -> class_124.field_1076;
            case ADMIN_GIVE, ADMIN_TAKE, ADMIN_SET, ADMIN_RESET -> class_124.field_1061;
            case DEATH_PENALTY -> class_124.field_1079;
            case MONEY_REDEEM, BANKER_DEPOSIT, BANKER_WITHDRAW -> class_124.field_1054;
            case CLAIM_PURCHASE, CLAIM_REFUND -> class_124.field_1077;
            case DAILY_REWARD -> class_124.field_1060;
            default -> class_124.field_1068;
        };
    }

    /**
     * Positive, negative and zero amounts each get their own formatting, with zero kept apart from
     * both.
     */
    private static class_124 amountColor(long amount) {
        if (amount > 0) {
            return class_124.field_1060;
        }
        if (amount < 0) {
            return class_124.field_1061;
        }
        return class_124.field_1080;
    }

    /**
     * Falls back to the item id only when the name is null; a blank name is not replaced and
     * yields "". Quantity 3 with name "Iron Ingot" gives "3x Iron Ingot", while zero or negative
     * quantity shows the bare name.
     */
    private static String itemText(TransactionRecord record) {
        String name = record.itemName() == null ? record.itemId() : record.itemName();
        if (name == null || name.isBlank()) {
            return "";
        }
        if (record.quantity() > 0) {
            return record.quantity() + "x " + name;
        }
        return name;
    }

    /**
     * An empty item leaves the action alone, so a shop buy without item data reads "Bought from
     * shop".
     */
    private static String withItem(String action, String item) {
        return item == null || item.isBlank() ? action : action + " " + item;
    }

    private static String withItem(String action, String item, String suffix) {
        String text = withItem(action, item);
        return suffix == null || suffix.isBlank() ? text : text + " " + suffix;
    }

    private static String counterpartyName(TransactionRecord record) {
        if (record.counterpartyName() != null && !record.counterpartyName().isBlank()) {
            return record.counterpartyName();
        }
        return "unknown";
    }

    /**
     * Missing or blank metadata shows "?"; a value parsed as a long, e.g. "250", is formatted by
     * the economy service, and a non-numeric value is shown as stored.
     */
    private static String moneyMetadata(EconomyService service, TransactionRecord record, String key) {
        String value = record.metadata().get(key);
        if (value == null || value.isBlank()) {
            return "?";
        }
        try {
            return service.formatCurrencyBalance(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static String percentText(TransactionRecord record) {
        String percent = record.metadata().get("percent");
        return percent == null || percent.isBlank() ? "" : " (" + percent + "%)";
    }

    /**
     * Any unrecognised filter name, including "all", titles the header "Recent".
     */
    private static String title(String filterName) {
        return switch (filterName) {
            case "market" -> "Market";
            case "shop" -> "Shop";
            case "orders" -> "Order";
            case "pay" -> "Pay";
            case "claims" -> "Claim";
            case "daily" -> "Daily";
            default -> "Recent";
        };
    }

    private static String filterLabel(String filterName) {
        return "all".equals(filterName) ? "" : filterName + " ";
    }

    /**
     * Rebuilds the typed form of the page node: "all" omits the filter word, giving "/history page
     * 2", while others give e.g. "/transactions shop page 3".
     */
    private static String pageCommand(String rootName, String filterName, int page) {
        if ("all".equals(filterName)) {
            return "/" + rootName + " page " + page;
        }
        return "/" + rootName + " " + filterName + " page " + page;
    }
}
