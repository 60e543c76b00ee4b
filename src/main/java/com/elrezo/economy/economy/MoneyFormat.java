package com.elrezo.economy.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Pure currency formatting and parsing. Grouped digits for exact values,
 * compact K/M/B/T for large ones, and parsing of user-typed amounts. No Minecraft
 * or file I/O imports. All amounts are {@code long} whole currency units.
 */
public final class MoneyFormat {
    private MoneyFormat() {}

    // Suffix 0..3 => x10^(3*(i+1)), e.g. index 0 = 'k' = 10^3. Same order as COMPACT_SUFFIXES.
    private static final char[] SUFFIXES = {'k', 'm', 'b', 't'};
    private static final String[] COMPACT_SUFFIXES = {"K", "M", "B", "T"};
    private static final Pattern WELL_FORMED_MANTISSA = Pattern.compile("\\d+\\.?\\d*|\\.\\d+");
    /**
     * Input filter for amount fields; admits partially typed values such as "1,", "1."
     * and a trailing suffix.
     */
    public static final Predicate<String> FIELD_FILTER = text ->
            text.matches("[0-9,_]*\\.?[0-9,_]*[kKmMbBtT]?");

    // ── Parsing ────────────────────────────────────────────────────────────────

    public enum Error { EMPTY, MALFORMED, NOT_WHOLE, OUT_OF_RANGE }

    public sealed interface ParseResult {
        record Ok(long value) implements ParseResult {}
        record Err(Error error, String input) implements ParseResult {}
    }

    /** Parse a user-typed amount. Accepts plain digits, one optional decimal point,
     *  optional grouping commas/underscores, and an optional case-insensitive
     *  k/m/b/t suffix. Never throws. */
    public static ParseResult parse(String input) {
        String raw = input == null ? "" : input;
        // Whitespace, commas and underscores are removed anywhere, so "1,0,0" and "1 000" both
        // read as 1000; grouping positions are never checked.
        String s = raw.replaceAll("\\s", "").replace(",", "").replace("_", "");
        if (s.isEmpty()) return new ParseResult.Err(Error.EMPTY, raw);

        boolean negative = false;
        char first = s.charAt(0);
        // Only one leading sign is taken; a second sign or one after the suffix falls through to
        // MALFORMED.
        if (first == '+' || first == '-') {
            negative = first == '-';
            s = s.substring(1);
        }
        int suffixPower = 0;
        // A lone "+" or "-" leaves s empty, which skips suffix handling and then fails MALFORMED
        // rather than EMPTY.
        if (!s.isEmpty()) {
            char last = Character.toLowerCase(s.charAt(s.length() - 1));
            for (int i = 0; i < SUFFIXES.length; i++) {
                if (last == SUFFIXES[i]) { suffixPower = 3 * (i + 1); s = s.substring(0, s.length() - 1); break; }
            }
        }
        // After stripping the suffix the mantissa must be digits with at most one '.'.
        if (!WELL_FORMED_MANTISSA.matcher(s).matches()) return new ParseResult.Err(Error.MALFORMED, raw);

        // Scaling by the suffix happens before the whole-number check, so "1.5k" becomes 1500 and
        // is accepted, while "1.5" stays fractional and is NOT_WHOLE.
        BigDecimal value = new BigDecimal(s).scaleByPowerOfTen(suffixPower).stripTrailingZeros();
        if (value.scale() > 0) return new ParseResult.Err(Error.NOT_WHOLE, raw);
        try {
            // The magnitude is bounded before the sign is applied, so "-9223372036854775808" is
            // OUT_OF_RANGE even though it fits a long; negateExact cannot overflow here.
            long out = value.longValueExact();
            return new ParseResult.Ok(negative ? Math.negateExact(out) : out);
        } catch (ArithmeticException e) {
            return new ParseResult.Err(Error.OUT_OF_RANGE, raw);
        }
    }

