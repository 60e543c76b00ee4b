package com.elrezo.economy;

import com.elrezo.economy.auction.AuctionHouse;
import com.elrezo.economy.auction.AuctionMenu;
import com.elrezo.economy.auction.AuctionScreen;
import com.elrezo.economy.commands.AuctionCommands;
import com.elrezo.economy.commands.BalanceCommand;
import com.elrezo.economy.commands.BaltopCommand;
import com.elrezo.economy.commands.DailyCommand;
import com.elrezo.economy.commands.DebugCommand;
import com.elrezo.economy.commands.MoneyCommands;
import com.elrezo.economy.commands.PayCommand;
import com.elrezo.economy.commands.ShopCommand;
import com.elrezo.economy.daily.DailyRewardManager;
import com.elrezo.economy.economy.AutoSaveTask;
import com.elrezo.economy.economy.PlayerDataManager;
import com.elrezo.economy.items.ModItems;
import com.elrezo.economy.jobs.JobCommand;
import com.elrezo.economy.jobs.JobConfigManager;
import com.elrezo.economy.jobs.JobDataManager;
import com.elrezo.economy.jobs.JobMainMenu;
import com.elrezo.economy.jobs.JobMainScreen;
import com.elrezo.economy.jobs.JobProgressMenu;
import com.elrezo.economy.jobs.JobProgressScreen;
import com.elrezo.economy.network.PacketHandler;
import com.elrezo.economy.shop.ShopManager;
import com.elrezo.economy.shop.ShopMenu;
import com.elrezo.economy.shop.ShopScreen;

import java.nio.file.Path;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point. The constructor wires the mod bus and the Forge bus, and the static state is
 * shared across every server session in this JVM.
 */
@Mod(MiguelEconomy.MODID)
public class MiguelEconomy {

    public static final String MODID = "migueleconomy";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Set in onServerStarting and nulled in onServerStopping, so getServer returns null outside a
     * running server.
     */
    private static MinecraftServer serverInstance;

    private static String MOD_VERSION = "unknown";

