/*
 * Carries one long balance from server to client. The buffer constructor and encode must read and
 * write the same single long, in the same order. handle queues the store into ClientBalanceData
 * through enqueueWork.
 */
package com.elrezo.economy.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet sent from server to client to sync player balance
 */
public class BalanceSyncPacket {
    private final long balance;

    public BalanceSyncPacket(long balance) {
        this.balance = balance;
    }

    public BalanceSyncPacket(FriendlyByteBuf buffer) {
        this.balance = buffer.readLong();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(balance);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            // Client-side: Update local balance cache
            ClientBalanceData.setBalance(balance);
        });
        // Marked handled right away; the balance update itself runs later in the queued task.
        context.get().setPacketHandled(true);
    }

    public long getBalance() {
        return balance;
    }
}
