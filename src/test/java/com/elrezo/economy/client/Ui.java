package com.elrezo.economy.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_3222;

/** Test support for the host tests: checks what the host printed, and drives the local client's open screen through the host's verbs, by text. */
public final class Ui {
    private static final String DATA = "config/migueleconomymax/data";
    private static final Pattern TARGET = Pattern.compile("\\[Screen] (\\d+): (\\S+) \"(.*)\" @(\\d+),(\\d+) ");

    private Ui() {
    }

    /** Starts the host in dir, with these config.toml lines (other keys keep their defaults) and host options. */
    public static Host start(Path dir, String config, String... options) throws Exception {
        config(dir, config);
        return Host.start(dir, options);
    }

    /** Writes these config.toml lines in the run folder dir; other keys keep their defaults. */
    public static void config(Path dir, String config) throws Exception {
        Path file = dir.resolve("config/migueleconomymax/config.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    /** Writes text to this data file of the run folder dir and returns the file. */
    public static Path dataFile(Path dir, String name, String text) throws Exception {
        Path file = Files.createDirectories(dir.resolve(DATA)).resolve(name);
        Files.writeString(file, text);
        return file;
    }

    public static class_3222 player(Host h, String name) {
        return h.server().method_3760().method_14566(name);
    }

    public static long balance(Host h, String name) {
        return MiguelEconomy.getEconomyService().getBalance(player(h, name).method_5667());
    }

    /** The only shop: Iron at $100 (sells for $50), whose price moves 10% a trade. */
    static void dynamicShop(Path dir) throws Exception {
        Path shops = Files.createDirectories(dir.resolve("config/migueleconomymax/shops"));
        Files.writeString(shops.resolve("ores.json"), """
                {"id": "ores", "name": "Ores", "icon": "minecraft:iron_ingot", "items": [{"item": "minecraft:iron_ingot",
                 "displayName": "Iron", "buyPrice": 100, "sellPrice": 50, "quantity": 1, "canBuy": true, "canSell": true,
                 "dynamic": true, "pressureChange": 0.1}]}""");
    }

    /** The id of the first listing or order in this data file of the run folder dir. */
    static String firstId(Path dir, String dataFile) throws Exception {
        String json = Files.readString(dir.resolve(DATA).resolve(dataFile));
        return json.replaceAll("(?s).*?\"id\": \"([^\"]*)\".*", "$1");
    }

    static void run(Host h, String... lines) {
        for (String line : lines) {
            h.run(line);
        }
    }

    public static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
        }
    }

    /** The nth target whose text is this, or the field with this label ("Amount" for "Amount=12"). */
    static Matcher find(Host h, String text, int nth) {
        Matcher m = TARGET.matcher(h.run("screen"));
        while (m.find()) {
            String found = m.group(3).replace(" [focused]", "");
            if ((found.equals(text) || m.group(2).equals("field") && found.startsWith(text + "=")) && nth-- == 0) {
                return m;
            }
        }
        throw new AssertionError("no '" + text + "' on the screen");
    }

    static String click(Host h, String text, int nth) {
        return h.run("click " + find(h, text, nth).group(1));
    }

    public static String click(Host h, String text) {
        return click(h, text, 0);
    }

    /** Replaces the value of the field with this label. */
    public static void type(Host h, String field, String text) {
        Matcher m = find(h, field, 0);
        String value = m.group(3).replace(" [focused]", "");
        h.run("click " + m.group(1));
        h.run("key 269"); // end: the click may leave the cursor inside the value
        for (int i = value.indexOf('=') + 1; i < value.length(); i++) {
            h.run("key 259");
        }
        h.run("type " + m.group(1) + " " + text);
    }

    /** An order made through the open Orders screen's Create modal. */
    static String createOrder(Host h, String item, int quantity, String price) {
        click(h, "Create Order");
        type(h, "Search item", item.toLowerCase());
        click(h, item);
        type(h, "Quantity", Integer.toString(quantity));
        type(h, "Price", price);
        return click(h, "Create");
    }
}
