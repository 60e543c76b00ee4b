/*
 * Wires the economy mod into the Forge loader: the constructor initializes the shared
 * MiguelEconomy services and registers claim providers for the optional mods that are loaded. It
 * then registers the shop blocks, items and block entity types through deferred registers and
 * hands the resulting suppliers to ShopBlockEntityTypes. Next it plugs ForgeNetworking send calls
 * into every network bridge before registering the packets. Finally it subscribes this instance to
 * the Forge event bus, so the handlers below forward interactions, ticks, deaths, commands and
 * server start and stop to those services.
 */
package com.elrezo.economy.forge;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.block.ShopBlockEntityTypes;
import com.elrezo.economy.block.ShopBlocks;
import com.elrezo.economy.block.Tier1ShopBlock;
import com.elrezo.economy.block.Tier1ShopBlockEntity;
import com.elrezo.economy.block.Tier2ShopBlock;
import com.elrezo.economy.block.Tier2ShopBlockEntity;
import com.elrezo.economy.claim.ClaimServerTick;
import com.elrezo.economy.claim.integration.FtbClaimProvider;
import com.elrezo.economy.claim.integration.OpacClaimProvider;
import com.elrezo.economy.command.EconomyCommands;
import com.elrezo.economy.dashboard.ModAssets;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.menu.MenuNetworkBridge;
import com.elrezo.economy.npc.NpcInteractionHandler;
import com.elrezo.economy.npc.NpcNetworkBridge;
import com.elrezo.economy.npc.NpcServerTick;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.request.PaymentRequestServerTick;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopPackets;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("migueleconomy")
public class MiguelEconomyForge {

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "migueleconomy");

    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "migueleconomy");

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "migueleconomy");

    /**
     * The two block suppliers run only when the deferred registers fire, after the constructor has
     * registered them on the mod event bus.
     */
    private static final RegistryObject<Tier1ShopBlock> SHOP_BLOCK_TIER1 =
            BLOCKS.register("shop_block_tier1", () -> new Tier1ShopBlock(ShopBlocks.tier1Properties()));

    private static final RegistryObject<Tier2ShopBlock> SHOP_BLOCK_TIER2 =
            BLOCKS.register("shop_block_tier2", () -> new Tier2ShopBlock(ShopBlocks.tier2Properties()));

    /**
     * The supplier calls SHOP_BLOCK_TIER1.get(), so it depends on Forge filling the block registry
     * before the block entity type registry.
     */
    private static final RegistryObject<BlockEntityType<Tier1ShopBlockEntity>> SHOP_BLOCK_TIER1_ENTITY_TYPE =
            BLOCK_ENTITY_TYPES.register("shop_block_tier1",
                    () -> ForgeCompat.createBlockEntityType(Tier1ShopBlockEntity::new, SHOP_BLOCK_TIER1.get()));

    private static final RegistryObject<BlockEntityType<Tier2ShopBlockEntity>> SHOP_BLOCK_TIER2_ENTITY_TYPE =
            BLOCK_ENTITY_TYPES.register("shop_block_tier2",
                    () -> ForgeCompat.createBlockEntityType(Tier2ShopBlockEntity::new, SHOP_BLOCK_TIER2.get()));

    /**
     * MoneyItem.INSTANCE is set inside the supplier, so it stays unset until item registration has
     * run on the mod bus.
     */
    private static final RegistryObject<Item> MONEY_ITEM =
            ITEMS.register("money", () -> {
                MoneyItem item = new MoneyItem(new Item.Properties());
                MoneyItem.INSTANCE = item;
                return item;
            });

    private static final RegistryObject<Item> SHOP_BLOCK_TIER1_ITEM =
            ITEMS.register("shop_block_tier1", () -> new BlockItem(SHOP_BLOCK_TIER1.get(), new Item.Properties()));

    private static final RegistryObject<Item> SHOP_BLOCK_TIER2_ITEM =
            ITEMS.register("shop_block_tier2", () -> new BlockItem(SHOP_BLOCK_TIER2.get(), new Item.Properties()));

    /** Tracks death-penalty UUIDs currently being processed to avoid double-application. */
    private final ConcurrentHashMap<UUID, Boolean> deathProcessed = new ConcurrentHashMap<>();

    /**
     * The order matters here. init runs before any claim provider is added to its claim service.
     * The bridge functions are set before ForgeNetworking.register().
     */
    public MiguelEconomyForge() {
        ModAssets.setResolver(new ForgeModAssetResolver());
        MiguelEconomy.init(FMLPaths.CONFIGDIR.get().resolve("migueleconomymax"), "Forge");

        // Register Forge claim providers (only if the mods are present)
        if (ModList.get().isLoaded("ftbchunks") && ModList.get().isLoaded("ftbteams")) {
            try {
                MiguelEconomy.getClaimService()
                        .registerProvider(FtbClaimProvider.create());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to hook into FTB Chunks: " + t);
            }
        }
        if (ModList.get().isLoaded("openpartiesandclaims")) {
            try {
                MiguelEconomy.getClaimService()
                        .registerProvider(OpacClaimProvider.create());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to hook into Open Parties and Claims: " + t);
            }
        }

        // The deferred registers must be attached to this mod bus, or none of the blocks, items
        // and entity types above ever get created.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);

        // Other code reaches the block entity types through these suppliers, so it never depends
        // on this class.
        ShopBlockEntityTypes.setTier1Supplier(SHOP_BLOCK_TIER1_ENTITY_TYPE);
        ShopBlockEntityTypes.setTier2Supplier(SHOP_BLOCK_TIER2_ENTITY_TYPE);

        // Snapshot bridges wrap the snapshot in a payload record before sending it to that single
        // player. The result and config bridges further down forward their payload unchanged.
        ShopNetworkBridge.setOpenShopFn((player, snapshot) ->
                ForgeNetworking.sendToPlayer(player, new ShopPackets.ShopSnapshotPayload(snapshot)));
        ShopNetworkBridge.setRefreshShopFn((player, snapshot) ->
                ForgeNetworking.sendToPlayer(player, new ShopPackets.ShopSnapshotPayload(snapshot)));
        ShopNetworkBridge.setOpenShopBlockConfigFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        MarketNetworkBridge.setOpenMarketFn((player, snapshot) ->
                ForgeNetworking.sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot)));
        MarketNetworkBridge.setRefreshMarketFn((player, snapshot) ->
                ForgeNetworking.sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot)));
        MarketNetworkBridge.setBuyResultFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        OrderNetworkBridge.setOpenOrdersFn((player, snapshot) ->
                ForgeNetworking.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot)));
        OrderNetworkBridge.setRefreshOrdersFn((player, snapshot) ->
                ForgeNetworking.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot)));
        OrderNetworkBridge.setCreateResultFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        OrderNetworkBridge.setFulfillResultFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        OrderNetworkBridge.setClaimResultFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        OrderNetworkBridge.setCancelResultFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        NpcNetworkBridge.setOpenNpcMenuFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        NpcNetworkBridge.setOpenBankerFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        NpcNetworkBridge.setRefreshBankerFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        NpcNetworkBridge.setBankerResultFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));
        MenuNetworkBridge.setOpenMenuFn((player, payload) ->
                ForgeNetworking.sendToPlayer(player, payload));

        ForgeNetworking.register();

        // Registers the @SubscribeEvent methods of this instance. The generic listener lets
        // ForgeCapabilitiesCompat attach capabilities to every BlockEntity.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.addGenericListener(BlockEntity.class, ForgeCapabilitiesCompat::attach);
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Returns early when m_9236_().m_5776_() is true, and only ServerPlayer entities go on to
        // the NPC handler.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // When the handler claims the interaction, cancelling with SUCCESS stops the default
        // entity interaction from also running.
        if (NpcInteractionHandler.handleInteract(player, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent
    public void onLivingAttack(LivingAttackEvent event) {
        // Every attack on a tracked NPC entity is cancelled, whatever its source, so those
        // entities cannot be damaged this way.
        if (NpcInteractionHandler.isTrackedNpcEntity(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Skips everything when init did not complete. Shop templates are resolved before NPC shop
        // templates, and NPC spawning comes after both.
        if (MiguelEconomy.isInitialized()) {
            MiguelEconomy.getShopService().resolveTemplates(event.getServer());
            MiguelEconomy.getNpcService().resolveShopTemplates(event.getServer());
            MiguelEconomy.getNpcSpawnTracker().ensureAllSpawned(event.getServer());
            MiguelEconomy.getClaimService().onServerStarted(event.getServer());
            MiguelEconomy.getDashboardService().onServerStarted();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, so each service ticks once per server tick.
        if (event.phase == TickEvent.Phase.END) {
            NpcServerTick.onServerTick(event.getServer());
            ClaimServerTick.onServerTick(event.getServer());
            PaymentRequestServerTick.onServerTick(event.getServer());
            MiguelEconomy.getDashboardService().onServerTick(event.getServer());
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID id = player.m_20148_();
        // putIfAbsent returns non-null when this UUID is already being handled, so a second death
        // event for the same player during processing does not charge the penalty again.
        if (deathProcessed.putIfAbsent(id, Boolean.TRUE) != null) return;

        long penalty = MiguelEconomy.getEconomyService().applyDeathPenalty(id, player.m_7755_().getString());
        // A zero or negative result means nothing was taken, and no message is sent in that case.
        // For example, a penalty of 500 produces "You lost " + formatRawBalance(500) + " " + the
        // currency name + " due to death penalty."
        if (penalty > 0L) {
            player.m_213846_(Component.m_237113_("You lost "
                    + MiguelEconomy.getEconomyService().formatRawBalance(penalty)
                    + " " + MiguelEconomy.getEconomyService().getConfig().getCurrencyName()
                    + " due to death penalty."));
        }

        // The marker is removed once processing finishes, so the same player's next death is
        // penalized again.
        deathProcessed.remove(id);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        EconomyCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Runs only after a successful init. The services are saved, then pending payment requests
        // are cleared and the dashboard is shut down.
        if (MiguelEconomy.isInitialized()) {
            MiguelEconomy.getEconomyService().save();
            MiguelEconomy.getShopPriceService().saveQuietly();
            MiguelEconomy.getMarketService().saveQuietly(event.getServer());
            MiguelEconomy.getOrderService().saveQuietly(event.getServer());
            MiguelEconomy.getClaimService().save();
            MiguelEconomy.getDailyRewardService().save();
            MiguelEconomy.getPaymentRequestService().clear();
            MiguelEconomy.getDashboardService().shutdown();
        }
    }
}
