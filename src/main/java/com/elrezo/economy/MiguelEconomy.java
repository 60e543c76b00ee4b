/*
 * Builds the economy's services once, keeps them in static fields and hands them out through
 * static getters, and registers two job menus when the class loads. init must run before any
 * getter returns a service, and it constructs the services in dependency order: economy first,
 * then shop, market, order, NPC, claim, daily reward, payment request, addons and dashboard. A
 * separate server lifecycle drives the jobs system. onServerStarting records the server and loads
 * job data, onServerTick advances jobs while a server is recorded, and onServerStopping saves and
 * clears job data and forgets the server.
 */
package com.elrezo.economy;

import com.elrezo.economy.api.AddonRegistry;
import com.elrezo.economy.api.MiguelEconomyAddon;
import com.elrezo.economy.claim.ClaimService;
import com.elrezo.economy.daily.DailyRewardService;
import com.elrezo.economy.dashboard.DashboardService;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.jobs.JobConfigManager;
import com.elrezo.economy.jobs.JobDataManager;
import com.elrezo.economy.jobs.JobMainMenu;
import com.elrezo.economy.jobs.JobProgressMenu;
import com.elrezo.economy.market.MarketActionHandler;
import com.elrezo.economy.market.MarketService;
import com.elrezo.economy.npc.NpcService;
import com.elrezo.economy.npc.NpcSpawnTracker;
import com.elrezo.economy.order.OrderActionHandler;
import com.elrezo.economy.order.OrderService;
import com.elrezo.economy.placeholder.EconomyPlaceholders;
import com.elrezo.economy.request.PaymentRequestService;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopPriceService;
import com.elrezo.economy.shop.ShopService;
import com.elrezo.economy.shop.ShopTransactionService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_5218;
import net.minecraft.class_7701;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared core: init builds the services that every platform and command reaches through the
 * static getters. The static state is shared across every server session in this JVM. The job
 * menus and the jobs lifecycle below are run from the Fabric entry point's hooks.
 */
public class MiguelEconomy {

    /**
     * MODID serves as the logger name, the entrypoint key used to discover addons, and the first
     * argument in rl for both menu registrations.
     */
    public static final String MODID = "migueleconomy";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Set in onServerStarting and reset to null in onServerStopping; onServerTick treats null as
     * no running server and skips job processing.
     */
    private static MinecraftServer serverInstance;

    public static MinecraftServer getServer() { return serverInstance; }

    /**
     * Volatile, and written last in init, so a thread that reads true also sees every service
     * field assigned before it.
     */
    private static volatile boolean initialized;
    private static EconomyService economyService;
    private static ShopService shopService;
    private static ShopPriceService shopPriceService;
    private static ShopActionHandler shopActionHandler;
    private static ShopTransactionService shopTransactionService;
    private static MarketService marketService;
    private static MarketActionHandler marketActionHandler;
    private static OrderService orderService;
    private static OrderActionHandler orderActionHandler;
    private static NpcService npcService;
    private static NpcSpawnTracker npcSpawnTracker;
    private static ClaimService claimService;
    private static DailyRewardService dailyRewardService;
    private static PaymentRequestService paymentRequestService;
    private static DashboardService dashboardService;
    private static AddonRegistry addonRegistry;

    /**
     * Builds and initialises every service under configDir, in the order their constructors need
     * (the same order /eco reload follows). A config or ledger that fails to load is logged and the
     * rest still starts, so the admin can fix the file and run /eco reload; no getter returns null
     * afterwards.
     */
    public static synchronized void init(Path configDir, String platform) {
        // Generar / cargar config antes de todo lo demás
        Config.register();

        // The service is constructed outside the try, so even when initialize throws IOException
        // the field is non-null and the later services still receive it. Only the exception
        // message is logged.
        economyService = new EconomyService();
        try {
            economyService.initialize(configDir);
        } catch (IOException e) {
            LOGGER.error("Failed to load the economy: {}", e.getMessage());
        }

        shopService = new ShopService();
        shopService.initialize(configDir);
        shopPriceService = new ShopPriceService();
        // Reads economyService.getConfig() and shopService, so both must be initialised before
        // this line.
        shopPriceService.initialize(configDir, economyService.getConfig(), shopService);
        shopTransactionService = new ShopTransactionService(shopService, shopPriceService, economyService);
        shopActionHandler = new ShopActionHandler(shopService, shopPriceService, economyService, shopTransactionService);

        marketService = new MarketService();
        marketService.initialize(configDir);
        marketActionHandler = new MarketActionHandler(marketService, economyService);
        // The listener is attached only after the handler exists, because the handler needs
        // marketService; expired listings are then reported through logListingExpired.
        marketService.setExpirationListener(marketActionHandler::logListingExpired);

        orderService = new OrderService();
        orderService.initialize(configDir);
        orderActionHandler = new OrderActionHandler(orderService, economyService);

        npcService = new NpcService();
        npcService.initialize(configDir);
        npcSpawnTracker = new NpcSpawnTracker();
        // Takes npcService, so npcService.initialize must run first.
        npcSpawnTracker.initialize(configDir, npcService);

        claimService = new ClaimService();
        claimService.initialize(configDir, economyService);
        dailyRewardService = new DailyRewardService();
        dailyRewardService.initialize(configDir, economyService);
        paymentRequestService = new PaymentRequestService(economyService);

        // Addons come from entrypoints registered under the MODID key, and the registry is given
        // configDir/addons as its directory.
        addonRegistry = new AddonRegistry(configDir.resolve("addons"),
                FabricLoader.getInstance().getEntrypoints(MODID, MiguelEconomyAddon.class));
        dashboardService = new DashboardService(configDir);
        // Assigned after every service field, so isInitialized returning true means all the
        // getters above have been populated.
        initialized = true;
        LOGGER.info("MiguelEconomy initialised on {} ({} addon(s))", platform, addonRegistry.getAddons().size());
    }

