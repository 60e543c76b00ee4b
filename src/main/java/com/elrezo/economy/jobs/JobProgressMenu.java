/*
 * Shows one job's levels as panes along JobMenuLayout.PATH_SLOTS, one page at a time, colored by
 * whether the viewer has reached them, with previous-page, back and next-page buttons in the
 * bottom row. The job and the page are fixed for each instance, so paging opens a new
 * JobProgressMenu through openProgress instead of changing this one. The opening data carries the
 * job id and the page: OPENING_DATA passes those bytes through unchanged, and the buffer
 * constructor reads them back with readJobType and readPage. Level data comes from JobsService
 * when the menu is built.
 */
package com.elrezo.economy.jobs;

import com.elrezo.economy.MiguelEconomy;

import io.netty.buffer.Unpooled;
import java.util.List;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

public class JobProgressMenu extends class_1703 {
    private final class_1263 container;
    private final class_1657 viewer;
    private final JobType jobType;
    private final int page;

    /**
     * Sends the opening data as written: the job id and then the page, read by the constructor
     * below.
     */
    public static final class_9139<class_9129, class_2540> OPENING_DATA = new class_9139<>() {
        @Override
        public class_2540 decode(class_9129 buf) {
            // decode takes every remaining readable byte into the returned buffer, so the id and
            // page stay unparsed until the constructor reads them.
            return new class_2540(buf.readBytes(buf.readableBytes()));
        }

        @Override
        public void encode(class_9129 buf, class_2540 data) {
            buf.writeBytes(data);
        }
    };

    public JobProgressMenu(int id, class_1661 inventory, class_2540 buffer) {
        // Java evaluates arguments left to right, so the job id is read before the page, matching
        // the write order in openProgress and JobMainMenu.
        this(id, inventory, readJobType(buffer), readPage(buffer));
    }

    public JobProgressMenu(int id, class_1661 inventory, JobType jobType, int page) {
        super(MiguelEconomy.JOB_PROGRESS_MENU, id);
        this.viewer = inventory.field_7546;
        // A null job falls back to MINER and a negative page to 0, so populate never computes a
        // negative start index.
        this.jobType = jobType == null ? JobType.MINER : jobType;
        this.page = Math.max(0, page);
        this.container = new class_1277(54) {
            @Override
            public boolean method_5443(class_1657 player) {
                return true;
            }
        };
        layout(inventory);
        populate();
    }

