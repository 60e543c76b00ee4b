/*
 * Registers the player, admin and dashboard chat commands on a Brigadier dispatcher, and
 * implements their handlers as static helpers. Each executor reads its arguments and checks a
 * config switch or lookup. It then calls a service fetched from the central static accessor at
 * call time and reports back to the command source; every refusal path returns 0 or throws a
 * syntax error. Payment-style commands resolve their target through getSingleGameProfile and
 * notify it with sendToOnlinePlayer. Reload and dashboard sync share reloadAll, which reloads
 * every subsystem in a fixed order, and the class keeps no mutable fields of its own.
 */
package com.elrezo.economy.command;

import com.elrezo.economy.Config;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.claim.ClaimCommands;
import com.elrezo.economy.commands.AdminCommands;
import com.elrezo.economy.compat.ChatCompat;
import com.elrezo.economy.compat.PlayerRef;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.daily.DailyRewardService;
import com.elrezo.economy.dashboard.DashboardService;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.jobs.JobCommands;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.menu.MenuActionHandler;
import com.elrezo.economy.menu.MenuNetworkBridge;
import com.elrezo.economy.npc.NpcDefinition;
import com.elrezo.economy.npc.NpcSpawnTracker;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.request.PaymentRequestService;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopSnapshot;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Holds only static members; register is the single public entry point, and every private helper
 * is reached from an executor it wires up.
 */
public class EconomyCommands {

    /**
     * Upper bound on rows printed by /balancetop and /baltop; fewer rows print when fewer balances
     * exist, e.g. 4 stored balances print 4 rows.
     */
    private static final int BALANCE_TOP_LIMIT = 10;
    /**
     * Radius used by /eco npc purge when no radius argument is given; an explicit radius must be
     * between 1 and 128.
     */
    private static final int DEFAULT_NPC_PURGE_RADIUS = 16;

    /**
     * Created once and reused; each create() call yields a fresh CommandSyntaxException that
     * Brigadier reports to the caller. getSingleGameProfile throws it when nothing matches or when
     * the single match has no id.
     */
    private static final SimpleCommandExceptionType ERROR_PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(class_2561.method_43470("Player not found."));

    /**
     * Thrown when the player argument resolves to more than one profile, because pay and the eco
     * subcommands act on exactly one account.
     */
    private static final SimpleCommandExceptionType ERROR_MULTIPLE_PLAYERS_FOUND =
            new SimpleCommandExceptionType(class_2561.method_43470("Multiple players found. Use an exact player name or UUID."));

