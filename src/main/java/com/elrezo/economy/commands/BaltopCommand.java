/*
 * Lists up to ten players with the highest balances. exec collects an Entry for each player in the
 * server's m_6846_().m_11314_() list that has an economy capability. It sorts the entries by
 * balance from high to low, then sends a header line followed by one line per rank.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.economy.EconomyProvider;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class BaltopCommand {
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("baltop").executes(ctx -> exec(ctx.getSource())));
    }

    /**
     * Holds one player's name and balance, taken once so sorting does not read the capability
     * again.
     */
    public record Entry(String name, long bal) {}

    private static int exec(CommandSourceStack src) {
        MinecraftServer server = src.m_81377_();
        ArrayList<Entry> list = new ArrayList<>();
        server.m_6846_().m_11314_().forEach(p ->
                p.getCapability(EconomyProvider.ECON_CAP).ifPresent(cap ->
                        list.add(new Entry(p.m_36316_().getName(), cap.getBalance()))));
        // List.sort is stable, so players with equal balances keep the order the player list gave
        // them.
        list.sort(Comparator.comparingLong(Entry::bal).reversed());
        // With 3 qualifying players the limit is 3, with 25 it is 10, and with none only the
        // header is sent.
        int limit = Math.min(10, list.size());
        src.m_288197_(() -> Component.m_237113_("Top Balances:")
                .m_130940_(ChatFormatting.AQUA), false);
        for (int i = 0; i < limit; i++) {
            // Ranks start at 1, so index 0 prints as "1. ".
            int rank = i + 1;
            Entry e = list.get(i);
            Component msg = Component.m_237113_(rank + ". ")
                    .m_130940_(ChatFormatting.DARK_AQUA)
                    .m_7220_(Component.m_237113_(e.name())
                            .m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(": ")
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("$" + e.bal())
                            .m_130940_(ChatFormatting.GOLD));
            src.m_288197_(() -> msg, false);
        }
        return 1;
    }
}
