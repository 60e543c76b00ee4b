package com.elrezo.economy.economy;

import com.elrezo.economy.compat.ChatCompat;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Server-side helper that builds display {@link class_5250} text for an amount.
 * The visible string is the compact/exact view from the service's money style; when it
 * is compacted, the exact grouped value is shown on a tooltip so a "1.23M" never hides
 * the real number.
 */
public final class MoneyText {
    private MoneyText() {}

    /** {@code <symbol><formatted>}, with a hover showing the exact grouped amount when the
     *  visible value is compacted. */
    public static class_5250 of(EconomyService service, long amount) {
        return build(service, service.getConfig().getCurrencySymbol(), amount, amount);
    }

    /** As {@link #of} but with an explicit leading '+'/'-' before the currency symbol for a
     *  signed delta, e.g. "+$25K" for a gain or "-$3" for a spend. The hover shows the exact
     *  signed grouped delta. Zero takes the ordinary absolute path. */
    public static class_5250 signed(EconomyService service, long amount) {
        if (amount == 0L) return of(service, 0L);
        String sign = amount > 0 ? "+" : "-";
        // Long.MIN_VALUE has no positive long, so it is shown as Long.MAX_VALUE; the hover still
        // carries the exact signed value.
        long magnitude = amount > 0 ? amount : (amount == Long.MIN_VALUE ? Long.MAX_VALUE : -amount);
        return build(service, sign + service.getConfig().getCurrencySymbol(), magnitude, amount);
    }

    /** Plain unstyled string of the amount as formatted by the service. */
    public static String plain(EconomyService service, long amount) {
        return service.formatCurrencyBalance(amount);
    }

    private static class_5250 build(EconomyService service, String leading, long visibleAmount, long exactForHover) {
        String shown = MoneyFormat.display(visibleAmount, service.moneyStyle());
        class_5250 text = class_2561.method_43470(leading + shown);
        // The hover is added only when the visible string differs from the grouped exact form,
        // i.e. only when compaction happened.
        String full = MoneyFormat.exact(visibleAmount);
        if (!shown.equals(full)) {
            class_2561 hover = class_2561.method_43470(
                    MoneyFormat.exact(exactForHover) + " " + service.getConfig().getCurrencyName());
            text.method_27694(style -> style.method_10949(ChatCompat.showText(hover)));
        }
        return text;
    }
}
