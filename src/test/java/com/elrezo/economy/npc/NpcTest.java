/*
 * Drives the mod's NPC features through a Host that takes console lines such as "join Alice",
 * "Alice /eco npc spawn guide", "interact Alice Banker", "tick 20" or "screen" and returns their
 * output as text. Each test writes NPC definition JSON into a temporary game folder, starts a Host
 * there with Alice joined and opped, and then asserts on Host output, on entities carrying the
 * meco_npc tag, on balances and on data files. Spawn ids are scraped from the spawn command's
 * reply so that later commands can name one spawn. Two tests close one Host and start another on
 * the same folder to check what survives a restart.
 */
package com.elrezo.economy.npc;

import static com.elrezo.economy.client.Ui.balance;
import static com.elrezo.economy.client.Ui.click;
import static com.elrezo.economy.client.Ui.player;
import static com.elrezo.economy.client.Ui.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.client.Ui;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NPC jobs through the host: /eco npc, respawn, right-click, the NPC menu and the banker. */
class NpcTest {
    /** The example definition the README shows. */
    static final String GUIDE = """
            {
              "id": "guide",
              "name": "&6Guide",
              "entity": "minecraft:villager",
              "abilities": [
                {"type": "dialogue", "lines": ["Welcome, {player}!", "Ask me anything."], "delayTicks": 20},
                {"type": "commands", "commands": ["eco give {player} 5"]},
                {"type": "banker"},
                {"type": "market"}
              ]
            }
            """;
    /**
     * A definition with only the banker ability and no entity key; the tests reach it by its name
     * Banker in the interact, kill and discard commands.
     */
    static final String BANKER = "{\"id\": \"banker\", \"name\": \"Banker\", \"abilities\": [{\"type\": \"banker\"}]}";

    /**
     * JUnit gives each test method its own directory, so the config, definitions and data files
     * written by one test are not seen by another.
     */
    @TempDir
    Path dir;

    /**
     * Returns the definitions folder the Host is expected to load, creating it as needed;
     * Files.createDirectories also returns the path when it already exists, so every call may
     * repeat it.
     */
    private Path npcDir() throws Exception {
        return Files.createDirectories(dir.resolve("config/migueleconomymax/npcs"));
    }

    private Host start(String... definitions) throws Exception {
        for (String definition : definitions) {
            // Names each file after its id: the lazy (?s) pattern captures the first "id": "..."
            // value and replaces the whole text with it, so GUIDE becomes guide.json; a definition
            // must write the key with exactly this spacing for the capture to match.
            Files.writeString(npcDir().resolve(definition.replaceAll("(?s).*?\"id\": \"([^\"]*)\".*", "$1") + ".json"), definition);
        }
        // Definitions are written before Host.start so they load at startup; start() with no
        // arguments writes nothing and just starts on whatever the folder already holds.
        Host h = Host.start(dir);
        h.run("join Alice");
        h.run("op Alice");
        return h;
    }

    /**
     * The world that npcs() searches and that the hand-made ghost entity is added to.
     */
    private static class_3218 world(Host h) {
        return h.server().method_30002();
    }

    /**
     * Collects every entity of that world whose method_5752 result contains meco_npc, in iteration
     * order; callers use get(0) only where exactly one NPC exists.
     */
    private static List<class_1297> npcs(Host h) {
        List<class_1297> found = new ArrayList<>();
        world(h).method_27909().forEach(e -> {
            if (e.method_5752().contains("meco_npc")) found.add(e);
        });
        return found;
    }

    private static String spawn(Host h, String npcId) {
        // Runs the spawn command as Alice and keeps only the hex-and-dash id from the "spawn id
        // ...)" part of the reply; if the reply has no such part, the whole reply comes back
        // unchanged.
        return h.run("Alice /eco npc spawn " + npcId).replaceAll("(?s).*spawn id ([0-9a-f-]+)\\).*", "$1");
    }

