// Part of the stand-in host: the console verbs, each doing what the game would do for that player or admin action.
package host;

import com.mojang.authlib.GameProfile;
import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.Placeholders;
import me.neznamy.tab.api.TabAPI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.minecraft.class_11560;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1278;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1935;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_3730;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7699;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

final class Console {
    private final Host host;
    private final MinecraftServer server;
    private final ScreenDriver screens;
    private class_3222 localPlayer;
    /** The open screen of each player while another one is the local player. */
    private final Map<class_3222, class_437> otherScreens = new HashMap<>();

    Console(Host host) {
        this.host = host;
        this.server = host.server();
        this.screens = new ScreenDriver(host.client());
    }

    void run(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            server.method_3734().method_44252(server.method_3739(), line);
            return;
        }
        String[] words = line.split("\\s+");
        String verb = words[0];
        switch (verb) {
            case "join" -> join(words[1]);
            case "local" -> connect(player(words[1]));
            case "op" -> op(words[1]);
            case "tp" -> player(words[1]).method_5814(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "give" -> give(player(words[1]), item(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "inv" -> inventory(player(words[1]));
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "use" -> {
                if (words.length > 2) {
                    useBlock(player(words[1]), pos(words, 2));
                } else {
                    use(player(words[1]));
                }
            }
            case "tooltip" -> tooltip(player(words[1]));
            case "interact" -> interact(player(words[1]), rest(words, 2));
            case "place" -> place(player(words[1]), pos(words, 2), words[5], words.length > 6 ? Integer.parseInt(words[6]) : 0);
            case "break" -> breakBlock(player(words[1]), pos(words, 2));
            case "insert" -> insert(pos(words, 1), item(words[4]), words.length > 5 ? Integer.parseInt(words[5]) : 1);
            case "extract" -> extract(pos(words, 1), words.length > 4 ? Integer.parseInt(words[4]) : 1);
            case "contents" -> contents(pos(words, 1));
            case "kill" -> kill(player(words[1]), rest(words, 2));
            case "discard" -> discard(player(words[1]), rest(words, 2));
            case "die" -> die(player(words[1]));
            case "creative" -> creative();
            case "claim", "unclaim", "forceload", "unforceload" -> ClaimVerbs.run(host, verb, player(words[1]));
            case "placeholder" -> placeholder(player(words[1]), rest(words, 2));
            case "dashboard", "draft" -> host.dashboard().verb(words);
            case "screen", "click", "hover", "type", "key", "close" -> screens.run(words, line);
            case "stop" -> host.stop();
            default -> {
                if (words.length > 1 && words[1].startsWith("/")) {
                    class_3222 player = player(verb);
                    server.method_3734().method_44252(player.method_64396(), line.substring(line.indexOf('/')));
                } else {
                    System.out.println("[Host] Unknown line: " + line);
                }
            }
        }
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    /** Offline-mode identity: the same name always gets the same UUID, so data survives a restart. */
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private void join(String name) {
        if (server.method_3760().method_14566(name) != null) {
            System.out.println("[Host] " + name + " is already online");
            return;
        }
        class_3222 player = new class_3222(server, server.method_30002(), profile(name));
        player.method_5814(0.5, 64.0, 0.5);
        server.method_3760().method_14570(player);
        System.out.println("[Host] " + name + " joined the game" + (localPlayer == null ? " (local player)" : ""));
        if (localPlayer == null) {
            connect(player);
        }
    }

    /** The local client plays as this online player from now on; each player keeps its own open screen. */
    private void connect(class_3222 player) {
        class_310 client = host.client();
        if (localPlayer != null) {
            otherScreens.put(localPlayer, client.field_1755);
            System.out.println("[Host] The local client is now " + player.method_7334().name());
        }
        localPlayer = player;
        client.field_1687 = new class_638(server.method_30002().method_27983(), server.method_30611());
        client.field_1724 = new class_746(client.field_1687, new class_634(class_7699.method_45397()), player);
        ClientPlayNetworking.connect(client, server, player);
        client.field_1755 = otherScreens.remove(player);
    }

    private void op(String name) {
        class_3222 online = server.method_3760().method_14566(name);
        server.method_3760().method_14582(new class_11560(online != null ? online.method_7334() : profile(name)));
        System.out.println("[Host] Made " + name + " a server operator");
    }

    private class_3222 player(String name) {
        class_3222 player = server.method_3760().method_14566(name);
        if (player == null) {
            throw new IllegalArgumentException("no online player " + name);
        }
        return player;
    }

    private static class_1792 item(String id) {
        return class_7923.field_41178.method_17966(class_2960.method_60654(id))
                .orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
    }

    private static class_2338 pos(String[] words, int from) {
        return new class_2338(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private void give(class_3222 player, class_1792 item, int count) {
        class_1799 stack = new class_1799(item);
        stack.method_7939(count);
        String text = stack.toString();
        boolean all = player.method_31548().method_7394(stack);
        System.out.println("[Host] Gave " + text + " to " + player.method_7334().name() + (all ? "" : " (inventory full, " + stack.method_7947() + " left over)"));
    }

    private void inventory(class_3222 player) {
        class_1661 inventory = player.method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960()) {
                System.out.println("[Host] " + player.method_7334().name() + " slot " + slot + (slot == inventory.field_7545 ? " (held)" : "") + ": " + stack);
            }
        }
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
        System.out.println("[Host] Ticked " + count + " (server tick " + server.method_3780() + ")");
    }

    private void use(class_3222 player) {
        class_1799 stack = player.method_5998(class_1268.field_5808);
        if (stack.method_7960()) {
            System.out.println("[Host] " + player.method_7334().name() + " holds nothing");
            return;
        }
        // The item's action is called directly, so Fabric's UseItemCallback, which the game fires
        // first and which can cancel the use, does not run here.
        System.out.println("[Host] use " + stack + ": " + stack.method_7909().method_7836(player.method_51469(), player, class_1268.field_5808));
    }

    /** "use <name> <x y z>": right-clicks the block there, with the held item's action first when the hand holds one. */
    private void useBlock(class_3222 player, class_2338 pos) {
        class_2680 state = player.method_51469().method_8320(pos);
        class_3965 hit = new class_3965(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5), pos);
        class_1799 stack = player.method_5998(class_1268.field_5808);
        // Fabric's UseBlockCallback, which the game fires before any block or item handling and
        // which can end the click early, is not invoked here.
        class_1269 result = stack.method_7960() ? state.method_55781(player.method_51469(), player, hit)
                : state.method_55780(stack, player.method_51469(), player, class_1268.field_5808, hit);
        System.out.println("[Host] " + player.method_7334().name() + " used " + state.method_26204() + " at " + pos + ": " + result);
    }

    private void tooltip(class_3222 player) {
        class_1799 stack = player.method_5998(class_1268.field_5808);
        List<class_2561> lines = new ArrayList<>();
        lines.add(stack.method_7964());
        stack.method_7909().method_7851(stack, class_1792.class_9635.field_51353, lines, class_1836.field_41070);
        for (class_2561 line : lines) {
            System.out.println("[Host] tooltip: " + line.getString());
        }
    }

    /** By UUID, else the nearest entity whose type id or name is the given text. */
    private class_1297 entity(class_3222 player, String which) {
        class_3218 world = player.method_51469();
        try {
            return world.method_14190(UUID.fromString(which));
        } catch (IllegalArgumentException notUuid) {
            List<class_1297> matches = new ArrayList<>();
            for (class_1297 entity : world.method_27909()) {
                String type = class_7923.field_41177.method_10221(entity.method_5864()).toString();
                if (entity != player && (type.equals(which) || type.equals("minecraft:" + which) || entity.method_5477().getString().equals(which))) {
                    matches.add(entity);
                }
            }
            return matches.stream().min(Comparator.comparingDouble(e -> e.method_5649(player.method_23317(), player.method_23318(), player.method_23321()))).orElse(null);
        }
    }

    private void interact(class_3222 player, String which) {
        class_1297 entity = entity(player, which);
        if (entity == null) {
            System.out.println("[Host] No entity " + which);
            return;
        }
        System.out.println("[Host] interact " + entity.method_5477().getString() + ": "
                + UseEntityCallback.EVENT.invoker().interact(player, player.method_51469(), class_1268.field_5808, entity, null));
    }

    /** Places a block by its id (a crop at the given age, as it would have grown), as the player's block item would. */
    private void place(class_3222 player, class_2338 pos, String id, int age) {
        class_2960 blockId = class_2960.method_60654(id);
        class_2248 block = class_7923.field_41175.method_17966(blockId)
                .orElseThrow(() -> new IllegalArgumentException(id + " is not a block"));
        class_2680 state = block instanceof class_2302 ? block.method_9564().method_11657(class_2302.field_10835, age) : block.method_9564();
        class_3218 world = player.method_51469();
        // The block is set and then told it was placed, using a fresh stack, so the player's
        // inventory stays as it was; in the game, a survival player placing a block item uses one
        // up.
        world.method_8652(pos, state, 3);
        block.method_9567(world, pos, world.method_8320(pos), player, new class_1799(class_7923.field_41178.method_63535(blockId)));
        System.out.println("[Host] " + player.method_7334().name() + " placed " + block + " at " + pos);
    }

    private void breakBlock(class_3222 player, class_2338 pos) {
        class_2680 state = player.method_51469().method_8320(pos);
        class_2586 blockEntity = player.method_51469().method_8321(pos);
        // Only PlayerBlockBreakEvents.AFTER fires below; in the game, BEFORE runs first and can
        // cancel the break, and CANCELED follows a refusal.
        player.method_51469().method_8650(pos, false);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(player.method_51469(), player, pos, state, blockEntity);
        System.out.println("[Host] " + player.method_7334().name() + " broke " + state.method_26204() + " at " + pos);
        for (class_1297 entity : player.method_51469().method_27909()) {
            if (entity instanceof class_1542 item && new class_2338(class_3532.method_15357(item.method_23317()), class_3532.method_15357(item.method_23318()), class_3532.method_15357(item.method_23321())).equals(pos)) {
                System.out.println("[Host] Lying at " + pos + ": " + item.method_6983());
            }
        }
    }

    /** What a hopper above the block does: each slot the top face offers takes what it accepts, merging like stacks. */
    private void insert(class_2338 pos, class_1792 item, int count) {
        if (!(server.method_30002().method_8321(pos) instanceof class_1278 inventory)) {
            System.out.println("[Host] No sided inventory at " + pos);
            return;
        }
        class_1799 stack = new class_1799(item);
        stack.method_7939(count);
        // All the items are moved in one call, whereas a game hopper moves a single item per
        // transfer, with a cooldown between transfers.
        for (int slot : inventory.method_5494(class_2350.field_11036)) {
            class_1799 there = inventory.method_5438(slot);
            if (stack.method_7960() || !inventory.method_5492(slot, stack, class_2350.field_11036)) {
                continue;
            }
            if (there.method_7960()) {
                inventory.method_5447(slot, stack.method_7971(stack.method_7914()));
            } else if (class_1799.method_31577(there, stack)) {
                int moved = Math.min(there.method_7914() - there.method_7947(), stack.method_7947());
                there.method_7933(moved);
                stack.method_7934(moved);
            }
        }
        inventory.method_5431();
        System.out.println("[Host] Inserted " + (count - stack.method_7947()) + " of " + count + " " + item + " at " + pos);
    }

    /** What a hopper under the block does: each slot the bottom face offers gives up what it lets out, up to count items. */
    private void extract(class_2338 pos, int count) {
        if (!(server.method_30002().method_8321(pos) instanceof class_1278 inventory)) {
            System.out.println("[Host] No sided inventory at " + pos);
            return;
        }
        if (inventory.method_5442()) {
            System.out.println("[Host] Nothing to extract at " + pos + ": it is empty");
            return;
        }
        List<String> taken = new ArrayList<>();
        int left = count;
        // Up to count items leave at once, whereas a game hopper pulls one item per transfer.
        for (int slot : inventory.method_5494(class_2350.field_11033)) {
            class_1799 there = inventory.method_5438(slot);
            if (left > 0 && !there.method_7960() && inventory.method_5493(slot, there, class_2350.field_11033)) {
                class_1799 stack = left >= there.method_7947() ? inventory.method_5441(slot) : inventory.method_5434(slot, left);
                left -= stack.method_7947();
                taken.add(stack.toString());
            }
        }
        inventory.method_5431();
        System.out.println(taken.isEmpty() ? "[Host] Nothing can be taken out at " + pos : "[Host] Extracted " + String.join(", ", taken) + " at " + pos);
    }

    private void contents(class_2338 pos) {
        if (!(server.method_30002().method_8321(pos) instanceof class_1263 inventory)) {
            System.out.println("[Host] No inventory at " + pos);
            return;
        }
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (!inventory.method_5438(slot).method_7960()) {
                System.out.println("[Host] slot " + slot + ": " + inventory.method_5438(slot));
            }
        }
        System.out.println("[Host] End of contents at " + pos);
    }

    /** The player attacks the entity (by UUID, id or name; a new one of that type when none is near) until it dies. */
    private void kill(class_3222 player, String which) {
        class_1297 entity = entity(player, which);
        if (entity == null) {
            entity = class_7923.field_41177.method_17966(class_2960.method_60654(which))
                    .orElseThrow(() -> new IllegalArgumentException("unknown entity " + which))
                    .method_5883(player.method_51469(), class_3730.field_16462);
            entity.method_5814(player.method_23317() + 1, player.method_23318(), player.method_23321());
            player.method_51469().method_8649(entity);
        }
        if (!(entity instanceof class_1309 living)) {
            throw new IllegalArgumentException(which + " is not a living entity");
        }
        if (damage(living, living.method_6032())) {
            // The killer event gets a null damage source, whereas the game passes the source of
            // the killing blow.
            ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(player.method_51469(), player, living, null);
            if (living instanceof class_3222 killed) {
                respawn(killed);
            } else {
                // The killed entity is removed at once, without the death animation the game plays
                // before removing a mob.
                entity.method_31472();
            }
        }
    }

    /** The entity is removed from its world without dying, as another mod or an admin tool may do. */
    private void discard(class_3222 player, String which) {
        class_1297 entity = entity(player, which);
        if (entity == null) {
            System.out.println("[Host] No entity " + which);
            return;
        }
        entity.method_31472();
        System.out.println("[Host] discarded " + entity.method_5477().getString());
    }

    private void die(class_3222 player) {
        if (damage(player, player.method_6032())) {
            respawn(player);
        }
    }

    private static void respawn(class_3222 player) {
        // Health is reset on the same player object, which stays where it died; the game's respawn
        // replaces the player with a new entity at the spawn point, so Fabric's respawn events
        // (ServerPlayerEvents.COPY_FROM and AFTER_RESPAWN) do not fire here.
        player.method_6033(20.0F);
        System.out.println("[Host] " + player.method_7334().name() + " respawned");
    }

    /** What the game does when a living entity is hurt: ALLOW_DAMAGE may cancel; at 0 health, AFTER_DEATH. Returns whether it died. */
    private static boolean damage(class_1309 entity, float amount) {
        String name = entity.method_5477().getString();
        // ALLOW_DAMAGE and AFTER_DEATH get a null damage source here, while the game always passes
        // the source of the hit; health then drops by the full amount, with no armor or other
        // reduction the game would apply.
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(entity, null, amount)) {
            System.out.println("[Host] " + name + " took no damage");
            return false;
        }
        entity.method_6033(Math.max(0.0F, entity.method_6032() - amount));
        if (entity.method_6032() > 0.0F) {
            return false;
        }
        System.out.println("[Host] " + name + " died");
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(entity, null);
        return true;
    }

    /** The text as each loaded placeholder mod shows it to the player. */
    private void placeholder(class_3222 player, String text) {
        if (host.hasOption("placeholders")) {
            System.out.println("[Host] Text Placeholder API: " + Placeholders.parseText(class_2561.method_43470(text), PlaceholderContext.of(player)).getString());
        }
        if (host.hasOption("tab")) {
            System.out.println("[Host] TAB: " + TabAPI.getInstance().getPlaceholderManager().replace(text, player::method_5667));
        }
    }

    private static void creative() {
        for (Map.Entry<class_5321<class_1761>, Event<ItemGroupEvents.ModifyEntries>> tab : ItemGroupEvents.tabs().entrySet()) {
            FabricItemGroupEntries entries = new FabricItemGroupEntries();
            // Listeners fill an empty entry list, so only the items that mods add are listed, not
            // the game's own items in that tab.
            tab.getValue().invoker().modifyEntries(entries);
            List<String> ids = new ArrayList<>();
            for (class_1935 entry : entries.getEntries()) {
                ids.add(String.valueOf(class_7923.field_41178.method_10221(entry.method_8389())));
            }
            System.out.println("[Host] creative tab " + tab.getKey().method_29177() + ": " + String.join(", ", ids));
        }
    }
}
