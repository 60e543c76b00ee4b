/*
 * Runs the server side of the banker screen. It builds the snapshot with balance, currency and
 * money style, turns every money item in the main inventory into balance, and turns balance back
 * into a money item. Every outcome ends in respond, which sends a result message and then a fresh
 * snapshot, so the screen always shows the balance as read after the attempt.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.util.InventoryTx;

import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_3222;

public final class NpcBankerHandler {

    private NpcBankerHandler() {
    }

    public static NpcPackets.NpcBankerSnapshotPayload createSnapshot(class_3222 player) {
        EconomyService service = MiguelEconomy.getEconomyService();
        return new NpcPackets.NpcBankerSnapshotPayload(
                service.getBalance(player.method_5667()),
                service.getConfig().getCurrencySymbol(),
                service.getConfig().getCurrencyName(),
                service.moneyStyle()
        );
    }

    public static void handleDepositAll(class_3222 player) {
        class_2371<class_1799> items = InventoryCompat.mainItems(player);

        // The total uses exact arithmetic: a stack of 64 items worth 1000 each adds 64000. An
        // overflow throws ArithmeticException, which ends the deposit before any item is removed.
        long total = 0;
        try {
            for (class_1799 stack : items) {
                long value = MoneyItem.getValue(stack);
                if (!stack.method_7960() && value > 0) {
                    total = Math.addExact(total, Math.multiplyExact(value, stack.method_7947()));
                }
            }
        } catch (ArithmeticException e) {
            respond(player, false, "That is more money than an account can hold.");
            return;
        }

        if (total <= 0) {
            respond(player, false, "You aren't holding any money items.");
            return;
        }

        EconomyService service = MiguelEconomy.getEconomyService();
        // The inventory is captured before any slot is cleared, so a failed deposit can put every
        // item back.
        class_1799[] before = InventoryTx.snapshot(player);
        for (int i = 0; i < items.size(); i++) {
            // Clears each slot whose stack has a positive value, which is the same value test the
            // sum loop used.
            if (MoneyItem.getValue(items.get(i)) > 0) {
                items.set(i, class_1799.field_8037);
            }
        }
        player.method_31548().method_5431();

        // If the deposit fails, the captured inventory is restored and the service's message goes
        // back to the player.
        EconomyService.EconomyResult result = service.deposit(player.method_5667(), player.method_5477().getString(), total);
        if (!result.isSuccess()) {
            InventoryTx.restore(player, before);
            respond(player, false, result.getMessage());
            return;
        }

        long newBalance = service.getBalance(player.method_5667());
        // The log entry uses the positive total and the balance read after the deposit succeeded.
        service.logTransaction(TransactionRecord.create(
                TransactionType.BANKER_DEPOSIT,
                player.method_5667(),
                player.method_5477().getString(),
                total,
                newBalance
        ));
        respond(player, true, "Deposited " + service.formatCurrencyBalance(total) + ".");
    }

    public static void handleWithdraw(class_3222 player, long amount) {
        // Zero and negative amounts are rejected before the balance is touched.
        if (amount <= 0) {
            respond(player, false, "Amount must be greater than 0.");
            return;
        }

        EconomyService service = MiguelEconomy.getEconomyService();
        // The balance is debited first, and the item is created only after that succeeds, so a
        // failed withdrawal leaves the inventory unchanged.
        EconomyService.EconomyResult result = service.withdraw(player.method_5667(), player.method_5477().getString(), amount);
        if (!result.isSuccess()) {
            respond(player, false, result.getMessage());
            return;
        }

        class_1799 stack = MoneyItem.create(amount);
        // If method_7394 reports false, the same stack is passed to method_7328 instead.
        if (!player.method_31548().method_7394(stack)) {
            player.method_7328(stack, false);
        }

        long newBalance = service.getBalance(player.method_5667());
        // The amount is logged as negative, so withdrawing 250 records -250 next to the new
        // balance.
        service.logTransaction(TransactionRecord.create(
                TransactionType.BANKER_WITHDRAW,
                player.method_5667(),
                player.method_5477().getString(),
                -amount,
                newBalance
        ));
        respond(player, true, "Withdrew " + service.formatCurrencyBalance(amount) + ".");
    }

    private static void respond(class_3222 player, boolean success, String message) {
        // The result goes out first, then a snapshot built afresh, so even a failed request
        // refreshes the displayed balance.
        NpcNetworkBridge.sendBankerResult(player, new NpcPackets.NpcBankerResultPayload(success, message));
        NpcNetworkBridge.refreshBanker(player, createSnapshot(player));
    }
}
