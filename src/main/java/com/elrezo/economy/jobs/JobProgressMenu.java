package com.elrezo.economy.jobs;

import com.elrezo.economy.MiguelEconomy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkHooks;

/**
 * One page of a job's level path, with paging and a back button. A client-side instance sets only
 * the filler.
 */
public class JobProgressMenu extends AbstractContainerMenu {
    private final Container container;
    private final Player viewer;
    private final JobType jobType;
    private final int page;

    /**
     * Reads the job id and then the page, the same order every writer uses.
     */
    public JobProgressMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, readJobType(buffer), readPage(buffer));
    }

    public JobProgressMenu(int id, Inventory inventory, JobType jobType, int page) {
        super(MiguelEconomy.JOB_PROGRESS_MENU.get(), id);
        this.viewer = inventory.f_35978_;
        // A null job falls back to MINER, and a negative page is clamped to 0.
        this.jobType = jobType == null ? JobType.MINER : jobType;
        this.page = Math.max(0, page);
        this.container = new SimpleContainer(54) {
            @Override
            public boolean m_6542_(Player player) {
                return true;
            }
        };
        layout(inventory);
        populate();
    }

    /**
     * Same slot order as JobMainMenu, so menu slot ids 0-53 equal container indices.
     */
    private void layout(Inventory inventory) {
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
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
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, yOffset + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inventory, col, 8 + col * 18, yOffset + 58));
        }
    }

    private void populate() {
        for (int i = 0; i < 54; i++) {
            ItemStack filler = new ItemStack(Items.f_42191_);
            filler.m_41714_(Component.m_237113_(" "));
            container.m_6836_(i, filler);
        }

        if (!(viewer instanceof ServerPlayer serverPlayer)) {
            return;
        }

        List<JobConfigManager.LevelEntry> levels = JobsService.getDefinition(jobType).levels();
        long totalXp = JobsService.getTotalXp(serverPlayer.m_20148_(), jobType);
        int currentLevel = JobsService.getCurrentLevel(serverPlayer.m_20148_(), jobType);
        // Levels are taken by list position, not by level number. Page 2 starts at index 2 *
        // pageCapacity().
        int startIndex = page * JobsService.pageCapacity();

        // Places at most one level per path slot. The loop stops early when the list runs out,
        // leaving filler in the remaining slots.
        for (int i = 0; i < JobMenuLayout.PATH_SLOTS.length; i++) {
            int absoluteIndex = startIndex + i;
            if (absoluteIndex >= levels.size()) {
                break;
            }

            JobConfigManager.LevelEntry levelEntry = levels.get(absoluteIndex);
            int levelNumber = levelEntry.level();
            Status status;
            // Status compares level numbers with the current level. At level 3, levels 1-3 are
            // unlocked, 4 is in progress, and 5 and up are locked.
            if (levelNumber <= currentLevel) {
                status = Status.UNLOCKED;
            } else if (levelNumber == currentLevel + 1) {
                status = Status.IN_PROGRESS;
            } else {
                status = Status.LOCKED;
            }

            ItemStack pane = switch (status) {
                case UNLOCKED -> new ItemStack(Items.f_42189_);
                case IN_PROGRESS -> new ItemStack(Items.f_42180_);
                case LOCKED -> new ItemStack(Items.f_42190_);
            };

            pane.m_41714_(Component.m_237113_(status.title(levelNumber)).m_130940_(status.color));
            if (status == Status.IN_PROGRESS) {
                // Only the next level shows XP, as the stored total XP against that level's
                // requirement.
                setLore(pane, List.of(
                        Component.m_237113_("XP: " + totalXp + "/" + levelEntry.xpRequired()).m_130940_(ChatFormatting.YELLOW),
                        Component.m_237113_("Reward: $" + levelEntry.rewardMoney()).m_130940_(ChatFormatting.GOLD)
                ));
            } else {
                setLore(pane, List.of(Component.m_237113_("Reward: $" + levelEntry.rewardMoney()).m_130940_(ChatFormatting.GOLD)));
            }

            container.m_6836_(JobMenuLayout.PATH_SLOTS[i], pane);
        }

        // The page buttons are written after the path, so in slots 45 and 53 they take the place
        // of any level pane put there.
        if (page > 0) {
            ItemStack previous = new ItemStack(Items.f_42412_);
            previous.m_41714_(Component.m_237113_("Previous Page").m_130940_(ChatFormatting.GOLD));
            container.m_6836_(JobMenuLayout.PREVIOUS_PAGE_SLOT, previous);
        }

        ItemStack back = new ItemStack(Items.f_42127_);
        back.m_41714_(Component.m_237113_("Back to Jobs").m_130940_(ChatFormatting.RED));
        container.m_6836_(JobMenuLayout.BACK_SLOT, back);

        // Next appears only if levels remain past this page. With a capacity of 20 and 45 levels,
        // pages 0 and 1 show it and page 2 does not.
        if ((page + 1) * JobsService.pageCapacity() < levels.size()) {
            ItemStack next = new ItemStack(Items.f_42412_);
            next.m_41714_(Component.m_237113_("Next Page").m_130940_(ChatFormatting.GOLD));
            container.m_6836_(JobMenuLayout.NEXT_PAGE_SLOT, next);
        }
    }

    private static void setLore(ItemStack stack, List<Component> lines) {
        ListTag lore = new ListTag();
        for (Component line : lines) {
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
        // Each button re-checks its own condition when clicked. A click on a page button that is
        // not shown falls through to the default handling.
        if (slotId >= 0 && slotId < 54 && clickType == ClickType.PICKUP && button == 0 && player instanceof ServerPlayer serverPlayer) {
            if (slotId == JobMenuLayout.PREVIOUS_PAGE_SLOT && page > 0) {
                openProgress(serverPlayer, page - 1);
                return;
            }
            if (slotId == JobMenuLayout.BACK_SLOT) {
                MenuProvider provider = new MenuProvider() {
                    @Override
                    public Component m_5446_() {
                        return Component.m_237113_("Jobs");
                    }

                    @Override
                    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                        return new JobMainMenu(id, inv);
                    }
                };
                // JobMainMenu is built without extra data, so nothing is written.
                NetworkHooks.openScreen(serverPlayer, provider, buf -> {
                });
                return;
            }

            // Levels are read again at click time, so the Next check uses the current definition.
            List<JobConfigManager.LevelEntry> levels = JobsService.getDefinition(jobType).levels();
            if (slotId == JobMenuLayout.NEXT_PAGE_SLOT && (page + 1) * JobsService.pageCapacity() < levels.size()) {
                openProgress(serverPlayer, page + 1);
                return;
            }
        }

        super.m_150399_(slotId, button, clickType, player);
    }

    /**
     * Reopens the same job at targetPage. The extra data must match the order of readJobType then
     * readPage.
     */
    private void openProgress(ServerPlayer serverPlayer, int targetPage) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237113_(jobType.displayName() + " Progress");
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new JobProgressMenu(id, inv, jobType, targetPage);
            }
        };

        NetworkHooks.openScreen(serverPlayer, provider, buf -> {
            buf.m_130072_(jobType.id(), 16);
            buf.writeInt(targetPage);
        });
    }

    private enum Status {
        LOCKED(ChatFormatting.RED),
        UNLOCKED(ChatFormatting.GREEN),
        IN_PROGRESS(ChatFormatting.YELLOW);

        private final ChatFormatting color;

        Status(ChatFormatting color) {
            this.color = color;
        }

        private String title(int level) {
            return switch (this) {
                case UNLOCKED -> "Level " + level + " : Unlocked";
                case IN_PROGRESS -> "Level " + level + " : In Progress";
                case LOCKED -> "Level " + level + " : Locked";
            };
        }
    }

    private static JobType readJobType(FriendlyByteBuf buffer) {
        if (buffer == null) {
            return JobType.MINER;
        }
        // The 16-character limit must match the writers in JobMainMenu and openProgress. An
        // unknown id falls back to MINER.
        JobType parsed = JobType.fromId(buffer.m_130136_(16));
        return parsed == null ? JobType.MINER : parsed;
    }

    private static int readPage(FriendlyByteBuf buffer) {
        // A null buffer gives page 0. Negative values are clamped by the constructor.
        return buffer == null ? 0 : buffer.readInt();
    }
}