    /**
     * Builds the whole command tree in one pass, and each executes lambda's int becomes the
     * command result. The config switches inside executors are read on every run, whereas the jobs
     * switch below is read only while register runs.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {

        // Jobs commands exist only if ENABLE_JOBS was true at registration; toggling it afterwards
        // adds or removes nothing until register runs again.
        TransactionCommand.register(dispatcher);
        AdminCommands.register(dispatcher);
        if (Config.ENABLE_JOBS.get()) JobCommands.register(dispatcher);

        // /shop
        dispatcher.register(class_2170.method_9247("shop")
            .executes(ctx -> {
                // The command switch is checked before method_9207 is called, so a disabled /shop
                // gives the NPC hint whatever kind of source ran it.
                if (!MiguelEconomy.getEconomyService().getConfig().isShopCommandEnabled()) {
                    ctx.getSource().method_9213(class_2561.method_43470("The shop can only be used at a Shop NPC."));
                    return 0;
                }
                class_3222 player = ctx.getSource().method_9207();

                // The short-circuit means getShopService is consulted only after isInitialized
                // returns true, so the screen never opens before the shop services exist or while
                // no categories are loaded.
                if (!MiguelEconomy.isInitialized() || !MiguelEconomy.getShopService().hasCategories()) {
                    ctx.getSource().method_9213(class_2561.method_43470("No shops are loaded."));
                    return 0;
                }

                // The snapshot is built for this player and handed to ShopNetworkBridge.openShop;
                // returning 1 marks the open as successful.
                ShopSnapshot snapshot = MiguelEconomy.getShopActionHandler().createSnapshot(player);
                ShopNetworkBridge.openShop(player, snapshot);
                return 1;
            }));

        // /market and /market sell
        dispatcher.register(class_2170.method_9247("market")
            .executes(ctx -> {
                // Same command-enabled gate as /shop; when it passes, a market snapshot for the
                // caller goes to MarketNetworkBridge.openMarket.
                if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                    ctx.getSource().method_9213(class_2561.method_43470("The market can only be used at a Market NPC."));
                    return 0;
                }
                class_3222 player = ctx.getSource().method_9207();
                MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
                MarketNetworkBridge.openMarket(player, snapshot);
                return 1;
            })
            .then(class_2170.method_9247("sell")
                .then(MoneyArgument.arg("price")
                    .executes(ctx -> {
                        // Each nested executor repeats the market gate because Brigadier runs only
                        // the executor of the deepest matched node, so /market sell 50 never
                        // passes through the /market executor above.
                        if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                            ctx.getSource().method_9213(class_2561.method_43470("The market can only be used at a Market NPC."));
                            return 0;
                        }
                        class_3222 player = ctx.getSource().method_9207();
                        // Reads the price with bounds 1 and Long.MAX_VALUE; the boolean from
                        // handleSell becomes 1 or 0 as the command result.
                        long price = MoneyArgument.get(ctx, "price", 1L, Long.MAX_VALUE);
                        return MiguelEconomy.getMarketActionHandler().handleSell(player, price) ? 1 : 0;
                    })
                    .then(class_2170.method_9244("quantity", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                                ctx.getSource().method_9213(class_2561.method_43470("The market can only be used at a Market NPC."));
                                return 0;
                            }
                            class_3222 player = ctx.getSource().method_9207();
                            long price = MoneyArgument.get(ctx, "price", 1L, Long.MAX_VALUE);
                            // The parser rejects a quantity below 1, so the three-argument
                            // handleSell always receives a positive count; without a quantity the
                            // two-argument form above is used.
                            int quantity = IntegerArgumentType.getInteger(ctx, "quantity");
                            return MiguelEconomy.getMarketActionHandler().handleSell(player, price, quantity) ? 1 : 0;
                        }))))
        );

        // /order, /order cancel, and /orders
        dispatcher.register(class_2170.method_9247("order")
            .executes(ctx -> openOrders(ctx.getSource()))
            .then(class_2170.method_9247("cancel")
                .then(class_2170.method_9244("orderId", StringArgumentType.word())
                    .executes(ctx -> {
                        // The cancel branch checks the command switch inline, while the bare
                        // /order and /orders paths go through openOrders, which checks it as well.
                        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersCommandEnabled()) {
                            ctx.getSource().method_9213(class_2561.method_43470("Orders can only be used at an Orders NPC."));
                            return 0;
                        }
                        class_3222 player = ctx.getSource().method_9207();
                        String orderId = StringArgumentType.getString(ctx, "orderId");
                        // handleCancelOrder receives two callbacks bound to this player: one
                        // pushes a refreshed orders snapshot and one sends the cancel result, both
                        // through OrderNetworkBridge. Its boolean decides whether the command
                        // returns 1 or 0.
                        return MiguelEconomy.getOrderActionHandler().handleCancelOrder(
                                player,
                                orderId,
                                snapshot -> OrderNetworkBridge.refreshOrders(player, snapshot),
                                result -> OrderNetworkBridge.sendCancelResult(player, result)
                        ) ? 1 : 0;
                    }))));
        // /orders is a separate literal sharing the executor of /order rather than a redirect, so
        // it has no cancel child.
        dispatcher.register(class_2170.method_9247("orders")
            .executes(ctx -> openOrders(ctx.getSource())));

        dispatcher.register(class_2170.method_9247("menu")
            .executes(ctx -> {
                // The menu has its own switch and refusal text; its snapshot comes from the static
                // MenuActionHandler.createSnapshot rather than from a handler fetched through the
                // accessor.
                if (!MiguelEconomy.getEconomyService().getConfig().isMenuCommandEnabled()) {
                    ctx.getSource().method_9213(class_2561.method_43470("The menu is disabled on this server."));
                    return 0;
                }
                class_3222 player = ctx.getSource().method_9207();
                MenuNetworkBridge.openMenu(player, MenuActionHandler.createSnapshot(player));
                return 1;
            }));

        // /balance
        dispatcher.register(class_2170.method_9247("balance")
                .executes(ctx -> {

                    // The three balance literals repeat one body: read the caller's balance by
                    // UUID, show it formatted through MoneyText, and return it as the result.
                    class_3222 player = ctx.getSource().method_9207();
                    EconomyService eco = getService();

                    long balance = eco.getBalance(player.method_5667());

                    ctx.getSource().method_9226(
                            () -> class_2561.method_43470("Your balance: ")
                                .method_10852(MoneyText.of(eco, balance)),
                            false
                    );

                    // The command result is an int, so large balances are clamped, e.g.
                    // 5,000,000,000 returns 2,147,483,647; a zero balance yields 0 even though the
                    // command succeeded.
                    return (int) Math.min(balance, Integer.MAX_VALUE);
                })
        );

        // /bal
        dispatcher.register(class_2170.method_9247("bal")
                .executes(ctx -> {

                    // Same body as /balance under the /bal literal.
                    class_3222 player = ctx.getSource().method_9207();
                    EconomyService eco = getService();

                    long balance = eco.getBalance(player.method_5667());

                    ctx.getSource().method_9226(
                            () -> class_2561.method_43470("Your balance: ")
                                .method_10852(MoneyText.of(eco, balance)),
                            false
                    );

                    return (int) Math.min(balance, Integer.MAX_VALUE);
                })
        );

        // /money
        dispatcher.register(class_2170.method_9247("money")
            .executes(ctx -> {
                // Same body again under /money; a change to the balance message must be made in
                // all three copies.
                class_3222 player = ctx.getSource().method_9207();
                EconomyService eco = getService();

                long balance = eco.getBalance(player.method_5667());

                ctx.getSource().method_9226(
                    () -> class_2561.method_43470("Your balance: ")
                        .method_10852(MoneyText.of(eco, balance)),
                    false
                );

                return (int) Math.min(balance, Integer.MAX_VALUE);
            }));

        // Both aliases share one implementation through registerBalanceTop, unlike the three
        // balance literals above.
        registerBalanceTop(dispatcher, "balancetop");
        registerBalanceTop(dispatcher, "baltop");

        // /pay <player> <amount>
        dispatcher.register(class_2170.method_9247("pay")
                .then(class_2170.method_9244("player", class_2191.method_9329())
                .then(MoneyArgument.arg("amount")
                .executes(ctx -> {

                    // The sender must be a player via method_9207, while the target is resolved as
                    // a profile rather than a live player entity; the notification below is
                    // skipped when no online player has the target's id.
                    class_3222 sender = ctx.getSource().method_9207();
                    // A failing lookup throws the not-found or multiple-players syntax error
                    // before any money moves.
                    PlayerRef targetProfile = getSingleGameProfile(ctx, "player");
                    UUID target = targetProfile.id();
                    String targetName = getProfileName(targetProfile);

                    long amount = MoneyArgument.get(ctx, "amount", 1L, Long.MAX_VALUE);

                    EconomyService eco = getService();

                    if (amount < 1) {
                        ctx.getSource().method_9213(class_2561.method_43470("Amount must be at least 1."));
                        return 0;
                    }

                    // Both display names go to pay alongside the UUIDs; the outcome, including any
                    // refusal text, comes back in the EconomyResult rather than as an exception.
                    EconomyService.EconomyResult result = eco.pay(
                            sender.method_5667(),
                            sender.method_5477().getString(),
                            target,
                            targetName,
                            amount
                    );

                    // On failure the service's message is shown verbatim, and nothing is sent to
                    // the target.
                    if (!result.isSuccess()) {
                        ctx.getSource().method_9213(class_2561.method_43470(result.getMessage()));
                        return 0;
                    }

                    ctx.getSource().method_9226(
                            () -> class_2561.method_43470("Sent ")
                                .method_10852(MoneyText.of(eco, amount))
                                .method_10852(class_2561.method_43470(" to " + targetName + ".")),
                            false
                    );

                    // The recipient notice reaches only an online player with the target's UUID;
                    // otherwise it is dropped without an error.
                    sendToOnlinePlayer(
                            ctx.getSource(),
                            targetProfile,
                            class_2561.method_43470("Received ")
                                .method_10852(MoneyText.of(eco, amount))
                                .method_10852(class_2561.method_43470(" from " + sender.method_5477().getString() + "."))
                    );

                    // Returns the amount sent, clamped as for balances, e.g. paying 3,000,000,000
                    // returns 2,147,483,647.
                    return (int) Math.min(amount, Integer.MAX_VALUE);
                }))));

        // /daily
        dispatcher.register(class_2170.method_9247("daily")
            .executes(ctx -> claimDaily(ctx.getSource())));

        // /request <player> <amount> [reason], /request accept <id>, /request deny <id>
        dispatcher.register(class_2170.method_9247("request")
            .then(class_2170.method_9247("accept")
                .then(class_2170.method_9244("requestId", StringArgumentType.word())
                .executes(ctx -> answerRequest(ctx.getSource(), StringArgumentType.getString(ctx, "requestId"), true))))
            .then(class_2170.method_9247("deny")
                .then(class_2170.method_9244("requestId", StringArgumentType.word())
                .executes(ctx -> answerRequest(ctx.getSource(), StringArgumentType.getString(ctx, "requestId"), false))))
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .then(MoneyArgument.arg("amount")
                .executes(ctx -> createRequest(ctx.getSource(),
                        class_2186.method_9315(ctx, "player"),
                        MoneyArgument.get(ctx, "amount", 1L, Long.MAX_VALUE),
                        null))
                    .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                    .executes(ctx -> createRequest(ctx.getSource(),
                            class_2186.method_9315(ctx, "player"),
                            MoneyArgument.get(ctx, "amount", 1L, Long.MAX_VALUE),
                            StringArgumentType.getString(ctx, "reason")))))));

        // ============================
        // ADMIN COMMANDS
        // ============================

        dispatcher.register(class_2170.method_9247("eco")
                .requires(src -> src.method_9259(2))

                // /eco give <player> <amount>
                .then(class_2170.method_9247("give")
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                        .then(MoneyArgument.arg("amount")
                        .executes(ctx -> {

                            // Everything under /eco sits behind the requires predicate
                            // method_9259(2) on the source, and Brigadier's requires hides and
                            // refuses the whole subtree, including the claim and npc branches, for
                            // sources that fail it.
                            PlayerRef targetProfile = getSingleGameProfile(ctx, "player");
                            UUID target = targetProfile.id();
                            String targetName = getProfileName(targetProfile);

                            long amount = MoneyArgument.get(ctx, "amount", 1L, Long.MAX_VALUE);

                            EconomyService eco = getService();

                            // The acting admin's name and UUID come from the source's player when
                            // method_9207 succeeds; otherwise getAdminName and getAdminId return
                            // fixed fallbacks, so these commands also run from sources that have
                            // no player.
                            String admin = getAdminName(ctx.getSource());
                            UUID adminId = getAdminId(ctx.getSource());

                            EconomyService.EconomyResult result =
                                    eco.give(adminId, admin, target, targetName, amount);

                            if (!result.isSuccess()) {
                                ctx.getSource().method_9213(
                                        class_2561.method_43470(result.getMessage())
                                );
                                return 0;
                            }

                            // Admin confirmations pass true as the second argument to method_9226,
                            // while the player-facing replies elsewhere pass false.
                            ctx.getSource().method_9226(
                                    () -> class_2561.method_43470("Gave ")
                                        .method_10852(MoneyText.of(eco, amount))
                                        .method_10852(class_2561.method_43470(" to " + targetName + ".")),
                                    true
                            );

                            // The target is told about the grant only if online, and the message
                            // does not name the admin.
                            sendToOnlinePlayer(
                                    ctx.getSource(),
                                    targetProfile,
                                    class_2561.method_43470("You received ")
                                        .method_10852(MoneyText.of(eco, amount))
                                        .method_10852(class_2561.method_43470(" from an administrator."))
                            );

                            // As with /pay, the result is the amount clamped to Integer.MAX_VALUE.
                            return (int) Math.min(amount, Integer.MAX_VALUE);
                        }))))

                // /eco take <player> <amount>
                .then(class_2170.method_9247("take")
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                        .then(MoneyArgument.arg("amount")
                        .executes(ctx -> {

                            PlayerRef targetProfile = getSingleGameProfile(ctx, "player");
                            UUID target = targetProfile.id();
                            String targetName = getProfileName(targetProfile);

                            long amount = MoneyArgument.get(ctx, "amount", 1L, Long.MAX_VALUE);

                            EconomyService eco = getService();

                            String admin = getAdminName(ctx.getSource());
                            UUID adminId = getAdminId(ctx.getSource());

                            // take receives the same identity and amount inputs as give; any
                            // refusal, such as one based on the target's balance, can only come
                            // back through result.
                            EconomyService.EconomyResult result =
                                    eco.take(adminId, admin, target, targetName, amount);

                            if (!result.isSuccess()) {
                                ctx.getSource().method_9213(
                                        class_2561.method_43470(result.getMessage())
                                );
                                return 0;
                            }

                            ctx.getSource().method_9226(
                                    () -> class_2561.method_43470("Took ")
                                        .method_10852(MoneyText.of(eco, amount))
                                        .method_10852(class_2561.method_43470(" from " + targetName + ".")),
                                    true
                            );

                            sendToOnlinePlayer(
                                    ctx.getSource(),
                                    targetProfile,
                                    class_2561.method_43470("An administrator took ")
                                        .method_10852(MoneyText.of(eco, amount))
                                        .method_10852(class_2561.method_43470(" from your balance."))
                            );

                            return (int) Math.min(amount, Integer.MAX_VALUE);
                        }))))

                // /eco set <player> <amount>
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                        .then(MoneyArgument.arg("amount")
                        .executes(ctx -> {

                            PlayerRef targetProfile = getSingleGameProfile(ctx, "player");
                            UUID target = targetProfile.id();
                            String targetName = getProfileName(targetProfile);

                            // Unlike give and take, set uses 0 as its lower bound, so /eco set
                            // <player> 0 is accepted.
                            long amount = MoneyArgument.get(ctx, "amount", 0L, Long.MAX_VALUE);

                            EconomyService eco = getService();

                            String admin = getAdminName(ctx.getSource());
                            UUID adminId = getAdminId(ctx.getSource());

                            EconomyService.EconomyResult result =
                                    eco.set(adminId, admin, target, targetName, amount);

                            if (!result.isSuccess()) {
                                ctx.getSource().method_9213(
                                        class_2561.method_43470(result.getMessage())
                                );
                                return 0;
                            }

                            ctx.getSource().method_9226(
                                    () -> class_2561.method_43470("Set " + targetName + "'s balance to ")
                                        .method_10852(MoneyText.of(eco, amount))
                                        .method_10852(class_2561.method_43470(".")),
                                    true
                            );

                            sendToOnlinePlayer(
                                    ctx.getSource(),
                                    targetProfile,
                                    class_2561.method_43470("Your balance was set to ")
                                        .method_10852(MoneyText.of(eco, amount))
                                        .method_10852(class_2561.method_43470(" by an administrator."))
                            );

                            // Returns 1 rather than the amount, so setting a balance to 0 still
                            // reports success.
                            return 1;
                        }))))
                .then(class_2170.method_9247("reset")
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                        .executes(ctx -> {
                            PlayerRef targetProfile = getSingleGameProfile(ctx, "player");
                            UUID target = targetProfile.id();
                            String targetName = getProfileName(targetProfile);

                            EconomyService eco = getService();

                            String admin = getAdminName(ctx.getSource());
                            UUID adminId = getAdminId(ctx.getSource());

                            // The starting balance is read from config before reset runs and is
                            // used only in the two messages; reset itself receives no amount.
                            long startingBalance = eco.getConfig().getStartingBalance();
                            EconomyService.EconomyResult result =
                                    eco.reset(adminId, admin, target, targetName);

                            if (!result.isSuccess()) {
                                ctx.getSource().method_9213(
                                        class_2561.method_43470(result.getMessage())
                                );
                                return 0;
                            }

                            ctx.getSource().method_9226(
                                    () -> class_2561.method_43470("Reset " + targetName + "'s balance to ")
                                        .method_10852(MoneyText.of(eco, startingBalance))
                                        .method_10852(class_2561.method_43470(".")),
                                    true
                            );

                            sendToOnlinePlayer(
                                    ctx.getSource(),
                                    targetProfile,
                                    class_2561.method_43470("Your balance was reset to ")
                                        .method_10852(MoneyText.of(eco, startingBalance))
                                        .method_10852(class_2561.method_43470(" by an administrator."))
                            );

                            return 1;
                        })))

                // /eco reload
                .then(class_2170.method_9247("reload")
                        .executes(ctx -> {
                            // The source is kept in a local so the async callbacks can still
                            // report to it after this executor has returned.
                            net.minecraft.class_2168 source = ctx.getSource();
                            source.method_9226(() -> class_2561.method_43470("Reloading MiguelEconomy..."), false);
                            // Passing true folds the dashboard sync into a reload: the callback
                            // reloads local files whether or not the sync succeeded, so a
                            // dashboard failure still leaves a fresh reload plus an error line.
                            MiguelEconomy.getDashboardService().syncConfigAsync(source.method_9211(), true, dashboardSync -> {
                                try {
                                    // A reload failure is reported and ends the callback before
                                    // any acknowledgement, so a draft that failed to load is never
                                    // acknowledged.
                                    reloadAll(source);
                                } catch (java.io.IOException | RuntimeException e) {
                                    source.method_9213(class_2561.method_43470("Failed to reload configuration: " + e));
                                    return;
                                }
                                // A draft counts as applied only when the sync both succeeded and
                                // changed something; e.g. a successful sync with no changes gives
                                // the plain reload message and no acknowledgement.
                                boolean applied = dashboardSync.isSuccess() && dashboardSync.isChanged();
                                if (!dashboardSync.isSuccess()) {
                                    source.method_9213(class_2561.method_43470(dashboardSync.getMessage()));
                                }
                                source.method_9226(() -> class_2561.method_43470(applied
                                        ? "Dashboard draft applied. MiguelEconomy configuration, shops, market, and orders reloaded."
                                        : "MiguelEconomy configuration, shops, market, and orders reloaded."), true);
                                if (applied) {
                                    // Sends back the four draft timestamps and the applied addon
                                    // list taken from this same sync result; a failed
                                    // acknowledgement only prints its message.
                                    MiguelEconomy.getDashboardService().acknowledgeAppliedAsync(source.method_9211(),
                                            dashboardSync.getConfigDraftUpdatedAt(),
                                            dashboardSync.getShopDraftUpdatedAt(),
                                            dashboardSync.getNpcDraftUpdatedAt(),
                                            dashboardSync.getBalanceDraftUpdatedAt(),
                                            dashboardSync.getAppliedAddons(), ack -> {
                                                if (!ack.isSuccess()) source.method_9213(class_2561.method_43470(ack.getMessage()));
                                            });
                                }
                            });
                            // Returns 1 at once; the command result does not reflect the outcome
                            // of the async sync or reload.
                            return 1;
                        }))

                // /eco dashboard link|sync|status
                .then(class_2170.method_9247("dashboard")
                        .then(class_2170.method_9247("link")
                                .executes(ctx -> {
                                    net.minecraft.class_2168 source = ctx.getSource();
                                    source.method_9226(() -> class_2561.method_43470("Contacting the dashboard..."), false);
                                    // startLinkAsync reports only through its callback; success
                                    // and failure differ only in which source method carries the
                                    // message.
                                    MiguelEconomy.getDashboardService().startLinkAsync(source.method_9211(), result -> {
                                        if (result.isSuccess()) {
                                            source.method_9226(() -> class_2561.method_43470(result.getMessage()), false);
                                        } else {
                                            source.method_9213(class_2561.method_43470(result.getMessage()));
                                        }
                                    });
                                    return 1;
                                }))
                        .then(class_2170.method_9247("sync")
                                .executes(ctx -> {
                                    net.minecraft.class_2168 source = ctx.getSource();
                                    source.method_9226(() -> class_2561.method_43470("Contacting the dashboard..."), false);
                                    // Passes false, and unlike /eco reload this path reloads only
                                    // after a successful sync that changed something; an unchanged
                                    // sync prints its message and leaves local state alone.
                                    MiguelEconomy.getDashboardService().syncConfigAsync(source.method_9211(), false, result -> {
                                        if (!result.isSuccess()) {
                                            source.method_9213(class_2561.method_43470(result.getMessage()));
                                            return;
                                        }
                                        if (!result.isChanged()) {
                                            source.method_9226(() -> class_2561.method_43470(result.getMessage()), false);
                                            return;
                                        }
                                        try {
                                            // If reloading the written draft throws, the error
                                            // text says the draft was written but not loaded, and
                                            // no acknowledgement is sent.
                                            reloadAll(source);
                                        } catch (java.io.IOException | RuntimeException e) {
                                            source.method_9213(class_2561.method_43470("Dashboard draft was written, but reload failed: " + e));
                                            return;
                                        }
                                        source.method_9226(() -> class_2561.method_43470("Dashboard draft applied and MiguelEconomy reloaded."), true);
                                        MiguelEconomy.getDashboardService().acknowledgeAppliedAsync(source.method_9211(),
                                                result.getConfigDraftUpdatedAt(),
                                                result.getShopDraftUpdatedAt(),
                                                result.getNpcDraftUpdatedAt(),
                                                result.getBalanceDraftUpdatedAt(),
                                                result.getAppliedAddons(), ack -> {
                                                    if (!ack.isSuccess()) source.method_9213(class_2561.method_43470(ack.getMessage()));
                                                });
                                    });
                                    return 1;
                                }))
                        .then(class_2170.method_9247("status")
                                .executes(ctx -> {
                                    // status is synchronous, unlike link and sync, so its result
                                    // maps straight to 1 or 0.
                                    DashboardService.DashboardResult result = MiguelEconomy.getDashboardService().status();
                                    if (result.isSuccess()) {
                                        ctx.getSource().method_9226(() -> class_2561.method_43470(result.getMessage()), false);
                                        return 1;
                                    }
                                    ctx.getSource().method_9213(class_2561.method_43470(result.getMessage()));
                                    return 0;
                                })))

                // /eco moneyitem <player> <value> [count]
                .then(class_2170.method_9247("moneyitem")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(MoneyArgument.arg("value")
                        .executes(ctx -> handleMoneyItem(ctx.getSource(), class_2186.method_9315(ctx, "player"), MoneyArgument.get(ctx, "value", 1L, Long.MAX_VALUE), 1))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 64))
                        .executes(ctx -> handleMoneyItem(ctx.getSource(), class_2186.method_9315(ctx, "player"), MoneyArgument.get(ctx, "value", 1L, Long.MAX_VALUE), IntegerArgumentType.getInteger(ctx, "count")))))))

                // /eco addons - lists detected addons.
                .then(class_2170.method_9247("addons")
                    .executes(ctx -> listAddons(ctx.getSource())))

                // /eco claim ...
                .then(ClaimCommands.buildNode())

                // /eco npc <spawn|list|remove|move|purge> ...
                .then(class_2170.method_9247("npc")
                        .then(class_2170.method_9247("spawn")
                                .then(class_2170.method_9244("npcId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> class_2172.method_9264(
                                                MiguelEconomy.getNpcService().getDefinitions().stream().map(d -> d.getId()), builder))
                                        .executes(ctx -> spawnNpc(ctx.getSource(), StringArgumentType.getString(ctx, "npcId")))))
                        .then(class_2170.method_9247("list")
                                .executes(ctx -> listNpcs(ctx.getSource())))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9247("nearest")
                                        .executes(ctx -> removeNearestNpc(ctx.getSource())))
                                .then(class_2170.method_9244("spawnId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> class_2172.method_9264(
                                                MiguelEconomy.getNpcSpawnTracker().getSpawns().stream()
                                                        .map(r -> r.getSpawnId()), builder))
                                        .executes(ctx -> removeNpc(ctx.getSource(), StringArgumentType.getString(ctx, "spawnId")))))
                        .then(class_2170.method_9247("move")
                                .then(class_2170.method_9244("spawnId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> class_2172.method_9264(
                                                MiguelEconomy.getNpcSpawnTracker().getSpawns().stream()
                                                        .map(r -> r.getSpawnId()), builder))
                                        .executes(ctx -> moveNpc(ctx.getSource(), StringArgumentType.getString(ctx, "spawnId")))))
                        .then(class_2170.method_9247("purge")
                                .executes(ctx -> purgeNpcs(ctx.getSource(), DEFAULT_NPC_PURGE_RADIUS))
                                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 128))
                                        .executes(ctx -> purgeNpcs(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius"))))))
        );
    }

    /**
     * Lists every detected addon, with id, name, version and per-addon config file.
     */
    private static int listAddons(net.minecraft.class_2168 source) {
        java.util.List<com.elrezo.economy.api.MiguelEconomyAddon> addons =
                MiguelEconomy.getAddonRegistry().getAddons();
        // An empty registry gives a single notice and result 0, so the count header below always
        // reports at least one addon.
        if (addons.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No addons detected."), false);
            return 0;
        }

        source.method_9226(() -> class_2561.method_43470(addons.size() + " addon(s) detected:"), false);
        for (com.elrezo.economy.api.MiguelEconomyAddon addon : addons) {
            // The config path is not checked against disk; it is built from a fixed directory, the
            // addon id and .toml, whether or not that file exists.
            String line = " - " + addon.id() + " (" + addon.name() + " v" + addon.version() + ")"
                    + " config: config/migueleconomymax/addons/" + addon.id() + ".toml";
            source.method_9226(() -> class_2561.method_43470(line), false);
        }
        // The command result is the addon count.
        return addons.size();
    }

