package com.elrezo.economy.items;

import com.elrezo.economy.economy.EconomyProvider;
import com.elrezo.economy.economy.IEconomy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Keeps every stored balance at zero or above. Online changes go through the capability; offline
 * ones go through the saved player file.
 */
public class MoneyUtils {
    
    /**
     * Get the current balance of a player
     */
    public static long getBalance(Player player) {
        // A player without the capability reads as 0, which cannot be told apart from an empty
        // balance.
        return player.getCapability(EconomyProvider.ECON_CAP)
            .map(IEconomy::getBalance)
            .orElse(0L);
    }
    
    /**
     * Add money to a player's balance
     */
    public static void addMoney(Player player, long amount) {
        // Does nothing, and reports nothing, when the capability is absent.
        player.getCapability(EconomyProvider.ECON_CAP).ifPresent(econ -> {
            long newBalance = econ.getBalance() + amount;
            // Negative results are clamped to 0. For example, a balance of 30 with an amount of
            // -50 stores 0, not -20.
            econ.setBalance(Math.max(0, newBalance));
        });
    }

    /**
     * Set a player's balance
     */
    public static void setMoney(Player player, long amount) {
        player.getCapability(EconomyProvider.ECON_CAP).ifPresent(econ -> {
            econ.setBalance(Math.max(0, amount));
        });
    }

    /**
     * Update money for an offline player by manually modifying their saved data.
     * This works with files when the player is not currently online.
     */
    public static boolean addMoneyOffline(MinecraftServer server, UUID playerUUID, long amount) {
        try {
            // Targets <uuid>.dat in this directory. Only the file is edited, so an online player's
            // capability keeps its old balance.
            Path playerDataPath = server.m_129843_(LevelResource.f_78176_);
            File playerFile = playerDataPath.resolve(playerUUID.toString() + ".dat").toFile();
            
            // No file means there is no prior save. False is returned and no file is created.
            if (!playerFile.exists()) {
                return false; // Player has never played on this server
            }
            
            CompoundTag playerData = NbtIo.m_128939_(new FileInputStream(playerFile));
            
            // Look for ForgeCaps in the player data
            CompoundTag forgeData = playerData.m_128469_("ForgeCaps");
            if (forgeData.m_128456_()) {
                forgeData = new CompoundTag();
            }
            
            // Look for our economy capability data
            CompoundTag economyData = forgeData.m_128469_("migueleconomy:economy");
            if (economyData.m_128456_()) {
                economyData = new CompoundTag();
            }
            
            // Get current balance and add the amount
            long currentBalance = economyData.m_128454_("Balance");
            // Same floor as addMoney: a negative sum is stored as 0.
            long newBalance = Math.max(0, currentBalance + amount);
            
            // Set the new balance
            economyData.m_128356_("Balance", newBalance);
            // Put both tags back in this order. A fresh CompoundTag created above is not part of
            // playerData until it is put back, so without this the write would leave it out.
            forgeData.m_128365_("migueleconomy:economy", economyData);
            playerData.m_128365_("ForgeCaps", forgeData);
            
            // Save the modified data back to file
            NbtIo.m_128947_(playerData, new FileOutputStream(playerFile));
            return true;
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Set money for an offline player by manually modifying their saved data.
     */
    public static boolean setMoneyOffline(MinecraftServer server, UUID playerUUID, long amount) {
        try {
            Path playerDataPath = server.m_129843_(LevelResource.f_78176_);
            File playerFile = playerDataPath.resolve(playerUUID.toString() + ".dat").toFile();

            if (!playerFile.exists()) {
                return false; // Player has never played on this server
            }

            CompoundTag playerData = NbtIo.m_128939_(new FileInputStream(playerFile));

            // Look for ForgeCaps in the player data
            CompoundTag forgeData = playerData.m_128469_("ForgeCaps");
            if (forgeData.m_128456_()) {
                forgeData = new CompoundTag();
            }

            // Look for our economy capability data
            CompoundTag economyData = forgeData.m_128469_("migueleconomy:economy");
            if (economyData.m_128456_()) {
                economyData = new CompoundTag();
            }

            // Set new balance
            long newBalance = Math.max(0, amount);
            economyData.m_128356_("Balance", newBalance);
            forgeData.m_128365_("migueleconomy:economy", economyData);
            playerData.m_128365_("ForgeCaps", forgeData);

            // Save the modified data back to file
            NbtIo.m_128947_(playerData, new FileOutputStream(playerFile));
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Create a money packet ItemStack with the specified value
     */
    public static ItemStack createMoney(long value) {
        return MoneyItem.createMoneyItem(value);
    }
    
    /**
     * Create a money packet from an int value
     */
    public static ItemStack createMoney(int value) {
        // Widening an int to a long is exact for every int value.
        return createMoney((long) value);
    }
    
    /**
     * Create multiple money packets of the same value
     */
    public static ItemStack[] createMultipleMoney(long value, int count) {
        // A count of 0 gives an empty array, and a negative count throws
        // NegativeArraySizeException. Each element is a separately created stack.
        ItemStack[] stacks = new ItemStack[count];
        for (int i = 0; i < count; i++) {
            stacks[i] = createMoney(value);
        }
        return stacks;
    }
    
    // Common money denominations for convenience
    public static class PresetValues {
        /**
         * These fields are built when PresetValues is first accessed, not when MoneyUtils loads.
         * Touch them only once createMoneyItem can run.
         */
        public static ItemStack MONEY_10 = createMoney(10);
        public static ItemStack MONEY_25 = createMoney(25);
        public static ItemStack MONEY_50 = createMoney(50);
        public static ItemStack MONEY_100 = createMoney(100);
        public static ItemStack MONEY_250 = createMoney(250);
        public static ItemStack MONEY_500 = createMoney(500);
        public static ItemStack MONEY_1000 = createMoney(1000);
        public static ItemStack MONEY_2500 = createMoney(2500);
        public static ItemStack MONEY_5000 = createMoney(5000);
        public static ItemStack MONEY_10000 = createMoney(10000);
    }
}