    private void layout(class_1661 inventory) {
        // The grid and inventory slots are laid out exactly as in JobMainMenu, so JobMenuLayout's
        // indices hold for both menus.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
                this.method_7621(new class_1735(container, slot, 8 + col * 18, 18 + row * 18) {
                    @Override
                    public boolean method_7680(class_1799 stack) {
                        return false;
                    }

                    @Override
                    public boolean method_7674(class_1657 player) {
                        return false;
                    }
                });
            }
        }

        int yOffset = 140;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.method_7621(new class_1735(inventory, col + row * 9 + 9, 8 + col * 18, yOffset + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            this.method_7621(new class_1735(inventory, col, 8 + col * 18, yOffset + 58));
        }
    }

    private void populate() {
        // All 54 slots get a blank-named filler first; the panes and buttons written afterwards
        // replace it.
        for (int i = 0; i < 54; i++) {
            class_1799 filler = new class_1799(class_1802.field_8157);
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
            container.method_5447(i, filler);
        }

        // Only a class_3222 viewer gets panes and buttons; any other viewer sees only filler.
        if (!(viewer instanceof class_3222 serverPlayer)) {
            return;
        }

        List<JobConfigManager.LevelEntry> levels = JobsService.getDefinition(jobType).levels();
        long totalXp = JobsService.getTotalXp(serverPlayer.method_5667(), jobType);
        int currentLevel = JobsService.getCurrentLevel(serverPlayer.method_5667(), jobType);
        // Index in levels of this page's first entry.
        int startIndex = page * JobsService.pageCapacity();

        // One pane per path slot until the levels run out; if only three levels remain from
        // startIndex, path slots 0 to 2 get panes and the rest keep the filler.
        for (int i = 0; i < JobMenuLayout.PATH_SLOTS.length; i++) {
            int absoluteIndex = startIndex + i;
            if (absoluteIndex >= levels.size()) {
                break;
            }

            JobConfigManager.LevelEntry levelEntry = levels.get(absoluteIndex);
            int levelNumber = levelEntry.level();
            Status status;
            // Status follows the entry's level number, not its list position: with currentLevel 3,
            // levels 1 to 3 are unlocked, 4 is in progress and 5 and above are locked.
            if (levelNumber <= currentLevel) {
                status = Status.UNLOCKED;
            } else if (levelNumber == currentLevel + 1) {
                status = Status.IN_PROGRESS;
            } else {
                status = Status.LOCKED;
            }

            class_1799 pane = switch (status) {
                case UNLOCKED -> new class_1799(class_1802.field_8656);
                case IN_PROGRESS -> new class_1799(class_1802.field_8703);
                case LOCKED -> new class_1799(class_1802.field_8879);
            };

            pane.method_57379(class_9334.field_49631, class_2561.method_43470(status.title(levelNumber)).method_27692(status.color));
            if (status == Status.IN_PROGRESS) {
                // Only the next level shows progress, as the player's total XP against that
                // level's xpRequired, for example "XP: 450/500"; the other panes show just the
                // reward.
                setLore(pane, List.of(
                        class_2561.method_43470("XP: " + totalXp + "/" + levelEntry.xpRequired()).method_27692(class_124.field_1054),
                        class_2561.method_43470("Reward: $" + levelEntry.rewardMoney()).method_27692(class_124.field_1065)
                ));
            } else {
                setLore(pane, List.of(class_2561.method_43470("Reward: $" + levelEntry.rewardMoney()).method_27692(class_124.field_1065)));
            }

            container.method_5447(JobMenuLayout.PATH_SLOTS[i], pane);
        }

        // Written after the path panes, so this button replaces the pane that PATH_SLOTS put in
        // slot 45.
        if (page > 0) {
            class_1799 previous = new class_1799(class_1802.field_8107);
            previous.method_57379(class_9334.field_49631, class_2561.method_43470("Previous Page").method_27692(class_124.field_1065));
            container.method_5447(JobMenuLayout.PREVIOUS_PAGE_SLOT, previous);
        }

        class_1799 back = new class_1799(class_1802.field_8077);
        back.method_57379(class_9334.field_49631, class_2561.method_43470("Back to Jobs").method_27692(class_124.field_1061));
        container.method_5447(JobMenuLayout.BACK_SLOT, back);

        // Shown only while levels remain past this page: with a capacity of 20 and 45 levels,
        // pages 0 and 1 get the button and page 2 does not. Like the previous button, it replaces
        // the path pane in slot 53.
        if ((page + 1) * JobsService.pageCapacity() < levels.size()) {
            class_1799 next = new class_1799(class_1802.field_8107);
            next.method_57379(class_9334.field_49631, class_2561.method_43470("Next Page").method_27692(class_124.field_1065));
            container.method_5447(JobMenuLayout.NEXT_PAGE_SLOT, next);
        }
    }

    private static void setLore(class_1799 stack, List<class_2561> lines) {
        stack.method_57379(class_9334.field_49632, new class_9290(lines));
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    @Override
    public void method_7593(int slotId, int button, class_1713 clickType, class_1657 player) {
        // Same click filter as JobMainMenu: button 0, click type field_7790, a grid slot and a
        // class_3222 player.
        if (slotId >= 0 && slotId < 54 && clickType == class_1713.field_7790 && button == 0 && player instanceof class_3222 serverPlayer) {
            // The page > 0 check repeats populate's rule, so on page 0 a click on the filler in
            // slot 45 goes to super.
            if (slotId == JobMenuLayout.PREVIOUS_PAGE_SLOT && page > 0) {
                openProgress(serverPlayer, page - 1);
                return;
            }
            if (slotId == JobMenuLayout.BACK_SLOT) {
                // The main menu takes no opening data, so a plain class_3908 provider is enough
                // here.
                class_3908 provider = new class_3908() {
                    @Override
                    public class_2561 method_5476() {
                        return class_2561.method_43470("Jobs");
                    }

                    @Override
                    public class_1703 createMenu(int id, class_1661 inv, class_1657 p) {
                        return new JobMainMenu(id, inv);
                    }
                };
                serverPlayer.method_17355(provider);
                return;
            }

            // The levels are fetched again at click time, so the next-page test uses the current
            // level count rather than the one at menu creation.
            List<JobConfigManager.LevelEntry> levels = JobsService.getDefinition(jobType).levels();
            if (slotId == JobMenuLayout.NEXT_PAGE_SLOT && (page + 1) * JobsService.pageCapacity() < levels.size()) {
                openProgress(serverPlayer, page + 1);
                return;
            }
        }

        super.method_7593(slotId, button, clickType, player);
    }

    /**
     * Opens a replacement menu for the same job at targetPage; the title, the menu built by
     * createMenu and the opening data all use the captured jobType and targetPage.
     */
    private void openProgress(class_3222 serverPlayer, int targetPage) {
        ExtendedScreenHandlerFactory<class_2540> provider = new ExtendedScreenHandlerFactory<>() {
            @Override
            public class_2561 method_5476() {
                return class_2561.method_43470(jobType.displayName() + " Progress");
            }

            @Override
            public class_1703 createMenu(int id, class_1661 inv, class_1657 p) {
                return new JobProgressMenu(id, inv, jobType, targetPage);
            }

            @Override
            public class_2540 getScreenOpeningData(class_3222 p) {
                class_2540 buf = new class_2540(Unpooled.buffer());
                // The order and the 16-character limit must match readJobType and readPage.
                buf.method_10788(jobType.id(), 16);
                buf.writeInt(targetPage);
                return buf;
            }
        };

        serverPlayer.method_17355(provider);
    }

    /**
     * Each status carries the formatting that populate applies to its pane title.
     */
    private enum Status {
        LOCKED(class_124.field_1061),
        UNLOCKED(class_124.field_1060),
        IN_PROGRESS(class_124.field_1054);

        private final class_124 color;

        Status(class_124 color) {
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

    private static JobType readJobType(class_2540 buffer) {
        if (buffer == null) {
            return JobType.MINER;
        }
        // An unknown id falls back to MINER instead of failing; the 16-character limit matches
        // both writers.
        JobType parsed = JobType.fromId(buffer.method_10800(16));
        return parsed == null ? JobType.MINER : parsed;
    }

    private static int readPage(class_2540 buffer) {
        // A null buffer gives page 0, with nothing left to read.
        return buffer == null ? 0 : buffer.readInt();
    }
}