    public static boolean isInitialized() { return initialized; }
    public static EconomyService getEconomyService() { return economyService; }
    public static ShopService getShopService() { return shopService; }
    public static ShopPriceService getShopPriceService() { return shopPriceService; }
    public static ShopActionHandler getShopActionHandler() { return shopActionHandler; }
    public static ShopTransactionService getShopTransactionService() { return shopTransactionService; }
    public static MarketService getMarketService() { return marketService; }
    public static MarketActionHandler getMarketActionHandler() { return marketActionHandler; }
    public static OrderService getOrderService() { return orderService; }
    public static OrderActionHandler getOrderActionHandler() { return orderActionHandler; }
    public static NpcService getNpcService() { return npcService; }
    public static NpcSpawnTracker getNpcSpawnTracker() { return npcSpawnTracker; }
    public static ClaimService getClaimService() { return claimService; }
    public static DailyRewardService getDailyRewardService() { return dailyRewardService; }
    public static PaymentRequestService getPaymentRequestService() { return paymentRequestService; }
    public static DashboardService getDashboardService() { return dashboardService; }
    public static AddonRegistry getAddonRegistry() { return addonRegistry; }

    /** A balance placeholder for TAB and Text Placeholder API; null before init or for an unknown key. */
    public static String resolvePlaceholder(UUID player, String key) {
        // Before init it returns null without touching EconomyPlaceholders. After init it
        // delegates with the current economyService, so a player UUID plus a key go straight to
        // EconomyPlaceholders.resolve.
        return initialized ? EconomyPlaceholders.resolve(economyService, player, key) : null;
    }

    /**
     * As a static final field this registration runs when the class loads, before and independent
     * of init. The name passes through rl, so the key is built from MODID and "job_main_menu".
     */
    public static final class_3917<JobMainMenu>
            JOB_MAIN_MENU = class_2378.method_10230(class_7923.field_41187, rl("job_main_menu"),
            new class_3917<>((id, inv) -> new JobMainMenu(id, inv), class_7701.field_40182));
    
    /**
     * Unlike the main menu, the factory takes a third buf argument, which JobProgressMenu receives
     * when it is opened. JobProgressMenu.OPENING_DATA is passed alongside that factory.
     */
    public static final class_3917<JobProgressMenu>
            JOB_PROGRESS_MENU = class_2378.method_10230(class_7923.field_41187, rl("job_progress_menu"),
            new ExtendedScreenHandlerType<>((id, inv, buf) -> new JobProgressMenu(id, inv, buf), JobProgressMenu.OPENING_DATA));

    /**
     * Joins MODID with the given path through class_2960.method_60655; both menu registrations use
     * it.
     */
    public static class_2960 rl(String path) {
        return class_2960.method_60655(MODID, path);
    }

    // Cargar datos al inicio del servidor
    public static void onServerStarting(MinecraftServer server) {
        // This folder becomes JobDataManager's storage folder, so job data is kept per world
        // rather than under configDir.
        Path worldFolder = server.method_27050(class_5218.field_24188);
        // Assigned before jobs load, so onServerTick stops returning early from this point on.
        serverInstance = server;
        
        // Cargar JOBS (si está habilitado)
        if (Config.ENABLE_JOBS.get()) {
            // The job config loads before the data, and the storage folder is set before
            // JobDataManager.load reads from it. When ENABLE_JOBS is false, none of the three
            // calls run.
            JobConfigManager.load();
            JobDataManager.setStorageFolder(worldFolder);
            JobDataManager.load();
        }
        
        // Mensaje de bienvenida en la primera ejecución
        if (Config.FIRST_RUN.get()) {
            // The flag is cleared and saved before the welcome lines are logged, so a later start
            // reads false and does not log them again.
            Config.FIRST_RUN.set(false);
            Config.FIRST_RUN.save();
            
            LOGGER.info("Thanks for installing MiguelEconomy!");
            LOGGER.info("Need help? Join our Discord via our website: https://mod-support.example/");
        }
    }

    // Tick del servidor: jobs
    public static void onServerTick(MinecraftServer server) {
        // Ticks that arrive before onServerStarting or after onServerStopping do nothing.
        if (serverInstance == null) return;
        
        // Procesar tick de jobs
        if (Config.ENABLE_JOBS.get()) {
            JobDataManager.onServerTick();
        }
    }

    public static void onServerStopping(MinecraftServer server) {
        // Guardar y limpiar JOBS
        JobDataManager.saveIfDirty();
        JobDataManager.clear();
        
        // Limpiar referencia al servidor
        serverInstance = null;
        
        // Logged after the server reference is cleared, once job data has been saved and cleared.
        LOGGER.info("MiguelEconomy data saved.");
    }
}
