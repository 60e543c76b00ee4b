/*
 * Runs the jobs feature through the host as player Alice. It covers the job menu and level pages,
 * and XP from breaking, killing, harvesting and trading. It also covers level rewards paid once,
 * rule order in the config, fallback for bad level tables, the feature switch and the debug
 * command. Config files are written into the temporary folder before Host.start so that the
 * started host uses them. XP and rewarded levels are read from JobsService and JobDataManager by
 * Alice's id. Every block is placed and broken at one fixed position, so each break replaces the
 * previous block there.
 */
package com.elrezo.economy.jobs;

import static com.elrezo.economy.client.Ui.click;
import static com.elrezo.economy.client.Ui.has;
import static com.elrezo.economy.client.Ui.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.shop.ShopPackets;
import host.Host;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import miguel.economy.mixin.MerchantResultSlotMixin;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_9334;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The jobs, each run through the stand-in host as a player or the console would. */
class JobsTest {
    /**
     * Offline players get the name-based UUID of "OfflinePlayer:" plus their name, so this matches
     * the id Alice gets on join and lets the test read her progress without a player object.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
    private static final class_2338 POS = new class_2338(3, 64, 3);

    @TempDir
    Path dir;

    /** Writes jobs.json with the given miner job object before the server starts. */
    private void minerJob(String job) throws Exception {
        // The jobs config sits under config/migueleconomy, not the config/migueleconomymax folder
        // that the shop and market tests use.
        Path file = dir.resolve("config/migueleconomy/jobs.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"version\":1,\"jobs\":{\"miner\":" + job + "}}");
    }

    private static String breakBlock(Host h, class_2680 state) {
        // The block state is set in the world at POS and then broken as Alice, so the break sees
        // exactly that state, including any property set on it.
        h.server().method_30002().method_8652(POS, state, 3);
        return h.run("break Alice 3 64 3");
    }

    private static String breakBlock(Host h, class_2248 block) {
        return breakBlock(h, block.method_9564());
    }

    private static long xp(JobType job) {
        return JobsService.getTotalXp(ALICE, job);
    }

    private static String title(Host h) {
        // Reads the title of the client's open screen, the same object the instance checks in the
        // tests assert on, as plain text.
        return h.client().field_1755.method_25440().getString();
    }

    private static List<String> lore(class_1799 stack) {
        // Returns the text lines carried on the menu item as plain strings, for comparing with the
        // expected lore.
        return stack.method_57824(class_9334.field_49632).comp_2400().stream().map(class_2561::getString).toList();
    }