    public static MinecraftServer getServer() { return serverInstance; }
    public static String getModVersion() { return MOD_VERSION; }

    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);

    public static final net.minecraftforge.registries.RegistryObject<MenuType<AuctionMenu>>
            AUCTION_MENU = MENUS.register("auction_menu",
            () -> IForgeMenuType.create((id, inv, buf) -> new AuctionMenu(id, inv)));

    public static final net.minecraftforge.registries.RegistryObject<MenuType<ShopMenu>>
            SHOP_MENU = MENUS.register("shop_menu",
            () -> IForgeMenuType.create(ShopMenu.factory()));
    
    public static final net.minecraftforge.registries.RegistryObject<MenuType<JobMainMenu>>
            JOB_MAIN_MENU = MENUS.register("job_main_menu",
            () -> IForgeMenuType.create((id, inv, buf) -> new JobMainMenu(id, inv)));
    
    public static final net.minecraftforge.registries.RegistryObject<MenuType<JobProgressMenu>>
            JOB_PROGRESS_MENU = MENUS.register("job_progress_menu",
            () -> IForgeMenuType.create((id, inv, buf) -> new JobProgressMenu(id, inv, buf)));

    private static int autoSaveTickCounter = 0;
    private static int dynamicPriceTickCounter = 0;

    public MiguelEconomy() {
        // Generar / cargar config antes de todo lo demás
        Config.register();

        // Obtener versión desde el mod container
        ModContainer activeContainer = ModLoadingContext.get().getActiveContainer();
        // If there is no active container, the version stays "unknown".
        if (activeContainer != null) {
            MOD_VERSION = activeContainer.getModInfo().getVersion().toString();
        }

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // The deferred register must be attached during construction so the menu types exist
        // before any RegistryObject.get() call.
        MENUS.register(modBus);
        ModItems.register(modBus);
        com.elrezo.economy.items.ModCreativeModeTabs.register(modBus);
        modBus.addListener(this::commonSetup);
        modBus.addListener(this::clientSetup);
        modBus.addListener(com.elrezo.economy.economy.EconomyEvents::onRegisterCapabilities);

        // Forge bus
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarting);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(this::onServerTick);
        
        // Registrar eventos
        com.elrezo.economy.economy.EconomyEvents.register();
        com.elrezo.economy.jobs.JobsEvents.register();
    }

    private void commonSetup(net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent e) {
        PacketHandler.register();
        AuctionHouse.init();
    }

    private void clientSetup(FMLClientSetupEvent e) {
        // Setup events may run off the main thread, so screen registration is queued onto it.
        e.enqueueWork(() -> {
            MenuScreens.m_96206_(AUCTION_MENU.get(),
                    (menu, playerInv, title) -> new AuctionScreen(menu, playerInv, title));
            MenuScreens.m_96206_(SHOP_MENU.get(),
                    (menu, playerInv, title) -> new ShopScreen(menu, playerInv, title));
            MenuScreens.m_96206_(JOB_MAIN_MENU.get(),
                    (menu, playerInv, title) -> new JobMainScreen(menu, playerInv, title));
            MenuScreens.m_96206_(JOB_PROGRESS_MENU.get(),
                    (menu, playerInv, title) -> new JobProgressScreen(menu, playerInv, title));
        });
    }

    private void registerCommands(RegisterCommandsEvent e) {
        BalanceCommand.register(e.getDispatcher());
        DailyCommand.register(e.getDispatcher());
        PayCommand.register(e.getDispatcher());
        BaltopCommand.register(e.getDispatcher());
        AuctionCommands.register(e.getDispatcher());
        ShopCommand.register(e.getDispatcher());
        MoneyCommands.register(e.getDispatcher());
        DebugCommand.register(e.getDispatcher());
        // The flag is read only when commands are registered, so changing it later has no effect
        // until the next registration.
        if (Config.ENABLE_JOBS.get()) JobCommand.register(e.getDispatcher());
    }

    public static ResourceLocation rl(String path) {
        return new ResourceLocation(MODID, path);
    }

    public static void openAuction(net.minecraft.world.entity.player.Player player) {
        // Solo en servidor: NetworkHooks.openScreen debe llamarse en el lado servidor
        if (player.m_9236_().f_46443_) return;
        var provider = AuctionHouse.createMenuProvider(player);
        // The extra-data writer is empty because the auction menu factory ignores its buffer. The
        // job progress menu reads its buffer, so anything opening it must write matching data.
        NetworkHooks.openScreen(
                (net.minecraft.server.level.ServerPlayer) player,
                provider,
                buf -> {}
        );
    }

    // Cargar datos al inicio del servidor
    private void onServerStarting(ServerStartingEvent e) {
        // Every manager stores its files under this world folder, and each setStorageFolder call
        // must come before its load.
        Path worldFolder = e.getServer().m_129843_(LevelResource.f_78182_);
        serverInstance = e.getServer();
        // Prevents ticks left over from a previous session in the same JVM from triggering an
        // early save.
        autoSaveTickCounter = 0; // reset al inicio de cada sesión
        
        // Inicializar managers con el folder del mundo
        PlayerDataManager.setStorageFolder(worldFolder);
        PlayerDataManager.load();
        
        com.elrezo.economy.daily.DailyRewardManager.setStorageFolder(worldFolder);
        com.elrezo.economy.daily.DailyRewardManager.load();
        
        // init() ya se llama en commonSetup
        AuctionHouse.setStorageFolder(worldFolder);
        // The server is handed over before load, alongside the storage folder.
        AuctionHouse.setServer(e.getServer());
        AuctionHouse.load();
        
        // Cargar SHOP
        ShopManager.load();
        
        // Cargar JOBS (si está habilitado)
        if (Config.ENABLE_JOBS.get()) {
            JobConfigManager.load();
            JobDataManager.setStorageFolder(worldFolder);
            JobDataManager.load();
        }
        
        LOGGER.info("MiguelEconomy data loaded. Players: {}", PlayerDataManager.getPlayerCount());
        // Integer division at 20 ticks per second: 6000 ticks logs 300, and 6010 also logs 300.
        LOGGER.info("Auto-save enabled: every {} seconds", AutoSaveTask.getSaveIntervalTicks() / 20);
        
        // Mensaje de bienvenida en la primera ejecución
        if (Config.FIRST_RUN.get()) {
            // The flag is saved immediately so the welcome lines print only once per config file.
            Config.FIRST_RUN.set(false);
            Config.FIRST_RUN.save();
            
            LOGGER.info("Thanks for installing MiguelEconomy!");
            LOGGER.info("Need help? Join our Discord via our website: https://mod-support.example/");
        }
    }

    // Tick del servidor: auto-guardado, jobs y decaimiento de precios dinámicos
    private void onServerTick(TickEvent.ServerTickEvent e) {
        // The tick event fires in both START and END phases, so without this filter the counters
        // would advance twice per tick.
        if (e.phase != TickEvent.Phase.END) return;
        // Ticks arriving before start or after stop are skipped.
        if (serverInstance == null) return;
        
        autoSaveTickCounter++;
        
        if (autoSaveTickCounter >= AutoSaveTask.getSaveIntervalTicks()) {
            // Resetting to zero makes saves periodic: an interval of 6000 saves on ticks 6000,
            // 12000, and so on.
            autoSaveTickCounter = 0;
            new AutoSaveTask(serverInstance).run();
        }
        
        // Procesar tick de jobs
        if (Config.ENABLE_JOBS.get()) {
            JobDataManager.onServerTick();
        }

        // Dynamic price decay tick
        int decayInterval = Config.DYNAMIC_PRICE_SAVE_INTERVAL.get();
        // A zero or negative interval turns decay off, and the counter does not advance while it
        // is off.
        if (decayInterval > 0) {
            dynamicPriceTickCounter++;
            // Converts seconds to ticks: 30 seconds gives 600 ticks.
            int decayTicks = decayInterval * 20;
            if (dynamicPriceTickCounter >= decayTicks) {
                dynamicPriceTickCounter = 0;
                com.elrezo.economy.shop.DynamicPriceEngine.decayAll();
                // Prices are saved right after each decay pass, so the decayed values persist.
                ShopManager.saveAllCategories();
            }
        }
    }

    private void onServerStopping(ServerStoppingEvent e) {
        // Save final antes de cerrar
        if (serverInstance != null) {
            // This runs first, while serverInstance is still set, because the task is built from
            // it.
            new AutoSaveTask(serverInstance).run();
        }
        
        // Guardar datos
        AuctionHouse.save();
        ShopManager.saveAllCategories();
        PlayerDataManager.save();
        DailyRewardManager.save();
        // Cleared only after saving, so in-memory data is written before it is dropped.
        DailyRewardManager.clear();
        
        // Guardar y limpiar JOBS
        JobDataManager.saveIfDirty();
        JobDataManager.clear();
        
        // Limpiar referencia al servidor
        serverInstance = null;
        
        LOGGER.info("MiguelEconomy data saved.");
    }
}
