/*
 * Banker panel that shows a balance snapshot and sends deposit-all and withdraw requests through
 * the two consumers passed in. It never changes the balance itself; it redraws whatever snapshot
 * updateSnapshot last supplied. showResult posts a status line that method_25393 clears after
 * STATUS_TICKS calls. method_25426 lays out the deposit button, the amount box and the withdraw
 * button and builds a fresh amountField. The key and char handlers route input to that field only
 * while it reports method_25370.
 */
package com.elrezo.economy.client.npc;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.npc.NpcPackets;

import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;

/** Menu for a Banker villager: shows your balance, sweeps money items, withdraws a typed amount. */
public class BankerScreen extends EconomyScreen {

    private static final int PANEL_WIDTH = 260;
    private static final int PANEL_HEIGHT = 150;
    /**
     * The number of method_25393 calls for which a status message stays visible.
     */
    private static final int STATUS_TICKS = 80;

    private final Consumer<NpcPackets.NpcBankerDepositAllPayload> depositAllSender;
    private final Consumer<NpcPackets.NpcBankerWithdrawPayload> withdrawSender;

    /**
     * Replaced as a whole by updateSnapshot; render reads it on every draw, so a new balance
     * appears on the next frame.
     */
    private NpcPackets.NpcBankerSnapshotPayload snapshot;
    private String statusMessage = "";
    private boolean statusError;
    private int statusTicks;

    private class_342 amountField;

    private int leftPos;
    private int topPos;
    private int depositX;
    private int depositY;
    private int depositW;
    private int depositH;
    private int amountX;
    private int amountY;
    private int amountW;
    private int amountH;
    private int withdrawX;
    private int withdrawY;
    private int withdrawW;
    private int withdrawH;

    public BankerScreen(NpcPackets.NpcBankerSnapshotPayload snapshot,
                        Consumer<NpcPackets.NpcBankerDepositAllPayload> depositAllSender,
                        Consumer<NpcPackets.NpcBankerWithdrawPayload> withdrawSender) {
        super(class_2561.method_43470("Banker"));
        this.snapshot = snapshot;
        this.depositAllSender = depositAllSender;
        this.withdrawSender = withdrawSender;
    }