    @Test
    void jobMenuAndLevelPathPages() throws Exception {
        StringBuilder levels = new StringBuilder();
        // Forty levels where level n needs (n - 1) x 100 XP, so level 1 needs 0 and the table runs
        // onto a second page.
        for (int level = 1; level <= 40; level++) {
            levels.append(level == 1 ? "" : ",").append("{\"level\":").append(level).append(",\"xp_required\":").append((level - 1) * 100).append("}");
        }
        minerJob("{\"levels\":[" + levels + "]}");
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            h.run("Alice /job");
            assertInstanceOf(JobMainScreen.class, h.client().field_1755);
            assertEquals("Jobs", title(h));
            class_3222 alice = player(h, "Alice");
            // Slots 10, 12, 14 and 16 of Alice's open menu each show 0 XP and level 1; the item in
            // slot 12 is named Hunter.
            for (int slot : new int[]{10, 12, 14, 16}) {
                assertEquals(List.of("Total XP: 0", "Level: 1"), lore(alice.field_7512.method_7611(slot).method_7677()));
            }
            assertEquals("Hunter", alice.field_7512.method_7611(12).method_7677().method_7964().getString());

            click(h, "Miner");
            assertInstanceOf(JobProgressScreen.class, h.client().field_1755);
            assertEquals("Miner Progress", title(h));
            // At 0 XP, level 1 (needing 0) is unlocked and level 2 is in progress.
            has(h.run("screen"), "\"Level 1 : Unlocked\"", "\"Level 2 : In Progress\"", "\"Next Page\"");
            click(h, "Next Page");
            String page2 = h.run("screen");
            has(page2, "\"Level 30 : Locked\"", "\"Previous Page\"");
            // Page 2 ends the 40 levels, so it offers no Next Page.
            assertFalse(page2.contains("Next Page"));
            click(h, "Previous Page");
            has(h.run("screen"), "\"Level 1 : Unlocked\"");
            click(h, "Back to Jobs");
            assertInstanceOf(JobMainScreen.class, h.client().field_1755);
        }
    }

    @Test
    void miningKillingHarvestShopAndTradeGiveXp() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            // With the default rules this block gives 5 miner XP, and a zombie kill gives 6 hunter
            // XP.
            breakBlock(h, class_2246.field_10418);
            assertEquals(5, xp(JobType.MINER));
            h.run("kill Alice zombie");
            assertEquals(6, xp(JobType.HUNTER));
            breakBlock(h, class_2246.field_10293);
            // This block in its default state gives no farmer XP; the same block with the property
            // set to 7 gives 5, so the XP depends on the block's state.
            assertEquals(0, xp(JobType.FARMER));
            breakBlock(h, class_2246.field_10293.method_9564().method_11657(class_2302.field_10835, 7));
            assertEquals(5, xp(JobType.FARMER));

            // A buy of stone from the blocks category, sent as the client's shop packet, gives 4
            // trader XP.
            ClientPlayNetworking.send(new ShopPackets.ShopActionPayload("buy", "blocks", "minecraft:stone", 2, 1));
            has(h.run("inv Alice"), "[Alice] Bought");
            assertEquals(4, xp(JobType.TRADER));

            // The stand-in applies no mixins, so the villager trade calls the injected method itself.
            Method onTake = MerchantResultSlotMixin.class.getDeclaredMethod("miguelEconomy$onTake", class_1657.class, class_1799.class, CallbackInfo.class);
            onTake.setAccessible(true);
            // Calling it directly with Alice and a result stack adds 10 trader XP, taking the
            // total from 4 to 14.
            onTake.invoke(new MerchantResultSlotMixin(), player(h, "Alice"), new class_1799(class_1802.field_8407), new CallbackInfo("method_7667", false));
            assertEquals(14, xp(JobType.TRADER));
        }
    }

    @Test
    void levelRewardIsPaidOnceAndProgressSurvivesRestart() throws Exception {
        // One rule that gives 100 XP per matching break, which is exactly the default level 2
        // threshold, so a single break levels Miner up.
        minerJob("{\"actions\":[{\"action\":\"BLOCK_BREAK\",\"target\":\"minecraft:coal_ore\",\"xp\":100}]}");
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            has(breakBlock(h, class_2246.field_10418), "[Alice] [Jobs] Miner reached level 2!", "[Alice] [Jobs] Reward: $50");
            // The $50 level reward lands on the starting $1,000.
            has(h.run("Alice /balance"), "Your balance: $1,050");
            // Level 3 was already rewarded, so reaching it pays nothing more.
            JobDataManager.setProgress(ALICE, JobType.MINER, 200, 3);
            String out = breakBlock(h, class_2246.field_10418);
            has(out, "Miner reached level 3!");
            assertFalse(out.contains("Reward"));
            has(h.run("Alice /balance"), "Your balance: $1,050");
        }
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            // After the restart, the 300 XP and the rewarded level 3 come back from the saved
            // data.
            assertEquals(300, xp(JobType.MINER));
            assertEquals(3, JobDataManager.getHighestRewardedLevel(ALICE, JobType.MINER));
        }
        // A file that fails to read partway is never saved over.
        Path data = dir.resolve("world/migueleconomy/jobs_data.json");
        // The first player entry is valid and Alice's has a string where a number belongs, so
        // reading fails partway through.
        String damaged = "{\"players\":{\"" + UUID.randomUUID() + "\":{},\"" + ALICE + "\":{\"miner\":{\"total_xp\":\"x\"}}}}";
        Files.writeString(data, damaged);
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            breakBlock(h, class_2246.field_10418);
        }
        // Joining and breaking in that run leave the file exactly as it was written.
        assertEquals(damaged, Files.readString(data));
    }

    @Test
    void ruleOrderTagsExactIdsAndWildcard() throws Exception {
        // The rules in order: an unknown action, a tag, an exact id, a lowercase action, a
        // wildcard, and one more exact id after the wildcard.
        minerJob("{\"actions\":["
                + "{\"action\":\"NO_SUCH_ACTION\",\"target\":\"*\",\"xp\":90},"
                + "{\"action\":\"BLOCK_BREAK\",\"target\":\"#minecraft:coal_ores\",\"xp\":5},"
                + "{\"action\":\"BLOCK_BREAK\",\"target\":\"minecraft:coal_ore\",\"xp\":50},"
                + "{\"action\":\"block_break\",\"target\":\"minecraft:iron_ore\",\"xp\":8},"
                + "{\"action\":\"BLOCK_BREAK\",\"target\":\"*\",\"xp\":1},"
                + "{\"action\":\"BLOCK_BREAK\",\"target\":\"minecraft:gold_ore\",\"xp\":12}]}");
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            breakBlock(h, class_2246.field_10418);
            // The tag rule comes before the exact coal_ore rule and gives 5, not 50 or any sum, so
            // only the first matching rule counts and the unknown action is skipped.
            assertEquals(5, xp(JobType.MINER));
            breakBlock(h, class_2246.field_10212);
            // The second block gains 8 through the lowercase block_break rule, so the lowercase
            // action name is accepted.
            assertEquals(13, xp(JobType.MINER));
            breakBlock(h, class_2246.field_10571);
            // The third block gains 1 from the wildcard, not 12 from the rule placed after it.
            assertEquals(14, xp(JobType.MINER));
        }
    }

    @Test
    void badLevelTableFallsBackToDefaults() throws Exception {
        // Level 3 is listed before level 2, so the whole table is replaced by the 20 default
        // levels, where level 2 needs 100 XP and pays 50.
        minerJob("{\"levels\":[{\"level\":1,\"xp_required\":0},{\"level\":3,\"xp_required\":10},{\"level\":2,\"xp_required\":20}]}");
        try (Host h = Host.start(dir)) {
            List<JobConfigManager.LevelEntry> levels = JobsService.getDefinition(JobType.MINER).levels();
            assertEquals(20, levels.size());
            assertEquals(new JobConfigManager.LevelEntry(2, 100, 50), levels.get(1));
        }
        // A short table keeps its levels and is extended from the defaults, and the file is rewritten.
        minerJob("{\"levels\":[{\"level\":1,\"xp_required\":0},{\"level\":2,\"xp_required\":10}]}");
        try (Host h = Host.start(dir)) {
            List<JobConfigManager.LevelEntry> levels = JobsService.getDefinition(JobType.MINER).levels();
            // The short table's level 2, at 10 XP with no reward, is kept, and the levels up to 20
            // come from the defaults.
            assertEquals(new JobConfigManager.LevelEntry(2, 10, 0), levels.get(1));
            assertEquals(20, levels.get(levels.size() - 1).level());
            // The rewritten file now holds the default values that were added to the table.
            assertTrue(Files.readString(dir.resolve("config/migueleconomy/jobs.json")).contains("29000"));
        }
        // A later job that fails to parse stops the rewrite, so the file keeps what was written.
        String failing = "{\"version\":1,\"jobs\":{\"miner\":{\"levels\":[{\"level\":1,\"xp_required\":0}]},"
                + "\"hunter\":{\"levels\":[{\"level\":\"one\",\"xp_required\":0}]}}}";
        Files.writeString(dir.resolve("config/migueleconomy/jobs.json"), failing);
        try (Host h = Host.start(dir)) {
            // Miner still ends up with 20 levels, but the hunter entry fails on its text level,
            // and the file is left as written.
            assertEquals(20, JobsService.getDefinition(JobType.MINER).levels().size());
            assertEquals(failing, Files.readString(dir.resolve("config/migueleconomy/jobs.json")));
        }
    }

    @Test
    void disabledJobsGiveNoCommandAndNoXp() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Turning enableJobs off in the common config means /job opens no screen and breaking or
        // killing gives no XP.
        Files.writeString(dir.resolve("config/migueleconomy-common.toml"), "[Features]\nenableJobs = false\n");
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            h.run("Alice /job");
            assertNull(h.client().field_1755);
            breakBlock(h, class_2246.field_10418);
            h.run("kill Alice zombie");
            assertEquals(0, xp(JobType.MINER) + xp(JobType.HUNTER));
        }
    }

    @Test
    void debugCommandIsSavedForOperatorsOnly() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            // Before op, the command does not confirm a change for Alice; after op, it does.
            assertFalse(h.run("Alice /migueleconomy debug true").contains("Debug mode set to"));
            h.run("op Alice");
            has(h.run("Alice /migueleconomy debug true"), "Debug mode set to: true");
        }
        // The setting is written to the common config file, so it is still there after the host
        // stops.
        assertTrue(Files.readString(dir.resolve("config/migueleconomy-common.toml")).contains("enableDebugMode = true"));
    }
}