    /** As {@link #parse(String)} but also range-checks against [min, max] inclusively. */
    public static ParseResult parse(String input, long min, long max) {
        ParseResult r = parse(input);
        // A parse error passes through unchanged; only a successful value outside [min, max] is
        // turned into OUT_OF_RANGE.
        if (r instanceof ParseResult.Ok ok && (ok.value() < min || ok.value() > max)) {
            // The echoed input is the raw text, matching the null-to-empty rule of the
            // one-argument parse.
            return new ParseResult.Err(Error.OUT_OF_RANGE, input == null ? "" : input);
        }
        return r;
    }

    /** Human-readable error for an Err, for chat/error surfaces. */
    public static String errorMessage(Error error, String input, String currencyName) {
        return switch (error) {
            case EMPTY -> "Enter an amount, for example 500, 25k, or 1.5b.";
            case MALFORMED -> "\"" + input + "\" is not a valid amount. Use digits with an optional K, M, B, or T suffix (e.g. 1.5b).";
            case NOT_WHOLE -> "\"" + input + "\" is not a whole amount of " + currencyName + ". Try 1500 or 1.5k.";
            case OUT_OF_RANGE -> "\"" + input + "\" is out of range.";
        };
    }

    // ── Formatting ─────────────────────────────────────────────────────────────

    /** Presentation toggles. {@code compactThreshold} is the smallest magnitude that
     *  becomes compact (values below it stay exact even when compact is enabled). */
    public record Style(boolean compactEnabled, long compactThreshold, int maxDecimals) {
        public static final Style DEFAULT = new Style(true, 1_000_000L, 2);
    }

    /** Fully-grouped, locale-stable value, e.g. "2,147,483,647". */
    public static String exact(long amount) {
        // Locale.US pins the grouping character to a comma regardless of the server's default
        // locale.
        return String.format(Locale.US, "%,d", amount);
    }

    /** Compact string, e.g. {@code compact(1234, 2) == "1.23K"}, {@code compact(-1_500_000, 2) == "-1.5M"}.
     *  Values below 1,000 are returned exact. Uses integer/BigDecimal math only (no float). */
    public static String compact(long amount, int maxDecimals) {
        BigDecimal v = BigDecimal.valueOf(amount);
        BigDecimal abs = v.abs();
        // highest suffix index whose 10^(3*(i+1)) <= |v|  (0 => k, 1 => m, ...)
        int idx = -1;
        // Searching from the largest suffix down picks the biggest one that fits, e.g. 2,500,000
        // selects index 1, "M".
        for (int i = SUFFIXES.length - 1; i >= 0; i--) {
            if (abs.compareTo(BigDecimal.TEN.pow(3 * (i + 1))) >= 0) { idx = i; break; }
        }
        // Magnitudes under 1,000 return the ungrouped Long.toString form, not exact().
        if (idx < 0) return Long.toString(amount);
        // Decimals are clamped to 0..4 and cut with RoundingMode.DOWN, so 1,999,999 at 2 decimals
        // shows "1.99M", never rounding up to "2M".
        BigDecimal scaled = v.movePointLeft(3 * (idx + 1))
                .setScale(Math.max(0, Math.min(4, maxDecimals)), RoundingMode.DOWN)
                .stripTrailingZeros();
        return scaled.toPlainString() + COMPACT_SUFFIXES[idx];
    }

    /** The string view of {@code amount} per the style: exact when compaction is off or
     *  the magnitude is below {@code compactThreshold}, otherwise compact. */
    public static String display(long amount, Style style) {
        if (style == null || !style.compactEnabled()) return exact(amount);
        BigDecimal abs = BigDecimal.valueOf(amount).abs();
        // The threshold test uses the magnitude, so a negative amount compacts at the same size as
        // its positive.
        if (abs.compareTo(BigDecimal.valueOf(style.compactThreshold())) < 0) return exact(amount);
        return compact(amount, style.maxDecimals());
    }

    /** Convenience overload for derived double values; truncates toward zero to whole units. */
    public static String display(double amount, Style style) {
        // The cast truncates toward zero and saturates NaN to 0 and infinities to Long bounds.
        return display((long) amount, style);
    }
}