    /**
     * Spawns an NPC from a {@link NpcDefinition} template at the executing source's
     * position and facing. The spawned entity is tracked so it can be removed
     * individually later with {@code /eco npc remove}.
     */
    private static int spawnNpc(net.minecraft.class_2168 source, String npcId) {
        // Unknown ids are refused here because the npcId suggestions are only hints, and the raw
        // word typed can be anything.
        NpcDefinition definition = MiguelEconomy.getNpcService().getDefinition(npcId);
        if (definition == null) {
            source.method_9213(class_2561.method_43470("No NPC definition named '" + npcId + "'."));
            return 0;
        }

        net.minecraft.class_243 pos = source.method_9222();
        float yaw = source.method_9210().field_1342;

        // The tracker spawns into the source's world from method_9225, and the returned record's
        // spawn id is echoed so it can later be passed to remove or move.
        NpcSpawnTracker.SpawnRecord record = MiguelEconomy.getNpcSpawnTracker()
                .spawn(source.method_9225(), definition, pos.field_1352, pos.field_1351, pos.field_1350, yaw);

        source.method_9226(
                () -> class_2561.method_43470("Spawned NPC '" + npcId + "' (spawn id " + record.getSpawnId() + ")."),
                true);
        return 1;
    }

    /**
     * Prints one clickable line per tracked spawn and returns how many there are, or 0 with a
     * single notice when none are tracked.
     */
    private static int listNpcs(net.minecraft.class_2168 source) {
        java.util.List<NpcSpawnTracker.SpawnRecord> spawns = MiguelEconomy.getNpcSpawnTracker().getSpawns();
        if (spawns.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No NPCs are spawned."), false);
            return 0;
        }

        source.method_9226(() -> class_2561.method_43470(spawns.size() + " NPC(s) spawned:"), false);
        for (NpcSpawnTracker.SpawnRecord record : spawns) {
            // Coordinates use one decimal and Locale.ROOT, so the decimal separator is always a
            // dot, e.g. an x of 12.345 appears as 12.3.
            String line = " - " + record.getSpawnId() + " (" + record.getNpcId() + ") in "
                    + record.getDimension() + " at "
                    + String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", record.getX(), record.getY(), record.getZ());
            // The click command uses the raw doubles, not the rounded text, so clicking a line
            // showing 12.3 targets 12.345; execute in with the stored dimension runs the tp in
            // that dimension.
            String teleportCommand = "/execute in " + record.getDimension()
                    + " run tp @s " + record.getX() + " " + record.getY() + " " + record.getZ();
            // ChatCompat.runCommand supplies the click action that runs teleportCommand, and the
            // style is set per line, so each entry carries its own target.
            net.minecraft.class_5250 message = class_2561.method_43470(line)
                    .method_27694(style -> style.method_10958(ChatCompat.runCommand(teleportCommand)));
            source.method_9226(() -> message, false);
        }
        return spawns.size();
    }

