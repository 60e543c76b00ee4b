package com.elrezo.economy.economy;

import net.minecraft.nbt.CompoundTag;

/**
 * Interface for economy capability
 * Provides methods for managing player money balance
 */
public interface IEconomy {
    /**
     * Gets the player's current balance
     * @return the balance amount
     */
    long getBalance();

    /**
     * Sets the player's balance
     * @param amount new balance
     */
    void setBalance(long amount);
    
    /**
     * Adds money to player balance
     * @param amount amount to deposit
     */
    default void deposit(long amount) {
        // Negative deposits add nothing. Any clamping or cap comes from setBalance.
        setBalance(getBalance() + Math.max(0, amount));
    }
    
    /**
     * Attempts to withdraw money from player balance
     * @param amount amount to withdraw
     * @return true if successful, false if insufficient funds
     */
    default boolean withdraw(long amount) {
        // Negative withdrawals are refused. A withdrawal of 0 always succeeds and still calls
        // setBalance.
        if (amount < 0) return false;
        long bal = getBalance();
        if (bal < amount) return false;
        setBalance(bal - amount);
        return true;
    }

    /**
     * Serializes the capability data to NBT
     * @return CompoundTag with serialized data
     */
    CompoundTag serializeNBT();
    
    /**
     * Deserializes capability data from NBT
     * @param tag CompoundTag with saved data
     */
    void deserializeNBT(CompoundTag tag);
}