    @Test
    void spawnListMoveRemoveAndPurge() throws Exception {
        try (Host h = start(GUIDE)) {
            String id = spawn(h, "guide");
            class_1297 npc = npcs(h).get(0);
            // The "&6Guide" name from the definition reaches the entity with the & colour code
            // turned into the section sign.
            assertEquals("§6Guide", npc.method_5477().getString());
            assertTrue(npc.method_5655());
            assertTrue(h.run("Alice /eco npc list").contains(id + " (guide) in minecraft:overworld at 0.5, 64.0, 0.5"));

            // Moving Alice to 8.5, 64, 3.5 and running move puts the spawn at her new position:
            // the old entity is removed and the NPC found afterwards stands at x 8.5.
            player(h, "Alice").method_5814(8.5, 64, 3.5);
            assertTrue(h.run("Alice /eco npc move " + id).contains("Moved NPC spawn"));
            assertTrue(npc.method_31481());
            assertEquals(8.5, npcs(h).get(0).method_23317());

            // An entity made directly and tagged meco_npc by hand, with no spawn record behind it,
            // so purge must remove exactly this one and leave the tracked NPC, one in all.
            class_1297 ghost = class_1299.field_6077.method_5883(world(h), class_3730.field_16462);
            ghost.method_5814(9, 64, 3);
            ghost.method_5780("meco_npc");
            world(h).method_8649(ghost);
            assertTrue(h.run("Alice /eco npc purge").contains("Removed 1 untracked NPC entity"));
            assertTrue(ghost.method_31481());
            assertEquals(1, npcs(h).size());

            assertTrue(h.run("Alice /eco npc remove nearest").contains("Removed NPC spawn '" + id + "'"));
            // A second spawn tests removal by explicit id; removing that id again must answer that
            // no such spawn exists instead of removing anything.
            String second = spawn(h, "guide");
            assertTrue(h.run("Alice /eco npc remove " + second).contains("Removed NPC spawn"));
            assertTrue(h.run("Alice /eco npc remove " + second).contains("No NPC spawn with id"));
            assertTrue(npcs(h).isEmpty());
            assertTrue(h.run("Alice /eco npc list").contains("No NPCs are spawned."));
        }
    }

    @Test
    void trackedNpcComesBackAfterRemovalAndRestart() throws Exception {
        try (Host h = start(BANKER)) {
            spawn(h, "banker");
            class_1297 npc = npcs(h).get(0);
            // A kill does no damage to the NPC, but a discard does remove it, leaving no tagged
            // entity until the spawn restores one.
            assertTrue(h.run("kill Alice Banker").contains("Banker took no damage"));
            h.run("discard Alice Banker");
            assertTrue(npcs(h).isEmpty());
            // 200 ticks is enough for the tracked spawn to bring a replacement back; the differing
            // method_5667 shows it is a new entity, not the old one.
            h.run("tick 200");
            assertNotEquals(npc.method_5667(), npcs(h).get(0).method_5667());
        }
        // The banker definition file and the spawn data written by the first Host stay in dir, so
        // the NPC comes back after a restart and can still be used.
        try (Host h = start()) {
            assertEquals(1, npcs(h).size());
            // The banker-only NPC opens the banker screen directly on right-click, with no NPC
            // menu in between.
            assertTrue(h.run("interact Alice Banker").contains("SUCCESS"));
            assertTrue(h.run("screen").contains("BankerScreen"));
        }
    }

    @Test
    void rightClickSendsDialogueRunsCommandsAndOpensTheMenu() throws Exception {
        try (Host h = start(GUIDE)) {
            spawn(h, "guide");
            // The first dialogue line is sent at once and the next waits the definition's
            // delayTicks of 20, so it shows up only after tick 20.
            String out = h.run("interact Alice villager");
            assertTrue(out.contains("[Alice] Welcome, Alice!"));
            assertFalse(out.contains("Ask me anything."));
            assertTrue(h.run("tick 20").contains("[Alice] Ask me anything."));
            // The balance stays at 1000 because the "eco give {player} 5" ability does not run
            // until npc_commands_enabled is switched on below.
            assertEquals(1000, balance(h, "Alice"));

            // The guide has two openable abilities, banker and market, so right-clicking opens the
            // NPC menu listing both.
            String menu = h.run("screen");
            assertTrue(menu.contains("NpcMenuScreen") && menu.contains("\"Banker\"") && menu.contains("\"Market\""));
            click(h, "Market");
            assertTrue(h.run("screen").contains("MarketScreen"));

            // Once Ui.config sets npc_commands_enabled and /eco reload runs, the next interact
            // runs the command with {player} filled in as Alice, taking 1000 to 1005.
            Ui.config(dir, "npc_commands_enabled = true\n");
            h.run("/eco reload");
            h.run("interact Alice villager");
            assertEquals(1005, balance(h, "Alice"));
        }
    }