    public void updateSnapshot(NpcPackets.NpcBankerSnapshotPayload snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Each call overwrites any current message and restarts the countdown at 80, so only the
     * latest result is shown.
     */
    public void showResult(boolean success, String message) {
        this.statusMessage = message;
        this.statusError = !success;
        this.statusTicks = STATUS_TICKS;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The count drops only while it is positive, and the message is cleared exactly when it
        // reaches zero, so a result lasts 80 calls.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusMessage = "";
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.leftPos = (this.field_22789 - PANEL_WIDTH) / 2;
        this.topPos = (this.field_22790 - PANEL_HEIGHT) / 2;

        this.depositX = leftPos + 14;
        // The layout stacks vertically: the deposit button sits at topPos + 56, the amount row 14
        // pixels below its bottom at topPos + 92, and the status text at topPos + 124 inside the
        // 150-pixel panel.
        this.depositY = topPos + 56;
        this.depositW = PANEL_WIDTH - 28;
        this.depositH = 22;

        this.amountX = leftPos + 14;
        this.amountY = depositY + depositH + 14;
        this.amountW = 110;
        this.amountH = 20;
        this.withdrawX = amountX + amountW + 8;
        this.withdrawY = amountY;
        // The withdraw button fills the rest of the row: 260 - 28 - 110 - 8 = 114, so the amount
        // box, gap and button together span the same 232 pixels as the deposit button.
        this.withdrawW = PANEL_WIDTH - 28 - amountW - 8;
        this.withdrawH = 20;

        // Every method_25426 call replaces the field with a new one and copies no text over; it
        // sits 6 pixels in and 4 down inside the drawn amount box, which gives it a width of 98.
        this.amountField = new class_342(field_22793, amountX + 6, amountY + 4, amountW - 12, 12, class_2561.method_43470("Amount"));
        amountField.method_1858(false);
        amountField.method_1868(0xFFFFE9C5);
        amountField.method_1860(0xFF9C9082);
        amountField.method_1880(26);
        amountField.method_1890(MoneyFormat.FIELD_FILTER);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, PANEL_HEIGHT, topPos + 18, "Banker");

        String balanceLine = snapshot.currencySymbol()
                + MoneyFormat.display(snapshot.balance(), snapshot.moneyStyle()) + " " + snapshot.currencyName();
        graphics.method_25300(field_22793, balanceLine, leftPos + PANEL_WIDTH / 2, topPos + 36, 0xFFFFCC42);

        boolean depositHovered = isIn(mouseX, mouseY, depositX, depositY, depositW, depositH);
        drawButton(graphics, depositX, depositY, depositW, depositH, "Deposit All Money Items", true,
                depositHovered, 0xFF5C4226, 0xFF7A5831);
        graphics.method_25300(field_22793, "Converts money items into balance.",
                leftPos + PANEL_WIDTH / 2, depositY + depositH + 3, 0xFF8D765D);

        drawBox(graphics, amountX, amountY, amountW, amountH, 0xFF57361C, 0xFFD6B37A);
        amountField.method_25394(graphics, mouseX, mouseY, partialTick);
        // The grey hint is drawn at the field's own text offset, and only while method_1882() is
        // empty and method_25370 is false.
        if (amountField.method_1882().isEmpty() && !amountField.method_25370()) {
            graphics.method_51433(field_22793, "Amount", amountX + 6, amountY + 4, 0xFF8D765D, false);
        }

        boolean withdrawHovered = isIn(mouseX, mouseY, withdrawX, withdrawY, withdrawW, withdrawH);
        drawButton(graphics, withdrawX, withdrawY, withdrawW, withdrawH, "Withdraw", true,
                withdrawHovered, 0xFF5C4226, 0xFF7A5831);

        if (!statusMessage.isEmpty()) {
            graphics.method_27534(field_22793, class_2561.method_43470(statusMessage).method_27692(statusError ? class_124.field_1061 : class_124.field_1060),
                    leftPos + PANEL_WIDTH / 2, withdrawY + withdrawH + 12, 0xFFFFE9C5);
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Hit tests run in order: deposit, withdraw, then the amount box. Any other click calls
        // method_25365(false) on the field before passing to the base handler.
        if (isIn(mouseX, mouseY, depositX, depositY, depositW, depositH)) {
            depositAllSender.accept(new NpcPackets.NpcBankerDepositAllPayload());
            return true;
        }
        if (isIn(mouseX, mouseY, withdrawX, withdrawY, withdrawW, withdrawH)) {
            // The parse bounds reject amounts below 1. A parse error is shown locally and nothing
            // is sent, but the click is still consumed.
            MoneyFormat.ParseResult result = MoneyFormat.parse(amountField.method_1882(), 1L, Long.MAX_VALUE);
            if (result instanceof MoneyFormat.ParseResult.Ok ok) {
                withdrawSender.accept(new NpcPackets.NpcBankerWithdrawPayload(ok.value()));
            } else if (result instanceof MoneyFormat.ParseResult.Err err) {
                // An empty field gets its own prompt; every other error text comes from
                // MoneyFormat.errorMessage, using the snapshot's currency name.
                showResult(false, err.error() == MoneyFormat.Error.EMPTY
                        ? "Enter an amount to withdraw."
                        : MoneyFormat.errorMessage(err.error(), err.input(), snapshot.currencyName()));
            }
            return true;
        }
        if (isIn(mouseX, mouseY, amountX, amountY, amountW, amountH)) {
            clickWidget(amountField, mouseX, mouseY, button);
            amountField.method_25365(true);
            return true;
        }
        amountField.method_25365(false);
        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // A key goes to the field only while it reports method_25370 and consumes the key;
        // otherwise the base handler receives it.
        if (amountField.method_25370() && widgetKeyPressed(amountField, keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        if (amountField.method_25370() && widgetCharTyped(amountField, codePoint, modifiers)) {
            return true;
        }
        return super.handleCharTyped(codePoint, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
