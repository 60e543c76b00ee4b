package com.elrezo.economy.jobs;

import com.elrezo.economy.MiguelEconomy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkHooks;

/**
 * Server-filled job picker: a 6x9 grid of filler with one icon per job, above the player's
 * inventory.
 */
public class JobMainMenu extends AbstractContainerMenu {
    private final Container container;
    private final Player viewer;

    public JobMainMenu(int id, Inventory inventory) {
        super(MiguelEconomy.JOB_MAIN_MENU.get(), id);
        this.viewer = inventory.f_35978_;
        this.container = new SimpleContainer(54) {
            @Override
            public boolean m_6542_(Player player) {
                return true;
            }
        };
        // The slots must exist before populate fills the container.
        layout(inventory);
        populate();
    }

    private void layout(Inventory inventory) {
        // Container slots are added first, so menu slot ids 0-53 equal container indices. This
        // lets click ids be compared directly with the JobMenuLayout constants.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
                // Grid slots are 18 px apart starting at (8, 18). Row 2, column 3 sits at (62,
                // 54).
                this.m_38897_(new Slot(container, slot, 8 + col * 18, 18 + row * 18) {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return false;
                    }

                    @Override
                    public boolean m_8010_(Player player) {
                        return false;
                    }
                });
            }
        }

        int yOffset = 140;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 are the three main rows. Row 1, column 0 is index 18 at y
                // 158.
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, yOffset + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0-8 sit 4 px below the last main row: 140 + 58 = 198.
            this.m_38897_(new Slot(inventory, col, 8 + col * 18, yOffset + 58));
        }
    }

    private void populate() {
        for (int i = 0; i < 54; i++) {
            // Every cell starts as filler named with a single space, so only the job slots differ.
            ItemStack filler = new ItemStack(Items.f_42183_);
            filler.m_41714_(Component.m_237113_(" "));
            container.m_6836_(i, filler);
        }

        // A client-side instance stops here, so job data is read only on the server.
        if (!(viewer instanceof ServerPlayer serverPlayer)) {
            return;
        }

        for (JobType type : JobType.values()) {
            long totalXp = JobsService.getTotalXp(serverPlayer.m_20148_(), type);
            int level = JobsService.getCurrentLevel(serverPlayer.m_20148_(), type);
            ItemStack icon = createJobIcon(type, totalXp, level);
            container.m_6836_(JobMenuLayout.slotForJob(type), icon);
        }
    }

    private ItemStack createJobIcon(JobType jobType, long totalXp, int level) {
        JobConfigManager.JobDefinition definition = JobsService.getDefinition(jobType);
        Item iconItem = Items.f_42516_;
        try {
            iconItem = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(definition.iconId()));
        } catch (Exception ignored) {
            // keep the default icon when the configured id is invalid
        }

        ItemStack stack = new ItemStack(iconItem);
        stack.m_41714_(Component.m_237113_(jobType.displayName()).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        setLore(stack, List.of(
                Component.m_237113_("Total XP: " + totalXp).m_130940_(ChatFormatting.GOLD),
                Component.m_237113_("Level: " + level).m_130940_(ChatFormatting.YELLOW)
        ));
        return stack;
    }

    private static void setLore(ItemStack stack, List<Component> lines) {
        ListTag lore = new ListTag();
        for (Component line : lines) {
            // Each lore line is stored as a JSON text string in the Lore list under the display
            // tag.
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        }
        CompoundTag display = stack.m_41698_("display");
        display.m_128365_("Lore", lore);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Only a plain left click on a grid slot by a server player is handled here. Everything
        // else goes to the default handling.
        if (slotId >= 0 && slotId < 54 && clickType == ClickType.PICKUP && button == 0 && player instanceof ServerPlayer serverPlayer) {
            // Must cover the same slots as JobMenuLayout.slotForJob.
            JobType selectedType = switch (slotId) {
                case JobMenuLayout.MINER_SLOT -> JobType.MINER;
                case JobMenuLayout.HUNTER_SLOT -> JobType.HUNTER;
                case JobMenuLayout.FARMER_SLOT -> JobType.FARMER;
                case JobMenuLayout.TRADER_SLOT -> JobType.TRADER;
                default -> null;
            };

            if (selectedType != null) {
                MenuProvider provider = new MenuProvider() {
                    @Override
                    public Component m_5446_() {
                        return Component.m_237113_(selectedType.displayName() + " Progress");
                    }

                    @Override
                    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                        return new JobProgressMenu(id, inv, selectedType, 0);
                    }
                };

                // The extra data is the job id (at most 16 characters) followed by the page, in
                // the order JobProgressMenu reads them.
                NetworkHooks.openScreen(serverPlayer, provider, buf -> {
                    buf.m_130072_(selectedType.id(), 16);
                    buf.writeInt(0);
                });
                return;
            }
        }

        super.m_150399_(slotId, button, clickType, player);
    }
}