    /** Reopens the banker, types the amount and clicks Withdraw; returns the screen. */
    private static String withdraw(Host h, String amount) {
        // Closing first makes each call open the banker screen anew before the amount is typed.
        h.run("close");
        h.run("interact Alice Banker");
        type(h, "Amount", amount);
        click(h, "Withdraw");
        return h.run("screen");
    }

    @Test
    void bankerDepositsAndWithdraws() throws Exception {
        try (Host h = start(BANKER)) {
            spawn(h, "banker");
            // The money items Alice gets here are worth $300 in all, as the deposit shows; Deposit
            // All turns them into balance, 1000 to 1300, and no money item is left in the
            // inventory.
            h.run("/eco moneyitem Alice 100 3");
            h.run("interact Alice Banker");
            click(h, "Deposit All Money Items");
            assertEquals(1300, balance(h, "Alice"));
            assertFalse(h.run("inv Alice").contains("money"));
            assertTrue(h.run("screen").contains("Deposited $300."));

            // Withdrawing 250 takes 1300 to 1050 and gives back a migueleconomy:money item; "2k"
            // parses as an amount but is more than the 1050 Alice holds, while a bare "k" is not
            // an amount at all, and neither changes the balance.
            assertTrue(withdraw(h, "250").contains("Withdrew $250."));
            assertEquals(1050, balance(h, "Alice"));
            assertTrue(h.run("inv Alice").contains("migueleconomy:money"));
            assertTrue(withdraw(h, "2k").contains("Insufficient coins."));
            assertTrue(withdraw(h, "k").contains("\"k\" is not a valid amount."));
            assertEquals(1050, balance(h, "Alice"));
        }
    }

    @Test
    void aCorruptSpawnFileLoadsNoSpawnsAndACorruptPendingDiscardFileKeepsThem() throws Exception {
        // Spawn b has no dimension or coordinates, so the whole file fails to load and not even
        // the complete spawn a is listed.
        String spawns = "[{\"spawnId\": \"a\", \"npcId\": \"banker\", \"dimension\": \"minecraft:overworld\", \"x\": 0, \"y\": 64, \"z\": 0, \"yaw\": 0},"
                + " {\"spawnId\": \"b\", \"npcId\": \"banker\"}]";
        Path file = Ui.dataFile(dir, "npc_spawns.json", spawns);
        try (Host h = start(BANKER)) {
            assertTrue(h.run("Alice /eco npc list").contains("No NPCs are spawned."));
            spawn(h, "banker");
        }
        // The spawn file that failed to load is left exactly as written, even though a banker was
        // spawned during that run.
        assertEquals(spawns, Files.readString(file));

        // A damaged pending-discards file loses only the pending discards: the valid spawns stay.
        Files.writeString(file, spawns.replace("\"npcId\": \"banker\"}", "\"npcId\": \"banker\", \"dimension\": \"minecraft:overworld\", \"x\": 4, \"y\": 64, \"z\": 0, \"yaw\": 0}"));
        Files.writeString(file.resolveSibling("npc_pending_discards.json"), "[{\"dimension\": \"minecraft:overworld\", \"x\": 0");
        try (Host h = start(BANKER)) {
            // Both spawns load and both entities appear; spawning a third then rewrites the file,
            // which must still hold a and b.
            assertTrue(h.run("Alice /eco npc list").contains("2 NPC(s) spawned:"));
            assertEquals(2, npcs(h).size());
            spawn(h, "banker");
            assertTrue(Files.readString(file).contains("\"spawnId\": \"a\"") && Files.readString(file).contains("\"spawnId\": \"b\""));
        }
    }