    /**
     * Finds the tracked spawn closest to the source, searching only the source's current
     * dimension, then removes it by its spawn id.
     */
    private static int removeNearestNpc(net.minecraft.class_2168 source) {
        NpcSpawnTracker tracker = MiguelEconomy.getNpcSpawnTracker();
        // The dimension string is derived from the source's world and compared with the tracker's
        // stored dimension strings, so both must use the same text form for findNearest to match.
        String dimension = source.method_9225().method_27983().method_29177().toString();
        net.minecraft.class_243 pos = source.method_9222();

        NpcSpawnTracker.SpawnRecord nearest = tracker.findNearest(dimension, pos.field_1352, pos.field_1351, pos.field_1350);
        if (nearest == null) {
            source.method_9213(class_2561.method_43470("No NPCs found in this dimension."));
            return 0;
        }

        String spawnId = nearest.getSpawnId();
        // remove's boolean is not checked here, since findNearest has just returned this record.
        tracker.remove(spawnId, source.method_9211());
        source.method_9226(() -> class_2561.method_43470("Removed NPC spawn '" + spawnId + "'."), true);
        return 1;
    }

    /**
     * Removes by explicit spawn id; an unknown id gives an error and 0, while the suggestions
     * offer only the tracker's current spawn ids.
     */
    private static int removeNpc(net.minecraft.class_2168 source, String spawnId) {
        boolean removed = MiguelEconomy.getNpcSpawnTracker().remove(spawnId, source.method_9211());
        if (!removed) {
            source.method_9213(class_2561.method_43470("No NPC spawn with id '" + spawnId + "'."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Removed NPC spawn '" + spawnId + "'."), true);
        return 1;
    }

    private static int moveNpc(net.minecraft.class_2168 source, String spawnId) {
        NpcSpawnTracker tracker = MiguelEconomy.getNpcSpawnTracker();
        // The existence check runs first so an unknown id gets its own message; the later failure
        // message is left for a move the tracker refuses on a spawn it does know.
        if (tracker.getSpawn(spawnId) == null) {
            source.method_9213(class_2561.method_43470("No NPC spawn with id '" + spawnId + "'."));
            return 0;
        }

        net.minecraft.class_243 pos = source.method_9222();
        float yaw = source.method_9210().field_1342;
        // Moves the spawn to the source's position, facing and world, which may be a different
        // dimension from the one it was in.
        boolean moved = tracker.move(spawnId, source.method_9225(), pos.field_1352, pos.field_1351, pos.field_1350, yaw, source.method_9211());
        if (!moved) {
            source.method_9213(class_2561.method_43470("Failed to move NPC spawn '" + spawnId + "'."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Moved NPC spawn '" + spawnId + "' to your position."), true);
        return 1;
    }

    /**
     * Asks the tracker to purge, as the messages word it, untracked NPC entities within radius
     * blocks of the source in its world; the number removed is also the command result.
     */
    private static int purgeNpcs(net.minecraft.class_2168 source, int radius) {
        net.minecraft.class_243 pos = source.method_9222();
        int removed = MiguelEconomy.getNpcSpawnTracker().purgeUntracked(
                source.method_9225(), pos.field_1352, pos.field_1351, pos.field_1350, radius);

        if (removed == 0) {
            source.method_9226(() -> class_2561.method_43470(
                    "No untracked NPC entities found within " + radius + " blocks in this dimension."), false);
            return 0;
        }

        // Singular only for exactly one, e.g. 1 gives "1 untracked NPC entity" and 3 gives "3
        // untracked NPC entities".
        String plural = removed == 1 ? "entity" : "entities";
        source.method_9226(() -> class_2561.method_43470("Removed " + removed + " untracked NPC " + plural
                + " within " + radius + " blocks in this dimension."), true);
        return removed;
    }

    /**
     * Claims the daily reward for the calling player and returns 1 only on a successful claim;
     * method_9207 can throw, which ends the command with Brigadier's error.
     */
    private static int claimDaily(net.minecraft.class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        EconomyService eco = getService();
        DailyRewardService.ClaimResult result = MiguelEconomy.getDailyRewardService()
                .claim(player.method_5667(), player.method_5477().getString());
        // ALREADY_CLAIMED is tested before isSuccess, so it gets the countdown text built from
        // secondsUntilReset instead of the generic message other failures show.
        if (result.status() == DailyRewardService.Status.ALREADY_CLAIMED) {
            source.method_9213(class_2561.method_43470(
                    "You already claimed your daily reward. Next reward in " + DurationText.of(result.secondsUntilReset()) + "."
            ));
            return 0;
        }
        if (!result.isSuccess()) {
            source.method_9213(class_2561.method_43470(result.message()));
            return 0;
        }

        net.minecraft.class_5250 message = class_2561.method_43470("Daily reward claimed: ")
                .method_10852(MoneyText.of(eco, result.total()).method_27692(class_124.field_1060));
        // The streak suffix is appended only while streaks are enabled in config; otherwise
        // result.streak() is never shown.
        if (eco.getConfig().isDailyStreakEnabled()) {
            message.method_10852(class_2561.method_43470(" (day " + result.streak() + " streak)").method_27692(class_124.field_1080));
        }
        source.method_9226(() -> message, false);
        // A separate bonus line is sent only for a positive bonus; a zero bonus adds nothing.
        if (result.bonus() > 0L) {
            source.method_9226(() -> class_2561.method_43470("Streak bonus: ")
                    .method_10852(MoneyText.of(eco, result.bonus())).method_27692(class_124.field_1080), false);
        }
        return 1;
    }

    /**
     * Shared by both /request creation forms; reason is null when the optional greedy argument is
     * absent, and when present it takes the rest of the input, spaces included. Brigadier prefers
     * an exact literal match, so /request accept <id> reaches the accept branch rather than
     * treating accept as a player.
     */
    private static int createRequest(net.minecraft.class_2168 source, class_3222 target, long amount, String reason)
            throws CommandSyntaxException {
        class_3222 requester = source.method_9207();
        PaymentRequestService.Result result = MiguelEconomy.getPaymentRequestService()
                .create(requester, target, amount, reason);
        if (!result.success()) {
            source.method_9213(result.message());
            return 0;
        }
        // The result message is already a text component, so it is forwarded as is; on success it
        // is passed as a supplier through the method reference.
        source.method_9226(result::message, false);
        return 1;
    }

    /**
     * Accept and deny differ only in which service call runs; the request id is a single word, and
     * the caller must be a player.
     */
    private static int answerRequest(net.minecraft.class_2168 source, String requestId, boolean accept)
            throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        PaymentRequestService service = MiguelEconomy.getPaymentRequestService();
        PaymentRequestService.Result result = accept ? service.accept(player, requestId) : service.deny(player, requestId);
        if (!result.success()) {
            source.method_9213(result.message());
            return 0;
        }
        source.method_9226(result::message, false);
        return 1;
    }

    // ============================
    // HELPERS
    // ============================

    private static EconomyService getService() {
        // Fetched on every call rather than cached, so executors always use whatever service the
        // accessor currently returns.
        return MiguelEconomy.getEconomyService();
    }

    /**
     * Registers one literal that runs showBalanceTop; it is called once per alias.
     */
    private static void registerBalanceTop(CommandDispatcher<net.minecraft.class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
            .executes(ctx -> showBalanceTop(ctx.getSource())));
    }

    /**
     * Shows up to BALANCE_TOP_LIMIT of the stored balances, richest first, and returns the number
     * of rows printed, or 0 with a notice when no balances exist.
     */
    private static int showBalanceTop(net.minecraft.class_2168 source) {
        EconomyService eco = getService();

        // The entries are gathered into a new list, so sorting and trimming never change the
        // store's map.
        java.util.List<java.util.Map.Entry<UUID, Long>> balances =
            new java.util.ArrayList<>(eco.getBalanceStore().getBalances().entrySet());

        if (balances.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No player balances have been recorded yet."), false);
            return 0;
        }

        int shown = Math.min(BALANCE_TOP_LIMIT, balances.size());

        // Sorts by balance descending and breaks ties by the UUID's string form, so equal balances
        // keep the same order between runs; e.g. two players on 500 are ordered by their UUID
        // text.
        java.util.Comparator<java.util.Map.Entry<UUID, Long>> byBalance =
            java.util.Comparator.<java.util.Map.Entry<UUID, Long>>comparingLong(java.util.Map.Entry::getValue)
                .reversed()
                .thenComparing(entry -> entry.getKey().toString());

        // Replaces the list with the sorted top entries; e.g. 25 stored balances become the 10
        // largest.
        balances = new java.util.ArrayList<>(balances.stream()
            .sorted(byBalance)
            .limit(shown)
            .toList());

        // Recomputed from the trimmed list, so it equals shown, and the header reads "Top 3" when
        // only 3 balances exist.
        int limit = Math.min(BALANCE_TOP_LIMIT, balances.size());
        source.method_9226(() -> class_2561.method_43470("Top " + limit + " richest players:"), false);

        // Ranks start at 1; rank, name and balance are held in per-iteration locals because the
        // message lambda needs effectively final values.
        for (int i = 0; i < limit; i++) {
            java.util.Map.Entry<UUID, Long> entry = balances.get(i);
            int rank = i + 1;
            String playerName = getBalanceTopName(source, entry.getKey());
            long balance = entry.getValue();
            source.method_9226(() -> class_2561.method_43470(rank + ". " + playerName + " - ")
                .method_10852(MoneyText.of(eco, balance)), false);
        }

        return limit;
    }

    /**
     * Resolves a display name in three steps: the online player's name, then ServerCompat's cached
     * name, and finally the raw UUID string, so every row prints something.
     */
    private static String getBalanceTopName(net.minecraft.class_2168 source, UUID playerId) {
        class_3222 onlinePlayer = source.method_9211().method_3760().method_14602(playerId);
        if (onlinePlayer != null) {
            return onlinePlayer.method_5477().getString();
        }

        String cachedName = ServerCompat.cachedPlayerName(source.method_9211(), playerId);

        if (cachedName != null) {
            return cachedName;
        }

        return playerId.toString();
    }

    /**
     * Turns a profile argument into exactly one PlayerRef with a non-null id, or throws one of the
     * two syntax errors, so callers can use the id directly.
     */
    private static PlayerRef getSingleGameProfile(CommandContext<net.minecraft.class_2168> context, String argument)
        throws CommandSyntaxException {
        // One argument can yield several profiles from ServerCompat.gameProfiles, hence the size
        // checks below.
        java.util.Collection<PlayerRef> profiles = ServerCompat.gameProfiles(context, argument);

        if (profiles.isEmpty()) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        }

        if (profiles.size() > 1) {
            throw ERROR_MULTIPLE_PLAYERS_FOUND.create();
        }

        PlayerRef profile = profiles.iterator().next();

        // A single match without an id is treated as not found, because every caller keys the
        // account by this UUID.
        if (profile.id() == null) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        }

        return profile;
    }

    /**
     * Delegates to nameOrEmpty; the text is used in messages and passed to EconomyService as the
     * target's name.
     */
    private static String getProfileName(PlayerRef profile) {
        return profile.nameOrEmpty();
    }

    /**
     * Delivers the message only when a player with the profile's UUID is online; offline targets
     * and profiles without an id are skipped silently.
     */
    private static void sendToOnlinePlayer(net.minecraft.class_2168 source, PlayerRef profile, net.minecraft.class_2561 message) {
        UUID playerId = profile.id();

        if (playerId == null) {
            return;
        }

        // Looks the id up through method_14602 on the server's method_3760; a null result means no
        // matching player and nothing is sent.
        class_3222 onlinePlayer = source.method_9211().method_3760().method_14602(playerId);

        if (onlinePlayer != null) {
            onlinePlayer.method_64398(message);
        }
    }

    /**
     * Reloads every MiguelEconomy subsystem: saving pending dirty state first, then
     * reloading the economy, shops, market, orders, NPCs, claims and addon configs, and
     * notifying the dashboard. Shared by {@code /eco reload} and {@code /eco dashboard sync}.
     */
    private static void reloadAll(net.minecraft.class_2168 source) throws java.io.IOException {
        // Drop stale inline shop contexts before reloading.
        MiguelEconomy.getShopActionHandler().clearInlineShopContexts();
        // An IOException or RuntimeException thrown partway stops the sequence so later steps do
        // not run; both callers catch these and report them to the source.
        EconomyService eco = getService();
        // Captured before eco.reload runs, so ClaimService.onReload receives the enablement value
        // from before the reload and can compare it with the new config.
        boolean claimWasEnabled = eco.getConfig().isClaimEnabled();
        MiguelEconomy.getShopPriceService().saveIfDirty();
        MiguelEconomy.getMarketService().saveIfDirty(source.method_9211());
        MiguelEconomy.getOrderService().saveIfDirty(source.method_9211());
        eco.reload();
        MiguelEconomy.getShopService().reload();
        // Template resolution follows each reload it depends on: shop templates right after the
        // shop reload, and NPC shop templates after both the shop and NPC reloads.
        MiguelEconomy.getShopService().resolveTemplates(source.method_9211());
        MiguelEconomy.getShopPriceService().reload();
        MiguelEconomy.getMarketService().reload(source.method_9211());
        MiguelEconomy.getOrderService().reload(source.method_9211());
        MiguelEconomy.getNpcService().reload();
        MiguelEconomy.getNpcService().resolveShopTemplates(source.method_9211());
        // Re-apply the reloaded definitions to already-spawned NPCs; the result is the
        // number of NPCs in unloaded areas that pick up the definition later.
        int deferredNpcs = MiguelEconomy.getNpcSpawnTracker().reapplyDefinitions(source.method_9211());
        // Claims are told about the reload after the NPC definitions have been reapplied, with the
        // pre-reload enablement captured above.
        MiguelEconomy.getClaimService().onReload(source.method_9211(), claimWasEnabled);
        MiguelEconomy.getAddonRegistry().reloadConfigs();
        // The dashboard is notified last, once every subsystem has reloaded.
        MiguelEconomy.getDashboardService().onConfigReloaded(source.method_9211());

        // The deferred count only adds an information line: zero prints nothing, one uses "NPC
        // is", and more use "NPCs are".
        if (deferredNpcs > 0) {
            String plural = deferredNpcs == 1 ? "NPC is" : "NPCs are";
            source.method_9226(() -> class_2561.method_43470(deferredNpcs + " " + plural
                    + " in unloaded areas and will pick up the new definition once someone goes there."), false);
        }
    }

    /**
     * Shared by /order and /orders. The command switch is checked before the player lookup and the
     * orders feature switch after it, so a disabled command refuses any source, while the feature
     * check needs a player caller first.
     */
    private static int openOrders(net.minecraft.class_2168 source) throws CommandSyntaxException {
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersCommandEnabled()) {
            source.method_9213(class_2561.method_43470("Orders can only be used at an Orders NPC."));
            return 0;
        }
        class_3222 player = source.method_9207();
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
            source.method_9213(class_2561.method_43470("Orders are disabled."));
            return 0;
        }
        OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
        OrderNetworkBridge.openOrders(player, snapshot);
        return 1;
    }

