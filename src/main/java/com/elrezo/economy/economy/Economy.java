package com.elrezo.economy.economy;

import com.elrezo.economy.Config;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Default implementation of the economy capability
 * Stores player balance and persists changes to storage
 */
public class Economy implements IEconomy {
    /**
     * -1 marks the balance as not yet set. Any value of 0 or more counts as initialized.
     */
    private long balance = -1; // Use -1 as an uninitialized indicator
    private final Player owner;
    private boolean loadedFromStorage = false;

    public Economy(Player owner) {
        this.owner = owner;
        // Initialization is deferred until first access
    }

    private void ensureInitialized() {
        // loadedFromStorage limits storage to a single lookup. A balance already set through
        // deserializeNBT skips the lookup.
        if (this.balance < 0 && !loadedFromStorage) {
            loadedFromStorage = true;
            // Try to load from storage first
            long savedBalance = PlayerDataManager.getSavedBalance(owner.m_20148_());
            if (savedBalance >= 0) {
                // We have saved data for this player
                this.balance = savedBalance;
            } else {
                // No saved data, use default from config
                this.balance = Config.STARTING_BALANCE.get();
                // New players get the starting balance, and it is persisted at once so it is not
                // chosen again.
                PlayerDataManager.savePlayerBalance(owner.m_20148_(), this.balance);
            }
        }
    }

    @Override
    public long getBalance() {
        ensureInitialized();
        return balance;
    }
    
    @Override
    public void setBalance(long amount) {
        ensureInitialized();
        // Ensure we don't go below 0 or above MAX_BALANCE
        long newBalance = Math.max(0, amount);
    // The cap applies only when MAX_BALANCE is positive. Example with a cap of 1000: 1500 becomes
    // 1000 and -20 becomes 0.
    int maxBalance = Config.MAX_BALANCE.get();
        if (maxBalance > 0 && newBalance > maxBalance) {
            newBalance = maxBalance;
        }
        
        this.balance = newBalance;
        
        // Sync to storage immediately
        if (owner != null) {
            PlayerDataManager.savePlayerBalance(owner.m_20148_(), this.balance);
        }
    }
    
    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Balance", getBalance());
        return tag;
    }
    
    @Override
    public void deserializeNBT(CompoundTag tag) {
        if (tag != null && tag.m_128441_("Balance")) {
            // The stored value is used without clamping. Once it is 0 or more, ensureInitialized()
            // no longer consults storage.
            this.balance = tag.m_128454_("Balance");
            // Also update storage
            if (owner != null) {
                PlayerDataManager.savePlayerBalance(owner.m_20148_(), this.balance);
            }
        }
    }
}