    @Test
    void definitionsAreValidated() throws Exception {
        // Each entry breaks one rule: an id with uppercase and a space, no name, an unknown
        // entity, an empty ability list, an unknown ability type, a shop with both category and
        // items, a negative delay, and an id that repeats the loaded banker.
        Map<String, String> bad = Map.of(
                "a", "{\"id\": \"Bad Id\", \"name\": \"x\", \"abilities\": [{\"type\": \"banker\"}]}",
                "b", "{\"id\": \"b\", \"abilities\": [{\"type\": \"banker\"}]}",
                "c", "{\"id\": \"c\", \"name\": \"x\", \"entity\": \"minecraft:dragon\", \"abilities\": [{\"type\": \"banker\"}]}",
                "d", "{\"id\": \"d\", \"name\": \"x\", \"abilities\": []}",
                "e", "{\"id\": \"e\", \"name\": \"x\", \"abilities\": [{\"type\": \"bank\"}]}",
                "f", "{\"id\": \"f\", \"name\": \"x\", \"abilities\": [{\"type\": \"shop\", \"category\": \"blocks\", \"items\": []}]}",
                "g", "{\"id\": \"g\", \"name\": \"x\", \"abilities\": [{\"type\": \"dialogue\", \"lines\": [\"hi\"], \"delayTicks\": -1}]}",
                "h", "{\"id\": \"banker\", \"name\": \"Second\", \"abilities\": [{\"type\": \"banker\"}]}");
        // The bad files are written after startup, so only the /eco reload below reads them.
        try (Host h = start(BANKER)) {
            for (Map.Entry<String, String> file : bad.entrySet()) {
                Files.writeString(npcDir().resolve(file.getKey() + ".json"), file.getValue());
            }
            // One reload reports every error, each naming its file or NPC, instead of stopping at
            // the first.
            String out = h.run("/eco reload");
            for (String error : List.of("'a.json': 'id' must use lowercase", "'b.json': Missing 'name'", "Unknown entity 'minecraft:dragon'",
                    "NPC 'd' must define at least one ability", "unknown type 'bank'", "exactly one of 'category' or 'items'",
                    "'delayTicks' cannot be negative", "'h.json' has duplicate id 'banker'")) {
                assertTrue(out.contains(error), error);
            }
            // Only the original banker definition stays loaded, and the duplicate in h.json did
            // not replace it, since the name is still Banker and not Second.
            assertEquals(List.of("banker"), MiguelEconomy.getNpcService().getDefinitions().stream().map(NpcDefinition::getId).toList());
            assertEquals("Banker", MiguelEconomy.getNpcService().getDefinition("banker").getName());
        }
    }

    @Test
    void onlyOpenableAbilitiesOpenAndMenuPicksAreChecked() throws Exception {
        String talker = "{\"id\": \"talker\", \"name\": \"Talker\", \"abilities\": [{\"type\": \"dialogue\", \"lines\": [\"Hi\"]}]}";
        try (Host h = start(talker, GUIDE)) {
            spawn(h, "talker");
            // A definition whose only ability is dialogue sends its line on right-click but opens
            // no screen.
            assertTrue(h.run("interact Alice Talker").contains("[Alice] Hi"));
            assertTrue(h.run("screen").contains("No screen is open"));

            String guide = spawn(h, "guide");
            // Menu picks are sent as payloads with the spawn id and a menu index, straight from
            // the client and not through a button, and a tick lets the server handle each one;
            // index 0 is Banker in the guide's menu, while index 2 opens nothing.
            ClientPlayNetworking.send(new NpcPackets.NpcMenuSelectPayload(guide, 2));
            h.run("tick");
            assertTrue(h.run("screen").contains("No screen is open"));
            // The guide stands where Alice spawned it, at 0.5, 64, 0.5 as in the first test, so a
            // pick from 9 blocks away is refused and one from 8 blocks away opens the banker.
            player(h, "Alice").method_5814(9.5, 64, 0.5);
            ClientPlayNetworking.send(new NpcPackets.NpcMenuSelectPayload(guide, 0));
            h.run("tick");
            assertTrue(h.run("screen").contains("No screen is open"));
            player(h, "Alice").method_5814(8.5, 64, 0.5);
            ClientPlayNetworking.send(new NpcPackets.NpcMenuSelectPayload(guide, 0));
            h.run("tick");
            assertTrue(h.run("screen").contains("BankerScreen"));

            // The server checks banker payloads as well: a withdrawal of 0 and a deposit with no
            // money item are refused with messages on the screen, and the balance stays 1000.
            ClientPlayNetworking.send(new NpcPackets.NpcBankerWithdrawPayload(0));
            h.run("tick");
            assertTrue(h.run("screen").contains("Amount must be greater than 0."));
            ClientPlayNetworking.send(new NpcPackets.NpcBankerDepositAllPayload());
            h.run("tick");
            assertTrue(h.run("screen").contains("You aren't holding any money items."));
            assertEquals(1000, balance(h, "Alice"));
        }
    }
}