    /**
     * Returns the player's name, or "Console" when method_9207 throws; every exception type is
     * caught here.
     */
    private static String getAdminName(net.minecraft.class_2168 source) {
        try {
            return source.method_9207().method_5477().getString();
        } catch (Exception e) {
            return "Console";
        }
    }

    /**
     * Returns the player's UUID, or a constant UUID when method_9207 throws, so the economy
     * service always receives a non-null admin id.
     */
    private static UUID getAdminId(net.minecraft.class_2168 source) {
        try {
            return source.method_9207().method_5667();
        } catch (Exception e) {
            return new UUID(0, 0);
        }
    }

    /**
     * Builds a money item stack of the given value and sets its count, then tries method_7394 on
     * the target's method_31548. If that returns false, the same stack goes to method_7328, and
     * the source gets a confirmation; the result is 1 regardless of count.
     */
    private static int handleMoneyItem(net.minecraft.class_2168 source, class_3222 target, long value, int count) {
        getAdminName(source);
        net.minecraft.class_1799 stack = MoneyItem.create(value);
        // The count is set after creation, so MoneyItem.create needs only the value; the argument
        // limits count to 1 through 64 and defaults to 1.
        stack.method_7939(count);
        if (!target.method_31548().method_7394(stack)) {
            target.method_7328(stack, false);
        }
        // The confirmation states the per-item value, e.g. count 5 at value 100 reads "Gave 5x
        // Money Item (" followed by the MoneyText form of 100 and " each) to" the target's name.
        source.method_9226(() -> class_2561.method_43470("Gave " + count + "x Money Item (")
            .method_10852(MoneyText.of(getService(), value))
            .method_10852(class_2561.method_43470(" each) to " + target.method_5477().getString() + ".")), true);
        return 1;
    }
}
