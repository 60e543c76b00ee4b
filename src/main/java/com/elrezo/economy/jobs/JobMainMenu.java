/*
 * Builds a read-only 54-slot grid with one icon per job, showing the viewer's total XP and current
 * level, followed by the viewer's own inventory slots. The constructor lays out the slots and then
 * fills them, and populate reads progress through JobsService. A plain left click on a job icon
 * replaces this menu with a JobProgressMenu for that job at page 0, sending the job id and page as
 * opening data. Every other click goes to the default handling in super.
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
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

public class JobMainMenu extends class_1703 {
    private final class_1263 container;
    private final class_1657 viewer;

    public JobMainMenu(int id, class_1661 inventory) {
        super(MiguelEconomy.JOB_MAIN_MENU, id);
        this.viewer = inventory.field_7546;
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
        // Six rows of nine grid slots, 18 pixels apart from x 8, y 18; the index is row * 9 + col,
        // so row 1, col 1 is slot 10, MINER_SLOT.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
                this.method_7621(new class_1735(container, slot, 8 + col * 18, 18 + row * 18) {
                    // Both overrides answer false for every stack and every player passed in.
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
                // Inventory indices 9 to 35 fill three rows starting at y 140; for example, row 2,
                // col 8 maps to index 8 + 18 + 9 = 35.
                this.method_7621(new class_1735(inventory, col + row * 9 + 9, 8 + col * 18, yOffset + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            // Inventory indices 0 to 8 form the last row, 58 pixels below yOffset at y 198.
            this.method_7621(new class_1735(inventory, col, 8 + col * 18, yOffset + 58));
        }
    }

    private void populate() {
        // Every grid slot first gets a filler named with a single space, so slots without a job
        // icon still hold an item.
        for (int i = 0; i < 54; i++) {
            class_1799 filler = new class_1799(class_1802.field_8871);
            filler.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
            container.method_5447(i, filler);
        }

        // Only a class_3222 viewer gets job icons; any other viewer keeps the filler-only grid.
        if (!(viewer instanceof class_3222 serverPlayer)) {
            return;
        }

        for (JobType type : JobType.values()) {
            long totalXp = JobsService.getTotalXp(serverPlayer.method_5667(), type);
            int level = JobsService.getCurrentLevel(serverPlayer.method_5667(), type);
            class_1799 icon = createJobIcon(type, totalXp, level);
            // slotForJob puts the icons at 10, 12, 14 and 16, the same slots that method_7593 maps
            // back to jobs.
            container.method_5447(JobMenuLayout.slotForJob(type), icon);
        }
    }

    private class_1799 createJobIcon(JobType jobType, long totalXp, int level) {
        JobConfigManager.JobDefinition definition = JobsService.getDefinition(jobType);
        // Fallback icon: orElse covers an id that names no registry entry, and the catch covers an
        // id that cannot be parsed.
        class_1792 iconItem = class_1802.field_8407;
        try {
            iconItem = class_7923.field_41178.method_17966(class_2960.method_60654(definition.iconId())).orElse(iconItem);
        } catch (Exception ignored) {
            // keep the default icon when the configured id is invalid
        }

        class_1799 stack = new class_1799(iconItem);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(jobType.displayName()).method_27695(class_124.field_1065, class_124.field_1067));
        setLore(stack, List.of(
                class_2561.method_43470("Total XP: " + totalXp).method_27692(class_124.field_1065),
                class_2561.method_43470("Level: " + level).method_27692(class_124.field_1054)
        ));
        return stack;
    }

    private static void setLore(class_1799 stack, List<class_2561> lines) {
        // The lines become the stack's lore component, one tooltip line each.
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
        // Only button 0 with click type field_7790, on a grid slot, by a class_3222 player can
        // open a job; inventory slots at 54 and above and all other clicks fall through to super.
        if (slotId >= 0 && slotId < 54 && clickType == class_1713.field_7790 && button == 0 && player instanceof class_3222 serverPlayer) {
            JobType selectedType = switch (slotId) {
                case JobMenuLayout.MINER_SLOT -> JobType.MINER;
                case JobMenuLayout.HUNTER_SLOT -> JobType.HUNTER;
                case JobMenuLayout.FARMER_SLOT -> JobType.FARMER;
                case JobMenuLayout.TRADER_SLOT -> JobType.TRADER;
                // Filler slots map to null, so their clicks also reach super.
                default -> null;
            };

            if (selectedType != null) {
                ExtendedScreenHandlerFactory<class_2540> provider = new ExtendedScreenHandlerFactory<>() {
                    @Override
                    public class_2561 method_5476() {
                        return class_2561.method_43470(selectedType.displayName() + " Progress");
                    }

                    @Override
                    public class_1703 createMenu(int id, class_1661 inv, class_1657 p) {
                        return new JobProgressMenu(id, inv, selectedType, 0);
                    }

                    @Override
                    public class_2540 getScreenOpeningData(class_3222 p) {
                        class_2540 buf = new class_2540(Unpooled.buffer());
                        // Written in the order JobProgressMenu's buffer constructor reads it: the
                        // job id of at most 16 characters, then the page number.
                        buf.method_10788(selectedType.id(), 16);
                        buf.writeInt(0);
                        return buf;
                    }
                };

                serverPlayer.method_17355(provider);
                // Returning here keeps super from also handling this click.
                return;
            }
        }

        super.method_7593(slotId, button, clickType, player);
    }
}
